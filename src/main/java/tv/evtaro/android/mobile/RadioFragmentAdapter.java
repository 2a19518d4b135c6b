/*
 * Flattens two lists into one RecyclerView sequence: an optional groups title, the media groups,
 * an optional channels title, then the radio channels. getItemViewType, onBindViewHolder and
 * getItemCount each work out this layout again from the current list sizes and showTitle, so they
 * agree only while the lists match what was last notified. Channel rows carry a star button whose
 * click rewrites the comma-separated radio favorites setting through Storage. On success the local
 * copy is updated and every row is rebound. Each group and channel object is set as the tag of its
 * row's name view, where the activity's click handlers read it back.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.friendstv.android.mobile.R;

import java.util.ArrayList;
import java.util.List;

import tv.evtaro.android.transport.Storage;
import tv.evtaro.android.transport.Storage.MediaGroup;
import tv.evtaro.android.transport.Storage.RadioChannel;

public class RadioFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder treats any code other than
     * group or channel as a title.
     */
    private static final int TYPE_RADIO_GROUP = 1;
    private static final int TYPE_RADIO_CHANNEL = 2;
    private static final int TYPE_TITLE = 3;
    /**
     * Set only in the constructor; updateChannels replaces channels but never the groups.
     */
    protected List<MediaGroup> mediaGroups;
    protected List<RadioChannel> channels;
    private boolean showTitle;

    public RadioFragmentAdapter(List<MediaGroup> mediaGroups,
                                List<RadioChannel> channels,
                                boolean showTitle) {
        this.mediaGroups        = mediaGroups;
        this.channels           = channels;
        this.showTitle          = showTitle;
    }

    /**
     * Rebinds everything, not just channel rows: the channels title appears or disappears when the
     * list becomes empty or non-empty, which moves positions.
     */
    public void updateChannels( List<RadioChannel> channels ) {
        this.channels = channels;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_RADIO_GROUP) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_radio_groups_item, parent, false);
            return new RadioGroupHolder(v, parent.getContext());
        }
        else if (viewType == TYPE_RADIO_CHANNEL) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_radio_item, parent, false);
            return new ChannelViewHolder(v, parent.getContext());
        }
        else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_radio_title, parent, false);
            return new TitleHolder(v);
        }
    }

    // Item order: groups title, groups, channels title, channels
    @Override
    public int getItemViewType(int position) {
        // Example with showTitle true, 2 groups and 3 channels: 0 is a title, 1-2 are groups, 3 is
        // a title and 4-6 are channels, 7 items in all, as getItemCount gives.
        int radioGroupsTitleCount = getRadioGroupsTitleCount();
        int radioGroupsCount = mediaGroups.size();
        int radioChannelsTitleCount = getRadioChannelsTitleCount();
        int radioChannelsCount = channels.size();
        if (position < radioGroupsTitleCount)
            return TYPE_TITLE;
        else if (position < radioGroupsTitleCount + radioGroupsCount)
            return TYPE_RADIO_GROUP;
        else if (position < radioGroupsTitleCount + radioGroupsCount + radioChannelsTitleCount)
            return TYPE_TITLE;
        else
            return TYPE_RADIO_CHANNEL;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == TYPE_TITLE) {
            TitleHolder childHolder = (TitleHolder) holder;
            // With no groups the groups title count is 0, so a channels title at position 0 still
            // gets the channels text through the second test.
            if (position < getRadioGroupsTitleCount())
                childHolder.titleView.setText(R.string.radio_groups);
            else if (position < getRadioGroupsTitleCount() + mediaGroups.size() + getRadioChannelsTitleCount())
                childHolder.titleView.setText(R.string.radio_channels);
            // Holders are recycled, so the padding is set on both paths; only a title at the very
            // top has no 6dp gap above it.
            if (position > 0)
                childHolder.titleView.setPadding(0, (int) Utils.convertDpToPx(6), 0, 0);
            else
                childHolder.titleView.setPadding(0, 0, 0, 0);
            return;
        }

        if (holder.getItemViewType() == TYPE_RADIO_GROUP) {
            RadioGroupHolder radioGroupHolder = (RadioGroupHolder) holder;
            // Skips the groups title row if present, e.g. position 1 with a title maps to group 0.
            MediaGroup group = mediaGroups.get(position - getRadioGroupsTitleCount());
            radioGroupHolder.groupName.setText(group.name);
            radioGroupHolder.groupName.setTag(group);
            radioGroupHolder.groupLogo.setImageResource(R.drawable.ic_folder_gray_48dp);
            return;
        }

        final ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
        // Removes every row before the channels, e.g. position 4 with 1 + 2 + 1 rows ahead gives
        // channel 0.
        final RadioChannel radioChannel = channels.get(position - (getRadioGroupsTitleCount() + mediaGroups.size() + getRadioChannelsTitleCount()));
        channelViewHolder.channelName.setText(radioChannel.name);
        // A null or empty logo URL clears the image, so a recycled row keeps no earlier channel's
        // logo.
        if(radioChannel.logo_url != null && !radioChannel.logo_url.isEmpty()) {
            BitmapManager.loadBitmap(radioChannel.logo_url, channelViewHolder.channelLogo);
        }
        else{
            channelViewHolder.channelLogo.setImageDrawable(null);
        }
        channelViewHolder.channelName.setTag(radioChannel);
        // Both the star image and the click listener are replaced on every bind, so a reused
        // button never keeps the previous channel's action.
        if( UserSettings.isFavoriteChannelRadio( radioChannel ) ) {
            channelViewHolder.favoriteButton.setImageResource(R.drawable.star);
            channelViewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String favorites = Storage.userSettings.get( UserSettings.NAME_FAVORITES_RADIO );
                    // Keeps every entry that differs from this channel's code, so all copies are
                    // dropped, e.g. "a,b,c" without "b" becomes "a,c".
                    String items[] = favorites.split(",");
                    List<String> list = new ArrayList<>();
                    for( String s : items ){
                        if( !s.equals( radioChannel.media_content_code ) )
                            list.add( s );
                    }
                    final String favoritesTo = TextUtils.join(",", list);
                    // The stored setting and the UI change only after Storage reports success; on
                    // error the user sees a toast and nothing is changed.
                    Storage.CompletionListener completionListener = new Storage.CompletionListener() {
                        @Override
                        public void onSuccess() {
                            Storage.userSettings.put( UserSettings.NAME_FAVORITES_RADIO, favoritesTo );
                            UserSettings.updateFavoritesRadio();
                            // Rebinding the rows flips the star and installs the opposite click
                            // action wherever the row is now; the list may have changed since.
                            notifyDataSetChanged();
                            UserSettings.notifySettingChange( UserSettings.NAME_FAVORITES_RADIO );
                        }

                        @Override
                        public void onError(String message) {
                            Toast.makeText(channelViewHolder.context, R.string.error_cannot_delete_favorite, Toast.LENGTH_SHORT).show();
                        }
                    };
                    // The new value is computed at click time from the current setting, and the
                    // completion listener writes that same string locally.
                    Storage.setUserSetting(UserSettings.NAME_FAVORITES_RADIO, favoritesTo, completionListener);
                }
            });
        }
        else{
            channelViewHolder.favoriteButton.setImageResource(R.drawable.star_border);
            channelViewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String favorites = Storage.userSettings.get( UserSettings.NAME_FAVORITES_RADIO );
                    // With no or an empty stored setting, the code alone becomes the list. Otherwise
                    // it is appended after a comma, e.g. "a,b" becomes "a,b,c".
                    final String favoritesTo = TextUtils.isEmpty(favorites) ? radioChannel.media_content_code : favorites + "," + radioChannel.media_content_code;
                    Storage.CompletionListener completionListener = new Storage.CompletionListener() {
                        @Override
                        public void onSuccess() {
                            // Same success sequence as removal: store locally, refresh the
                            // favorites state, rebind so this row now shows the filled star, then
                            // notify listeners.
                            Storage.userSettings.put( UserSettings.NAME_FAVORITES_RADIO, favoritesTo );
                            UserSettings.updateFavoritesRadio();
                            notifyDataSetChanged();
                            UserSettings.notifySettingChange( UserSettings.NAME_FAVORITES_RADIO );
                        }

                        @Override
                        public void onError(String message) {
                            Toast.makeText(channelViewHolder.context, R.string.error_cannot_add_favorite, Toast.LENGTH_SHORT).show();
                        }
                    };
                    Storage.setUserSetting(UserSettings.NAME_FAVORITES_RADIO, favoritesTo, completionListener );
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Must equal the highest position getItemViewType can map plus one; both use the same
        // title counts.
        return mediaGroups.size() + channels.size() + getRadioGroupsTitleCount() + getRadioChannelsTitleCount();
    }

    private int getRadioGroupsTitleCount(){
        // A section title is shown only when titles are enabled and its section has at least one
        // item.
        return showTitle && !mediaGroups.isEmpty() ? 1 : 0;
    }

    private int getRadioChannelsTitleCount(){
        return showTitle && !channels.isEmpty() ? 1 : 0;
    }

    public static class TitleHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        public TitleHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    public static class RadioGroupHolder extends  RecyclerView.ViewHolder {
        TextView groupName;
        ImageView groupLogo;

        public RadioGroupHolder(View itemView, Context context) {
            super(itemView);

            groupName = (TextView) itemView.findViewById(R.id.name);
            groupLogo = (ImageView) itemView.findViewById(R.id.logo);
        }
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView channelName;
        ImageView channelLogo;
        ImageButton favoriteButton;
        /**
         * Kept so the favorite callbacks can show toasts after the bind has returned.
         */
        Context context;

        public ChannelViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            channelName = (TextView) itemView.findViewById(R.id.channel_name);
            channelLogo = (ImageView) itemView.findViewById(R.id.channel_logo);
            favoriteButton = (ImageButton) itemView.findViewById(R.id.favorite_button);
        }
    }
}
