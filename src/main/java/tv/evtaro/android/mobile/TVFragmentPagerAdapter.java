/*
 * Supplies the three tabs of a view pager, groups, favorites and all channels, with tabTitles
 * setting the page count, the titles and their order. getItem builds a new fragment each time it
 * is called, and POSITION_NONE makes the pager rebuild each page when notifyDataSetChanged runs.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import eu.friendstv.android.mobile.R;

/**
 * Provides the appropriate {@link Fragment} for a view pager.
 */

public class TVFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Order must match the positions in getItem: 0 groups, 1 favorites, 2 all.
     */
    private int[] tabTitles = new int[] {
        R.string.tv_tab_title_groups,
        R.string.tv_tab_title_favorites,
        R.string.tv_tab_title_all,
    };
    private Context context;

    public TVFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public Fragment getItem(int position) {
        //Create new fragments
        if (position == 0)
            return new TVGroupsFragment();
        if (position == 1)
            return new TVFavoritesFragment();
        if (position == 2)
            return new TVFragment();
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position must lie from 0 to 2, or the array index fails.
        return context.getString(tabTitles[position]);
    }

    @Override
    public int getItemPosition(Object object) {
        return FragmentPagerAdapter.POSITION_NONE;  //to refresh fragments
    }
}
