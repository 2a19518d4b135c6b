/*
 * Shows the channels of one radio group in a RadioFragment that gets the launching intent's extras
 * plus the show-title flag, with the group name as the toolbar title. A group row click opens
 * another instance of this activity for that group, passing its id, group code and name as extras.
 * A channel row click reads the RadioChannel stored as the row's tag and starts playback. Channels
 * without a URL are refused unless they are OTT channels.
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
import android.widget.TextView;
import android.widget.Toast;

import eu.friendstv.android.mobile.R;

import tv.evtaro.android.transport.Storage;
import tv.evtaro.android.transport.Storage.MediaGroup;
import tv.evtaro.android.transport.Storage.OttRadioChannel;
import tv.evtaro.android.transport.Storage.RadioChannel;

public class RadioGroupChannelsActivity extends BaseActivity {

    private static final String TAG = "RadioGroupChannelsActivity";
    public static final String GROUP_NAME = "group_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The drawer indicator is swapped for a back arrow; the toolbar's navigation click goes
        // back instead of opening the drawer.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        drawerToggle.syncState();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle( getIntent().getStringExtra( GROUP_NAME ) );


        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment;

        // After recreation the fragment manager already holds the restored fragment, so a new one
        // is added only when the container is empty.
        if( fragmentManager.findFragmentById( R.id.fragment_container ) == null ){
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragment = new RadioFragment();

            // The intent's extras are passed on whole, so the group id and mask put there by
            // onRadioGroupClick reach the fragment.
            Bundle bundle = getIntent().getExtras();
            bundle.putBoolean( RadioFragment.ARG_SHOW_TITLE, true );
            fragment.setArguments(bundle);

            transaction.add(R.id.fragment_container, fragment);

            transaction.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the player view is shown again after returning to this screen.
        RadioPlayer.showRadioPlayerView( this );
    }

    public void onRadioGroupClick(View view){
        TextView textView = (TextView) view.findViewById(R.id.name);
        // The tag is the MediaGroup set on the name view by the group adapters' bind.
        MediaGroup selectedGroup = (MediaGroup) textView.getTag();
        Intent intent = new Intent(this, RadioGroupChannelsActivity.class);
        intent.putExtra(RadioFragment.ARG_GROUP_ID, selectedGroup.id);
        intent.putExtra(RadioFragment.ARG_GROUP_MASK, selectedGroup.group_code);
        intent.putExtra(GROUP_NAME, selectedGroup.name);
        startActivity(intent);
    }

    public void onRadioChannelClick(View v){
        TextView textView = (TextView) v.findViewById(R.id.channel_name);
        RadioChannel radioChannel = (RadioChannel) textView.getTag();
        // OTT channels skip the URL check; any other channel with a null url only logs and shows a
        // toast.
        if(!(radioChannel instanceof OttRadioChannel) && radioChannel.url == null) {
            Log.e(TAG, "radioChannel.url == null");
            Toast.makeText(this, R.string.error_channel_url_not_set, Toast.LENGTH_SHORT).show();
            return;
        }
        Utils.startRadioPlayer(radioChannel, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu( menu );
        // Search is hidden on this screen after the base class has built the menu.
        menuItemActionSearch.setVisible( false );
        return res;
    }

    @Override
    int getContentView() {
        return R.layout.activity_radio_group_channels;
    }
}
