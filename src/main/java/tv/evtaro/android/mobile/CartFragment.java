/*
 * Shows Store.cart with a payment method picker and runs checkout. onCreateView hides every part
 * and starts downloading payment methods. Only when a non-empty list arrives does makeItems show
 * either the empty message or the list, clear button and, with more than one method, the spinner;
 * it also asks CartActivity to update its total. Checkout asks for confirmation, sends the
 * selected method's type through Store.Order.checkOut, and on success clears the cart and finishes
 * the activity. Callbacks check isAdded because they may arrive after the fragment has left.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.friendstv.android.mobile.R;

import java.util.ArrayList;
import java.util.List;

import tv.evtaro.android.transport.Store;

public class CartFragment extends Fragment {

    private static final String TAG = "CartFragment";

    RecyclerView recyclerView;
    Button clearButton;
    TextView emptyCartTextView;
    TextView paymentMethodLabel;
    Spinner paymentMethodSpinner;

    List<Store.PaymentMethod> paymentMethods;
    View loading;
    Context context;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cart, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Rows are laid out in a vertical list with dividers. setHasFixedSize tells RecyclerView
        // that its own size does not change with the content.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        clearButton = (Button) view.findViewById(R.id.clear_btn);
        emptyCartTextView = (TextView) view.findViewById(R.id.empty_msg);
        paymentMethodLabel = (TextView) view.findViewById(R.id.payment_method_label);
        paymentMethodSpinner = (Spinner) view.findViewById(R.id.payment_method_spinner);
        loading = view.findViewById(R.id.loading);
        // Every part starts hidden, so nothing shows until the payment methods are known.
        recyclerView.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        paymentMethodLabel.setVisibility(View.GONE);
        paymentMethodSpinner.setVisibility(View.GONE);
        emptyCartTextView.setVisibility(View.GONE);

        // This runs on every view creation, so the methods are downloaded again when the view is
        // recreated.
        loadPaymentMethods();

        return view;
    }

    void makeItems() {
        // items is the shared Store.cart list itself, so the adapter reads the live cart.
        List<Store.Item> items = Store.cart;
        ((CartActivity) getActivity()).updateCheckoutToolbar();
        if (Store.cart.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            paymentMethodLabel.setVisibility(View.GONE);
            paymentMethodSpinner.setVisibility(View.GONE);
            emptyCartTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
            emptyCartTextView.setVisibility(View.GONE);
            // With a single method there is nothing to choose, so the spinner stays hidden. It
            // still holds that method, which checkout reads.
            if (paymentMethods.size() > 1) {
                paymentMethodLabel.setVisibility(View.VISIBLE);
                paymentMethodSpinner.setVisibility(View.VISIBLE);
            } else {
                paymentMethodLabel.setVisibility(View.GONE);
                paymentMethodSpinner.setVisibility(View.GONE);
            }
            // The spinner is filled once, so a later call keeps the method the user chose.
            if (paymentMethodSpinner.getAdapter() == null) {
                ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, paymentMethods);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                paymentMethodSpinner.setAdapter(arrayAdapter);
            }
            // The adapter is created on the first call and reused after that. notifyDataSetChanged
            // redraws all rows because the cart may have changed in any way, such as after a
            // clear.
            CartFragmentAdapter adapter = (CartFragmentAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.updateItems(items);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new CartFragmentAdapter(items);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    void loadPaymentMethods() {
        loading.setVisibility(View.VISIBLE);

        // The list starts empty so it is never null while the download is still running.
        paymentMethods = new ArrayList<>();

        Store.PaymentMethod.download(getActivity(), new Store.PaymentMethod.Listener() {

            @Override
            public void onReceived(List<Store.PaymentMethod> paymentMethodList) {
                // The user may have left the cart before the methods arrived.
                if (!isAdded()) {
                    return;
                }
                paymentMethods = paymentMethodList;
                if (paymentMethodList.isEmpty()) {
                    // An empty list is handled as an error: the loading view stays visible and the
                    // cart list is never shown.
                    onError("No payment methods");
                } else {
                    loading.setVisibility(View.GONE);
                    makeItems();
                }
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) {
                    return;
                }
                // On error, the loading view is left visible and the cart stays hidden.
                Toast.makeText(getActivity(), getString(R.string.shop_cart_msg_order_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onCheckoutClick() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.shop_cart_checkout_confirmation)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkout();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void checkout() {
        // The selection comes from the spinner adapter that makeItems set with at least one
        // method.
        Store.PaymentMethod pm = (Store.PaymentMethod) paymentMethodSpinner.getSelectedItem();
        loading.setVisibility(View.VISIBLE);
        // The loading view stays up until the result arrives. On success the activity finishes
        // instead of hiding it.
        Store.Order.checkOut(getActivity(), pm.type, new Store.Order.Listener() {
            @Override
            public void onResult(String status) {
                // null, "error" and "unknown" count as failure. Any other status is success: the
                // cart is cleared and the activity closes. The user may have left the cart
                // meanwhile; a placed order still empties the cart then.
                if (status == null || status.equals("error") || status.equals("unknown")) {
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.shop_cart_msg_order_failed), Toast.LENGTH_LONG).show();
                    loading.setVisibility(View.GONE);
                } else {
                    Store.cart.clear();
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.shop_cart_msg_order_success), Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            }
        });
    }
}
