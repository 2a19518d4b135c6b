/*
 * Feeds a vertical list in which each row is one shop category: a title panel above a horizontal
 * RecyclerView of that category's items. shopItemsMap maps each category item to its items, and
 * indexMap turns an adapter position into that category key by the map's iteration order. Binding
 * copies the category's items into the holder's list and refreshes the inner
 * ShopItemFragmentAdapter rather than building a new one. Tapping a title opens
 * ShopCategoryItemsActivity with the category's name and URL. The row titled with the "recent"
 * string cannot be tapped.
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

import tv.evtaro.android.transport.Store;

public class ShopItemsFragmentAdapter extends
        RecyclerView.Adapter<ShopItemsFragmentAdapter.ItemViewHolder> {
    private Map<Store.Item, List<Store.Item>> shopItemsMap;
    /**
     * LinkedHashMap keyed by position, filled with keys from 0 up to the map size minus one.
     */
    private Map<Integer, Store.Item> indexMap = new LinkedHashMap<>();
    /**
     * Binding and getItemCount read both maps only while holding this lock.
     */
    public Object syncObj = new Object();

    public ShopItemsFragmentAdapter(Map<Store.Item, List<Store.Item>> shopItemsMap) {
        updateMaps(shopItemsMap);
    }

    /**
     * Numbers the keys in the given map's iteration order: keys A, B, C give 0 to A, 1 to B and 2
     * to C. Rows keep a fixed order only if the map passed in iterates in a fixed order, as a
     * LinkedHashMap does.
     */
    public void updateMaps(Map<Store.Item, List<Store.Item>> shopItemsMap) {
        this.shopItemsMap = shopItemsMap;

        int counter = 0;
        for (Map.Entry<Store.Item, List<Store.Item>> entry : shopItemsMap.entrySet()) {
            indexMap.put(counter, entry.getKey());
            counter++;
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.fragment_shops_item, parent, false);
        return new ItemViewHolder(itemView, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Store.Item shopItem;
        List<Store.Item> categoryItems;
        synchronized (syncObj) {
            shopItem = indexMap.get(position);
            categoryItems = shopItemsMap.get(shopItem);
        }
        String nameText = shopItem.name;
        holder.titleTextView.setText(nameText);
        holder.titlePanel.setTag(shopItem);
        // holder.items is the same list object the inner adapter was built with, so it is refilled
        // in place; assigning a new list would leave the inner adapter showing the old one.
        holder.items.clear();
        // the "recent" row has no category page to open
        if (nameText.equals(holder.context.getString(R.string.items_fragment_recent_title))) {
            holder.titleClickable = false;
            holder.moreTextView.setVisibility(View.GONE);
            holder.items.addAll(categoryItems);
        } else {
            holder.titleClickable = true;
            holder.moreTextView.setVisibility(View.VISIBLE);
            holder.items.addAll(categoryItems);
        }
        // A full refresh, since the rebound category may have changed every entry in the row.
        holder.shopItemFragmentAdapter.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        synchronized (syncObj) {
            return shopItemsMap.size();
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        Context context;
        List<Store.Item> items = new ArrayList<>();
        ViewGroup titlePanel;
        TextView titleTextView;
        TextView moreTextView;
        RecyclerView recyclerView;
        ShopItemFragmentAdapter shopItemFragmentAdapter;
        /**
         * Set on each bind and read by the click listener, so a recycled holder follows the row it
         * currently shows.
         */
        boolean titleClickable;

        public ItemViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;

            titlePanel = (ViewGroup) itemView.findViewById(R.id.title_panel);

            titleTextView = (TextView) itemView.findViewById(R.id.title);
            moreTextView = (TextView) itemView.findViewById(R.id.more);

            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
            shopItemFragmentAdapter = new ShopItemFragmentAdapter(items);
            recyclerView.setAdapter(shopItemFragmentAdapter);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!titleClickable) {
                        return;
                    }
                    // The tag is written in onBindViewHolder, so a tap opens the category most
                    // recently bound to this holder.
                    Store.Item item = (Store.Item) titlePanel.getTag();
                    Intent intent = new Intent(context, ShopCategoryItemsActivity.class);
                    intent.putExtra(ShopItemsFragment.CATEGORY_NAME, item.name);
                    intent.putExtra(ShopItemsFragment.CATEGORY_URL, item.url);
                    context.startActivity(intent);
                }
            };

            titlePanel.setOnClickListener(onClickListener);
        }
    }
}
