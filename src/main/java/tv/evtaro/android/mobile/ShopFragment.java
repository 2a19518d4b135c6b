/*
 * Loads the shop catalog from the URL stored in the default shared preferences under "shop catalog
 * url", groups it, and shows it in a vertical RecyclerView. downloadItems fetches the root
 * catalog, and updateViews drops the excluded sections and splits the rest into categories and
 * top-level items. It then downloads each category's catalog, using count to know when all have
 * replied. handleFinalItems files the top-level items under a titled group and hands the
 * name-sorted map to a new or existing ShopItemsFragmentAdapter. onCreateView must run before
 * downloadItems, which uses the views it sets.
 */
package tv.evtaro.android.mobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tv.evtaro.android.transport.Store;
import tv.evtaro.android.transport.Store.Item;

public class ShopFragment extends Fragment {
    private static final String TAG = "ShopFragment";
    RecyclerView recyclerView;
    View loading;
    int count;
    TextView noItemsTextView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView container=" + container);
        View view = inflater.inflate(R.layout.fragment_shop, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Fixed size lets the list skip relayout of itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        loading = view.findViewById(R.id.loading);
        noItemsTextView = (TextView) view.findViewById(R.id.no_items);

        return view;
    }

    public void downloadItems() {
        // The spinner shows until updateViews or handleFinalItems hides it.
        loading.setVisibility(View.VISIBLE);
        noItemsTextView.setVisibility(View.GONE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String shop_catalog_url = preferences.getString("shop catalog url", "");

        try {
            // A URL that fails to parse is only logged, and no download starts.
            final String location = new URI(shop_catalog_url).toString();
            Store.Catalog.download(getActivity(), location, new Store.Catalog.Listener() {
                @Override
                public void onCatalogReceived(String url, List<Item> items) {
                    // A failed download (null) shows as an empty shop.
                    updateViews(items != null ? items : new ArrayList<Item>());
                }
            });
        } catch (URISyntaxException e) {
            Log.d(TAG, "failed to resolve shop catalog url", e);
        }
    }

    private void updateViews(final List<Item> items) {
        // A reply can arrive after the fragment is detached; getString and the views are not used
        // then.
        if (!isAdded()) {
            return;
        }

        // Sorted by name, so groups appear alphabetically. Two items with the same name share one
        // key, and the later put replaces the earlier list.
        final Map<Item, List<Item>> itemsMap = new TreeMap<>(new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });
        final List<Item> categories = new ArrayList<>();
        final List<Item> rootItems = new ArrayList<>();
        for (Item item : items) {
            // items of the movies, tv, radio and nvod sections are not shown in the shop
            if (item.uri != null &&
                !item.uri.equals("shop://movies/") &&
                !item.uri.equals("shop://tv/") &&
                !item.uri.equals("shop://radio/") &&
                !item.uri.equals("shop://nvod/")
            ) {
                // Types other than CATEGORY and ITEM are ignored.
                if (item.type == Item.Type.CATEGORY) {
                    categories.add(item);
                } else if (item.type == Item.Type.ITEM) {
                    rootItems.add(item);
                }
            }
        }

        // A catalog with nothing left to show, after the filter above, shows the no-items message.
        if (categories.isEmpty() && rootItems.isEmpty()) {
            loading.setVisibility(View.GONE);
            noItemsTextView.setVisibility(View.VISIBLE);
            return;
        }

        // A placeholder whose only set field is name, used as the map key for the top-level items.
        final Item nonGroupItems = new Item();
        nonGroupItems.name = getString(R.string.shop_non_group_items_title);

        // Without categories nothing more is downloaded and the top-level items are shown at once.
        if (categories.isEmpty()) {
            handleFinalItems(itemsMap, nonGroupItems, rootItems);
            return;
        }

        // Reset before the downloads; each reply adds one, and the last one builds the list, e.g.
        // with three categories the third reply does.
        count = 0;
        for (final Item category : categories) {
            Store.Catalog.download(getActivity(), category.url, new Store.Catalog.Listener() {
                @Override
                public void onCatalogReceived(String url, List<Item> items) {
                    // A failed category download (null) shows as an empty row.
                    itemsMap.put(category, items != null ? items : new ArrayList<Item>());
                    count++;
                    if (count == categories.size()) {
                        handleFinalItems(itemsMap, nonGroupItems, rootItems);
                    }
                }
            });
        }

    }

    private void handleFinalItems(Map<Item, List<Item>> itemsMap, Item nonGroupItems, List<Item> rootItems) {
        // The top-level group is sorted among the categories by its title, and a category with the
        // same name would be replaced by it.
        itemsMap.put(nonGroupItems, rootItems);

        loading.setVisibility(View.GONE);

        // The first load creates the adapter. Later loads hand it the new map while holding its
        // syncObj lock, then redraw.
        ShopItemsFragmentAdapter adapter = (ShopItemsFragmentAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            synchronized (adapter.syncObj) {
                adapter.updateMaps(itemsMap);
            }
            adapter.notifyDataSetChanged();
        } else {
            adapter = new ShopItemsFragmentAdapter(itemsMap);
            recyclerView.setAdapter(adapter);
        }
    }
}
