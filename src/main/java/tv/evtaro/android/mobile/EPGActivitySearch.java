/*
 * Shows search results in an EPGFragment over all groups (id -1), filtered by the query of an
 * ACTION_SEARCH intent. Later searches arrive through onNewIntent and go to the same fragment. The
 * drawer toggle is replaced by a back arrow that acts as back.
 */
package tv.evtaro.android.mobile;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;

import eu.friendstv.android.mobile.R;

import tv.evtaro.android.transport.Storage;

public class EPGActivitySearch extends BaseActivity {

    EPGFragment epgFragment;
    String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        drawerToggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle(R.string.navigation_item_epg);

        FragmentManager fm = getSupportFragmentManager();
        // Reuses a fragment restored into the container; a new one is added only when none is
        // found.
        epgFragment = (EPGFragment) fm.findFragmentById(R.id.fragment_container);
        if (epgFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();

            epgFragment =  new EPGFragment();

            Bundle bundle = new Bundle();
            bundle.putLong(EPGActivity.TV_GROUP_ID, -1);
            epgFragment.setArguments(bundle);

            ft.add(R.id.fragment_container, epgFragment);
            ft.commit();
        }

        handleIntent(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Kept as the activity's intent, so a recreation applies this query and not the first.
        setIntent(intent);
        handleIntent(intent);

    }

    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // updateAdapterData stores the query lowercased. If channel data has not arrived yet,
            // the fragment applies it once the data is loaded.
            epgFragment.updateAdapterData(query);
        }
    }

    public void onChannelClick(View view) {
        Storage.TvChannel tvChannel = (Storage.TvChannel) view.findViewById(R.id.channel_name).getTag();

        Utils.startTVPlayer(tvChannel, this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean b = super.onCreateOptionsMenu(menu);

        // Puts the current query back into the expanded search view without submitting it again.
        searchView.setQuery(query, false);
        searchView.setIconified(false);
        searchView.clearFocus();

        return b;
    }

    @Override
    protected Class getSearchableActivity() {
        return EPGActivitySearch.class;
    }


    @Override
    int getContentView() {
        return R.layout.activity_epg_search;
    }
}
