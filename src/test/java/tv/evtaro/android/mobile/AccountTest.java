package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StubMiddleware;

/** Account screen and prepaid cards against the stub (anna: 12.50 EUR, Basic then Premium). */
public class AccountTest extends StubTest {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ActivityController<AccountActivity> account(String login, String password) throws Exception {
        activate(login, password);
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        View overview = controller.get().findViewById(R.id.overview_panel);
        waitUntil("the account", () -> overview.getVisibility() == View.VISIBLE);
        return controller;
    }

    /** Drawer item_account: number, state, balance, credit, plans, the payment and the two charges. */
    @Test
    public void accountShowsStubAccount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, activate("anna", "anna123")).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.item_account, 0);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil("the account", () -> account.findViewById(R.id.overview_panel).getVisibility() == View.VISIBLE);
        assertEquals("#1001", text(account, R.id.personal_account_value));
        assertEquals("active", text(account, R.id.personal_account_state));
        assertEquals("12.50 EUR", text(account, R.id.balance_value));
        assertEquals("0.00 EUR", text(account, R.id.credit_value));
        assertEquals("Basic", text(account, R.id.current_tariff_plan));
        assertTrue(text(account, R.id.current_tariff_plan_till).matches("till \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals("Premium", text(account, R.id.next_tariff_plan));
        assertEquals(View.VISIBLE, account.findViewById(R.id.next_plan_row).getVisibility());
        TableLayout payments = (TableLayout) account.findViewById(R.id.payments_table);
        assertEquals(1, payments.getChildCount());
        assertEquals("20.00 EUR", text(payments.getChildAt(0), R.id.cost));
        TableLayout charges = (TableLayout) account.findViewById(R.id.charges_table);
        assertEquals(4, charges.getChildCount());
        assertEquals("Monthly fee Basic", text(charges.getChildAt(0), R.id.info));
        assertEquals("5.00 EUR", text(charges.getChildAt(2), R.id.cost));
        assertTrue(text(charges.getChildAt(3), R.id.date).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
    }

    /** A blocked customer without plan end, next plan, payments or charges; no prepaid cards: no link. */
    @Test
    public void blockedAccountHidesEmptyParts() throws Exception {
        activate("clara", "clara123");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prepaid cards available", false).apply();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitUntil("the account", () -> account.findViewById(R.id.overview_panel).getVisibility() == View.VISIBLE);
        assertEquals("blocked", text(account, R.id.personal_account_state));
        assertEquals(View.GONE, account.findViewById(R.id.current_tariff_plan_till).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.next_plan_row).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.payments_table).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.no_payments).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.no_charges).getVisibility());
        account.findViewById(R.id.balance_row).performClick();
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    /** The first charge is expanded; a tap on another expands it and folds the first, a second tap folds it. */
    @Test
    public void chargeDescriptionsFoldLikeAnAccordion() throws Exception {
        AccountActivity account = account("anna", "anna123").get();
        TableLayout charges = (TableLayout) account.findViewById(R.id.charges_table);
        TextView first = (TextView) charges.getChildAt(0).findViewById(R.id.info);
        TextView second = (TextView) charges.getChildAt(2).findViewById(R.id.info);
        assertEquals(Integer.MAX_VALUE, first.getMaxLines());
        assertEquals(1, second.getMaxLines());
        charges.getChildAt(3).performClick();
        assertEquals(1, first.getMaxLines());
        assertEquals(Integer.MAX_VALUE, second.getMaxLines());
        charges.getChildAt(2).performClick();
        assertEquals(1, second.getMaxLines());
    }

    static ActivatePrepaidCardActivity card(Intent intent, String series, String number, String pin) {
        ActivatePrepaidCardActivity activity = Robolectric.buildActivity(ActivatePrepaidCardActivity.class, intent).setup().get();
        enter(activity, series, number, pin);
        return activity;
    }

    static void enter(Activity activity, String series, String number, String pin) {
        ((EditText) activity.findViewById(R.id.edit_card_series)).setText(series);
        ((EditText) activity.findViewById(R.id.edit_card_number)).setText(number);
        ((EditText) activity.findViewById(R.id.edit_card_pin)).setText(pin);
        activity.findViewById(R.id.activate_card_button).performClick();
    }

    /** The balance link opens the card form; an unknown card is refused, a valid one raises the balance once. */
    @Test
    public void prepaidCardRaisesBalanceOnce() throws Exception {
        ActivityController<AccountActivity> controller = account("anna", "anna123");
        AccountActivity account = controller.get();
        account.findViewById(R.id.balance_row).performClick();
        Intent intent = shadowOf(account).getNextStartedActivity();
        assertEquals("12.50 EUR", intent.getStringExtra("ARG_BALANCE"));
        controller.pause().stop();

        ActivatePrepaidCardActivity card = card(intent, "11", "22", "33");
        assertEquals("12.50 EUR", text(card, R.id.balance_value));
        String invalid = card.getString(R.string.account_prepaid_code_is_not_valid);
        waitUntil("the refusal", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(card.isFinishing());

        StubMiddleware.addValidPrepaidCard(11, 22, 33, 5);
        card.findViewById(R.id.activate_card_button).performClick();
        String done = card.getString(R.string.prepaid_card_success_activated);
        waitUntil("the activation", () -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(card.isFinishing());

        controller.restart().start().resume();
        waitUntil("the new balance", () -> text(account, R.id.balance_value).equals("17.50 EUR"));
        waitUntil("the payments", () -> ((TableLayout) account.findViewById(R.id.payments_table)).getChildCount() == 2);
        assertEquals("5.00 EUR", text(((TableLayout) account.findViewById(R.id.payments_table)).getChildAt(0), R.id.cost));

        ActivatePrepaidCardActivity again = card(intent, "11", "22", "33");
        waitUntil("the second refusal", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    /** Empty fields get an error under the field, non-numbers a toast, and neither sends a request. */
    @Test
    public void cardFormRefusesEmptyOrNonNumericFields() throws Exception {
        activate("anna", "anna123");
        ActivatePrepaidCardActivity card = card(new Intent().putExtra("ARG_BALANCE", "12.50 EUR"), "", "", "");
        View loading = card.findViewById(R.id.loading);
        TextInputLayout series = (TextInputLayout) card.findViewById(R.id.input_card_series);
        TextInputLayout number = (TextInputLayout) card.findViewById(R.id.input_card_number);
        TextInputLayout pin = (TextInputLayout) card.findViewById(R.id.input_card_pin);
        assertEquals(card.getString(R.string.prepaid_card_incorrect_series), series.getError().toString());
        enter(card, "11", "", "33");
        assertNull(series.getError());
        assertEquals(card.getString(R.string.prepaid_card_incorrect_number), number.getError().toString());
        enter(card, "11", "22", "");
        assertEquals(card.getString(R.string.prepaid_card_incorrect_pin), pin.getError().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        enter(card, "11", "99999999999999999999", "33");
        assertEquals(card.getString(R.string.prepaid_card_incorrect_number), ShadowToast.getTextOfLatestToast());
        enter(card, "11", "22", "3x");
        assertEquals(card.getString(R.string.prepaid_card_incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertNull(pin.getError());
        assertEquals(View.GONE, loading.getVisibility());
    }

    /** The account and the card form left before their answers: the answers are dropped, the card still counts. */
    @Test
    public void screensLeftBeforeTheirAnswers() throws Exception {
        activate("anna", "anna123");
        CountDownLatch held = ShopTest.holdRequests();
        Robolectric.buildActivity(AccountActivity.class).setup().pause().stop().destroy();
        ShopTest.answer(held);

        StubMiddleware.addValidPrepaidCard(11, 22, 33, 5);
        ActivityController<ActivatePrepaidCardActivity> card = Robolectric.buildActivity(ActivatePrepaidCardActivity.class,
                new Intent().putExtra("ARG_BALANCE", "12.50 EUR")).setup();
        held = ShopTest.holdRequests();
        enter(card.get(), "11", "22", "33");
        card.pause().stop().destroy();
        ShopTest.answer(held);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitUntil("the new balance", () -> text(account, R.id.balance_value).equals("17.50 EUR"));
    }
}
