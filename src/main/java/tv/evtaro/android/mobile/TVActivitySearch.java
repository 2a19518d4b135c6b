/*
 * Shows TV channel search results. A TVFragment in fragment_container is filtered by the query of
 * each ACTION_SEARCH intent, both the one that launched the activity and any later one delivered
 * through onNewIntent. The drawer toggle becomes a back arrow that calls onBackPressed. The search
 * view in the options menu is filled with the last query.
 */
package tv.evtaro.android.mobile;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import eu.friendstv.android.mobile.R;

import tv.evtaro.android.transport.Storage;

public class TVActivitySearch extends BaseActivity {

    private static final String TAG = "TVActivitySearch";

    String query;
    TVFragment tvFragment;

    @Override
    int getContentView() {
        return R.layout.activity_tv_search;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        drawerToggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TVActivitySearch.this.onBackPressed();
            }
        });

        getSupportActionBar().setTitle(R.string.navigation_item_tv);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the fragment manager restores the fragment, so a new one is added
        // only when none is found; otherwise two TVFragments would stack in the container.
        tvFragment = (TVFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (tvFragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            tvFragment = new TVFragment();
            transaction.add(R.id.fragment_container, tvFragment);
            transaction.commit();
        }

        // Runs after tvFragment is assigned, because handleIntent passes the query to it.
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
        // Intents with any other action leave query unchanged and the fragment unfiltered.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            tvFragment.updateAdapterData(query);
        }
    }

    public void onChannelClick(View v) {
        View nameView = v.findViewById(R.id.channel_name);
        final Storage.TvChannel tvChannel = (Storage.TvChannel) nameView.getTag();
        if (!(tvChannel instanceof Storage.OttTvChannel)) {
            if (tvChannel.url == null) {
                Log.e(TAG, "tvChannel.url == null");
                Toast.makeText(this, R.string.error_channel_url_not_set, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Utils.startTVPlayer(tvChannel, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Shows the current query without submitting it, keeps the view expanded, and drops focus
        // so the keyboard does not open over the results.
        searchView.setQuery(query, false);
        searchView.setIconified(false);
        searchView.clearFocus();
        return result;
    }

    @Override
    protected Class getSearchableActivity() {
        return TVActivitySearch.class;
    }
}
