/*
 * Shows radio in a tabbed pager whose tab strip follows the pager, opening on the third tab.
 * Choosing the second or third tab shows a one-time hint dialog. The two view handlers read the
 * model object stored as the tag of a child view, then either open the channels of a group or
 * start playback of a channel. While the activity exists it is registered as a user settings
 * listener, and a change to the radio favorites setting refreshes the pager adapter.
 */
package tv.evtaro.android.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import eu.friendstv.android.mobile.R;

import tv.evtaro.android.transport.Storage;

public class RadioActivity extends BaseActivity implements UserSettings.Listener {
    private final static String TAG = "RadioActivity";

    /**
     * Assigned in onCreate before the listener is registered, so userSettingChanged finds it set.
     */
    private RadioFragmentPagerAdapter radioFragmentPagerAdapter;

    @Override
    protected Class getSearchableActivity() {
        return RadioActivitySearch.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.navigation_item_radio);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        radioFragmentPagerAdapter = new RadioFragmentPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(radioFragmentPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // Extending the pager-syncing listener keeps tab taps switching pages through super; the
        // override only adds hints by tab position, 1 for rearranging favorites and 2 for adding
        // or deleting them.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (tab.getPosition() == 1) {
                    Utils.showFirstTimeDialog("first_time.favorites_rearrange", R.string.first_time_favorites_rearrange, RadioActivity.this, R.drawable.drag);
                } else if (tab.getPosition() == 2) {
                    Utils.showFirstTimeDialog("first_time.favorite_add_delete", R.string.first_time_favorite_add_delete_radio, RadioActivity.this, R.drawable.ic_star_border_black_48dp);
                }
            }
        });

        viewPager.setCurrentItem(2);

        //listen user settings updates
        UserSettings.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the addListener call in onCreate, so the registration lasts only as long as the
        // activity.
        UserSettings.removeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so the player view is shown again when the
        // user returns to this screen.
        RadioPlayer.showRadioPlayerView(this);
    }

    @Override
    int getContentView() {
        return R.layout.activity_radio;
    }

    public void onRadioGroupClick(View view) {
        // The group comes from the tag of the name view inside the clicked row; its id, its group
        // code as the mask, and its name become extras for the group channels screen.
        Storage.MediaGroup group = (Storage.MediaGroup) view.findViewById(R.id.name).getTag();
        Intent startGroupChannelsActivityIntent = new Intent(this, RadioGroupChannelsActivity.class);
        startGroupChannelsActivityIntent.putExtra(RadioFragment.ARG_GROUP_ID, group.id);
        startGroupChannelsActivityIntent.putExtra(RadioFragment.ARG_GROUP_MASK, group.group_code);
        startGroupChannelsActivityIntent.putExtra(RadioGroupChannelsActivity.GROUP_NAME, group.name);
        startActivity(startGroupChannelsActivityIntent);
    }

    public void onRadioChannelClick(View view) {
        Storage.RadioChannel radioChannel = (Storage.RadioChannel) view.findViewById(R.id.channel_name).getTag();
        // OTT channels are played even without a url; any other channel needs one, and without it
        // only an error toast is shown.
        if (!(radioChannel instanceof Storage.OttRadioChannel) && radioChannel.url == null) {
            Log.e(TAG, "radioChannel.url == null");
            Toast.makeText(this, R.string.error_channel_url_not_set, Toast.LENGTH_SHORT).show();
            return;
        }
        Utils.startRadioPlayer(radioChannel, this);
    }

    @Override
    public void userSettingChanged(String key) {
        // Other keys are ignored; only a change to radio favorites asks the pager adapter to
        // refresh.
        if (key.equals(UserSettings.NAME_FAVORITES_RADIO)) {
            radioFragmentPagerAdapter.notifyDataSetChanged();
        }
    }
}
