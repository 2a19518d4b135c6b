/*
 * Fetches the user's account summary, recent payments and recent charges, and fills the account
 * screen with them. onCreateView caches every view reference and the date format. onStart then
 * calls refreshAccountInfo, which shows the activity's loading view and asks Storage for the data.
 * The listener hands the result to setAccountInfo, makePaymentsTable and makeChargesTable, which
 * must run after onCreateView because they use the cached fields. In the charges table,
 * lastInfoTextView is state shared by all row click listeners and tracks the one description shown
 * on several lines.
 */
package tv.evtaro.android.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import tv.evtaro.android.transport.Storage;

public class AccountFragment extends Fragment {

  private static final String TAG = "AccountFragment";

  View overview_panel;
  TextView account_view;
  TextView account_state_view;
  TextView account_balance_view;
  TextView account_credit_view;
  TableRow account_balance_row;
  TextView current_tariff_view;
  TextView current_tariff_plan_till_view;
  TextView next_tariff_view;
  TableRow next_plan_row;
  TableRow next_plan_row_value;

  TextView noPaymentsView;
  TableLayout paymentsTable;
  View last_payments_panel;

  TableLayout chargesTable;
  TextView lastInfoTextView;
  TextView noChargesView;
  View last_charges_panel;

  /**
   * The pattern comes from a string resource. It formats the tariff end date and each payment and
   * charge date.
   */
  SimpleDateFormat date_format;
  LayoutInflater layoutInflater;
  RelativeLayout mainPanel;
  View loading;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView container=" + container);
    View view = inflater.inflate(R.layout.fragment_account, container, false);
    // Looked up in the host activity, not in this fragment's layout, so this view belongs to the
    // activity's own layout.
    loading = getActivity().findViewById(R.id.loading);
    mainPanel = (RelativeLayout) view.findViewById(R.id.main_panel);
    overview_panel = view.findViewById(R.id.overview_panel);
    last_payments_panel = view.findViewById(R.id.last_payments_panel);
    last_charges_panel = view.findViewById(R.id.last_charges_panel);
    account_view = (TextView) view.findViewById(R.id.personal_account_value);
    account_state_view = (TextView) view.findViewById(R.id.personal_account_state);
    account_balance_view = (TextView) view.findViewById(R.id.balance_value);
    account_credit_view = (TextView) view.findViewById(R.id.credit_value);
    account_balance_row = (TableRow) view.findViewById(R.id.balance_row);
    current_tariff_view = (TextView) view.findViewById(R.id.current_tariff_plan);
    current_tariff_plan_till_view = (TextView) view.findViewById(R.id.current_tariff_plan_till);
    next_tariff_view = (TextView) view.findViewById(R.id.next_tariff_plan);
    next_plan_row = (TableRow) view.findViewById(R.id.next_plan_row);
    next_plan_row_value = (TableRow) view.findViewById(R.id.next_plan_row_value);
    date_format = new SimpleDateFormat(getString(R.string.date_time_format_short));
    layoutInflater = getLayoutInflater(savedInstanceState);
    paymentsTable = (TableLayout) view.findViewById(R.id.payments_table);
    noPaymentsView = (TextView) view.findViewById(R.id.no_payments);
    chargesTable = (TableLayout) view.findViewById(R.id.charges_table);
    noChargesView = (TextView) view.findViewById(R.id.no_charges);
    return view;
  }

  @Override
  public void onStart() {
    Log.d(TAG, "onStart");
    super.onStart();
    // Runs on every start, so coming back to this screen, for instance from the prepaid card
    // screen, fetches fresh data.
    refreshAccountInfo();
  }

  void refreshAccountInfo() {
    loading.setVisibility(View.VISIBLE);
    Storage.downloadPersonalAccountInfo(new Storage.PersonalAccountInfoListener() {

      @Override
      public void onReceived(Storage.PersonalAccountInfo info, List<Storage.Charge> charges, List<Storage.Payment> payments) {
        // The user may have left the account screen before the answer came.
        if (!isAdded()) {
          return;
        }
        // The loading view shown by refreshAccountInfo is hidden only here, so it stays visible
        // until an answer reaches an attached fragment.
        loading.setVisibility(View.GONE);
        overview_panel.setVisibility(View.VISIBLE);
        last_payments_panel.setVisibility(View.VISIBLE);
        last_charges_panel.setVisibility(View.VISIBLE);
        setAccountInfo(info);
        makePaymentsTable(payments);
        makeChargesTable(charges);
      }

    });
  }
  
  /**
   * Fills the overview panel; an id of 42, for example, is shown as "#42". When the default
   * preferences hold true under "prepaid cards available", the balance gets a right-arrow icon,
   * and its row opens the prepaid card screen with the balance passed as
   * ActivatePrepaidCardFragment.ARG_BALANCE.
   */
  void setAccountInfo(final Storage.PersonalAccountInfo info) {
    account_view.setText("#" + Long.toString(info.id));
    account_state_view.setText("" + info.state);
    account_balance_view.setText(info.balance);
    account_credit_view.setText(info.credit);
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    if (sharedPreferences.getBoolean("prepaid cards available", false)) {
      account_balance_view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_right_black_24dp, 0);
      account_balance_row.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(final View view) {
          // The row is greyed as click feedback, and its previous background is put back 500 ms
          // later, after the new screen has been started.
          final Drawable oldBackground = view.getBackground();
          view.setBackgroundResource(android.R.color.darker_gray);
          Intent intent = new Intent(getActivity(), ActivatePrepaidCardActivity.class);
          intent.putExtra(ActivatePrepaidCardFragment.ARG_BALANCE, info.balance);
          startActivity(intent);
          view.postDelayed(new Runnable() {
            @Override
            public void run() {
              view.setBackground(oldBackground);
            }
          }, 500L);
        }
      });
    }
    current_tariff_view.setText(info.current_tariff_plan == null ? "" : info.current_tariff_plan);
    // Hide the "till" date when it is unset or effectively unlimited
    if (info.current_tariff_plan_till * 1000L > Long.MAX_VALUE - 1000L || info.current_tariff_plan_till == 0) {
      current_tariff_plan_till_view.setVisibility(View.GONE);
    } else {
      current_tariff_plan_till_view.setText(getString(R.string.account_tariff_plan_till, date_format.format(info.current_tariff_plan_till * 1000L)));
      current_tariff_plan_till_view.setVisibility(View.VISIBLE);
    }
    // A next plan is shown only when a current plan exists and the next plan is non-null and
    // non-empty. Otherwise both rows are hidden and the text is cleared.
    if (info.current_tariff_plan == null || info.next_tariff_plan == null || info.next_tariff_plan.isEmpty()) {
      next_tariff_view.setText("");
      next_plan_row.setVisibility(View.GONE);
      next_plan_row_value.setVisibility(View.GONE);
    } else {
      next_tariff_view.setText(info.next_tariff_plan);
      next_plan_row.setVisibility(View.VISIBLE);
      next_plan_row_value.setVisibility(View.VISIBLE);
    }
  }

  void makePaymentsTable(List<Storage.Payment> payments) {
    // Rows of an earlier fetch are dropped, and a table hidden for an empty list is shown again.
    paymentsTable.removeAllViews();
    paymentsTable.setVisibility(View.VISIBLE);
    noPaymentsView.setVisibility(View.GONE);
    // payments must not be null; an empty list shows the no-payments text in place of the table.
    if (payments.isEmpty()) {
      paymentsTable.setVisibility(View.GONE);
      noPaymentsView.setVisibility(View.VISIBLE);
      return;
    }
    int count = 0;
    Iterator<Storage.Payment> iterator = payments.iterator();
    // count is tested before it is incremented, so at most 10 payments are shown, in list order.
    // With 12 payments, the test fails once count reaches 10 after the tenth row.
    while (count++ < 10 && iterator.hasNext()) {
      Storage.Payment payment = iterator.next();
      TableRow row = (TableRow) layoutInflater.inflate(R.layout.payments_table_row, paymentsTable, false);
      TextView dateTextView = (TextView) row.findViewById(R.id.date);
      dateTextView.setText(date_format.format(payment.date));
      TextView costTextView = (TextView) row.findViewById(R.id.cost);
      costTextView.setText(payment.amount);
      paymentsTable.addView(row);
    }
  }

  void makeChargesTable(List<Storage.Charge> charges) {
    // Rows of an earlier fetch are dropped, and a table hidden for an empty list is shown again.
    chargesTable.removeAllViews();
    chargesTable.setVisibility(View.VISIBLE);
    noChargesView.setVisibility(View.GONE);
    if (charges.isEmpty()) {
      chargesTable.setVisibility(View.GONE);
      noChargesView.setVisibility(View.VISIBLE);
      return;
    }
    int count = 0;
    Iterator<Storage.Charge> iterator = charges.iterator();
    // The same limit of 10 applies. Because count is incremented in the test, it equals 1 while
    // the first charge is handled, which the expand check below relies on.
    while (count++ < 10 && iterator.hasNext()) {
      final Storage.Charge charge = iterator.next();
      TableRow row1 = (TableRow) layoutInflater.inflate(R.layout.charges_table_row_first, chargesTable, false);
      final TextView infoTextView = (TextView) row1.findViewById(R.id.info);
      // The first charge starts expanded, the others collapsed to one line
      if (count == 1) {
        lastInfoTextView = infoTextView;
        infoTextView.setSingleLine(false);
        // The tag mirrors whether the description is single-line, so the click listener reads the
        // current state from it.
        infoTextView.setTag(false);
      } else {
        infoTextView.setSingleLine(true);
        infoTextView.setTag(true);
      }
      // Clicking a collapsed description collapses whichever one was expanded, expands this one
      // and makes it lastInfoTextView. Clicking the expanded one collapses it and clears
      // lastInfoTextView. This keeps at most one description expanded at a time.
      View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (lastInfoTextView != null && lastInfoTextView != infoTextView) {
            lastInfoTextView.setSingleLine(true);
            lastInfoTextView.setTag(true);
          }
          boolean isSingleLine = (Boolean)infoTextView.getTag();
          infoTextView.setSingleLine(!isSingleLine);
          infoTextView.setTag(!isSingleLine);
          if (isSingleLine) {
            lastInfoTextView = infoTextView;
          } else {
            lastInfoTextView = null;
          }
        }
      };
      infoTextView.setText(charge.description);
      TextView costTextView = (TextView) row1.findViewById(R.id.cost);
      costTextView.setText(charge.cost);
      row1.setOnClickListener(onClickListener);
      chargesTable.addView(row1);

      // Each charge takes two table rows, description with cost and then date. Both rows share one
      // listener, so a click on either toggles the same description.
      TableRow row2 = (TableRow) layoutInflater.inflate(R.layout.charges_table_row_second, chargesTable, false);
      TextView dateTextView = (TextView) row2.findViewById(R.id.date);
      dateTextView.setText(date_format.format(charge.date));
      row2.setOnClickListener(onClickListener);
      chargesTable.addView(row2);
    }

  }
}
