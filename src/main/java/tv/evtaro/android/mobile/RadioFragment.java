/*
 * Loads radio channels and shows them in a RecyclerView, optionally narrowed to one group. A load
 * downloads the all-channels group, then user settings from cache or web, then builds the list
 * from Storage.cachedRadioChannels. Building filters channels by the group mask, sorts them,
 * collects the groups whose parent is this group, and installs a new adapter. A lowercase text
 * query then filters that list by channel name and shows the not-found view when nothing matches;
 * a query given before the list exists is applied once it is built. Subclasses replace list
 * building and the log tag.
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
import java.util.List;

import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Storage;

public class RadioFragment extends Fragment {

    private static final String TAG = "RadioFragment";

    /**
     * Argument keys; RadioActivity also uses the group id and mask keys as intent extras for the
     * group channels screen.
     */
    public static final String ARG_GROUP_ID = "ARG_GROUP_ID";
    public static final String ARG_GROUP_MASK = "ARG_GROUP_MASK";

    public static final String ARG_SHOW_TITLE = "ARG_SHOW_TITLE";

    RecyclerView recyclerView;
    List<Storage.RadioChannel> filteredRadioChannels;
    TextView notFoundView;
    String query;
    View loading;
    /**
     * Stays -1 without arguments; if arguments exist but lack the key, getLong gives 0, so only
     * groups whose parent_id is 0 are listed.
     */
    private long groupId = -1;
    /**
     * -1 turns off mask filtering in setRadioFragmentAdapter.
     */
    private long groupMask = -1;
    String group_all = Storage.GROUP_ALL_CHANNELS;

    private boolean showTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(getTagName(), "onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            groupId = getArguments().getLong(ARG_GROUP_ID);
            groupMask = getArguments().getLong(ARG_GROUP_MASK);
            showTitle = getArguments().getBoolean(ARG_SHOW_TITLE);
        }
    }

    protected String getTagName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView container=" + container);

        View rootView = inflater.inflate(R.layout.fragment_radio, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // Tells the list that its own size does not depend on its content.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        notFoundView = (TextView) rootView.findViewById(R.id.not_found_view);
        loading = rootView.findViewById(R.id.loading);

        downloadChannels(group_all);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Reloads on every start, so the list refreshes when the fragment returns; on first
        // display this follows the load in onCreateView, giving two loads.
        downloadChannels(group_all);
    }

    protected void downloadChannels(String group_name) {
        // The loading view stays visible until makeRadioChannels hides it.
        loading.setVisibility(View.VISIBLE);
        Storage.downloadRadioChannels(group_name, new Storage.RadioChannelsListener() {
            @Override
            public void onChannelsReceived(List<Storage.RadioChannel> channels) {
                UserSettings.downloadUserSettings(new Runnable() {
                    @Override
                    public void run() {
                        // The list passed to the callback is not used; once user settings are
                        // ready the list is built from Storage.cachedRadioChannels.
                        makeRadioChannels(Storage.cachedRadioChannels);
                    }
                }, CacheManager.Type.CACHE_OR_WEB);

            }
        });
    }

    void makeRadioChannels(List<Storage.RadioChannel> channels) {
        // A null list only hides the loading view and leaves any current adapter in place.
        if (channels == null) {
            loading.setVisibility(View.GONE);
            return;
        }
        loading.setVisibility(View.GONE);

        setRadioFragmentAdapter(channels);
    }

    protected void setRadioFragmentAdapter(List<Storage.RadioChannel> radioChannels) {
        filteredRadioChannels = new ArrayList<>();

        for (Storage.RadioChannel channel : radioChannels) {
            //skip channels outside the group mask
            if (groupMask != -1 && !Utils.isInMediaGroup(channel.media_groups, groupMask)) {
                continue;
            }
            filteredRadioChannels.add(channel);
        }
        filteredRadioChannels = Utils.sortRadioChannels(filteredRadioChannels, false);
        List<Storage.MediaGroup> channelGroups = new ArrayList<>();
        for (Storage.MediaGroup channelGroup : Utils.getAvailableGroupsRadio()) {
            // Only direct children of groupId are offered as groups.
            if (channelGroup.parent_id == groupId) {
                channelGroups.add(channelGroup);
            }
        }

        RadioFragmentAdapter adapter = new RadioFragmentAdapter(channelGroups, filteredRadioChannels, showTitle);
        // Each load installs a fresh adapter, which drops any filtering, so the stored query is
        // run again below.
        recyclerView.setAdapter(adapter);
        if (query != null) {
            updateAdapterData(query);
        }
    }

    /**
     * filter channels by query
     */
    public void updateAdapterData(String query) {
        // Stored lowercase so the name match ignores case: the query "Jazz" matches the channel
        // "Smooth JAZZ FM".
        this.query = query.toLowerCase();
        // Before channels load, or before a recreated view's list has its adapter again, the query
        // is only remembered for later.
        if (filteredRadioChannels == null || recyclerView.getAdapter() == null) return;
        List<Storage.RadioChannel> newChannels = new ArrayList<>();
        // Matches are taken from the full filtered list, not from the previous results, so a
        // shorter query widens the list again.
        for (Storage.RadioChannel channel : filteredRadioChannels) {
            if (filterByQuery(channel)) {
                newChannels.add(channel);
            }
        }
        RadioFragmentAdapter radioFragmentAdapter = (RadioFragmentAdapter) recyclerView.getAdapter();
        radioFragmentAdapter.updateChannels(newChannels);
        // The not-found view shows only when no channel matches.
        notFoundView.setVisibility(newChannels.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private boolean filterByQuery(Storage.RadioChannel channel) {
        // A null query lets every channel through.
        return query == null ? true : channel.name.toLowerCase().contains(query);
    }
}
