/*
 * Shows a landscape program guide grid for one TV group. Loading happens in a chain: the channel
 * list is downloaded, then user settings, and then the channels of the all-channels group are
 * kept. After that, the guide for a six-day window around today is fetched and passed to the EPG
 * view, filtered by the group id from the fragment arguments. Later group changes from the
 * activity refilter the cached channels and guide without downloading again. Tapping a channel
 * starts the player. Tapping a program opens a dialog, which offers Play only for catch-up
 * channels whose ticket request succeeds.
 */
package tv.evtaro.android.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import eu.friendstv.android.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.evtaro.android.mobile.epg.EPG;
import tv.evtaro.android.mobile.epg.EPGClickListener;
import tv.evtaro.android.mobile.epg.EPGDataImpl;
import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Storage;

public class EPGFragmentLandscape extends Fragment
        implements EPGActivity.OnTVGroupChangeListener {
    private static final String TAG = "EPGFragmentLandscape";

    View loading;
    /**
     * The group whose channels are downloaded. Filtering by the selected group happens afterwards,
     * in getFilteredTvChannels.
     */
    String group_all = Storage.GROUP_ALL_CHANNELS;
    /**
     * tvChannels stays null until the channel download finishes, and epgData stays null until the
     * guide arrives. onTVGroupId checks both.
     */
    List<Storage.TvChannel> tvChannels;
    Map<String, List<Storage.TvProgram>> epgData;
    EPG epg;
    /**
     * Kept so it can be dismissed when the configuration changes.
     */
    AlertDialog firstTimeDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView container=" + container);
        View view = inflater.inflate(R.layout.fragment_epg_landscape, container, false);
        epg = (EPG) view.findViewById(R.id.epg);
        epg.setEPGClickListener(new EPGClickListener() {
            @Override
            public void onChannelClicked(int position, Storage.TvChannel epgChannel) {
                // OTT channels are accepted without a URL, but any other channel needs one before
                // the player can start.
                if (!(epgChannel instanceof Storage.OttTvChannel) && epgChannel.url == null) {
                    Log.e(TAG, "epgChannel.url == null");
                    Toast.makeText(getActivity(), R.string.error_channel_url_not_set,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Utils.startTVPlayer(epgChannel, getActivity());
            }

            @Override
            public void onEventClicked(final int position,
                                       int index,
                                       final Storage.TvProgram epgEvent,
                                       Storage.TvChannel epgChannel) {
                if (epgEvent == null) return;
                // Times are converted to seconds for the ticket request. For example, a start of
                // 1,000,000 s with a duration of 1800 s gives a till value of 1,001,800 s.
                final long since = epgEvent.since.getTime() / 1000;
                long till = since + epgEvent.duration;
                // Only channels with the TVoD service flag set can replay past programs, so only
                // those get the extra ticket check.
                if ((epgChannel.service_flags & Storage.TvChannel.Service.FLAG_TVoD) != 0) {
                    // The ticket here only tests whether the program can be replayed and is then
                    // discarded. Pressing Play requests a fresh ticket.
                    Storage.getCatchupTicket(epgEvent.media_content_code, since, till,
                            new Storage.VodTicketListener() {
                                @Override
                                public void onTicketReceived(Storage.Ticket ticket) {
                                    showDialog(epgEvent, true);
                                }

                                @Override
                                public void onNetworkError() {
                                    // Checked before the toast because getActivity can be null
                                    // once the fragment is detached. showDialog checks the same
                                    // thing again.
                                    if (!isAdded()) return;
                                    Toast.makeText(getActivity(), R.string.network_error,
                                            Toast.LENGTH_LONG).show();
                                    showDialog(epgEvent, false);
                                }

                                @Override
                                public void onTicketError(int error) {
                                    showDialog(epgEvent, false);
                                }
                            });
                } else showDialog(epgEvent, false);
            }

            private void showDialog(final Storage.TvProgram epgEvent, boolean isPlayable) {
                // A ticket's answer may come after the user left the grid.
                if (!isAdded()) return;
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setTitle(epgEvent.title);
                builder.setMessage(epgEvent.info);
                // OK has an empty handler, so pressing it only closes the dialog.
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }
                        });
                // Play appears only when the earlier ticket request succeeded.
                if (isPlayable)
                    builder.setNeutralButton(R.string.play, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            long since = epgEvent.since.getTime() / 1000;
                            long until = since + epgEvent.duration;
                            Storage.getCatchupTicket(epgEvent.media_content_code, since, until,
                                    new Storage.VodTicketListener() {
                                        @Override
                                        public void onTicketReceived(Storage.Ticket ticket) {
                                            // The user may have left the grid meanwhile.
                                            if (!isAdded()) return;
                                            Utils.startCatchupPlayer(epgEvent.media_content_code,
                                                    ticket.url, getActivity());
                                        }

                                        @Override
                                        public void onTicketError(int error) {
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity(),
                                                    R.string.error_video_is_not_available,
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onNetworkError() {
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity(),
                                                    R.string.network_error,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    });
                builder.create().show();
            }

            @Override
            public void onResetButtonClicked() {
                // Passes true, unlike the data loads, which pass false.
                epg.recalculateAndRedraw(true);
            }
        });
        loading = view.findViewById(R.id.loading);
        // The download starts as soon as the view is built, and the loading indicator covers the
        // grid until the guide arrives or the group turns out to be missing.
        downloadChannels(group_all);
        firstTimeDialog = Utils.showFirstTimeDialog("first_time.epg_landscape_pinch",
                R.string.first_time_epg_landscape_pinch, getActivity(), R.drawable.pinch);
        return view;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // epg is null if onCreateView never ran.
        if (epg != null)
            epg.clearEPGImageCache();
        super.onDestroy();
    }

    /**
     * The calls are nested, so user settings are fetched only after channels, and the group list
     * is read only after both. The settings come from cache if present, otherwise from the web.
     */
    protected void downloadChannels(final String group) {
        loading.setVisibility(View.VISIBLE);
        Storage.downloadTvChannels(new Runnable() {
            @Override
            public void run() {
                UserSettings.downloadUserSettings(new Runnable() {
                    @Override
                    public void run() {
                        makeTvChannels(Storage.tvChannelsByGroup.get(group));
                    }
                }, CacheManager.Type.CACHE_OR_WEB);
            }
        });
    }

    void makeTvChannels(List<Storage.TvChannel> tvChannels) {
        // If the group has no entry in tvChannelsByGroup, the indicator is hidden and the grid
        // stays empty.
        if (tvChannels == null) {
            loading.setVisibility(View.GONE);
            return;
        }
        this.tvChannels = tvChannels;
        // The window runs from local midnight three days ago to local midnight three days ahead,
        // six days in all. On a Wednesday afternoon, for example, this is Sunday 00:00 to Saturday
        // 00:00.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        Date dateFrom = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        Date dateTo = calendar.getTime();
        Storage.downloadEPG(dateFrom, dateTo, null,
                new Storage.DataListener<Map<String, List<Storage.TvProgram>>>() {
                    @Override
                    public void onReceived(final Map<String, List<Storage.TvProgram>> epgData) {
                        loading.setVisibility(View.GONE);
                        EPGFragmentLandscape.this.epgData = epgData;
                        // The group id must be stored in the arguments as a Long. It is unboxed
                        // for filtering, where -1 stands for all channels.
                        Long groupId = (Long) getArguments().get(EPGActivity.TV_GROUP_ID);
                        List<Storage.TvChannel> channels = getFilteredTvChannels(groupId);
                        EPGDataImpl data = new EPGDataImpl(channels, epgData);
                        epg.setEPGData(data);
                        epg.recalculateAndRedraw(false);
                    }
                });
    }

    @Override
    public void onTVGroupId(long id) {
        if (tvChannels == null) // channels not loaded yet
            return;
        List<Storage.TvChannel> channels = getFilteredTvChannels(id);
        // If the guide has not arrived yet, an empty map lets the grid show the filtered channels
        // without programs.
        if (epgData == null)
            epgData = new HashMap<>();
        EPGDataImpl data = new EPGDataImpl(channels, epgData);
        epg.setEPGData(data);
        epg.recalculateAndRedraw(false);
    }

    /**
     * Keeps each channel that belongs to the group or any of its subgroups, or every channel when
     * groupId is -1. The result is then sorted using the current guide data.
     */
    private List<Storage.TvChannel> getFilteredTvChannels(long groupId) {
        List<Storage.TvChannel> channels = new ArrayList<>();
        for (Storage.TvChannel channel : tvChannels)
            if (groupId == -1 ||
                    Utils.isInMediaGroup(channel, Utils.getGroupWithAllInnerSubgroups(groupId)))
                channels.add(channel);
        return Utils.sortTVChannels(channels, epgData, false);
    }

    /**
     * A configuration change, such as a rotation, closes the first-time hint instead of leaving it
     * over the grid.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (firstTimeDialog != null)
            firstTimeDialog.dismiss();
    }
}
