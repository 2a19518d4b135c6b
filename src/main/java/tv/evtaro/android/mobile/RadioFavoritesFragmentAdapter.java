/*
 * Feeds the favorites list and supports reordering it: it reuses the radio list adapter with no
 * groups and no title, and implements the drag-drop library's item contract. On each move the
 * local list and the view are updated, and the new order is saved to user settings as
 * comma-separated channel codes. On a successful save the cached setting is updated and listeners
 * are notified; on failure a toast is shown. A dragged row turns light gray and gets its inflated
 * background back afterwards.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

import eu.friendstv.android.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.evtaro.android.transport.Storage;

public class RadioFavoritesFragmentAdapter extends RadioFragmentAdapter
        implements DraggableItemAdapter<RadioFavoritesFragmentAdapter.ChannelFavoriteViewHolder> {

    private Context context;

    public RadioFavoritesFragmentAdapter(List<Storage.RadioChannel> channels, Context context) {
        // An empty group list and a false title flag leave only channel rows.
        super(Collections.<Storage.MediaGroup>emptyList(), channels, false);
        this.context = context;
        // The drag-drop library uses stable ids to track rows while they move.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // The id is the content code parsed as a long, so "1042" gives 1042; a code that is not a
        // decimal number throws NumberFormatException, and two channels with one code would share
        // an id.
        return Long.parseLong(channels.get(position).media_content_code);
    }

    @Override
    public boolean onCheckCanStartDrag(ChannelFavoriteViewHolder holder, int position, int x, int y) {
        // Any row may start a drag from any touch point.
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ChannelFavoriteViewHolder holder, int position) {
        // With no range set, a row can be dropped at any position.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // A drop on the same position changes nothing and skips the save.
        if (fromPosition == toPosition) {
            return;
        }

        //move with adapter
        final Storage.RadioChannel item = channels.remove(fromPosition);
        channels.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);

        //save order in user_settings
        saveUserSetting();
    }

    private void saveUserSetting() {
        // The order is saved as codes joined by commas, e.g. codes 5, 12 and 7 give "5,12,7".
        List<String> ids = new ArrayList<>();
        for (Storage.RadioChannel radioChannel : channels) {
            ids.add(radioChannel.media_content_code);
        }
        final String idsString = TextUtils.join(",", ids);

        Storage.setUserSetting(UserSettings.NAME_FAVORITES_RADIO, idsString, new Storage.CompletionListener() {
            @Override
            public void onSuccess() {
                // The cache takes the new string only after the save succeeds; the favorites are
                // then updated, and the notification lets RadioActivity refresh its pages.
                Storage.userSettings.put(UserSettings.NAME_FAVORITES_RADIO, idsString);
                UserSettings.updateFavoritesRadio();
                UserSettings.notifySettingChange(UserSettings.NAME_FAVORITES_RADIO);
            }

            @Override
            public void onError(String error) {
                // On failure the on-screen order has already changed, while the stored setting
                // keeps the previous order.
                Toast.makeText(context, R.string.error_cannot_save_favorite, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_radio_item, parent, false);
        // Returns the drag-aware holder, so the cast in onBindViewHolder and the drag state flags
        // work.
        return new ChannelFavoriteViewHolder(view, parent.getContext());
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final ChannelFavoriteViewHolder channelFavoriteViewHolder = (ChannelFavoriteViewHolder) holder;

        // set background resource (target view ID: container)
        final int dragState = channelFavoriteViewHolder.getDragStateFlags();

        // 0x80000000: drag state updated, 2: item is being dragged
        if (((dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0)) {
            // The background is changed only when the library marks the drag state as updated, so
            // rebinding an unchanged row keeps its look.
            if ((dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
                channelFavoriteViewHolder.container.setBackgroundColor(Color.LTGRAY);
            } else {
                channelFavoriteViewHolder
                        .container.setBackground(channelFavoriteViewHolder.originalBackground);
            }
        }
    }

    /**
     * Stores the container's inflated background so it can be put back when a drag ends.
     */
    public static class ChannelFavoriteViewHolder
            extends RadioFragmentAdapter.ChannelViewHolder
            implements DraggableItemViewHolder {

        /**
         * Written by the drag-drop library and read in onBindViewHolder.
         */
        private int mDragStateFlags;
        public Drawable originalBackground;
        public RelativeLayout container;

        public ChannelFavoriteViewHolder(View itemView, Context context) {
            super(itemView, context);
            container = (RelativeLayout) itemView.findViewById(R.id.container);
            originalBackground = container.getBackground();
        }

        @Override
        public void setDragStateFlags(int flags) {
            mDragStateFlags = flags;
        }

        @Override
        public int getDragStateFlags() {
            return mDragStateFlags;
        }
    }
}
