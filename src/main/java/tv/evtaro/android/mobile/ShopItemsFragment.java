/*
 * Lists the store items of one category in a grid. onCreate reads the category URL from the
 * fragment arguments. onCreateView inflates the grid and the loading view, then calls
 * downloadItems. downloadItems asks Store.Catalog for a catalog, and its listener hides the
 * loading view and installs a ShopCategoryItemFragmentAdapter. Without a category URL it downloads
 * the root catalog named in the default shared preferences and keeps only plain items; with one it
 * shows every item the category returns. The context saved in onAttach is the one handed to the
 * grid adapter.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import eu.friendstv.android.mobile.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import tv.evtaro.android.transport.Store;

public class ShopItemsFragment extends Fragment {
    private static final String TAG = "ShopItemsFragment";
    /**
     * Argument keys; ShopItemsFragmentAdapter puts these same keys on the intent that opens a
     * category page.
     */
    public static final String CATEGORY_NAME = "category_name";
    public static final String CATEGORY_URL = "category_url";
    Context context;

    String categoryName;
    String categoryUrl;
    GridView gridView;
    View loading;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryName = getArguments().getString(CATEGORY_NAME);
            categoryUrl = getArguments().getString(CATEGORY_URL);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView container=" + container);
        View v = inflater.inflate(R.layout.fragment_shop_items, container, false);
        gridView = (GridView) v.findViewById(R.id.grid_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gridView.setNestedScrollingEnabled(true);
        }
        loading = v.findViewById(R.id.loading);
        // Called last because the listeners it registers write to gridView and loading, which must
        // already have been found.
        downloadItems();
        return v;
    }

    protected void downloadItems() {
        loading.setVisibility(View.VISIBLE);
        if (categoryUrl == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String catalogUrl = preferences.getString("shop catalog url", "");
            try {
                // The preference value is parsed as a java.net.URI to reject malformed text; on
                // URISyntaxException nothing is downloaded and the loading view stays visible.
                URI uri = new URI(catalogUrl);
                String url = uri.toString();

                Store.Catalog.Listener listener = new Store.Catalog.Listener() {
                    @Override
                    public void onCatalogReceived(String parentUrl, final List<Store.Item> items) {
                        loading.setVisibility(View.GONE);
                        List<Store.Item> shopItems = new ArrayList();
                        // remove items where url = shop://movies/ etc.
                        for (Store.Item item : items != null ? items : new ArrayList<Store.Item>()) {
                            if (item.uri == null
                                    || item.uri.equals("shop://movies/")
                                    || item.uri.equals("shop://tv/")
                                    || item.uri.equals("shop://radio/")
                                    || item.uri.equals("shop://nvod/")
                                    || item.type != Store.Item.Type.ITEM) {
                                continue;
                            }
                            shopItems.add(item);
                        }

                        ShopCategoryItemFragmentAdapter shopCategoryItemFragmentAdapter = new ShopCategoryItemFragmentAdapter(context, shopItems);
                        gridView.setAdapter(shopCategoryItemFragmentAdapter);
                    }
                };
                Store.Catalog.download(getActivity(), url, listener);
            } catch (URISyntaxException e) {
                Log.d(TAG, "failed to resolve shop catalog url", e);
            }
        } else {
            Store.Catalog.Listener listener = new Store.Catalog.Listener() {
                @Override
                public void onCatalogReceived(String parentUrl, List<Store.Item> items) {
                    loading.setVisibility(View.GONE);

                    // A category's items are shown unfiltered; a null list again becomes an empty
                    // one.
                    ShopCategoryItemFragmentAdapter shopCategoryItemFragmentAdapter = new ShopCategoryItemFragmentAdapter(context, items != null ? items : new ArrayList<Store.Item>());
                    gridView.setAdapter(shopCategoryItemFragmentAdapter);
                }
            };
            Store.Catalog.download(getActivity(), categoryUrl, listener);
        }
    }
}
