package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import tv.evtaro.android.transport.Storage;
import tv.evtaro.android.transport.Store;

/** Shop front, category pages and the item sheet; a tall screen so that all three rows show. */
@Config(qualifiers = "w360dp-h1000dp")
public class ShopTest extends StubTest {

    @After
    public void clearCart() {
        Store.cart.clear();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static RecyclerView rows(ShopActivity shop) {
        return (RecyclerView) shop.findViewById(R.id.fragment_container).findViewById(R.id.recycler_view);
    }

    /** The shop front as the drawer opens it, once its catalogue and every category have loaded. */
    static ShopActivity openShop() throws Exception {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class)).setup().get();
        final RecyclerView rows = rows(shop);
        waitUntil("the shop rows", () -> rows.getAdapter() != null && rows.getChildCount() == 3);
        return shop;
    }

    static View row(ShopActivity shop, String title) {
        for (int r = 0; r < rows(shop).getChildCount(); r++)
            if (text(rows(shop).getChildAt(r), R.id.title).equals(title))
                return rows(shop).getChildAt(r);
        throw new AssertionError("no row " + title);
    }

    /** The card of the item so named in the shop front's rows. */
    static View card(ShopActivity shop, String name) {
        for (int r = 0; r < rows(shop).getChildCount(); r++) {
            RecyclerView row = (RecyclerView) rows(shop).getChildAt(r).findViewById(R.id.recycler_view);
            for (int i = 0; i < row.getChildCount(); i++)
                if (((Store.Item) row.getChildAt(i).getTag()).name.equals(name))
                    return row.getChildAt(i);
        }
        throw new AssertionError("no card " + name);
    }

    /** Adds the item to the cart through its sheet as a user does. */
    static void buy(ShopActivity shop, String name, int quantity) {
        card(shop, name).performClick();
        for (int i = 1; i < quantity; i++)
            shop.findViewById(R.id.increase_btn).performClick();
        shop.findViewById(R.id.buy_btn).performClick();
    }

    static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void shopListsCategoriesShowsSheetAndSumsCart() throws Exception {
        activate("anna", "anna123");
        final ShopActivity shop = openShop();
        assertEquals("Devices", text(rows(shop).getChildAt(0), R.id.title));
        assertEquals("Other items", text(rows(shop).getChildAt(1), R.id.title));
        assertEquals("TV packages", text(rows(shop).getChildAt(2), R.id.title));
        assertEquals("HDMI cable", text(card(shop, "HDMI cable"), R.id.item_name));

        // A category title opens its page with its items.
        row(shop, "TV packages").findViewById(R.id.title_panel).performClick();
        ShopCategoryItemsActivity category = next(shop, ShopCategoryItemsActivity.class);
        final GridView grid = (GridView) category.findViewById(R.id.grid_view);
        waitUntil("the category items", () -> grid.getChildCount() == 2);
        assertEquals("TV packages", category.getSupportActionBar().getTitle());
        assertEquals("Sport package", text(grid.getChildAt(0), R.id.item_name));
        assertEquals("Kids package", text(grid.getChildAt(1), R.id.item_name));

        // The sheet: name, price and the description from the item's url.
        card(shop, "Sport package").performClick();
        final View sheet = shop.findViewById(R.id.bottom_sheet);
        assertEquals("Sport package", text(sheet, R.id.name));
        assertEquals("€4.99", text(sheet, R.id.price));
        waitUntil("the description", () -> text(sheet, R.id.description).equals("Live matches and highlights on Sport Live."));

        buy(shop, "Sport package", 2);
        buy(shop, "HD option", 1);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.cart_toolbar).getVisibility());
        assertEquals("€10.98", text(shop.findViewById(R.id.cart_toolbar), R.id.items_sum));
        waitUntil("the card quantity", () -> text(card(shop, "Sport package"), R.id.item_name).equals("Sport package x 2"));
    }

    @Test
    public void sheetQuantityRulesAndLabels() throws Exception {
        activate("anna", "anna123");
        ShopActivity shop = openShop();
        View sheet = shop.findViewById(R.id.bottom_sheet);
        View decrease = shop.findViewById(R.id.decrease_btn);
        View increase = shop.findViewById(R.id.increase_btn);
        View buyButton = shop.findViewById(R.id.buy_btn);

        // A new item starts at 1 and goes no lower; the most is 99.
        card(shop, "Kids package").performClick();
        assertEquals("Add to cart", text(sheet, R.id.buy_btn));
        assertFalse(decrease.isEnabled());
        decrease.performClick();
        assertEquals("1", text(sheet, R.id.quantity));
        for (int i = 0; i < 100; i++)
            increase.performClick();
        assertEquals("99", text(sheet, R.id.quantity));
        buyButton.performClick();
        assertEquals("€247.50", text(shop.findViewById(R.id.cart_toolbar), R.id.items_sum));

        // A cart item opened after a new one: its quantity, decrease enabled, done / save / remove.
        card(shop, "Remote control").performClick();
        assertFalse(decrease.isEnabled());
        card(shop, "Kids package").performClick();
        assertEquals("99", text(sheet, R.id.quantity));
        assertTrue(decrease.isEnabled());
        assertEquals("Done", text(sheet, R.id.buy_btn));
        decrease.performClick();
        assertEquals("Save", text(sheet, R.id.buy_btn));
        for (int i = 0; i < 100; i++)
            decrease.performClick();
        assertEquals("0", text(sheet, R.id.quantity));
        assertEquals("Remove", text(sheet, R.id.buy_btn));
        buyButton.performClick();
        assertTrue(Store.cart.isEmpty());
        assertEquals(View.INVISIBLE, shop.findViewById(R.id.cart_toolbar).getVisibility());

        // An item without a price hides the price; the next item shows its own again.
        View gift = new View(shop);
        gift.setTag(new Store.Item());
        ((Store.Item) gift.getTag()).name = "Gift";
        shop.onItemClick(gift);
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.price).getVisibility());
        card(shop, "HD option").performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.price).getVisibility());
        assertEquals("€1.00", text(sheet, R.id.price));
    }

    @Test
    public void otherItemsPageAndFailedCatalogues() throws Exception {
        activate("anna", "anna123");
        ShopActivity shop = openShop();
        buy(shop, "HD option", 1);

        // The pseudo-category has no url: its page shows the catalogue's top-level items.
        row(shop, "Other items").findViewById(R.id.title_panel).performClick();
        ShopCategoryItemsActivity others = next(shop, ShopCategoryItemsActivity.class);
        final GridView grid = (GridView) others.findViewById(R.id.grid_view);
        waitUntil("the top-level items", () -> grid.getChildCount() == 1);
        assertEquals("HD option x 1", text(grid.getChildAt(0), R.id.item_name));

        // A shop server that fails: an empty shop, an empty category page, and the cart says so.
        PreferenceManager.getDefaultSharedPreferences(shop).edit()
                .putString("shop catalog url", "https://localhost/none/").commit();
        final ShopActivity failed = Robolectric.buildActivity(ShopActivity.class).setup().get();
        waitUntil("the empty shop", () -> failed.findViewById(R.id.no_items).getVisibility() == View.VISIBLE);
        Intent intent = new Intent(shop, ShopCategoryItemsActivity.class)
                .putExtra("category_name", "Devices").putExtra("category_url", "https://localhost/none/devices/index.php");
        final ShopCategoryItemsActivity category = Robolectric.buildActivity(ShopCategoryItemsActivity.class, intent).setup().get();
        waitUntil("the empty category", () -> category.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(0, ((GridView) category.findViewById(R.id.grid_view)).getAdapter().getCount());
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        waitUntil("the failure", () -> "The order failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, cart.findViewById(R.id.recycler_view).getVisibility());
    }

    /** Keeps that many threads of the executor busy, as a slow server does, until the latch is counted down. */
    static CountDownLatch hold(Executor executor, int threads) throws Exception {
        CountDownLatch held = new CountDownLatch(threads), release = new CountDownLatch(1);
        for (int i = 0; i < threads; i++)
            executor.execute(() -> {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            });
        held.await();
        return release;
    }

    /** Holds the app's request threads; later requests wait in the queue. */
    static CountDownLatch holdRequests() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Storage.executor;
        waitUntil("idle request threads", () -> pool.getActiveCount() == 0);
        return hold(pool, pool.getCorePoolSize());
    }

    /** Lets the held requests go, waits until they are done and runs the answers they posted. */
    static void answer(CountDownLatch release) throws Exception {
        release.countDown();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Storage.executor;
        waitUntil("the requests", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A description that comes after the sheet moved on to another item stays off that item. */
    @Test
    public void lateDescriptionStaysOffTheNextItem() throws Exception {
        activate("anna", "anna123");
        ShopActivity shop = openShop();
        final View sheet = shop.findViewById(R.id.bottom_sheet);
        card(shop, "Sport package").performClick();
        // The download thread is held once the first description is in, so the next one waits.
        CountDownLatch release = hold(shop.handler::post, 1);
        shop.onBackPressed();
        card(shop, "Kids package").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.description).getVisibility());
        release.countDown();
        waitUntil("the description", () -> text(sheet, R.id.description).equals("Cartoons and family shows without ads."));
    }
}
