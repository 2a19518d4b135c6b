package tv.evtaro.android.mobile.epg;

import tv.evtaro.android.transport.Storage;

/**
 * Receives the taps on the EPG grid: a channel in the left column, a programme cell of a channel
 * row (program is null and programIndex -1 where the row has no programme at that time) and the
 * "now" control in the top-left corner.
 */
public interface EPGClickListener {
    void onChannelClicked(int position, Storage.TvChannel channel);

    void onEventClicked(int channelPosition, int programIndex, Storage.TvProgram program,
                        Storage.TvChannel channel);

    void onResetButtonClicked();
}
