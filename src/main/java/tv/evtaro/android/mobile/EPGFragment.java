/*
 * Lists channels with their programmes for a four-hour window starting at the current whole hour.
 * Loading is chained: channels, then user settings, then the EPG, and only then is the adapter
 * built. Channels are filtered by group id (from the arguments, or later from onTVGroupId),
 * sorted, then filtered by the name query. filteredTvChannels keeps the group-filtered, sorted
 * list, so a new query is applied without filtering groups again.
 */
package tv.evtaro.android.mobile;

import android.content.res.Configuration;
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
import java.util.List;
import java.util.Map;

import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Storage;

public class EPGFragment extends Fragment implements EPGActivity.OnTVGroupChangeListener {

    private static final String TAG = "EPGFragment";

    View loading;

    /**
     * Only the all-channels list is loaded; groups are narrowed locally.
     */
    String group_all = Storage.GROUP_ALL_CHANNELS;
    List<Storage.TvChannel> tvChannels, filteredTvChannels;
    Map<String, List<Storage.TvProgram>> epgData;

    RecyclerView recyclerView;
    TextView notFoundView;
    String query;

    public EPGFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView container="+container);

        View view = inflater.inflate(R.layout.fragment_epg, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        notFoundView = (TextView) view.findViewById(R.id.not_found_view);
        loading = view.findViewById(R.id.loading);

        downloadChannels(group_all);

        return view;
    }

    protected void downloadChannels(final String groupName) {

        loading.setVisibility(View.VISIBLE);

        Storage.downloadTvChannels(new Runnable() {
            @Override
            public void run() {
                UserSettings.downloadUserSettings(new Runnable() {
                    @Override
                    public void run() {
                        // Null when the map has no entry for the name; makeTvChannels then only
                        // hides the loading view.
                        List<Storage.TvChannel> tvChannels = Storage.tvChannelsByGroup.get(groupName);
                        makeTvChannels(tvChannels);
                    }
                }, CacheManager.Type.CACHE_OR_WEB);
            }
        });

    }

    void makeTvChannels(List<Storage.TvChannel> tvChannels) {

        if (tvChannels == null) {
            loading.setVisibility(View.GONE);
            return;
        }

        this.tvChannels = tvChannels;

        // The window starts at the current hour with minutes, seconds and millis zeroed. At 14:37
        // it runs from 14:00:00.000 to 18:00; at 22:10 it runs from 22:00 to 02:00 on the next
        // day.
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.set(Calendar.MINUTE, 0);
        calendarStart.set(Calendar.SECOND, 0);
        calendarStart.set(Calendar.MILLISECOND, 0);

        Date start = calendarStart.getTime();

        calendarStart.add(Calendar.HOUR_OF_DAY, 4);

        Date stop = calendarStart.getTime();

        Storage.downloadEPG(start, stop, null, new Storage.DataListener<Map<String, List<Storage.TvProgram>>>() {
            @Override
            public void onReceived(Map<String, List<Storage.TvProgram>> dataList) {

                loading.setVisibility(View.GONE);
                epgData = dataList;

                // Set by EPGActivity or EPGActivitySearch as a long. A value of -1 keeps every
                // channel.
                Long tvGroupId = (Long) getArguments().get(EPGActivity.TV_GROUP_ID);


                List<Storage.TvChannel> list = getFilteredTvChannels(tvGroupId);

                EPGFragmentAdapter adapter = new EPGFragmentAdapter(list, dataList);

                recyclerView.setAdapter(adapter);

                // A query typed before the data arrived is applied now.
                if (query != null) {
                    updateAdapterData(query);
                }


            }
        });

    }

    @Override
    public void onTVGroupId(long selectedTVGroupId) {

        // A group change before the channels load is ignored.
        if (tvChannels == null) {
            return;
        }

        List<Storage.TvChannel> list = getFilteredTvChannels(selectedTVGroupId);

        EPGFragmentAdapter adapter = new EPGFragmentAdapter(list, epgData);
        recyclerView.setAdapter(adapter);

    }

    private List<Storage.TvChannel> getFilteredTvChannels(long selectedTVGroupId) {
        filteredTvChannels = new ArrayList<>();
        for (Storage.TvChannel tvChannel: tvChannels) {

            // -1 keeps all channels; otherwise a channel is kept when it belongs to the group or
            // any of its subgroups.
            if (selectedTVGroupId == -1 || Utils.isInMediaGroup(tvChannel, Utils.getGroupWithAllInnerSubgroups(selectedTVGroupId))){
                filteredTvChannels.add(tvChannel);
            }

        }

        filteredTvChannels = Utils.sortTVChannels(filteredTvChannels, epgData, false);


        // The query filter goes into a new list, so filteredTvChannels stays whole for later query
        // changes.
        List<Storage.TvChannel> list = new ArrayList<>();

        for (Storage.TvChannel tvChannel: filteredTvChannels) {

            if (filterByQuery(tvChannel)) {
                list.add(tvChannel);
            }

        }

        return list;
    }

    public void updateAdapterData(String query) {

        // Lowercased once here; filterByQuery lowercases names, so matching is a case-insensitive
        // substring test.
        this.query = query.toLowerCase();

        // After the view is recreated the new list has no adapter until the reload applies the query.
        if (filteredTvChannels == null || recyclerView.getAdapter() == null) return;

        List<Storage.TvChannel> list = new ArrayList<>();

        for (Storage.TvChannel tvChannel: filteredTvChannels) {

            if (filterByQuery(tvChannel)) {
                list.add(tvChannel);
            }

        }

        EPGFragmentAdapter adapter = (EPGFragmentAdapter) recyclerView.getAdapter();
        adapter.updateChannels(list);

        // The not-found text is only updated here, on query changes, not on group changes.
        notFoundView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);

    }

    private boolean filterByQuery(Storage.TvChannel tvChannel) {

        // A null query keeps every channel, and so does an empty one, since contains("") is true.
        // "new" matches "World News".
        return query == null || tvChannel.name.toLowerCase().contains(query);

    }

}
