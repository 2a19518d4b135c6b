/*
 * Checks the settings screen's mobile-data switch and how a TV channel click obeys it, choosing
 * between the mobile-data popup and the player by the active network. Also checks that a failed
 * settings download calls back on the main thread. channelRow searches the view tree for the first
 * clickable channel row, and network sets the active network the connectivity shadow reports.
 */
package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.evtaro.android.transport.Storage;

/** The settings screen and the mobile-data popup of the players. */
public class SettingsTest extends StubTest {

    /** The first clickable row around a channel name of the TV screen. */
    static View channelRow(View view) {
        // Matches a channel name view tagged with a TV channel, then climbs its parents until one
        // has a click listener.
        if (view.getId() == R.id.channel_name && view.getTag() instanceof Storage.TvChannel) {
            while (!view.hasOnClickListeners())
                view = (View) view.getParent();
            return view;
        }
        // Searches depth first in child order, so the first channel in layout order wins; null
        // while no channel is shown lets waits poll.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = channelRow(((ViewGroup) view).getChildAt(i));
            if (row != null)
                return row;
        }
        return null;
    }

    static void network(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is reported as connected and available, with the given type and subtype 0.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Drawer item_settings shows the mobile-data switch; off, a TV channel on a mobile network shows the popup. */
    @Test
    public void mobileDataOffShowsPopupInsteadOfPlayer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, activate("anna", "anna123")).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.item_settings, 0);
        // The settings screen is built from the intent the drawer item started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // The first row of the list is the mobile-data switch, on by default.
        View row = list.getChildAt(0);
        assertEquals(settings.getString(R.string.pref_allow_use_mobile_data_title), ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        assertTrue(((Switch) row.findViewById(android.R.id.switch_widget)).isChecked());
        // Clicking the row flips the preference; idling lets the list rebind to the new value.
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((Switch) list.getChildAt(0).findViewById(android.R.id.switch_widget)).isChecked());

        network(settings, ConnectivityManager.TYPE_MOBILE);
        TVActivity tv = Robolectric.buildActivity(TVActivity.class).setup().get();
        View[] channel = new View[1];
        waitUntil("a channel", () -> (channel[0] = channelRow(tv.getWindow().getDecorView())) != null);
        channel[0].performClick();
        // On a mobile network with mobile data off, the click shows the popup and starts no
        // player.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tv.getString(R.string.mobile_data_popup), shadowOf(popup).getMessage().toString());
        assertNull(shadowOf(tv).getNextStartedActivity());
        // The popup's positive button opens the settings screen.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());

        network(settings, ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the same row starts the player directly, without the popup.
        channel[0].performClick();
        assertEquals(TVPlayerActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
    }

    /** Mobile data off and no active network at all: a TV channel shows the popup too (it crashed). */
    @Test
    public void mobileDataOffAndNoNetworkShowsPopup() throws Exception {
        activate("anna", "anna123");
        // commit writes the preference before the TV screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_allow_use_mobile_data", false).commit();
        TVActivity tv = Robolectric.buildActivity(TVActivity.class).setup().get();
        // No active network at all must also lead to the popup.
        shadowOf((ConnectivityManager) tv.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View[] channel = new View[1];
        waitUntil("a channel", () -> (channel[0] = channelRow(tv.getWindow().getDecorView())) != null);
        channel[0].performClick();
        assertEquals(tv.getString(R.string.mobile_data_popup), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(tv).getNextStartedActivity());
    }

    /** Settings that cannot be downloaded still call back on the main thread, where the screens' callbacks work. */
    @Test
    public void settingsDownloadFailingCallsBackOnTheMainThread() throws Exception {
        activate("anna", "anna123");
        StorageTest.middlewareUnreachable(() -> {
            Thread[] ran = new Thread[1];
            // The callback records the thread it ran on.
            UserSettings.downloadUserSettings(() -> ran[0] = Thread.currentThread(), tv.evtaro.android.transport.CacheManager.Type.WEB);
            waitUntil("the callback", () -> ran[0] != null);
            // The callback must run on the main looper's thread even when the download fails.
            assertEquals(Looper.getMainLooper().getThread(), ran[0]);
        });
    }
}
