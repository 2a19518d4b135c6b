/*
 * Builds the settings screen from the preferences XML resource; a PreferenceFragment stores the
 * values in the default shared preferences, which RadioPlayer reads.
 */
package tv.evtaro.android.mobile;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;

import eu.friendstv.android.mobile.R;

public class SettingsFragment extends PreferenceFragment {
    private static final String TAG = "SettingsFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
