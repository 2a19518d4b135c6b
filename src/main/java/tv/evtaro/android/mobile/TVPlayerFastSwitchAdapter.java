/*
 * Binds a list of TV channels to logo tiles and highlights one selected position with its own
 * border. A tap on a tile stores its position as the selection, redraws every tile and reports the
 * channel and position to the registered listener. Callers can also move the highlight with
 * setSelectedPosition, which triggers the same full redraw.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.friendstv.android.mobile.R;

import java.util.List;

import tv.evtaro.android.transport.Storage;

public class TVPlayerFastSwitchAdapter extends RecyclerView.Adapter<TVPlayerFastSwitchAdapter.ChannelViewHolder> {

    private List<Storage.TvChannel> channels;
    private OnItemClickListener listener;

    /**
     * -1 means no tile is highlighted, because no bound position can equal it.
     */
    private int selectedPosition = -1;

    public TVPlayerFastSwitchAdapter(List<Storage.TvChannel> channels) {
        this.channels = channels;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // A full rebind is used so that the tile that was highlighted before gets its plain border
        // back, along with the newly selected one.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.activity_tv_player_small_item, parent, false);
        return new ChannelViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        final Storage.TvChannel channel = channels.get(position);

        // Holders are recycled, so the else branch clears the logo; without it a reused tile would
        // keep the previous channel's image.
        if ((channel.logo_url != null) && (!channel.logo_url.isEmpty()))
            BitmapManager.loadBitmap(channel.logo_url, holder.channelLogo);
        else
            holder.channelLogo.setImageDrawable(null);

        // Every bind sets the border, so a recycled holder never carries a stale highlight.
        if (position == selectedPosition)
            holder.channelLogo.setBackgroundResource(R.drawable.tv_small_item_border_selected);
        else
            holder.channelLogo.setBackgroundResource(R.drawable.tv_small_item_border);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public interface OnItemClickListener {
        void onItemClick(Storage.TvChannel channel, int position);
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {

        ImageView channelLogo;
        Context context;

        public ChannelViewHolder(View itemView, Context context) {
            super(itemView);

            channelLogo = (ImageView) itemView.findViewById(R.id.tv_logo);
            this.context = context;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, a tap changes nothing, not even the highlight.
                    if (listener != null) {
                        // The position is read at click time because the holder may now be bound
                        // to a different row than when it was created.
                        int position = getLayoutPosition();

                        selectedPosition = position;
                        notifyDataSetChanged();

                        listener.onItemClick(channels.get(position), position);
                    }
                }
            });
        }

    }
}
