/*
 * Activates a prepaid card from the series, number and PIN the user types, and shows the account
 * balance passed in through the fragment's arguments. onCreate reads the balance, and onCreateView
 * builds the form and installs the click handler. The handler checks that each field is filled,
 * parses the three values as longs and passes them to Storage.activatePrepaidCard. A loading view
 * owned by the host activity stays visible until a callback arrives. Success closes the host
 * activity and an error shows the returned message; both callbacks do nothing once the fragment is
 * detached.
 */
package tv.evtaro.android.mobile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.friendstv.android.mobile.R;

import tv.evtaro.android.transport.Storage;

public class ActivatePrepaidCardFragment extends Fragment {

    /**
     * Argument key for the balance text, which is shown exactly as given and never parsed.
     */
    public static final String ARG_BALANCE = "ARG_BALANCE";
    private static final String TAG = "ActivatePrepaidCardFragment";

    /**
     * Looked up in the host activity's layout rather than this fragment's view, so the activity is
     * expected to contain a view with id loading.
     */
    View loading;

    /**
     * Stays null when the fragment has no arguments or the key is absent; the balance view then
     * shows empty text.
     */
    private String balance;
    TextView account_view;
    TextView account_balance_view;

    RelativeLayout mainPanel;
    View overview_panel;

    EditText editCardSeries;
    EditText editCardNumber;
    EditText editCardPIN;
    Button activateCardButton;

    TextInputLayout inputCardSeries;
    TextInputLayout inputCardNumber;
    TextInputLayout inputCardPin;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            balance = getArguments().getString(ARG_BALANCE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView container=" + container);
        View view = inflater.inflate(R.layout.fragment_activate_prepaid_card, container, false);

        // Found through getActivity(), so it points at the activity's view rather than at the view
        // inflated here.
        loading = getActivity().findViewById(R.id.loading);

        mainPanel = (RelativeLayout) view.findViewById(R.id.main_panel);
        overview_panel = view.findViewById(R.id.overview_panel);
        account_view = (TextView) view.findViewById(R.id.personal_account_value);
        account_balance_view = (TextView) view.findViewById(R.id.balance_value);
        // Written once when the view is built; a successful activation finishes the activity
        // rather than refreshing it.
        account_balance_view.setText(balance);

        editCardSeries = (EditText) view.findViewById(R.id.edit_card_series);
        editCardNumber = (EditText) view.findViewById(R.id.edit_card_number);
        editCardPIN = (EditText) view.findViewById(R.id.edit_card_pin);

        inputCardSeries = (TextInputLayout) view.findViewById(R.id.input_card_series);
        inputCardNumber = (TextInputLayout) view.findViewById(R.id.input_card_number);
        inputCardPin = (TextInputLayout) view.findViewById(R.id.input_card_pin);

        // Enabled up front so the setError calls in the click handler show their messages under
        // the fields.
        inputCardSeries.setErrorEnabled(true);
        inputCardNumber.setErrorEnabled(true);
        inputCardPin.setErrorEnabled(true);

        activateCardButton = (Button) view.findViewById(R.id.activate_card_button);
        activateCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String editCardSeriesText = editCardSeries.getText().toString();
                String editCardNumberText = editCardNumber.getText().toString();
                String editCardPINText = editCardPIN.getText().toString();
                // Errors from an earlier tap are cleared first, so only the current problem stays
                // marked.
                inputCardSeries.setError(null);
                inputCardNumber.setError(null);
                inputCardPin.setError(null);
                // Checks run in the order series, number, PIN and stop at the first empty field;
                // with series and PIN both empty, only series is marked.
                if (editCardSeriesText.isEmpty()) {
                    inputCardSeries.setError(getString(R.string.prepaid_card_incorrect_series));
                    return;
                }
                if (editCardNumberText.isEmpty()) {
                    inputCardNumber.setError(getString(R.string.prepaid_card_incorrect_number));
                    return;
                }
                if (editCardPINText.isEmpty()) {
                    inputCardPin.setError(getString(R.string.prepaid_card_incorrect_pin));
                    return;
                }
                long card_series;
                long card_number;
                long card_pin;
                // Text that is not a valid long, such as letters or more digits than
                // Long.MAX_VALUE allows, gets a toast rather than a field error. Leading zeros are
                // lost, so "0012" is sent as 12.
                try {
                    card_series = Long.parseLong(editCardSeriesText);
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), getString(R.string.prepaid_card_incorrect_series), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    card_number = Long.parseLong(editCardNumberText);
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), getString(R.string.prepaid_card_incorrect_number), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    card_pin = Long.parseLong(editCardPINText);
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), getString(R.string.prepaid_card_incorrect_pin), Toast.LENGTH_LONG).show();
                    return;
                }
                // Shown only after all three values have parsed, so a rejected input never leaves
                // the spinner running.
                loading.setVisibility(View.VISIBLE);
                Storage.activatePrepaidCard(card_series, card_number, card_pin, new Storage.CompletionListener() {
                    @Override
                    public void onSuccess() {
                        // The user may have left the screen before the answer came.
                        if (!isAdded()) {
                            return;
                        }
                        loading.setVisibility(View.GONE);
                        Toast.makeText(getContext(), getString(R.string.prepaid_card_success_activated), Toast.LENGTH_LONG).show();
                        // Success ends the whole host activity, not just this fragment.
                        getActivity().finish();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Same guard as in onSuccess: without it, getContext() and the loading
                        // view may be used after the fragment has left the screen.
                        if (!isAdded()) {
                            return;
                        }
                        loading.setVisibility(View.GONE);
                        // The message from Storage is shown unchanged.
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        return view;
    }
}
