/*
 * RecyclerView adapter that shows each cart item as its name and a "quantity x price" line. It
 * tags each row's container with its item so click handlers in the activity can find it. It keeps
 * the list reference it is given, so callers must notify it after changing that list.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.util.List;

import tv.evtaro.android.transport.Store;

public class CartFragmentAdapter extends RecyclerView.Adapter<CartFragmentAdapter.ItemViewHolder> {

    private List<Store.Item> items;

    public CartFragmentAdapter(List<Store.Item> items) {
        this.items = items;
    }

    /**
     * Only swaps the reference; the caller must then call notifyDataSetChanged.
     */
    public void updateItems(List<Store.Item> items) {
        this.items = items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.cart_item, parent, false);
        return new ItemViewHolder(inflatedView, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int pos) {
        Store.Item item = items.get(pos);
        holder.itemName.setText(item.name);
        String price = item.getFullPrice();
        // A missing full price shows as blank, so quantity 2 with no price gives "2 x ".
        if (price == null) {
            price = "";
        }
        String sum = String.valueOf(item.quantity) + " x " + price;
        holder.itemSum.setText(sum);
        // CartActivity.onItemClick reads this tag back to pick the tapped item.
        holder.container.setTag(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;
        Context context;
        TextView itemName;
        TextView itemSum;

        public ItemViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            container = (ViewGroup) v.findViewById(R.id.container);
            itemName = (TextView) v.findViewById(R.id.item_name);
            itemSum = (TextView) v.findViewById(R.id.item_sum);
        }
    }
}
