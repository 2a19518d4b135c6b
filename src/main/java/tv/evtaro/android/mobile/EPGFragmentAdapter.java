/*
 * Shows one row per TV channel with its name, logo, the program airing now with a progress bar,
 * and the next two programs with their start times. Each row has a star button that adds the
 * channel to, or removes it from, the comma-separated favorites setting. The change is saved
 * through Storage, then the local copy is updated and every row is rebound. The channel list and
 * the per-channel program map are held by the adapter, and updateChannels swaps the list. Each
 * ChannelViewHolder handles taps that open or close a program's info text itself, without going
 * back through the adapter.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.friendstv.android.mobile.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.evtaro.android.transport.Storage;

public class EPGFragmentAdapter extends RecyclerView.Adapter<EPGFragmentAdapter.ChannelViewHolder> {
    int counter;
    private List<Storage.TvChannel> channels;
    private Map<String, List<Storage.TvProgram>> programs;
    /**
     * Formats a program's start as 24-hour hours and minutes in the device's default time zone, so
     * a program starting at 6:05 pm is listed as "18:05 News".
     */
    private DateFormat programFormat = new SimpleDateFormat("HH:mm");

    /**
     * Each new holder keeps the parent's context, which the favorite callbacks later use to show
     * error toasts.
     */
    @Override
    public EPGFragmentAdapter.ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v =
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.fragment_epg_item, viewGroup, false);
        counter++;
        return new EPGFragmentAdapter.ChannelViewHolder(v, viewGroup.getContext());
    }

    @Override
    public void onBindViewHolder(EPGFragmentAdapter.ChannelViewHolder holder, int position) {
        // Holders are recycled, so every field set here has to be reset on each bind. Otherwise a
        // row would keep text, visibility or a listener from whichever channel it last showed.
        Storage.TvChannel channel = channels.get(position);
        holder.channelName.setText(Utils.getChannelName(channel));
        if ((channel.logo_url != null) && (!channel.logo_url.isEmpty()))
            BitmapManager.loadBitmap(channel.logo_url, holder.channelLogo);
        else holder.channelLogo.setImageDrawable(null);
        // Clearing the info texts also makes taps on an empty program name do nothing, because
        // onClick skips names whose info is empty.
        holder.programName1.setText("");
        holder.programName2.setText("");
        holder.programName3.setText("");
        holder.programInfo1.setText("");
        holder.programInfo2.setText("");
        holder.programInfo3.setText("");
        // With a null program map, the program rows are neither shown nor hidden and keep whatever
        // visibility they had.
        if (programs != null) {
            // Programs are looked up by the channel's media_content_code, not by its position in
            // the list.
            List<Storage.TvProgram> channel_programs = programs.get(channel.media_content_code);
            if (channel_programs != null) {
                // Shown again explicitly, because a recycled holder may have hidden them for a
                // channel that had no programs.
                holder.programName1.setVisibility(View.VISIBLE);
                holder.programName2.setVisibility(View.VISIBLE);
                holder.programName3.setVisibility(View.VISIBLE);
                holder.currentProgressBar.setVisibility(View.VISIBLE);
                // An index of -1 means no current program was found, so the three names stay
                // visible but empty.
                int index = Utils.getCurrentProgramIndex(channel_programs);
                if (index != -1) {
                    Storage.TvProgram program = channel_programs.get(index);
                    holder.programName1.setText(program.title);
                    holder.programInfo1.setText(program.info);
                    // Elapsed time is in milliseconds and duration is in seconds, so duration is
                    // scaled by 1000. For a program that started at 10:00 and lasts 3600 s, at
                    // 10:30 this gives 1,800,000 / 3,600,000 × 100 = 50.
                    holder.currentProgressBar.setProgress(
                            (int) ((double) (System.currentTimeMillis() - program.since.getTime()) /
                                    (double) (program.duration * 1000L) * 100));
                    // The next two programs are filled in only if the list reaches that far. When
                    // the current program is the last entry, rows two and three stay blank.
                    if (channel_programs.size() > index + 1) {
                        program = channel_programs.get(index + 1);
                        holder.programName2.setText(
                                programFormat.format(program.since) + " " + program.title);
                        holder.programInfo2.setText(program.info);
                        if (channel_programs.size() > index + 2) {
                            program = channel_programs.get(index + 2);
                            holder.programName3.setText(programFormat.format(program.since) +
                                    " " + program.title);
                            holder.programInfo3.setText(program.info);
                        }
                    }
                }
            } else {
                holder.programName1.setVisibility(View.GONE);
                holder.programName2.setVisibility(View.GONE);
                holder.programName3.setVisibility(View.GONE);
                holder.currentProgressBar.setVisibility(View.GONE);
            }
        }
        // Info texts always start collapsed after a bind. The user opens one by tapping its
        // program name.
        holder.programInfo1.setVisibility(View.GONE);
        holder.programInfo2.setVisibility(View.GONE);
        holder.programInfo3.setVisibility(View.GONE);
        holder.channelName.setTag(channel);
        // A new click listener is set on every bind, replacing the one left on the recycled
        // button, so it always refers to this row's channel.
        if (UserSettings.isFavoriteChannel(channel)) {
            holder.favoriteButton.setImageResource(R.drawable.star);
            holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes every entry equal to this channel's code and keeps the order of the
                    // rest. For example, "a,b,c" with "b" removed becomes "a,c", and removing the
                    // only code leaves an empty string.
                    String[] codes = Storage.userSettings.get(UserSettings.NAME_FAVORITES).split(",");
                    List<String> code_list = new ArrayList<>();
                    for (String code : codes)
                        if (!code.equals(channel.media_content_code)) code_list.add(code);
                    final String newCodes = TextUtils.join(",", code_list);
                    // The local settings map is changed only after the server accepts the new
                    // value, so a failed save leaves the star and the stored list as they were.
                    Storage.setUserSetting(UserSettings.NAME_FAVORITES, newCodes, new Storage.CompletionListener() {
                        @Override
                        public void onSuccess() {
                            Storage.userSettings.put(UserSettings.NAME_FAVORITES, newCodes);
                            UserSettings.updateFavorites();
                            // Rebinds the rows so the star shows the new state wherever the row
                            // is now; the list may have changed since.
                            notifyDataSetChanged();
                            UserSettings.notifySettingChange(UserSettings.NAME_FAVORITES);
                        }

                        @Override
                        public void onError(String error) {
                            // The toast uses the context the holder was created with, because the
                            // callback can run after this bind.
                            Toast.makeText(holder.context, R.string.error_cannot_delete_favorite,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            });
        } else {
            holder.favoriteButton.setImageResource(R.drawable.star_border);
            holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String codes = Storage.userSettings.get(UserSettings.NAME_FAVORITES);
                    // With no favorites stored (or the last one removed), the list is this code
                    // alone. Otherwise the code is appended after a comma.
                    if (TextUtils.isEmpty(codes)) codes = channel.media_content_code;
                    else codes += "," + channel.media_content_code;
                    // A final copy is needed because codes is reassigned above and cannot be
                    // captured by the anonymous listener.
                    final String newCodes = codes;
                    Storage.setUserSetting(UserSettings.NAME_FAVORITES, newCodes, new Storage.CompletionListener() {
                        @Override
                        public void onSuccess() {
                            Storage.userSettings.put(UserSettings.NAME_FAVORITES, newCodes);
                            UserSettings.updateFavorites();
                            notifyDataSetChanged();
                            UserSettings.notifySettingChange(UserSettings.NAME_FAVORITES);
                        }

                        @Override
                        public void onError(String error) {
                            Toast.makeText(holder.context, R.string.error_cannot_add_favorite,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * programs may be null. In that case rows show only the channel name, logo and star, and the
     * program views keep their previous visibility.
     */
    public EPGFragmentAdapter(List<Storage.TvChannel> channels,
                              Map<String, List<Storage.TvProgram>> programs) {
        this.channels = channels;
        this.programs = programs;
    }

    /**
     * Only the channel list is replaced, and the program map given to the constructor stays in
     * use.
     */
    public void updateChannels(List<Storage.TvChannel> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    /**
     * Looks up every row view once and acts as the click listener for all six program text views.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        Context context;
        TextView channelName;
        TextView programName1;
        TextView programName2;
        TextView programName3;
        TextView programInfo1;
        TextView programInfo2;
        TextView programInfo3;

        ImageView channelLogo;
        ImageButton favoriteButton;
        ProgressBar currentProgressBar;

        public ChannelViewHolder(View view, Context context) {
            super(view);
            this.context = context;
            channelName = (TextView) view.findViewById(R.id.channel_name);
            programName1 = (TextView) view.findViewById(R.id.program_name_1);
            programName2 = (TextView) view.findViewById(R.id.program_name_2);
            programName3 = (TextView) view.findViewById(R.id.program_name_3);
            programInfo1 = (TextView) view.findViewById(R.id.program_info_1);
            programInfo2 = (TextView) view.findViewById(R.id.program_info_2);
            programInfo3 = (TextView) view.findViewById(R.id.program_info_3);
            channelLogo = (ImageView) view.findViewById(R.id.channel_logo);
            favoriteButton = (ImageButton) view.findViewById(R.id.favorite_button);
            currentProgressBar = (ProgressBar) view.findViewById(R.id.current_progress_bar);
            // Only a LayerDrawable has its background layer replaced with light gray. Any other
            // progress drawable is left unchanged.
            Drawable drawable = currentProgressBar.getProgressDrawable();
            if (drawable instanceof LayerDrawable)
                ((LayerDrawable) drawable).setDrawableByLayerId(android.R.id.background,
                        new ColorDrawable(Color.LTGRAY));
            programName1.setOnClickListener(this);
            programName2.setOnClickListener(this);
            programName3.setOnClickListener(this);
            programInfo1.setOnClickListener(this);
            programInfo2.setOnClickListener(this);
            programInfo3.setOnClickListener(this);
        }

        /**
         * Tapping a program name opens or closes its info and closes the other two, so at most one
         * info text is open per row. Tapping an open info text closes it.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.program_name_1:
                    // An empty info text means there is nothing to show, so the tap is ignored and
                    // the other info texts stay as they are.
                    if (programInfo1.getText().length() == 0)
                        break;
                    programInfo1.setVisibility(
                            (programInfo1.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
                    programInfo2.setVisibility(View.GONE);
                    programInfo3.setVisibility(View.GONE);
                    break;
                case R.id.program_name_2:
                    if (programInfo2.getText().length() == 0)
                        break;
                    programInfo2.setVisibility(
                            (programInfo2.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
                    programInfo1.setVisibility(View.GONE);
                    programInfo3.setVisibility(View.GONE);
                    break;
                case R.id.program_name_3:
                    if (programInfo3.getText().length() == 0)
                        break;
                    programInfo3.setVisibility(
                            (programInfo3.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
                    programInfo1.setVisibility(View.GONE);
                    programInfo2.setVisibility(View.GONE);
                    break;
                case R.id.program_info_1:
                    programInfo1.setVisibility(View.GONE);
                    break;
                case R.id.program_info_2:
                    programInfo2.setVisibility(View.GONE);
                    break;
                case R.id.program_info_3:
                    programInfo3.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
