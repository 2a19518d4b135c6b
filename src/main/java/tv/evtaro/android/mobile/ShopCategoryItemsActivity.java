/*
 * Shows the items of one shop category under a back arrow, titled with the category name carried
 * by the launching intent. On first creation it adds a ShopItemsFragment that gets the intent
 * extras as its arguments. It then sets up the cart toolbar and bottom sheet inherited from
 * ShopCommonActivity. Tapping a nested category opens another instance of this activity, while
 * tapping any other item fills and opens the bottom sheet.
 */
package tv.evtaro.android.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;

import eu.friendstv.android.mobile.R;

import tv.evtaro.android.transport.Store;

public class ShopCategoryItemsActivity extends ShopCommonActivity {
    private static final String TAG = "ShopCategoryItemsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer icon gives way to a back arrow because this screen is reached from another
        // shop screen.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        drawerToggle.syncState();
        // The arrow goes through onBackPressed, so an open bottom sheet closes first and only a
        // second tap leaves the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShopCategoryItemsActivity.this.onBackPressed();
            }
        });

        String categoryName = getIntent().getStringExtra(ShopItemsFragment.CATEGORY_NAME);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(categoryName);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // After recreation the fragment manager has already restored the fragment, so this check
        // keeps a second ShopItemsFragment from being added.
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = new ShopItemsFragment();
            // The fragment receives the same extras, including CATEGORY_NAME and CATEGORY_URL when
            // launched from onItemClick below.
            fragment.setArguments(getIntent().getExtras());
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        }

        // Both must run before any click or back press, since onBackPressed and onItemClick use
        // the views and behavior set up here.
        initCartToolbar();
        initBottomSheet();
    }

    @Override
    String getTag() {
        return TAG;
    }

    @Override
    int getContentView() {
        return R.layout.activity_shop_category_items;
    }

    public void onItemClick(View view) {
        // The clicked cell's tag holds its Store.Item, and it goes into the shared item field that
        // updateBottomSheet and onBuyClick read.
        item = (Store.Item) view.getTag();
        if (item.type == Store.Item.Type.CATEGORY) {
            // A subcategory pushes a new instance onto the back stack, so back returns to this
            // category.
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
        boolean retValue = super.onCreateOptionsMenu(menu);
        // The search item is created by the superclass menu, so it can only be hidden after that
        // call.
        menuItemActionSearch.setVisible(false);
        return retValue;
    }

    @Override
    void refreshAdapter() {
        FragmentManager fm = getSupportFragmentManager();
        ShopItemsFragment fragment = (ShopItemsFragment) fm.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            // After onBuyClick changes the cart, every grid cell is redrawn; nothing happens if no
            // fragment is attached yet.
            ShopCategoryItemFragmentAdapter adapter = (ShopCategoryItemFragmentAdapter) fragment.gridView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }
}
