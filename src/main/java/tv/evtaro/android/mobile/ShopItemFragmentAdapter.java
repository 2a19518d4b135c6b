/*
 * Binds store items into cards for a horizontal row: each card shows the item's name, with the
 * cart quantity appended when the item is in Store.cart, and its icon loaded through
 * BitmapManager. An item with a null name is drawn as a placeholder card with a fixed arrow icon
 * and an empty name. RecyclerView reuses holders, so each bind sets the text, image and foreground
 * in both branches. ItemViewHolder keeps the card's first background and foreground so a later
 * bind can restore them. The bound item is stored as the card's tag so code that handles the card
 * can get the item back.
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

import tv.evtaro.android.transport.Store;

public class ShopItemFragmentAdapter extends RecyclerView.Adapter<ShopItemFragmentAdapter.ItemViewHolder> {
    /**
     * Held by reference, not copied, so a caller that changes this list in place and then notifies
     * the adapter sees the new rows.
     */
    private List<Store.Item> items;

    public ShopItemFragmentAdapter(List<Store.Item> items) {
        this.items = items;
    }

    @Override
    public ShopItemFragmentAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.fragment_shop_item, parent, false);
        return new ItemViewHolder(itemView, parent.getContext());
    }

    @Override
    public void onBindViewHolder(final ShopItemFragmentAdapter.ItemViewHolder holder, final int position) {
        Store.Item item = items.get(position);
        if (item.name == null) {
            holder.itemName.setText("");
            holder.itemPoster.setImageResource(R.drawable.ic_keyboard_arrow_right_black_48dp);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.cardView.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.cardView.setForeground(holder.originalForeground);
        } else {
            // The lookup relies on Store.Item equality, and the cart entry supplies the quantity:
            // an item named "Film" whose cart entry has quantity 3 shows "Film x 3".
            int cartIndex = Store.cart.indexOf(item);
            if (cartIndex != -1) {
                Store.Item cartItem = Store.cart.get(cartIndex);
                String itemName = item.name + " x " + cartItem.quantity;
                holder.itemName.setText(itemName);
            } else {
                holder.itemName.setText(item.name);
            }
            // A missing or empty icon URL clears the image, so a recycled card never keeps the
            // previous item's icon.
            if (item.iconUrl != null && !item.iconUrl.isEmpty()) {
                BitmapManager.loadBitmap(item.iconUrl, holder.itemPoster);
            } else {
                holder.itemPoster.setImageDrawable(null);
            }
            holder.cardView.setBackground(holder.originalBackground);
            int[] attrs = new int[]{
                    R.attr.selectableItemBackground
            };
            // The theme attribute is resolved on every bind through the holder's context, and the
            // TypedArray is recycled only after the drawable has been read from it.
            TypedArray ta = holder.context.obtainStyledAttributes(attrs);
            Drawable selectableItemBackground = ta.getDrawable(0);
            ta.recycle();
            holder.cardView.setForeground(selectableItemBackground);
        }
        holder.cardView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        Context context;
        ImageView itemPoster;
        TextView itemName;
        CardView cardView;
        Drawable originalBackground;
        Drawable originalForeground;

        /**
         * Captures the card's background and foreground right after inflation, before any bind
         * changes them. setPreventCornerOverlap(false) stops CardView from adding inner padding
         * that keeps content off its rounded corners.
         */
        public ItemViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            cardView.setPreventCornerOverlap(false);
            itemPoster = (ImageView) itemView.findViewById(R.id.item_poster);
            itemName = (TextView) itemView.findViewById(R.id.item_name);
            originalBackground = cardView.getBackground();
            originalForeground = cardView.getForeground();

        }
    }
}
