/*
 * Drives the radio screens end to end under Robolectric: station and group lists, favourites,
 * search, playback through the mini player and the notification, and failure and lifecycle cases.
 * The three shadow classes pass every transport control straight to the callback the media session
 * registered, and return the metadata and session activity that session last set, so the UI and
 * MusicService talk without a real binder. A playback test calls bindMusic before opening a radio
 * screen, so the player's bind reaches a built service, and closeRadio tears down the player and
 * then the service after each test. Helpers find the view pager pages by fragment tag and read
 * their rows as text, and the tests poll until a wanted state shows.
 */
package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowToast;

import stubs.StubMiddleware;
import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Storage;

/**
 * These shadows replace the framework classes for every test in this class, and their static
 * fields are shared by all sessions and controllers.
 */
@Config(shadows = { RadioTest.SessionService.class, RadioTest.Controller.class, RadioTest.Controls.class })
public class RadioTest extends StubTest {

    /**
     * Robolectric's media session service is an empty proxy. This stand-in for it hands the
     * controllers' commands to the session's callback and gives back what the session publishes.
     */
    @Implements(MediaSession.class)
    public static class SessionService {
        /**
         * Holds the callback of the session that set one last; the Controls shadow calls it, so a
         * transport control needs a session that has already set its callback.
         */
        static MediaSession.Callback callback;
        static MediaMetadata metadata;
        static PendingIntent activity;

        /**
         * The handler is ignored, so the callback runs on the thread of whoever calls a transport
         * control, at once and not posted.
         */
        @Implementation protected void setCallback(MediaSession.Callback cb, Handler handler) { callback = cb; }
        @Implementation protected void setMetadata(MediaMetadata m) { metadata = m; }
        @Implementation protected void setSessionActivity(PendingIntent pi) { activity = pi; }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        /**
         * Every controller reads the same static value, so any screen sees the metadata of the
         * last session that published.
         */
        @Implementation protected MediaMetadata getMetadata() { return SessionService.metadata; }
        @Implementation protected PendingIntent getSessionActivity() { return SessionService.activity; }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        /**
         * Each control calls the session callback synchronously, so its effects have started by
         * the time performClick returns.
         */
        @Implementation protected void play() { SessionService.callback.onPlay(); }
        @Implementation protected void pause() { SessionService.callback.onPause(); }
        @Implementation protected void stop() { SessionService.callback.onStop(); }
        @Implementation protected void playFromMediaId(String id, Bundle extras) { SessionService.callback.onPlayFromMediaId(id, extras); }
    }

    final Context app = RuntimeEnvironment.getApplication();
    // Stays null unless bindMusic ran, and closeRadio destroys it only when set.
    ServiceController<MusicService> music;

    @After
    public void closeRadio() {
        // The player is closed first, while the service still exists; skipped when no browser is
        // connected, as after a refused playback.
        if (RadioPlayer.mMediaBrowser != null)
            RadioPlayer.closePlayer();
        if (music != null)
            music.destroy();
    }

    /** MusicService built by hand and handed to every bindService: Robolectric starts no service itself. */
    MusicService bindMusic() {
        // create runs only onCreate; the binder that onBind returns for the media browser action
        // is then registered, so every bindService for this component receives it.
        music = Robolectric.buildService(MusicService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class),
                music.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return music.get();
    }

    /** Binds the service, opens radio and plays Jazz FM. */
    RadioActivity playJazz() throws Exception {
        // Binding is set up before the activity opens, so the player's connection finds the
        // registered binder.
        MusicService service = bindMusic();
        RadioActivity radio = openRadio();
        // Page 2 of the view pager is the list of all stations; clicking a row starts playing it.
        row(page(radio, 2), "Jazz FM").performClick();
        waitTicking("playing", () -> state(service) == PlaybackStateCompat.STATE_PLAYING);
        return radio;
    }

    RadioActivity openRadio() throws Exception {
        activate("anna", "anna123");
        final RadioActivity radio = Robolectric.buildActivity(RadioActivity.class, new Intent(app, RadioActivity.class)).setup().get();
        // Four rows is the full station list of the test data, so the list has finished loading.
        waitUntil("all stations", () -> rows(page(radio, 2)).size() == 4);
        return radio;
    }

    static RecyclerView page(FragmentActivity activity, int position) {
        // Pager fragments carry the tag "android:switcher:<pager id>:<position>"; a page not yet
        // created gives a null fragment, and list then returns null.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        return list(f);
    }

    static RecyclerView list(Fragment f) {
        return f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.recycler_view);
    }

    /** What the rows show: station, group or section title, in list order. */
    static List<String> rows(RecyclerView list) {
        // An empty list for a missing page lets wait conditions poll before the page exists
        // instead of throwing.
        return list == null ? new ArrayList<>() : TVTest.texts(list);
    }

    static View row(RecyclerView list, String text) {
        // Pairs the i-th text with the i-th child, so it relies on one text per visible child in
        // layout order; an absent text fails with the whole list in the message.
        for (int i = 0; i < list.getChildCount(); i++)
            if (rows(list).get(i).equals(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not in " + rows(list));
    }

    int state(MusicService service) throws Exception {
        // A fresh controller on the service's token reads the current state; -1 stands for no
        // state published yet and matches none of the awaited states.
        PlaybackStateCompat s = new MediaControllerCompat(app, service.getSessionToken()).getPlaybackState();
        return s == null ? -1 : s.getState();
    }

    /** The media notification: its title and the label of its one action. */
    List<String> notification() {
        // Only the first notification is read, and an empty list means none is shown, which the
        // close checks compare against.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (all.isEmpty()) return Collections.emptyList();
        Notification n = all.get(0);
        return Arrays.asList(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)), String.valueOf(n.actions[0].title));
    }

    static int icon(View miniPlayer) {
        // Gives the resource id the play/pause drawable was created from, so tests can tell the
        // stop icon from the play icon.
        return shadowOf(((ImageView) miniPlayer.findViewById(R.id.play_pause_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void radioListsStationsAndGroups() throws Exception {
        final RadioActivity radio = openRadio();
        // Stations appear in the order of the test data.
        assertEquals(Arrays.asList("Jazz FM", "Rock Wave", "Classic Hall", "World Talk"), rows(page(radio, 2)));

        ((TabLayout) radio.findViewById(R.id.tabLayout)).getTabAt(0).select();
        // Page 0 is the group list, filled after its tab is selected.
        waitUntil("groups", () -> rows(page(radio, 0)).size() == 2);
        assertEquals(Arrays.asList("Music", "Talk"), rows(page(radio, 0)));

        row(page(radio, 0), "Music").performClick();
        // The group screen is only recorded as a started intent, so it is built from that intent
        // to check what it shows.
        Intent next = shadowOf(radio).getNextStartedActivity();
        assertEquals(RadioGroupChannelsActivity.class.getName(), next.getComponent().getClassName());
        final RadioGroupChannelsActivity group = Robolectric.buildActivity(RadioGroupChannelsActivity.class, next).setup().get();
        assertEquals("Music", group.getSupportActionBar().getTitle());
        final Fragment f = group.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Six rows: a section title, one subgroup, a second section title and three stations of
        // the group.
        waitUntil("the group", () -> rows(list(f)).size() == 6);
        assertEquals(Arrays.asList(app.getString(R.string.radio_groups), "Classical",
                app.getString(R.string.radio_channels), "Jazz FM", "Rock Wave", "Classic Hall"), rows(list(f)));
    }

    @Test
    public void starAndDragChangeFavouritesKeptByStub() throws Exception {
        final RadioActivity radio = openRadio();
        // Page 1 lists favourites; the account starts with one station starred.
        waitUntil("favourites", () -> rows(page(radio, 1)).equals(Arrays.asList("Jazz FM")));
        // The star button inside a station row toggles that station in the favourites.
        row(page(radio, 2), "Rock Wave").findViewById(R.id.favorite_button).performClick();
        waitUntil("starred", () -> rows(page(radio, 1)).equals(Arrays.asList("Jazz FM", "Rock Wave")));

        // Long press on Rock Wave, then drag it above Jazz FM and drop.
        ((TabLayout) radio.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Idling runs the tab switch and layout, so the favourites list has laid-out children to
        // drag.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView favourites = page(radio, 1);
        // Moves the child at position 1 to position 0.
        TVTest.drag(favourites, 1, 0);
        waitUntil("reordered", () -> rows(page(radio, 1)).equals(Arrays.asList("Rock Wave", "Jazz FM")));
        // Favourites lead the list of all stations, in their order.
        waitUntil("all stations", () -> rows(page(radio, 2)).equals(Arrays.asList("Rock Wave", "Jazz FM", "Classic Hall", "World Talk")));

        final boolean[] loaded = new boolean[1];
        // Fetching the settings from the web shows what the server side now keeps, not only what
        // the screen shows.
        UserSettings.downloadUserSettings(() -> loaded[0] = true, CacheManager.Type.WEB);
        waitUntil("the stub's settings", () -> loaded[0]);
        // The favourite ids come back in the dragged order, the second starred station first.
        assertEquals(Arrays.asList("502", "501"), UserSettings.getFavoritesRadio());

        // The star again removes the station.
        row(page(radio, 2), "Jazz FM").findViewById(R.id.favorite_button).performClick();
        waitUntil("unstarred", () -> rows(page(radio, 1)).equals(Arrays.asList("Rock Wave")));

        // Later tests start from the data file's favourites again.
        StubMiddleware.reset();
        loaded[0] = false;
        // Loading the settings again puts the data file's favourites back into the app's settings
        // as well as on the server side.
        UserSettings.downloadUserSettings(() -> loaded[0] = true, CacheManager.Type.WEB);
        waitUntil("the stub's settings", () -> loaded[0]);
    }

    @Test
    public void searchFindsByNameAndNothingForUnknown() throws Exception {
        activate("anna", "anna123");
        // The query is upper case while the station name is not, so a match here shows the search
        // ignores case.
        final RadioActivitySearch search = Robolectric.buildActivity(RadioActivitySearch.class,
                new Intent(Intent.ACTION_SEARCH).setClass(app, RadioActivitySearch.class).putExtra(SearchManager.QUERY, "WAVE")).setup().get();
        final Fragment f = search.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitUntil("the result", () -> rows(list(f)).equals(Arrays.asList("Rock Wave")));
        // The not-found view sits in the same fragment view as the list and stays hidden while
        // there are results.
        final View notFound = f.getView().findViewById(R.id.not_found_view);
        assertEquals(View.GONE, notFound.getVisibility());

        // The new query reuses the same search screen and fragment, so f still names the list
        // being checked.
        search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Polka"));
        waitUntil("no result", () -> rows(list(f)).isEmpty());
        assertEquals(View.VISIBLE, notFound.getVisibility());
    }

    @Test
    public void listenPauseAndClose() throws Exception {
        MusicService service = bindMusic();
        RadioActivity radio = openRadio();
        row(page(radio, 2), "Jazz FM").performClick();
        final View player = radio.findViewById(R.id.radio_player);
        // The mini player shows as soon as a station is picked, before the stream plays.
        waitUntil("the mini player", () -> player.getVisibility() == View.VISIBLE);
        assertEquals("Jazz FM", ((TextView) player.findViewById(R.id.channel_name)).getText().toString());
        // Playback counts as settled only once the loading indicator in the mini player is gone as
        // well.
        waitTicking("playing", () -> state(service) == PlaybackStateCompat.STATE_PLAYING
                && player.findViewById(R.id.loading).getVisibility() == View.GONE);
        // While playing, the mini player's button shows the stop icon and the notification's one
        // action is labelled stop.
        assertEquals(R.drawable.ic_stop_black_48dp, icon(player));
        assertEquals(Arrays.asList("Jazz FM", app.getString(R.string.label_stop)), notification());

        // Another screen shows the same player; pause there.
        RadioActivitySearch other = Robolectric.buildActivity(RadioActivitySearch.class, new Intent(app, RadioActivitySearch.class)).setup().get();
        final View otherPlayer = other.findViewById(R.id.radio_player);
        assertEquals(View.VISIBLE, otherPlayer.getVisibility());
        assertEquals("Jazz FM", ((TextView) otherPlayer.findViewById(R.id.channel_name)).getText().toString());
        otherPlayer.findViewById(R.id.play_pause_button).performClick();
        waitTicking("paused", () -> state(service) == PlaybackStateCompat.STATE_PAUSED);
        // Idling runs the UI updates posted after the state change, before the icon is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_play_arrow_black_48dp, icon(otherPlayer));
        assertEquals(Arrays.asList("Jazz FM", app.getString(R.string.label_play)), notification());

        otherPlayer.findViewById(R.id.close_button).performClick();
        // Closing from one screen stops the service, hides the mini player on both screens and
        // removes the notification.
        waitTicking("stopped", () -> state(service) == PlaybackStateCompat.STATE_STOPPED);
        assertEquals(View.GONE, otherPlayer.getVisibility());
        assertEquals(View.GONE, player.getVisibility());
        assertEquals(Collections.emptyList(), notification());
    }

    @Test
    public void ottStationPlaysThroughTicket() throws Exception {
        RadioActivity radio = playJazz();
        MusicService service = music.get();

        // Switching on the open connection; the OTT station has no URL of its own.
        row(page(radio, 2), "World Talk").performClick();
        final View player = radio.findViewById(R.id.radio_player);
        // Waits until the notification names the OTT station, which is shown only after its ticket
        // gave a stream.
        waitTicking("the ticket's stream playing", () -> notification().contains("World Talk")
                && player.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
        // The stream URL comes from the ticket issued for this station.
        assertEquals("http://localhost/radio/504.wav", RadioPlayer.url);
    }

    @Test
    public void sessionLimitRefusesPlaybackWithMessage() throws Exception {
        bindMusic();
        RadioActivity radio = openRadio();
        // Three other devices of the same customer are watching already.
        otherDevicesWatching("101", Storage.ServiceType.LIVE);

        row(page(radio, 2), "Jazz FM").performClick();
        // The refusal arrives as a toast rather than as a playback state.
        waitUntil("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.session_limit_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, radio.findViewById(R.id.radio_player).getVisibility());
        // With the browser null, the player never connected to the service for this refusal.
        assertNull(RadioPlayer.mMediaBrowser);
    }

    /** The middleware unreachable on a first load: the stations list still ends its loading, empty. */
    @Test
    public void stationsEndLoadingWhenTheMiddlewareIsUnreachable() throws Exception {
        activate("anna", "anna123");
        Storage.clearMemoryCache(); // nothing loaded yet, as in a new process
        StorageTest.middlewareUnreachable(() -> {
            RadioActivity radio = Robolectric.buildActivity(RadioActivity.class, new Intent(app, RadioActivity.class)).setup().get();
            waitUntil("the stations page", () -> page(radio, 2) != null);
            // The loading indicator is a sibling of the list, so it is found through the list's
            // parent.
            View loading = ((View) page(radio, 2).getParent()).findViewById(R.id.loading);
            waitUntil("the loading ended", () -> loading.getVisibility() == View.GONE);
            assertEquals(0, page(radio, 2).getAdapter().getItemCount());
        });
    }

    @Test
    public void stickyNetworkBroadcastDoesNotAskForTheStationTwice() throws Exception {
        // As on a device, the last connectivity broadcast is sticky and reaches a new receiver at once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MusicService service = bindMusic();
        RadioActivity radio = openRadio();
        row(page(radio, 2), "Jazz FM").performClick();
        final View player = radio.findViewById(R.id.radio_player);
        waitTicking("playing", () -> state(service) == PlaybackStateCompat.STATE_PLAYING
                && player.findViewById(R.id.loading).getVisibility() == View.GONE);
        // Exactly one request to play by media id reaches the service, although the sticky
        // broadcast reaches the network receiver the moment it registers.
        assertEquals(1, ShadowLog.getLogsForTag("MusicService").stream().filter(l -> l.msg.startsWith("onPlayFromMediaId")).count());
    }

    @Test
    public void closeUnregistersTheNetworkReceiver() throws Exception {
        RadioActivity radio = playJazz();
        MusicService service = music.get();
        Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // While playing, the only receiver for connectivity changes is the player's network
        // receiver.
        assertEquals(Arrays.asList(RadioPlayer.networkStateReceiver), shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(network));

        radio.findViewById(R.id.radio_player).findViewById(R.id.close_button).performClick();
        waitTicking("stopped", () -> state(service) == PlaybackStateCompat.STATE_STOPPED);
        // After close no receiver for connectivity changes is left.
        assertEquals(Collections.emptyList(), shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(network));
    }

    /** Runs the main looper one task at a time until the condition holds, so nothing posted after that has run. */
    static void stepUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds without failing, leaving the caller's next assertion to report
        // the state.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // When the looper is empty it sleeps 10 ms so background threads can post their work
            // before the next check.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void closeWhileTicketPendingClosesThePlayer() throws Exception {
        bindMusic();
        RadioActivity radio = openRadio();
        View row = row(page(radio, 2), "World Talk");
        // The row's channel name view carries the station object as its tag, which lets the test
        // read the ticket status.
        final Storage.OttRadioChannel station = (Storage.OttRadioChannel) row.findViewById(R.id.channel_name).getTag();
        row.performClick();
        // The mini player shows before the OTT station's ticket comes.
        final View player = radio.findViewById(R.id.radio_player);
        // Stepping stops at the task that shows the player, before the ticket's answer can be
        // handled.
        stepUntil(() -> player.getVisibility() == View.VISIBLE);
        assertEquals(Storage.Ticket.Status.WAITING_TICKET, station.ticket.status);
        player.findViewById(R.id.close_button).performClick();
        assertEquals(View.GONE, player.getVisibility());

        // The ticket that comes after the close starts nothing.
        waitUntil("the ticket", () -> station.ticket.status != Storage.Ticket.Status.WAITING_TICKET);
        assertNull(RadioPlayer.mMediaBrowser);
    }

    @Test
    public void stationAndScreensWhileServiceConnectionLost() throws Exception {
        RadioActivity radio = playJazz();
        MusicService service = music.get();
        // The service's process dies: the system tells the connection, which waits for it to come back.
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        ServiceConnection connection = bound.get(bound.size() - 1);
        ComponentName name = new ComponentName(app, MusicService.class);
        // Calling the connection directly is how the loss reaches the player here, followed by
        // idling for its posted work.
        connection.onServiceDisconnected(name);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(RadioPlayer.mediaController);

        // Meanwhile: the stop button, another screen and its stop button, another station.
        final View player = radio.findViewById(R.id.radio_player);
        // Pressed while disconnected, then again on a second screen, to check these presses leave
        // the player usable.
        player.findViewById(R.id.play_pause_button).performClick();
        RadioActivitySearch other = Robolectric.buildActivity(RadioActivitySearch.class, new Intent(app, RadioActivitySearch.class)).setup().get();
        final View otherPlayer = other.findViewById(R.id.radio_player);
        assertEquals("Jazz FM", ((TextView) otherPlayer.findViewById(R.id.channel_name)).getText().toString());
        otherPlayer.findViewById(R.id.play_pause_button).performClick();
        row(page(radio, 2), "Rock Wave").performClick();
        // The mini player names the new pick even though no service is connected.
        waitUntil("Rock Wave in the mini player", () -> ((TextView) player.findViewById(R.id.channel_name)).getText().toString().equals("Rock Wave"));

        // The service comes back and plays the station picked last.
        connection.onServiceConnected(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // The notification naming the last pick shows the reconnection played it, not the earlier
        // station.
        waitTicking("Rock Wave playing", () -> notification().contains("Rock Wave")
                && otherPlayer.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(R.drawable.ic_stop_black_48dp, icon(otherPlayer));
    }

    @Test
    public void closeWhileStationLogoLoadsClosesThePlayer() throws Exception {
        RadioActivity radio = playJazz();
        MusicService service = music.get();
        row(page(radio, 2), "Rock Wave").performClick();
        // Closed as soon as the mini player names the new station, while its logo still loads.
        final View player = radio.findViewById(R.id.radio_player);
        // Stepping stops as soon as the name shows, so the station's logo has not finished
        // loading.
        stepUntil(() -> ((TextView) player.findViewById(R.id.channel_name)).getText().toString().equals("Rock Wave"));
        player.findViewById(R.id.close_button).performClick();
        waitTicking("stopped", () -> state(service) == PlaybackStateCompat.STATE_STOPPED);
        // The pause lets the logo load finish in the background; idling then runs whatever it
        // posted, and the service must still be stopped.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
    }
}
