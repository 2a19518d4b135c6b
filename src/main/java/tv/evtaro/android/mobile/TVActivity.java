/*
 * Hosts the TV section: a ViewPager driven by TVFragmentPagerAdapter, with a TabLayout bound to
 * it. Selecting the second or third tab shows a one-time hint dialog through
 * Utils.showFirstTimeDialog. The activity listens to UserSettings from onCreate to onDestroy and
 * refreshes the pager when the favorites setting changes, so a reorder saved by
 * TVFavoritesFragmentAdapter reaches the tabs. The two click handlers receive the clicked view and
 * read the group or channel object stored as a tag on one of its child views.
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

public class TVActivity extends BaseActivity implements UserSettings.Listener {

    private static final String TAG = "TVActivity";

    private TVFragmentPagerAdapter tvFragmentPagerAdapter;

    @Override
    int getContentView() {
        return R.layout.activity_tv;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.navigation_item_tv);
        // Create an adapter that knows which fragment should be shown on each page
        tvFragmentPagerAdapter = new TVFragmentPagerAdapter(getSupportFragmentManager(), this);
        // Find the viewpager that will host each section's fragment
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(tvFragmentPagerAdapter);

        // init tab layout
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // Extends ViewPagerOnTabSelectedListener and calls super so a tab tap still moves the
        // pager; the added code only shows that tab's hint.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (tab.getPosition() == 1) {
                    Utils.showFirstTimeDialog("first_time.favorites_rearrange",
                            R.string.first_time_favorites_rearrange,
                            TVActivity.this, R.drawable.drag);
                } else
                if (tab.getPosition() == 2) {
                    Utils.showFirstTimeDialog("first_time.favorite_add_delete",
                            R.string.first_time_favorite_add_delete_tv,
                            TVActivity.this, R.drawable.ic_star_border_black_48dp);
                }
            }
        });

        // Opens on the third page, position 2.
        viewPager.setCurrentItem(2);

        // Paired with removeListener in onDestroy, so UserSettings stops calling this activity
        // once it is destroyed.
        UserSettings.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserSettings.removeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        RadioPlayer.showRadioPlayerView(this);
    }

    /**
     * v is the clicked row; its name child carries the Storage.MediaGroup tag, whose id,
     * group_code and name are passed to TVGroupChannelsActivity.
     */
    public void onTVGroupClick(View v) {
        View nameView = v.findViewById(R.id.name);
        final Storage.MediaGroup mediaGroup = (Storage.MediaGroup) nameView.getTag();
        Intent intent = new Intent(this, TVGroupChannelsActivity.class);
        intent.putExtra(TVFragment.ARG_GROUP_ID, mediaGroup.id);
        intent.putExtra(TVFragment.ARG_GROUP_MASK, mediaGroup.group_code);
        intent.putExtra(TVGroupChannelsActivity.GROUP_NAME, mediaGroup.name);
        startActivity(intent);
    }

    public void onChannelClick(View v) {
        View nameView = v.findViewById(R.id.channel_name);
        final Storage.TvChannel tvChannel = (Storage.TvChannel) nameView.getTag();
        // OTT channels start without a URL check; any other channel with a null url only logs and
        // shows a toast.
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
    public void userSettingChanged(String key) {
        if (key.equals(UserSettings.NAME_FAVORITES)) {
            // Only the favorites key triggers a refresh; every other setting key is ignored here.
            tvFragmentPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Class getSearchableActivity() {
        return TVActivitySearch.class;
    }
}
