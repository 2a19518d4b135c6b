/*
 * Shows radio search results in a single RadioFragment placed in the fragment container. The
 * launching search intent, and any search intent delivered later, passes its query to the
 * fragment, which filters its channel list by name. The query is also kept in a field, so the
 * options menu search view reopens showing it, expanded but without focus. The toolbar navigation
 * button acts as back instead of opening the drawer.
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

public class RadioActivitySearch extends BaseActivity {

    private static final String TAG = "RadioActivitySearch";

    RadioFragment radioFragment;
    String query;

    @Override
    protected Class getSearchableActivity() {
        return RadioActivitySearch.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Swaps the drawer icon for a back arrow; syncState applies the change to the toolbar.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        drawerToggle.syncState();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle(R.string.navigation_item_radio);

        //Check if our RadioFragment is already attached
        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager restores the earlier fragment, so a new one is
        // added only when none is attached; adding it anyway would stack two lists in the
        // container.
        radioFragment = (RadioFragment) fm.findFragmentById(R.id.fragment_container);

        if (radioFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            radioFragment = new RadioFragment();
            ft.add(R.id.fragment_container, radioFragment);
            ft.commit();
        }

        // Runs after the fragment exists; if its channels are not loaded yet, the fragment only
        // stores the query and applies it once the list is built.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the activity's intent, so a recreation applies this query and not the first.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        RadioPlayer.showRadioPlayerView(this);
    }

    @Override
    int getContentView() {
        return R.layout.activity_radio_search;
    }


    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        // Intents without the search action leave the stored query and the fragment unchanged.
        if (Intent.ACTION_SEARCH.equals(action)) {
            query = intent.getStringExtra(SearchManager.QUERY);
            radioFragment.updateAdapterData(query);
        }
    }

    public void onRadioChannelClick(View view) {
        Storage.RadioChannel radioChannel = (Storage.RadioChannel) view.findViewById(R.id.channel_name).getTag();
        // Same rule as the radio screen: a non-OTT channel without a url gets an error toast
        // instead of playback.
        if (!(radioChannel instanceof Storage.OttRadioChannel) && radioChannel.url == null) {
            Log.e(TAG, "radioChannel.url == null");
            Toast.makeText(this, R.string.error_channel_url_not_set, Toast.LENGTH_SHORT).show();
            return;
        }
        Utils.startRadioPlayer(radioChannel, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        //set search view
        searchView.setQuery(query, false);
        searchView.setIconified(false);
        searchView.clearFocus();

        return result;
    }
}
