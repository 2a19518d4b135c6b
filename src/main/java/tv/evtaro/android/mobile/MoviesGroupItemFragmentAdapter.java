package tv.evtaro.android.mobile;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.util.List;

import tv.evtaro.android.transport.Store;

/**
 * ListView/GridView-style adapter that shows one card per catalog item, with its name and poster.
 */
public class MoviesGroupItemFragmentAdapter extends BaseAdapter {
    private List<Store.Item> items;
    private LayoutInflater layoutInflater;
    private Context context;

    public MoviesGroupItemFragmentAdapter(Context context, List<Store.Item> items) {
        this.items = items;
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list reference rather than copying it, then asks the attached view to redraw.
     */
    public void updateItems(List<Store.Item> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses the view passed in when there is one; only a missing view is inflated.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.fragment_movie_group_item, parent, false);
        }
        final Store.Item item = items.get(position);
        TextView movieNameView = (TextView)view.findViewById(R.id.movie_name);
        final ImageView moviePosterView = (ImageView) view.findViewById(R.id.movie_poster);
        movieNameView.setText(item.name);
        if (item.iconUrl != null && !item.iconUrl.isEmpty()) {
            BitmapManager.loadBitmap(item.iconUrl, moviePosterView);
        } else {
            // Clearing the poster stops a recycled view from keeping a previous item's image when
            // this item has no icon URL.
            moviePosterView.setImageDrawable(null);
        }
        CardView cardView = (CardView)view.findViewById(R.id.card_view);
        // The card is tagged with its item so a listener reading that tag can recover which movie
        // was touched.
        cardView.setTag(item);
        return view;
    }
}
