/*
 * Feeds the horizontal strip inside one row of MoviesFragmentAdapter. It reads the list it was
 * given without copying it, so the owning row holder fills that list and calls
 * notifyDataSetChanged. An item with a null name is drawn as an arrow placeholder card, while a
 * named item gets its poster and a touch ripple. Each card is tagged with its item and with the
 * row's media group, which setMediaGroup supplies.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.util.List;

import tv.evtaro.android.transport.Storage;
import tv.evtaro.android.transport.Store;

public class MoviesItemFragmentAdapter extends RecyclerView.Adapter<MoviesItemFragmentAdapter.ItemViewHolder> {
    private List<Store.Item> items;
    /**
     * Set by the row adapter on each bind and stored on every card under R.id.TAG_MEDIA_GROUP.
     */
    private Storage.MediaGroup mediaGroup;

    public MoviesItemFragmentAdapter(List<Store.Item> items) {
        this.items = items;
    }

    public void setMediaGroup(Storage.MediaGroup mediaGroup) {
        this.mediaGroup = mediaGroup;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_movie_item, parent, false);
        ItemViewHolder holder = new ItemViewHolder(view, parent.getContext());
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Store.Item item = items.get(position);
        // A null name marks a placeholder card: no text, an arrow icon, and the card's original
        // foreground in place of a ripple.
        if (item.name == null) {
            holder.movieName.setText("");
            holder.moviePoster.setImageResource(R.drawable.ic_keyboard_arrow_right_black_48dp);
            // On Lollipop and newer, the card background is made transparent so only the arrow
            // shows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.cardView.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.cardView.setForeground(holder.originalForeground);
        } else {
            holder.movieName.setText(item.name);
            if (item.iconUrl != null && !item.iconUrl.isEmpty()) {
                BitmapManager.loadBitmap(item.iconUrl, holder.moviePoster);
            } else {
                holder.moviePoster.setImageDrawable(null);
            }
            // The background saved in the holder is put back so a card recycled from a placeholder
            // is no longer transparent.
            holder.cardView.setBackground(holder.originalBackground);
            int[] attrs = new int[] { R.attr.selectableItemBackground };
            // The theme's selectableItemBackground is resolved again on every bind, so each card
            // gets its own ripple drawable; recycle releases the TypedArray after the drawable is
            // read.
            TypedArray a = holder.context.obtainStyledAttributes(attrs);
            Drawable drawable = a.getDrawable(0);
            a.recycle();
            holder.cardView.setForeground(drawable);
        }
        holder.cardView.setTag(item);
        // The keyed tag is stored next to the plain tag, so a card carries both its item and its
        // group.
        holder.cardView.setTag(R.id.TAG_MEDIA_GROUP, mediaGroup);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView movieName;
        ImageView moviePoster;
        Context context;
        CardView cardView;
        Drawable originalForeground;
        Drawable originalBackground;

        public ItemViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            this.cardView = (CardView)itemView.findViewById(R.id.card_view);
            cardView.setPreventCornerOverlap(false);
            this.moviePoster = (ImageView) itemView.findViewById(R.id.movie_poster);
            this.movieName = (TextView)itemView.findViewById(R.id.movie_name);
            // The card's own background and foreground are saved before any bind changes them, so
            // onBindViewHolder can put them back when the holder is reused.
            this.originalBackground = cardView.getBackground();
            this.originalForeground = cardView.getForeground();
        }
    }
}
