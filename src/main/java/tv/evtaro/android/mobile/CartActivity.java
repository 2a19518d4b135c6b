/*
 * Cart screen: it replaces the drawer icon with a back arrow, hides search, and hosts a
 * CartFragment that lists Store.cart. The clear, checkout and bottom-toolbar buttons delegate to
 * the fragment. Whenever the fragment rebuilds its list it calls back into updateCheckoutToolbar,
 * so the total shown here follows the shared cart.
 */
package tv.evtaro.android.mobile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import tv.evtaro.android.transport.Store;

public class CartActivity extends ShopCommonActivity {

    private static final String TAG = "CartActivity";

    CartFragment cartFragment;
    Toolbar checkoutToolbar;
    TextView totalLabelTextView;

    @Override
    int getContentView() {
        return R.layout.activity_cart;
    }

    @Override
    void refreshAdapter() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turning off the drawer indicator and setting a back arrow makes the toolbar button look
        // like back, and syncState applies the icon now. The click listener then replaces the
        // drawer handling so the button calls onBackPressed.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        drawerToggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.cart);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation, the fragment manager restores the existing fragment, so a new one is
        // added only when the container is empty. The activity's extras become its arguments.
        cartFragment = (CartFragment) fm.findFragmentById(R.id.fragment_container);
        if (cartFragment == null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            cartFragment = new CartFragment();
            cartFragment.setArguments(getIntent().getExtras());
            fragmentTransaction.add(R.id.fragment_container, cartFragment);
            fragmentTransaction.commit();
        }
        initBottomSheet();
        // Looks up the checkout toolbar and total label that updateCheckoutToolbar uses.
        initCheckoutToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // super must run first because it sets menuItemActionSearch. Hiding it leaves no search on
        // this screen.
        menuItemActionSearch.setVisible(false);
        return result;
    }

    @Override
    String getTag() {
        return TAG;
    }

    public void onClearClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.shop_cart_clear_confirmation)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Store.cart is shared, so clearing it empties the cart for every screen.
                        // makeItems then shows the empty message and hides the checkout toolbar.
                        Store.cart.clear();
                        cartFragment.makeItems();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public void onCheckoutClick(View view) {
        cartFragment.onCheckoutClick();
    }

    public void onItemClick(View view) {
        // The item comes from the view's tag, which CartFragmentAdapter sets on each row's
        // container.
        item = (Store.Item) view.getTag();
        updateBottomSheet();
    }

    protected void initCheckoutToolbar() {
        checkoutToolbar = (Toolbar) findViewById(R.id.checkout_toolbar);
        totalLabelTextView = (TextView) findViewById(R.id.total_label);
    }

    protected void updateCheckoutToolbar() {
        if (Store.cart.isEmpty()) {
            checkoutToolbar.setVisibility(View.GONE);
        } else {
            // The total sums price times quantity over the cart: two items at 3.5 plus one at 10
            // gives 17.0. The first cart item is passed along with the total, so its data drives
            // the label's formatting.
            double total = 0;
            for (Store.Item item : Store.cart) {
                total += item.price * item.quantity;
            }
            Store.Item item = Store.cart.get(0);
            String totalLabel = Store.getFormattedSum(total, item);
            totalLabelTextView.setText(totalLabel);
            checkoutToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBuyClick(View view) {
        // After the base buy handler runs, the list and total are rebuilt from Store.cart.
        super.onBuyClick(view);
        cartFragment.makeItems();
    }

    public void onCheckoutToolbarClick(View view) {
        cartFragment.onCheckoutClick();
    }
}
