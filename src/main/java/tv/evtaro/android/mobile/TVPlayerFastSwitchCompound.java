/*
 * Couples a horizontal channel strip with a summary panel that shows a channel's name, its current
 * program's start time and title, and a progress bar for that program. Selection comes from taps,
 * from changeToLeft/changeToRight, or from showCurrentChannelVisible. Each of these moves the
 * adapter's highlight and loads one hour of EPG data for the chosen channel. The panel's tag holds
 * the channel last summarized, and a second tap on that channel while the panel is visible goes to
 * the Listener instead. setAdapter must run before the change methods are used while the strip is
 * visible, since they dereference the adapter and list without checks.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import tv.evtaro.android.transport.Storage;

public class TVPlayerFastSwitchCompound {
    Listener listener;

    List<Storage.TvChannel> tvChannels;

    TVPlayerFastSwitchAdapter tvPlayerFastSwitchAdapter;

    RecyclerView fastSwitchRecyclerView;
    LinearLayoutManager fastSwitchLayoutManager;

    ViewGroup channelSummaryPanel;
    TextView summaryChannelName;
    TextView summaryProgramName;
    ProgressBar currentProgressBar;

    private boolean autoHideChannelSummary;

    /**
     * 24-hour hours and minutes, used as the start-time prefix of the program line.
     */
    private  DateFormat currentProgramFormat = new SimpleDateFormat("HH:mm");

    private Handler handler = new Handler();

    /**
     * Hides only the summary panel; the channel strip stays as it is.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            channelSummaryPanel.setVisibility(View.GONE);
        }
    };

    public TVPlayerFastSwitchCompound(Context context, RecyclerView fastSwitchRecyclerView, ViewGroup channelSummaryPanel) {
        this.fastSwitchRecyclerView = fastSwitchRecyclerView;
        this.channelSummaryPanel = channelSummaryPanel;

        summaryChannelName = (TextView) channelSummaryPanel.findViewById(R.id.summary_channel_name);
        summaryProgramName = (TextView) channelSummaryPanel.findViewById(R.id.summary_program_name);
        currentProgressBar = (ProgressBar) channelSummaryPanel.findViewById(R.id.current_progress_bar);

        // Make the progress bar background transparent
        Drawable progressDrawable = currentProgressBar.getProgressDrawable();
        // Only a layered drawable has a separate background layer that can be replaced; any other
        // drawable is left unchanged.
        if (progressDrawable instanceof LayerDrawable){
            ((LayerDrawable) progressDrawable).setDrawableByLayerId(android.R.id.background, new ColorDrawable(Color.TRANSPARENT));
        }

        // fastSwitchRecyclerView initialization
        fastSwitchRecyclerView.setHasFixedSize(true);

        // The horizontal layout is what makes changeToLeft/changeToRight map to moving one tile
        // sideways via scrollToPosition.
        fastSwitchLayoutManager = new LinearLayoutManager(context);
        fastSwitchLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        fastSwitchRecyclerView.setLayoutManager(fastSwitchLayoutManager);
    }

    public void setAutoHideChannelSummary(boolean autoHideChannelSummary) {
        this.autoHideChannelSummary = autoHideChannelSummary;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setAdapter(List<Storage.TvChannel> tvChannels) {
        this.tvChannels = tvChannels;

        tvPlayerFastSwitchAdapter = new TVPlayerFastSwitchAdapter(tvChannels);
        tvPlayerFastSwitchAdapter.setOnItemClickListener(new TVPlayerFastSwitchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Storage.TvChannel channel, int position) {
                // The tag is set only when an EPG reply arrives, so it stays null until the first
                // summary has loaded.
                Storage.TvChannel currentChannel = (Storage.TvChannel) channelSummaryPanel.getTag();

                // Channels are compared by media_content_code, not by identity; a tap on a
                // different channel, or on any channel while the panel is hidden, loads and shows
                // that channel's summary.
                if ((channelSummaryPanel.getVisibility() == View.VISIBLE) && (currentChannel != null) && (channel.media_content_code.equals(currentChannel.media_content_code)))
                    listener.handleOnClick(channelSummaryPanel);
                else
                    showChannelSummary(channel, true);
            }
        });

        fastSwitchRecyclerView.setAdapter(tvPlayerFastSwitchAdapter);
    }

    /**
     * The first channel whose code matches is scrolled to and selected, and its summary is
     * refreshed without making the panel visible; an unknown code leaves everything unchanged.
     */
    public void showCurrentChannelVisible(String channelCode) {
        if (tvChannels == null) return;

        for (int i = 0; i < tvChannels.size(); i++) {
            final Storage.TvChannel channel = tvChannels.get(i);
            if (channel.media_content_code.equals(channelCode)) {
                fastSwitchLayoutManager.scrollToPosition(i);

                tvPlayerFastSwitchAdapter.setSelectedPosition(i);

                showChannelSummary(channel, false);
                break;
            }
        }
    }

    private void startAutoHideChannelSummary() {
        // 3000 ms after the panel is shown.
        final int hideInterval = 3000;

        if (!autoHideChannelSummary) return;

        // Removing the pending hide first restarts the countdown, so a show at t=0 and another at
        // t=2s hide the panel at t=5s, not t=3s.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, hideInterval);
    }

    public void show() {
        fastSwitchRecyclerView.setVisibility(View.VISIBLE);
        channelSummaryPanel.setVisibility(View.VISIBLE);

        startAutoHideChannelSummary();
    }

    public void hide() {
        fastSwitchRecyclerView.setVisibility(View.GONE);
        channelSummaryPanel.setVisibility(View.GONE);
    }

    /**
     * Judged only by the strip, so a visible panel with a hidden strip counts as not visible.
     */
    public boolean isVisible() {
        return (fastSwitchRecyclerView.getVisibility() == View.VISIBLE);
    }

    public void setPaddingRight(int paddingRight) {
        fastSwitchRecyclerView.setPadding(fastSwitchRecyclerView.getPaddingLeft(), fastSwitchRecyclerView.getPaddingTop(), paddingRight, fastSwitchRecyclerView.getPaddingBottom());
    }

    /**
     * The EPG request window is the current clock hour; at 14:37:12 it spans 14:00:00 to 15:00:00.
     */
    private void showChannelSummary(final Storage.TvChannel channel, final boolean showOnDownload) {
        Calendar calFrom = Calendar.getInstance();
        calFrom.set(Calendar.MINUTE, 0);
        calFrom.set(Calendar.SECOND, 0);
        calFrom.set(Calendar.MILLISECOND, 0);

        Date from = calFrom.getTime();
        calFrom.add(Calendar.HOUR_OF_DAY, 1);
        Date to = calFrom.getTime();

        Storage.downloadEPG(from, to, Collections.singletonList(channel.media_content_code), new Storage.DataListener<Map<String, List<Storage.TvProgram>>>() {
            @Override
            public void onReceived(Map<String, List<Storage.TvProgram>> data) {
                boolean progressVisible = false;

                // If there is no data, no entry for this channel, or no current program, the
                // program line and progress bar are hidden, but the channel name and tag are still
                // updated.
                if ((data != null) && (data.get(channel.media_content_code) != null)) {
                    List<Storage.TvProgram> tvPrograms = data.get(channel.media_content_code);

                    int currentIndex = Utils.getCurrentProgramIndex(tvPrograms);
                    if (currentIndex != -1) {
                        Storage.TvProgram currentProgram = tvPrograms.get(currentIndex);

                        summaryProgramName.setText(currentProgramFormat.format(currentProgram.since) + " " + currentProgram.title);

                        // elapsed is a double, so the division keeps its fraction until the cast.
                        // duration is multiplied by 1000 to compare it with milliseconds. For
                        // example, a program that began 15 minutes ago with duration 3600 gives
                        // 900000 / 3600000 * 100 = 25.
                        double elapsed = new Date().getTime() - currentProgram.since.getTime();
                        int percent = (int) (elapsed / (currentProgram.duration * 1000L) * 100);
                        currentProgressBar.setProgress(percent);

                        progressVisible = true;
                    }
                }

                summaryChannelName.setText(Utils.getChannelName(channel));
                channelSummaryPanel.setTag(channel);

                // showCurrentChannelVisible passes false, so it only refreshes the panel's
                // contents; taps and arrow moves pass true and restart the auto-hide timer.
                if (showOnDownload) {
                    channelSummaryPanel.setVisibility(View.VISIBLE);
                    startAutoHideChannelSummary();
                }

                currentProgressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
                summaryProgramName.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * While the strip is hidden, the first call only reveals it; later calls move the selection by
     * one. From the last index the call does nothing, and from no selection (-1) it moves to index
     * 0.
     */
    public void changeToRight() {
        if (fastSwitchRecyclerView.getVisibility() == View.VISIBLE) {
            int newPosition = tvPlayerFastSwitchAdapter.getSelectedPosition() + 1;

            if (newPosition > (tvChannels.size() - 1))
                return;

            final Storage.TvChannel nextChannel = tvChannels.get(newPosition);
            fastSwitchLayoutManager.scrollToPosition(newPosition);
            tvPlayerFastSwitchAdapter.setSelectedPosition(newPosition);
            showChannelSummary(nextChannel, true);
        } else {
            fastSwitchRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops at index 0; from no selection (-1) the target would be -2, so nothing happens.
     */
    public void changeToLeft() {
        if (fastSwitchRecyclerView.getVisibility() == View.VISIBLE) {
            int newPosition = tvPlayerFastSwitchAdapter.getSelectedPosition() - 1;

            if (newPosition < 0)
                return;

            final Storage.TvChannel prevChannel = tvChannels.get(newPosition);
            fastSwitchLayoutManager.scrollToPosition(newPosition);
            tvPlayerFastSwitchAdapter.setSelectedPosition(newPosition);
            showChannelSummary(prevChannel, true);
        } else {
            fastSwitchRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    interface Listener {
        void handleOnClick(View view);
    }
}
