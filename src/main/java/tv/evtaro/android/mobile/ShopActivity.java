/*
 * Shop start screen. It hosts ShopFragment, sets up the cart toolbar and bottom sheet from the
 * base class, reloads the items on each start and reattaches the running radio player's view.
 * Clicking a category item opens ShopCategoryItemsActivity with the category's name and URL; any
 * other item becomes the selected item and is shown in the bottom sheet.
 */
package tv.evtaro.android.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import eu.friendstv.android.mobile.R;

import tv.evtaro.android.transport.Store;

public class ShopActivity extends ShopCommonActivity {
    private static final String TAG = "ShopActivity";

    @Override
    int getContentView() {
        return R.layout.activity_shop;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.navigation_item_shop);

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // A restored fragment is reused, so only the first creation adds one.
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment shopFragment = new ShopFragment();
            shopFragment.setArguments(getIntent().getExtras());
            fragmentTransaction.add(R.id.fragment_container, shopFragment);
            fragmentTransaction.commit();
        }

        initCartToolbar();
        initBottomSheet();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // Runs on every start, so coming back from another screen downloads the items again.
        refreshItems();
        // Does nothing unless a radio player is running.
        RadioPlayer.showRadioPlayerView(this);
    }

    @Override
    String getTag() {
        return TAG;
    }

    public void refreshItems() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ShopFragment shopFragment = (ShopFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (shopFragment != null)
            shopFragment.downloadItems();
    }

    public void onItemClick(View view) {
        // Expects the clicked view's tag to hold a Store.Item, and stores it in the inherited item
        // field that updateBottomSheet uses.
        item = (Store.Item) view.getTag();

        if (item.type == Store.Item.Type.CATEGORY) {
            Intent intent = new Intent(this, ShopCategoryItemsActivity.class);
            intent.putExtra(ShopItemsFragment.CATEGORY_NAME, item.name);
            intent.putExtra(ShopItemsFragment.CATEGORY_URL, item.url);
            startActivity(intent);
        }
        else {
            updateBottomSheet();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        menuItemActionSearch.setVisible(false);

        return result;
    }

    /**
     * Redraws the fragment's list rows; nothing happens when no ShopFragment is in the container.
     */
    @Override
    void refreshAdapter() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ShopFragment shopFragment = (ShopFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (shopFragment != null)
            shopFragment.recyclerView.getAdapter().notifyDataSetChanged();
    }
}
