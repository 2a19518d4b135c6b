/*
 * Screen for one media group: it hosts a TVFragment with section titles on and hands its own
 * intent extras (group id, mask and name) to the fragment as its arguments. The navigation icon
 * becomes a back arrow that calls onBackPressed, and the search menu item is hidden. Its two click
 * handlers read tags set by TVFragmentAdapter: a group row opens another instance of this activity
 * for that sub-group, and a channel row starts the player.
 */
package tv.evtaro.android.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import eu.friendstv.android.mobile.R;

import tv.evtaro.android.transport.Storage;

public class TVGroupChannelsActivity extends BaseActivity {

    public static final String GROUP_NAME = "group_name";
    private static final String TAG = "TVGroupChannelsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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

        Intent intent = getIntent();
        getSupportActionBar().setTitle(intent.getStringExtra(GROUP_NAME));

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // The fragment is added only when the container is empty; after recreation the fragment
        // manager restores the existing one, so no second copy is added.
        if (fragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragment = new TVFragment();
            // Needs an intent with extras, as onTVGroupClick always sends; getExtras returns null
            // when there are none.
            Bundle args = getIntent().getExtras();
            args.putBoolean(TVFragment.ARG_SHOW_TITLE, true);
            fragment.setArguments(args);
            transaction.add(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    @Override
    int getContentView() {
        return R.layout.activity_tv_group_channels;
    }

    public void onTVGroupClick(View v) {
        View groupNameView = v.findViewById(R.id.name);
        Storage.MediaGroup mediaGroup = (Storage.MediaGroup) groupNameView.getTag();
        Intent intent = new Intent(this, TVGroupChannelsActivity.class);
        // The keys match TVFragment's arguments: the group's id becomes the parent for the
        // sub-group rows and its group_code the channel mask.
        intent.putExtra(TVFragment.ARG_GROUP_ID, mediaGroup.id);
        intent.putExtra(TVFragment.ARG_GROUP_MASK, mediaGroup.group_code);
        intent.putExtra(GROUP_NAME, mediaGroup.name);
        startActivity(intent);
    }

    public void onChannelClick(View v) {
        View channelNameView = v.findViewById(R.id.channel_name);
        Storage.TvChannel tvChannel = (Storage.TvChannel) channelNameView.getTag();


        // OTT channels start without a url; any other channel needs a non-null url.
        if (tvChannel instanceof Storage.OttTvChannel || tvChannel.url != null) {
            Utils.startTVPlayer(tvChannel, this);
        } else {
            Log.e(TAG, "tvChannel.url == null");
            Toast.makeText(this, R.string.error_channel_url_not_set, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // menuItemActionSearch is read only after super.onCreateOptionsMenu has run.
        menuItemActionSearch.setVisible(false);
        return result;
    }

}
