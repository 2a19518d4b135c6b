/*
 * Adapter for the vertical list of rows on the movies screen; it takes the group-to-items map
 * built by MoviesFragment.updateViews. indexMap turns an adapter position into a group, in the
 * map's iteration order, and moviesMap gives that group's items. Each row's holder owns a nested
 * horizontal MoviesItemFragmentAdapter, and onBindViewHolder refills the list that adapter shares
 * with the holder. Reads and replacements of the maps are guarded by syncObj.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.evtaro.android.transport.Storage;
import tv.evtaro.android.transport.Store;

public class MoviesFragmentAdapter extends RecyclerView.Adapter<MoviesFragmentAdapter.ItemViewHolder> {
    private Map<Storage.MediaGroup, List<Store.Item>> moviesMap;
    /**
     * Adapter position to group; positions are 0 to n-1 in the iteration order of the map passed
     * in.
     */
    private Map<Integer, Storage.MediaGroup> indexMap = new LinkedHashMap<>();
    
    /**
     * Public lock object; MoviesFragment holds it while calling updateMaps, and the read paths
     * here hold it too.
     */
    public Object syncObj = new Object();

    public MoviesFragmentAdapter(Map<Storage.MediaGroup, List<Store.Item>> items) {
        updateMaps(items);
    }

    /**
     * Swaps in the new map and renumbers its keys; callers outside the constructor hold syncObj
     * and call notifyDataSetChanged afterwards.
     */
    public void updateMaps(Map<Storage.MediaGroup, List<Store.Item>> items) {
        moviesMap = items;
        int index = 0;
        for (Map.Entry<Storage.MediaGroup, List<Store.Item>> entry : items.entrySet()) {
            indexMap.put(index, entry.getKey());
            index++;
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_movies_item, parent, false);
        ItemViewHolder holder = new ItemViewHolder(view, parent.getContext());
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        final Storage.MediaGroup mediaGroup;
        final List<Store.Item> items;
        // The group and its items are read together under the lock so they come from the same
        // update.
        synchronized (syncObj) {
            mediaGroup = indexMap.get(position);
            items = moviesMap.get(mediaGroup);
        }
        String groupTitle = mediaGroup.name;
        holder.titleTextView.setText(groupTitle);
        // The title panel stores the group as its tag, and the click listener reads it back, so a
        // recycled holder always opens the group it currently shows.
        holder.titlePanel.setTag(mediaGroup);
        holder.items.clear();
        // The recent row is found by comparing its title to the same string resource
        // MoviesFragment gives it; that row opens no group screen and hides the "more" label.
        if (groupTitle.equals(holder.context.getString(R.string.movies_fragment_recent_title))) {
            holder.titleClickable = false;
            holder.moreTextView.setVisibility(View.GONE);
            // holder.items is the same list object the nested adapter was built with, so clearing
            // and refilling it here and then notifying changes what the strip shows.
            holder.items.addAll(items);
        } else {
            holder.titleClickable = true;
            holder.moreTextView.setVisibility(View.VISIBLE);
            holder.items.addAll(items);
        }
        holder.moviesItemFragmentAdapter.notifyDataSetChanged();
        holder.moviesItemFragmentAdapter.setMediaGroup(mediaGroup);
    }

    @Override
    public int getItemCount() {
        synchronized (syncObj) {
            return moviesMap.size();
        }
    }

    /**
     * Holds the views of one row plus its own item list and nested adapter; these are created once
     * per holder and reused whenever the row is bound again.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        List<Store.Item> items = new ArrayList<>();
        TextView titleTextView;
        TextView moreTextView;
        RecyclerView recyclerView;
        MoviesItemFragmentAdapter moviesItemFragmentAdapter;
        ViewGroup titlePanel;
        Context context;
        boolean titleClickable;

        public ItemViewHolder(View itemView, final Context context) {
            super(itemView);
            this.context = context;
            titlePanel = (ViewGroup)itemView.findViewById(R.id.title_panel);
            titleTextView = (TextView)itemView.findViewById(R.id.title);
            moreTextView = (TextView)itemView.findViewById(R.id.more);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            moviesItemFragmentAdapter = new MoviesItemFragmentAdapter(items);
            recyclerView.setAdapter(moviesItemFragmentAdapter);
            titlePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // titleClickable is set on every bind, so a holder reused from the recent row
                    // does not stay disabled.
                    if (!titleClickable) {
                        return;
                    }
                    Storage.MediaGroup tag = (Storage.MediaGroup) titlePanel.getTag();
                    Intent intent = new Intent(context, VODGroupMoviesActivity.class);
                    intent.putExtra("group_code", tag.group_code);
                    intent.putExtra("group_name", tag.name);
                    intent.putExtra("group_type", tag.type);
                    context.startActivity(intent);
                }
            });
        }
    }
}
