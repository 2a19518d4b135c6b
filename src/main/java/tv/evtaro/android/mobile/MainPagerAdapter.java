/*
 * Feeds the home pager with one MainImageFragment per entry in images, passing each page its
 * drawable id and the URL at the same position. The page count depends only on images, so urls
 * must have at least as many entries.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import eu.friendstv.android.mobile.R;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private int[] images = {
            R.drawable.tv,
    };
    private String[] urls = {
            "http://www.tvvendor.example/en-EN/news/year-2015/visual-iptv-combine-press-release/?from=android",
            "http://www.tvvendor.example/en-EN/products/client-software-and-devices/android-ip-stb/?from=android",
    };
    private Context context;

    public MainPagerAdapter (FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    /**
     * Position pos reads both images[pos] and urls[pos]. FragmentPagerAdapter calls this only when
     * the fragment for that position is not already held by the FragmentManager.
     */
    @Override
    public Fragment getItem(int pos) {
        MainImageFragment fragment = new MainImageFragment();
        Bundle args = new Bundle();
        args.putInt(MainImageFragment.KEY_IMAGE, images[pos]);
        args.putString(MainImageFragment.KEY_URL, urls[pos]);
        fragment.setArguments(args);
        return fragment;
    }
}
