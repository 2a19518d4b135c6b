/*
 * Lists the top-level radio groups. Every onCreateView shows the loading view and downloads all
 * radio channels. Only after they arrive are the media groups downloaded, from cache or web. When
 * both are done the loading view is hidden. The available radio groups are then filtered to those
 * with parent_id 0 and shown through a new RadioGroupsFragmentAdapter.
 */
package tv.evtaro.android.mobile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.friendstv.android.mobile.R;

import java.util.ArrayList;
import java.util.List;

import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Dictionary;
import tv.evtaro.android.transport.Storage;
import tv.evtaro.android.transport.Storage.MediaGroup;
import tv.evtaro.android.transport.Storage.RadioChannel;

public class RadioGroupsFragment extends Fragment {

    private static final String TAG = "RadioGroupsFragment";
    RecyclerView recyclerView;
    View loading;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView container=" + container );
        View fragmentView = inflater.inflate(R.layout.fragment_radio_groups, container, false);

        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recycler_view);
        // The list's own size does not depend on its adapter contents.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        loading = fragmentView.findViewById(R.id.loading);

        // Runs on each view creation, so the loading view is set up first and the adapter is set
        // only when the downloads finish.
        downloadRadioGroups();

        return fragmentView;
    }

    protected void downloadRadioGroups(){
        loading.setVisibility(View.VISIBLE);
        String group = Storage.GROUP_ALL_CHANNELS;
        // The groups download is started from inside the channels callback, so the two always run
        // one after the other, never in parallel.
        Storage.downloadRadioChannels(group, new Storage.RadioChannelsListener() {
            @Override
            public void onChannelsReceived(List<RadioChannel> radioChannels) {
                // CACHE_OR_WEB and the IPTV radio dictionary type choose where and which groups
                // are loaded.
                Storage.downloadMediaGroups(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                        // Only top-level groups are listed
                        List<MediaGroup> radioGroups = new ArrayList<>();
                        for (MediaGroup mediaGroup : Utils.getAvailableGroupsRadio()) {
                            if (mediaGroup.parent_id == 0)
                                radioGroups.add(mediaGroup);
                        }

                        // Each completed download gets a new adapter holding the filtered list,
                        // replacing any earlier one.
                        RadioGroupsFragmentAdapter radioGroupsFragmentAdapter = new RadioGroupsFragmentAdapter(radioGroups);
                        recyclerView.setAdapter(radioGroupsFragmentAdapter);
                    }
                }, CacheManager.Type.CACHE_OR_WEB, Dictionary.TYPE_IPTV_RADIO);
            }
        });
    }
}
