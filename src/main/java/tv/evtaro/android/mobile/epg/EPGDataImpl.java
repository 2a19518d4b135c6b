package tv.evtaro.android.mobile.epg;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import tv.evtaro.android.transport.Storage;

/**
 * The data shown by the EPG grid: its channel rows in order and the programmes of each channel,
 * looked up in the guide map by the channel's media_content_code.
 */
public class EPGDataImpl {
    private final List<Storage.TvChannel> channels;
    private final Map<String, List<Storage.TvProgram>> programs;

    public EPGDataImpl(List<Storage.TvChannel> channels,
                       Map<String, List<Storage.TvProgram>> programs) {
        this.channels = channels;
        this.programs = programs;
    }

    public int getChannelCount() {
        return channels.size();
    }

    public Storage.TvChannel getChannel(int position) {
        return channels.get(position);
    }

    /**
     * Programmes of the channel at the position, in time order; empty when the guide has none.
     */
    public List<Storage.TvProgram> getEvents(int position) {
        List<Storage.TvProgram> events = programs.get(getChannel(position).media_content_code);
        return events != null ? events : Collections.<Storage.TvProgram>emptyList();
    }
}
