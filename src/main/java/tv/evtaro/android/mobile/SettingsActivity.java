/*
 * Shows the settings screen: on the first creation it adds a SettingsFragment to the fragment
 * container, passing the intent extras as arguments, and hides the search menu item.
 */
package tv.evtaro.android.mobile;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import eu.friendstv.android.mobile.R;

public class SettingsActivity extends BaseActivity {
    private static final String TAG = "SettingsActivity";

    @Override
    int getContentView() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.navigation_item_settings);

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        Log.d(TAG, "settingsFragment=" + fragment);

        // A fragment restored by the fragment manager, for example after rotation, is found here,
        // so a second copy is not added.
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment settingsFragment = new SettingsFragment();
            settingsFragment.setArguments(getIntent().getExtras());
            fragmentTransaction.add(R.id.fragment_container, settingsFragment);
            fragmentTransaction.commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // Hidden after the base class has built the menu.
        menuItemActionSearch.setVisible(false);

        return result;
    }
}
