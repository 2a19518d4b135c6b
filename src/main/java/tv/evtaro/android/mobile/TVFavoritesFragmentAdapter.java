/*
 * Favorites adapter that adds drag reordering to TVFragmentAdapter's channel rows. Stable ids come
 * from each channel's numeric media_content_code, so the drag manager can follow rows while they
 * move. Each move reorders the channels list and saves the new order as a comma-separated
 * favorites setting. On success the cached setting is updated and UserSettings listeners are
 * notified; on failure a toast is shown. Holders keep the drag state flags set by the drag
 * manager, which onBindViewHolder reads to highlight the dragged row.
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
import java.util.Map;

import tv.evtaro.android.transport.Storage;

public class TVFavoritesFragmentAdapter extends TVFragmentAdapter implements DraggableItemAdapter<TVFavoritesFragmentAdapter.ChannelFavoriteViewHolder> {

    private Context context;

    public TVFavoritesFragmentAdapter(List<Storage.TvChannel> channels, Map<String, List<Storage.TvProgram>> epgData, Context context) {
        super(Collections.emptyList(), channels, epgData, false);
        this.context = context;
        // The drag library's wrapped adapter needs stable ids, and each channel code must be
        // unique within the list.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // The code must be a decimal number within long range, or parseLong throws
        // NumberFormatException; the code "205" gives id 205.
        return Long.parseLong(channels.get(position).media_content_code);
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        // Removes, then inserts at toPosition: [A, B, C, D] moved from 0 to 2 becomes [B, C, D]
        // and then [B, C, A, D].
        final Storage.TvChannel item = channels.remove(fromPosition);
        channels.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
        // Saved on every call, so each move sends the full order again.
        saveUserSetting();
    }

    private void saveUserSetting() {
        List<String> channelIds = new ArrayList<>();
        for (Storage.TvChannel channel : channels) {
            channelIds.add(channel.media_content_code);
        }
        // Codes 101, 205 and 330 in that order are stored as "101,205,330".
        final String newValue = TextUtils.join(",", channelIds);
        Storage.setUserSetting(UserSettings.NAME_FAVORITES, newValue, new Storage.CompletionListener() {
            @Override
            public void onSuccess() {
                // The local cache changes only after Storage reports success. updateFavorites runs
                // before the notification, so listeners such as TVActivity see the new list.
                Storage.userSettings.put(UserSettings.NAME_FAVORITES, newValue);
                UserSettings.updateFavorites();
                UserSettings.notifySettingChange(UserSettings.NAME_FAVORITES);
            }

            @Override
            public void onError(String error) {
                // show toast
                Toast.makeText(context, R.string.error_cannot_save_favorite, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @Override
    public TVFragmentAdapter.ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.fragment_tv_item, parent, false);

        return new ChannelFavoriteViewHolder(itemView, parent.getContext());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        final ChannelFavoriteViewHolder vh = (ChannelFavoriteViewHolder) holder;

        // set background resource (target view ID: container)
        final int dragState = vh.getDragStateFlags();

        // drag state flags: updated (0x80000000), active (2)
        if (((dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0)) {
            if ((dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
                vh.container.setBackgroundColor(Color.LTGRAY);
            } else {
                vh.container.setBackground(vh.originalBackground);
            }
        }
    }

    @Override
    public boolean onCheckCanStartDrag(ChannelFavoriteViewHolder holder, int position, int x, int y) {
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ChannelFavoriteViewHolder holder, int position) {
        // Returning null sets no range limit; with onCheckCanStartDrag returning true, any row can
        // start a drag from any touch point.
        return null;
    }

    public static class ChannelFavoriteViewHolder extends ChannelViewHolder implements DraggableItemViewHolder {

        private int mDragStateFlags;
        public RelativeLayout container;
        public Drawable originalBackground;

        public ChannelFavoriteViewHolder(View itemView, Context context) {
            super(itemView, context);
            container = (RelativeLayout) itemView.findViewById(R.id.container);
            originalBackground = container.getBackground();
        }

        // DraggableItemViewHolder
        @Override
        public void setDragStateFlags(int flags) {
            // Called by the drag manager; onBindViewHolder reads the value to choose the row
            // background.
            this.mDragStateFlags = flags;
        }

        @Override
        public int getDragStateFlags() {
            return mDragStateFlags;
        }

    }
}
