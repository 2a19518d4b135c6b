/*
 * Shows the top-level media groups. It loads channels, then media groups of the IPTV TV dictionary
 * type from cache or web, keeps those from Utils.getAvailableGroups whose parent_id is 0 and shows
 * them with TVGroupsFragmentAdapter. The load runs only when the view is created, not on each
 * start as in TVFragment.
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

public class TVGroupsFragment extends Fragment {

    private static final String TAG = "TVGroupsFragment";

    RecyclerView recyclerView;
    View loading;

    public TVGroupsFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView" + " container=" + container);

        View v = inflater.inflate(R.layout.fragment_tv_groups, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        loading = v.findViewById(R.id.loading);

        // The loaded list is not refreshed until the view is created again.
        downloadTVGroups();

        return v;
    }

    protected void downloadTVGroups() {
        loading.setVisibility(View.VISIBLE);
        Storage.downloadTvChannels(new Runnable() {
            @Override
            public void run() {
                Storage.downloadMediaGroups(new Runnable() {
                    @Override
                    public void run() {
                        // Hidden before the list is built, as the second load has finished by
                        // then.
                        loading.setVisibility(View.GONE);

                        List<Storage.MediaGroup> tvGroups = new ArrayList<>();
                        List<Storage.MediaGroup> mediaGroups = Utils.getAvailableGroups();
                        for (Storage.MediaGroup mediaGroup : mediaGroups) {
                            // A parent_id of 0 marks a top-level group here; sub-groups appear in
                            // TVFragment for a chosen parent id.
                            if (mediaGroup.parent_id == 0) {
                                tvGroups.add(mediaGroup);
                            }
                        }

                        TVGroupsFragmentAdapter adapter = new TVGroupsFragmentAdapter(tvGroups);
                        recyclerView.setAdapter(adapter);
                    }
                }, CacheManager.Type.CACHE_OR_WEB, Dictionary.TYPE_IPTV_TV);
            }
        });
    }
}
