/*
 * List adapter for store items. Each row shows the item's name, followed by " x quantity" when a
 * matching entry is in Store.cart, and its icon. The row's card is tagged with the item so a click
 * handler can read it back.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.util.List;

import tv.evtaro.android.transport.Store;

public class ShopCategoryItemFragmentAdapter extends BaseAdapter {
    private List<Store.Item> items;
    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * The list is kept by reference, and updateItems replaces it and redraws.
     */
    public ShopCategoryItemFragmentAdapter(Context context, List<Store.Item> items) {
        this.items = items;
        this.context = context;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateItems(List<Store.Item> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids are not stable across updateItems.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A recycled row is reused. It is inflated with attachToRoot false because the list
        // attaches the row itself.
        if(rowView == null) {
            rowView = layoutInflater.inflate(R.layout.fragment_shop_category_item, parent, false);
        }

        Store.Item item = items.get(i);

        TextView nameTextView = (TextView) rowView.findViewById(R.id.item_name);
        ImageView iconImageView = (ImageView) rowView.findViewById(R.id.item_poster);

        // indexOf matches with Store.Item.equals, and the quantity is read from the cart entry,
        // not the listed item. For example, an item named Tea with cart quantity 3 shows "Tea x
        // 3".
        int index = Store.cart.indexOf(item);

        if (index != -1) {
            // Получаем товар из корзины
            Store.Item cartItem = Store.cart.get(index);

            // item в списке, а cartItem в корзине, накидываем на них количество
            nameTextView.setText(item.name + " x " + cartItem.quantity);
        }
        else {
            // В корзине нет такого item, отображаем как есть
            nameTextView.setText(item.name);
        }

        // Clears the icon when there is no URL, so a recycled row does not keep the previous
        // item's image.
        if (item.iconUrl != null && !item.iconUrl.isEmpty())
            BitmapManager.loadBitmap(item.iconUrl, iconImageView);
        else
            iconImageView.setImageDrawable(null);

        CardView cardView = (CardView) rowView.findViewById(R.id.card_view);
        // Lets a click handler get the item from the clicked view's tag.
        cardView.setTag(item);

        return rowView;
    }
}
