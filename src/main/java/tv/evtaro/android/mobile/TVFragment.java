/*
 * Shows a list of TV channels with their current program, plus the sub-groups of one parent group,
 * and narrows the channels by a search text. Each view creation and each start runs a chain of
 * loads: channels, then user settings, then a one-hour program guide, each step starting the next
 * from its callback, with the last step building a TVFragmentAdapter. The arguments read in
 * onCreate pick the parent group, a mask that channels must match and whether section titles show.
 * The search text is kept in query, so text set before or during a reload is applied again once
 * the new adapter exists.
 */
package tv.evtaro.android.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Storage;

public class TVFragment extends Fragment {

    /**
     * Argument keys; TVGroupChannelsActivity passes its intent extras under these names as this
     * fragment's arguments.
     */
    public static final String ARG_GROUP_ID = "ARG_GROUP_ID";
    public static final String ARG_GROUP_MASK = "ARG_GROUP_MASK";
    public static final String ARG_SHOW_TITLE = "ARG_SHOW_TITLE";

    private static final String TAG = "TVFragment";

    RecyclerView recyclerView;
    View loading;
    TextView notFoundView;

    String query;
    List<Storage.TvChannel> filteredTvChannels;
    /**
     * Key into Storage.tvChannelsByGroup used by every load here, so the list always starts from
     * this group's channels and groupMask only narrows it.
     */
    String group_all = Storage.GROUP_ALL_CHANNELS;
    private boolean showTitle;
    /**
     * Both -1 defaults stay when the fragment has no arguments; with arguments that lack a key,
     * Bundle.getLong gives 0 instead. A groupMask of -1 turns channel filtering off, and groupId
     * is compared with each media group's parent_id.
     */
    private long groupId = -1;
    private long groupMask = -1;

    /**
     * Replaced on each guide download; the adapter looks channels up in it by media_content_code.
     */
    Map<String, List<Storage.TvProgram>> epgData = new HashMap<>();

    public TVFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(getTagName(), "onCreate");
        super.onCreate(savedInstanceState);
        // Fragments built without arguments, as TVFragmentPagerAdapter builds them, keep the
        // defaults: every channel of the group and no title rows.
        if (getArguments() != null) {
            groupId = getArguments().getLong(ARG_GROUP_ID);
            groupMask = getArguments().getLong(ARG_GROUP_MASK);
            showTitle = getArguments().getBoolean(ARG_SHOW_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView" + " container=" + container);
        View v = inflater.inflate(R.layout.fragment_tv, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        notFoundView = (TextView) v.findViewById(R.id.not_found_view);
        loading = v.findViewById(R.id.loading);

        downloadChannels(group_all);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Runs on every start, also right after onCreateView, so coming back to the screen reloads
        // channels, settings and guide and installs a new adapter.
        downloadChannels(group_all);
    }

    /**
     * Shows the spinner, then chains channels, user settings from cache or web, and makeTvChannels
     * with this group's list, which is null when the group key has no entry.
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

    void makeTvChannels(final List<Storage.TvChannel> tvChannels) {
        // With no list the spinner is hidden and any adapter already set is left as it was.
        if (tvChannels == null) {
            loading.setVisibility(View.GONE);
            return;
        }

        // The guide window runs from the start of the current hour, in the default time zone, to
        // one hour later: at 14:37:12 it is 14:00:00 to 15:00:00.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        final Date since = c.getTime();
        c.add(Calendar.HOUR_OF_DAY, 1);
        Date till = c.getTime();

        Storage.downloadEPG(since, till, null,
            new Storage.DataListener<Map<String, List<Storage.TvProgram>>>() {
                @Override
                public void onReceived(Map<String, List<Storage.TvProgram>> epgData) {
                    // The spinner is hidden only here, when the guide arrives, so it covers all
                    // three loads.
                    loading.setVisibility(View.GONE);
                    TVFragment.this.epgData = epgData;
                    setTVFragmentAdapter(tvChannels);
                }
            });
    }

    /**
     * Keeps channels whose media_groups match groupMask (all of them when it is -1), sorts them
     * using the guide, collects media groups whose parent_id equals groupId, and installs a fresh
     * adapter. filteredTvChannels holds this unsearched list, which updateAdapterData filters.
     */
    protected void setTVFragmentAdapter(List<Storage.TvChannel> tvChannels) {
        filteredTvChannels = new ArrayList<>();
        for (Storage.TvChannel tvChannel : tvChannels) {
            if (groupMask == -1 || Utils.isInMediaGroup(tvChannel.media_groups, groupMask)) {
                filteredTvChannels.add(tvChannel);
            }
        }
        filteredTvChannels = Utils.sortTVChannels(filteredTvChannels, epgData, false);

        List<Storage.MediaGroup> mediaGroups = new ArrayList<>();
        for (Storage.MediaGroup mediaGroup : Utils.getAvailableGroups()) {
            if (mediaGroup.parent_id == groupId) {
                mediaGroups.add(mediaGroup);
            }
        }
        TVFragmentAdapter adapter
                = new TVFragmentAdapter(mediaGroups, filteredTvChannels, epgData, showTitle);
        recyclerView.setAdapter(adapter);
        // Reapplies a search typed before the adapter existed; query is already lower-case, so
        // lowering it again changes nothing.
        if (query != null)
            updateAdapterData(query);
    }

    /**
     * Needs a non-null query, since toLowerCase is called on it, and must run after onCreateView
     * has set recyclerView. Only channel rows are filtered; group rows stay. The not-found text
     * shows when no name matches, for example when the query is "sport" and no channel name
     * contains it.
     */
    public void updateAdapterData(String query) {
        this.query = query.toLowerCase();
        // After the view is recreated, filteredTvChannels is still set but the new list has no
        // adapter until the reload, which applies the query then.
        if (filteredTvChannels == null || recyclerView.getAdapter() == null)
            return;
        List<Storage.TvChannel> searchResultChannels = new ArrayList<>();
        for (Storage.TvChannel tvChannel : filteredTvChannels) {
            if (filterByQuery(tvChannel)) {
                searchResultChannels.add(tvChannel);
            }
        }
        // setTVFragmentAdapter set this adapter, so it is a TVFragmentAdapter.
        TVFragmentAdapter adapter = (TVFragmentAdapter) recyclerView.getAdapter();
        adapter.updateChannels(searchResultChannels);
        notFoundView.setVisibility(searchResultChannels.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private boolean filterByQuery(Storage.TvChannel tvChannel) {
        // A null query matches every channel; otherwise it is a case-insensitive substring test on
        // the name.
        return query == null || tvChannel.name.toLowerCase().contains(query);
    }

    /**
     * Writes each listed field of one channel on a single line to standard output.
     */
    private void printTVChannel(Storage.TvChannel tvChannel) {
        System.out.println("channel (" +
            "media_content_code=" + tvChannel.media_content_code +
            ", name=" + tvChannel.name +
            ", ip=" + tvChannel.ip +
            ", port=" + tvChannel.port +
            ", genre_mask=" + tvChannel.genre_mask +
            ", media_groups=[" + tvChannel.media_groups +
            "], url=" + tvChannel.url +
            ", logo_url=" + tvChannel.logo_url +
            ", service_flags=" + tvChannel.service_flags +
            ", number=" + tvChannel.number +
            ")");
    }

    /**
     * Gives the tag for the onCreate log line; a subclass can override it to log under its own
     * name.
     */
    protected String getTagName() {
        return TAG;
    }

}
