/*
 * Provides the three radio tabs in fixed order, groups, favorites and all channels, each page a
 * new fragment built from its position. Tab titles come from tabTitles by the same index.
 * Returning POSITION_NONE makes the pager rebuild every page whenever it is notified of a change.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import eu.friendstv.android.mobile.R;

public class RadioFragmentPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    /**
     * Index order must match the branches in getItem; getCount is this array's length.
     */
    private int[] tabTitles = new int[] { R.string.radio_tab_title_groups, R.string.radio_tab_title_favorites, R.string.radio_tab_title_all };

    public RadioFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        if( position == 0 )
            fragment = new RadioGroupsFragment();
        else if( position == 1 )
            fragment = new RadioFavoritesFragment();
        else if( position == 2 )
            fragment = new RadioFragment();
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(tabTitles[position]);
    }

    @Override
    public int getItemPosition(Object object) {
        // No page keeps its position, so every page is recreated after notifyDataSetChanged.
        return POSITION_NONE;
    }
}
