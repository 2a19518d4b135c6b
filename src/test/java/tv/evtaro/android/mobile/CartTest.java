/*
 * UI tests of the cart and checkout, reached through the shop helpers in ShopTest and run against
 * StubMiddleware, whose paid flag the tests set and whose recorded orders they read. openCart
 * activates, buys two sport packages and one HD option, opens the cart and waits until one row per
 * cart entry is shown. confirm presses the positive button of the latest dialog and runs the main
 * looper's pending work. Store.cart is static, so it outlives each activity and is emptied after
 * every test. The tests cover totals, payment methods, checkout unpaid then paid, editing lines in
 * the bottom sheet, clearing, and leaving the screen before its answers arrive.
 */
package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.evtaro.android.mobile.ShopTest.buy;
import static tv.evtaro.android.mobile.ShopTest.next;
import static tv.evtaro.android.mobile.ShopTest.text;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import eu.friendstv.android.mobile.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubMiddleware;
import tv.evtaro.android.transport.Store;

/** The cart and checkout, filled from the shop as a user does. */
@Config(qualifiers = "w360dp-h1000dp")
public class CartTest extends StubTest {

    @After
    public void clearCart() {
        // Without this, lines bought in one test would still be in the cart when the next test
        // starts.
        Store.cart.clear();
    }

    /** Two sport packages and one HD option bought in the shop, then the cart bar tapped. */
    static CartActivity openCart() throws Exception {
        activate("anna", "anna123");
        ShopActivity shop = ShopTest.openShop();
        buy(shop, "Sport package", 2);
        buy(shop, "HD option", 1);
        shop.findViewById(R.id.cart_toolbar).performClick();
        CartActivity cart = next(shop, CartActivity.class);
        final RecyclerView list = (RecyclerView) cart.findViewById(R.id.recycler_view);
        // Store.cart holds one entry per item, so two entries here (sport and HD), whatever the
        // quantities.
        waitUntil("the cart lines", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == Store.cart.size());
        return cart;
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click only posts work; idling the main looper runs it so its effect can be
        // asserted at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cartShowsTotalAndChecksOutUnpaidThenPaid() throws Exception {
        CartActivity cart = openCart();
        RecyclerView list = (RecyclerView) cart.findViewById(R.id.recycler_view);
        assertEquals("Sport package", text(list.getChildAt(0), R.id.item_name));
        assertEquals("2 x €4.99", text(list.getChildAt(0), R.id.item_sum));
        assertEquals("HD option", text(list.getChildAt(1), R.id.item_name));
        assertEquals("1 x €1.00", text(list.getChildAt(1), R.id.item_sum));
        // 2 × 4.99 + 1 × 1.00 = 10.98.
        assertEquals("€10.98", text(cart.findViewById(R.id.checkout_toolbar), R.id.total_label));
        Spinner methods = (Spinner) cart.findViewById(R.id.payment_method_spinner);
        assertEquals(View.VISIBLE, methods.getVisibility());
        assertEquals(2, methods.getCount());
        methods.setSelection(1);
        // The stub offers two methods, and index 1 is the one of type account.
        assertEquals("account", ((Store.PaymentMethod) methods.getSelectedItem()).type);

        // Billing answers unpaid: the failure shows and the cart stays.
        cart.findViewById(R.id.checkout_toolbar).performClick();
        // Checkout first asks for confirmation, so the order is sent only after confirm.
        confirm();
        waitUntil("the failure", () -> "The order failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, Store.cart.size());
        assertFalse(cart.isFinishing());
        // An unpaid answer records no order.
        assertTrue(StubMiddleware.orders().isEmpty());

        // Paid: the order is recorded, the cart emptied and the screen closed.
        StubMiddleware.setPaid(true);
        cart.findViewById(R.id.checkout_toolbar).performClick();
        confirm();
        waitUntil("the success", () -> "The order is placed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Store.cart.isEmpty());
        assertTrue(cart.isFinishing());
        Map<String, Integer> order = new LinkedHashMap<>();
        order.put("shop://items/sport", 2);
        order.put("shop://items/hd", 1);
        // singletonList: exactly one order, from the paid attempt only, with the quantities bought
        // in the shop.
        assertEquals(Collections.singletonList(order), StubMiddleware.orders());
    }

    @Test
    public void cartItemChangedInSheetAndCartCleared() throws Exception {
        CartActivity cart = openCart();
        RecyclerView list = (RecyclerView) cart.findViewById(R.id.recycler_view);
        View sheet = cart.findViewById(R.id.bottom_sheet);

        list.getChildAt(0).performClick();
        assertEquals("2", text(sheet, R.id.quantity));
        cart.findViewById(R.id.increase_btn).performClick();
        cart.findViewById(R.id.buy_btn).performClick();
        // The sheet showed 2, increase made it 3 and buy applied it; the total becomes 3 × 4.99 +
        // 1.00 = 15.97.
        waitUntil("the new line", () -> text(list.getChildAt(0), R.id.item_sum).equals("3 x €4.99"));
        assertEquals("€15.97", text(cart.findViewById(R.id.checkout_toolbar), R.id.total_label));

        // Down to 0 removes the line.
        list.getChildAt(1).performClick();
        // The HD line holds 1, so one decrease brings it to 0, and buy then removes the line; the
        // total drops to 3 × 4.99 = 14.97.
        cart.findViewById(R.id.decrease_btn).performClick();
        cart.findViewById(R.id.buy_btn).performClick();
        waitUntil("one line", () -> list.getChildCount() == 1);
        assertEquals("€14.97", text(cart.findViewById(R.id.checkout_toolbar), R.id.total_label));

        // Clear asks first, then empties the cart.
        cart.findViewById(R.id.clear_btn).performClick();
        confirm();
        assertTrue(Store.cart.isEmpty());
        // Once the cart is empty, the empty message replaces the list and the checkout bar is
        // hidden.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.empty_msg).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.checkout_toolbar).getVisibility());
    }

    /** The cart left before an answer: a placed order still empties the cart, a failed method list is dropped. */
    @Test
    public void cartLeftBeforeItsAnswers() throws Exception {
        activate("anna", "anna123");
        // Paid before checkout, so the held answer places the order.
        StubMiddleware.setPaid(true);
        buy(ShopTest.openShop(), "HD option", 1);
        ActivityController<CartActivity> cart = Robolectric.buildActivity(CartActivity.class).setup();
        View list = cart.get().findViewById(R.id.recycler_view);
        waitUntil("the cart lines", () -> list.getVisibility() == View.VISIBLE);
        // The latch is passed back to answer only after the activity is destroyed, so the
        // checkout's reply arrives after the screen is gone.
        CountDownLatch held = ShopTest.holdRequests();
        cart.get().findViewById(R.id.checkout_toolbar).performClick();
        confirm();
        cart.pause().stop().destroy();
        ShopTest.answer(held);
        // The placed order still empties the cart and is recorded once.
        assertTrue(Store.cart.isEmpty());
        assertEquals(1, StubMiddleware.orders().size());

        // commit writes the preference at once, so the next cart built reads this catalog address
        // and its method list request fails.
        PreferenceManager.getDefaultSharedPreferences(list.getContext()).edit()
                .putString("shop catalog url", "https://localhost/none/").commit();
        held = ShopTest.holdRequests();
        Robolectric.buildActivity(CartActivity.class).setup().pause().stop().destroy();
        // The test passes if this failed answer, arriving after destroy, throws nothing.
        ShopTest.answer(held);
    }
}
