/*
 * Builds one scrolling list with up to four sections: a groups title, one row per media group, a
 * channels title, then one row per channel. A title appears only when showTitle is set and its
 * section is not empty, and getItemViewType, onBindViewHolder and getItemCount all derive section
 * bounds from the same counts, so a row's list index is its position minus the rows before its
 * section. Channel rows show the name, logo, the program now on from the guide map and a star that
 * adds the channel to or removes it from the comma-separated favorites setting. A change is saved
 * remotely first; the local copy changes and the rows rebind only on success. updateChannels swaps
 * only the channel list; groups and guide stay as given.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.evtaro.android.transport.Storage;

public class TVFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes; onCreateViewHolder picks the holder class from them, and anything not a
     * group or channel gets a title holder.
     */
    private static final int TYPE_TV_GROUP = 1;
    private static final int TYPE_TV_CHANNEL = 2;
    private static final int TYPE_TITLE = 3;

    /**
     * Replaced by updateChannels with search results; positions of channel rows index into
     * whichever list is current.
     */
    protected List<Storage.TvChannel> channels;
    protected List<Storage.MediaGroup> mediaGroups;
    /**
     * May be null, which onBindViewHolder checks; keyed by a channel's media_content_code.
     */
    protected Map<String, List<Storage.TvProgram>> programs;
    private boolean showTitle;

    public TVFragmentAdapter(List<Storage.MediaGroup> mediaGroups,
                             List<Storage.TvChannel> channels,
                             Map<String, List<Storage.TvProgram>> programs,
                             boolean showTitle) {
        this.mediaGroups = mediaGroups;
        this.channels = channels;
        this.programs = programs;
        this.showTitle = showTitle;
    }

    /**
     * Rebinds every row; when the new list is empty the channels title disappears too, because
     * getTVChannelsTitleCount checks it.
     */
    public void updateChannels(List<Storage.TvChannel> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_TV_GROUP) {
            View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_tv_groups_item, parent, false);
            return new TVGroupHolder(v, parent.getContext());
        } else if (viewType == TYPE_TV_CHANNEL) {
            View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_tv_item, parent, false);
            return new ChannelViewHolder(v, parent.getContext());
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_tv_title, parent, false);
            return new TitleHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example with showTitle true, 2 groups and 3 channels: bounds are 1, 3 and 4, so position
        // 0 is a title, 1 and 2 are groups, 3 is a title and 4 to 6 are channels, matching
        // getItemCount's 7.
        int tvGroupsStartIndex = getTVGroupsTitleCount();
        int channelsStartIndex = tvGroupsStartIndex + mediaGroups.size();
        int channelTitleIndex = channelsStartIndex + getTVChannelsTitleCount();
        int channelEndIndex = channelTitleIndex + channels.size();

        if (position < tvGroupsStartIndex) {
            return TYPE_TITLE;
        }
        if (position < channelsStartIndex) {
            return TYPE_TV_GROUP;
        }
        if (position < channelTitleIndex) {
            return TYPE_TITLE;
        }
        return TYPE_TV_CHANNEL;
    }

    /**
     * Formats times as 24-hour hours and minutes in the default time zone, such as "09:05".
     */
    private DateFormat currentProgramFormat = new SimpleDateFormat("HH:mm");

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == TYPE_TITLE) {
            TitleHolder titleHolder = (TitleHolder) holder;
            // The title's text follows the section its position falls in. With no groups the
            // groups title count is 0, so position 0 lands in the second branch and reads as the
            // channels title.
            if (position < getTVGroupsTitleCount()) {
                titleHolder.titleView.setText(R.string.tv_groups);
            } else if (position < getTVGroupsTitleCount() + mediaGroups.size()
                    + getTVChannelsTitleCount()) {
                titleHolder.titleView.setText(R.string.tv_channels);
            }
            // Only the title at the very top has no top padding; later titles get 6 dp. Both
            // branches set padding because holders are reused at other positions.
            if (position > 0) {
                titleHolder.titleView.setPadding(0, (int) Utils.convertDpToPx(6), 0, 0);
            } else {
                titleHolder.titleView.setPadding(0, 0, 0, 0);
            }
        } else if (holder.getItemViewType() == TYPE_TV_GROUP) {
            TVGroupHolder tvGroupHolder = (TVGroupHolder) holder;
            Storage.MediaGroup mediaGroup = mediaGroups.get(position - getTVGroupsTitleCount());

            tvGroupHolder.groupName.setText(mediaGroup.name);
            // TVGroupChannelsActivity.onTVGroupClick reads this tag back from the R.id.name view
            // to open the group.
            tvGroupHolder.groupName.setTag(mediaGroup);
            tvGroupHolder.groupLogo.setImageResource(R.drawable.ic_folder_gray_48dp);
        } else {
            final ChannelViewHolder cvh = (ChannelViewHolder) holder;
            // Subtracts all rows before the channel section; in the example above position 4 maps
            // to channel 0.
            final Storage.TvChannel channel = channels.get(position -
                            (getTVGroupsTitleCount() + mediaGroups.size() + getTVChannelsTitleCount()));
            cvh.channelName.setText(Utils.getChannelName(channel));
            // An empty or null URL clears the image so a reused holder does not keep another
            // channel's logo.
            if (channel.logo_url != null && !channel.logo_url.isEmpty()) {
                BitmapManager.loadBitmap(channel.logo_url, cvh.channelLogo);
            } else {
                cvh.channelLogo.setImageDrawable(null);
            }
            // Cleared first for the same reason; it stays empty when there is no guide, no entry
            // for this channel or no current program (index -1).
            cvh.programName.setText("");
            if (programs != null) {
                List<Storage.TvProgram> programs = this.programs.get(channel.media_content_code);
                if (programs != null) {
                    int curProgramIndex = Utils.getCurrentProgramIndex(programs);
                    if (curProgramIndex != -1) {
                        Storage.TvProgram program = programs.get(curProgramIndex);
                        // Shows the program's start time, a space and its title, such as "20:15
                        // Evening news".
                        cvh.programName.setText(currentProgramFormat.format(program.since)
                                + " " + program.title);
                    }
                }
            }
            // TVGroupChannelsActivity.onChannelClick reads this tag to start the player.
            cvh.channelName.setTag(channel);
            // The click handler is set on every bind, since a reused holder may have shown a
            // channel in the other favorite state.
            if (UserSettings.isFavoriteChannel(channel)) {
                cvh.favoriteButton.setImageResource(R.drawable.star);
                cvh.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removal splits the setting on commas, drops every entry equal to this
                        // channel's code and rejoins the rest: "a,b,c" without b becomes "a,c",
                        // and removing the only entry gives "".
                        String favoritesSetting = Storage.userSettings.get(UserSettings.NAME_FAVORITES);
                        String[] favorites = favoritesSetting.split(",");
                        List<String> newFavorites = new ArrayList<String>();
                        for (String favorite : favorites) {
                            if (!favorite.equals(channel.media_content_code)) {
                                newFavorites.add(favorite);
                            }
                        }
                        final String newFavoritesStr = TextUtils.join(",", newFavorites);

                        // The local Storage.userSettings copy changes only in onSuccess; on error
                        // it keeps its old value and only a toast is shown.
                        Storage.setUserSetting(
                            UserSettings.NAME_FAVORITES, newFavoritesStr, new Storage.CompletionListener() {
                                @Override
                                public void onSuccess() {
                                    Storage.userSettings.put(UserSettings.NAME_FAVORITES, newFavoritesStr);
                                    UserSettings.updateFavorites();
                                    // Rebinds the rows so the star icon and its click handler flip
                                    // wherever the row is now; the list may have changed since.
                                    notifyDataSetChanged();

                                    // Runs after the local value is updated, so anything reacting
                                    // to the change reads the new favorites.
                                    UserSettings.notifySettingChange(UserSettings.NAME_FAVORITES);
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    Toast.makeText(cvh.context, R.string.error_cannot_delete_favorite,
                                        Toast.LENGTH_SHORT).show();
                                }
                            });

                    }
                });
            } else {
                cvh.favoriteButton.setImageResource(R.drawable.star_border);
                cvh.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String favoritesSetting = Storage.userSettings.get(UserSettings.NAME_FAVORITES);
                        final String newFavoritesStr;
                        // The first favorite becomes the whole value (also when the last one was
                        // removed, leaving ""). Later ones are appended after a comma, for example
                        // "a,b" becomes "a,b,c".
                        if (TextUtils.isEmpty(favoritesSetting)) {
                            newFavoritesStr = channel.media_content_code;
                        } else {
                            newFavoritesStr = favoritesSetting + "," + channel.media_content_code;
                        }

                        // Saved the same way as a removal: remote first, then the local copy,
                        // favorites, rows and change notice only on success.
                        Storage.setUserSetting(
                            UserSettings.NAME_FAVORITES, newFavoritesStr, new Storage.CompletionListener() {
                                @Override
                                public void onSuccess() {
                                    Storage.userSettings.put(UserSettings.NAME_FAVORITES, newFavoritesStr);
                                    UserSettings.updateFavorites();
                                    notifyDataSetChanged();

                                    UserSettings.notifySettingChange(UserSettings.NAME_FAVORITES);
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    // Uses the holder's context, since the adapter keeps none of
                                    // its own.
                                    Toast.makeText(cvh.context, R.string.error_cannot_add_favorite,
                                        Toast.LENGTH_SHORT).show();
                                }
                            });

                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Rows of both lists plus up to two title rows.
        return mediaGroups.size() + channels.size()
                + getTVGroupsTitleCount() + getTVChannelsTitleCount();
    }

    /**
     * 1 when titles are on and there is at least one group row, else 0.
     */
    private int getTVGroupsTitleCount() {
        return showTitle && !mediaGroups.isEmpty() ? 1 : 0;
    }

    /**
     * 1 when titles are on and the current channel list is not empty, else 0.
     */
    private int getTVChannelsTitleCount() {
        return showTitle && !channels.isEmpty() ? 1 : 0;
    }

    /**
     * Holds the name and icon views of a group row; the layout is the same one
     * TVGroupsFragmentAdapter uses.
     */
    public static class TVGroupHolder extends RecyclerView.ViewHolder {

        TextView groupName;
        ImageView groupLogo;

        public TVGroupHolder(View itemView, final Context context) {
            super(itemView);
            groupName = (TextView) itemView.findViewById(R.id.name);
            groupLogo = (ImageView) itemView.findViewById(R.id.logo);
        }
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView channelName;
        TextView programName;
        ImageView channelLogo;
        ImageButton favoriteButton;
        /**
         * Kept for the toasts shown from the favorite save callbacks.
         */
        Context context;

        public ChannelViewHolder(View itemView, final Context context) {
            super(itemView);
            this.context = context;
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            channelName = (TextView) itemView.findViewById(R.id.channel_name);
            programName = (TextView) itemView.findViewById(R.id.program_name);
            channelLogo = (ImageView) itemView.findViewById(R.id.channel_logo);
            favoriteButton = (ImageButton) itemView.findViewById(R.id.favorite_button);
        }
    }

    /**
     * Holds the text view of a section title row.
     */
    public static class TitleHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public TitleHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
