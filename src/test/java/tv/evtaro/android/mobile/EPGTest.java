package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.evtaro.android.mobile.epg.EPG;
import tv.evtaro.android.transport.Storage;

public class EPGTest extends StubTest {

    EPGActivity activity;
    EPG epg;
    float dp;

    /** EPGActivity as the drawer's item_epg starts it (no extras), after activation. */
    ActivityController<EPGActivity> start() throws Exception {
        activate("anna", "anna123");
        ActivityController<EPGActivity> controller = Robolectric.buildActivity(EPGActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    static RecyclerView list(Activity activity) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitUntil("the EPG list", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String startedPlayerCode(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TVPlayerActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("media_content_code");
    }

    static Storage.TvProgram onAir(List<Storage.TvProgram> guide) {
        long now = System.currentTimeMillis();
        for (Storage.TvProgram p : guide)
            if (p.since.getTime() <= now && now < p.since.getTime() + p.duration * 1000L) return p;
        throw new AssertionError("nothing on air");
    }

    /** Job 1: each channel with the programme on air (and its progress) and the next ones; a tap plays it. */
    @Test
    public void listShowsCurrentAndNextProgrammesAndTapPlays() throws Exception {
        start();
        RecyclerView list = list(activity);
        assertEquals(6, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("\u00a0\u00a01: News One", text(row, R.id.channel_name));
        List<Storage.TvProgram> guide = ((EPGFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_portrait")).epgData.get("101");
        Storage.TvProgram current = onAir(guide), next = guide.get(guide.indexOf(current) + 1);
        assertEquals(current.title, text(row, R.id.program_name_1));
        assertEquals(new SimpleDateFormat("HH:mm").format(next.since) + " " + next.title, text(row, R.id.program_name_2));
        assertEquals((System.currentTimeMillis() - current.since.getTime()) / (current.duration * 10.0),
                ((ProgressBar) row.findViewById(R.id.current_progress_bar)).getProgress(), 1.5);

        row.performClick();
        assertEquals("101", startedPlayerCode(activity));
    }

    static int position(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (((Storage.MediaGroup) spinner.getItemAtPosition(i)).name.equals(name)) return i;
        throw new AssertionError(name + " not in the spinner");
    }

    /** Picks the group as the spinner's list does (the real selection path, not Robolectric's shortcut). */
    static void choose(Spinner spinner, String name, RecyclerView list, int channels) throws Exception {
        spinner.setSelection(position(spinner, name), false);
        waitUntil(name + " chosen", () -> list.getAdapter().getItemCount() == channels);
    }

    static Spinner groups(Activity activity) throws Exception {
        Spinner spinner = (Spinner) activity.findViewById(R.id.group_spinner);
        waitUntil("the groups", () -> spinner.getCount() == 4);
        return spinner;
    }

    /** Job 1, groups: the spinner narrows the list; the arrow opens and closes a group's sub-groups. */
    @Test
    public void groupSpinnerNarrowsListAndArrowOpensSubGroups() throws Exception {
        start();
        RecyclerView list = list(activity);
        Spinner spinner = groups(activity);
        View arrow = spinner.getAdapter().getDropDownView(position(spinner, "News"), null, spinner).findViewById(R.id.arrow);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        arrow.performClick();
        assertEquals(5, spinner.getCount());
        int local = position(spinner, "Local news");
        assertEquals(position(spinner, "News") + 1, local);
        assertEquals("    Local news", text(spinner.getAdapter().getDropDownView(local, null, spinner), android.R.id.text1));

        choose(spinner, "Local news", list, 1);
        assertEquals("\u00a0\u00a02: City News", text(list.getChildAt(0), R.id.channel_name));
        choose(spinner, "News", list, 2); // with its sub-group's channels
        choose(spinner, "Kids", list, 1);
        assertEquals("\u00a0\u00a05: Toon Time", text(list.getChildAt(0), R.id.channel_name));

        arrow.performClick();
        assertEquals(4, spinner.getCount());
        choose(spinner, activity.getString(R.string.epg_spinner_group_all), list, 6);
    }

    /** Job 2: search by name, then a name nothing matches. */
    @Test
    public void searchFindsByNameAndShowsNothingForUnknownName() throws Exception {
        activate("anna", "anna123");
        ActivityController<EPGActivitySearch> controller = Robolectric.buildActivity(EPGActivitySearch.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "news")).setup();
        RecyclerView list = list(controller.get());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("\u00a0\u00a01: News One", text(list.getChildAt(0), R.id.channel_name));
        View notFound = controller.get().findViewById(R.id.not_found_view);
        assertEquals(View.GONE, notFound.getVisibility());
        list.getChildAt(1).performClick();
        assertEquals("102", startedPlayerCode(controller.get()));

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "weather channel"));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, notFound.getVisibility());
    }

    // ---- landscape grid, driven by touch events on the EPG view ----

    /** A gesture: down at the first point, a move to each next one, up at the last; then a second passes. */
    static void touch(EPG epg, float... xy) {
        long time = SystemClock.uptimeMillis();
        int n = xy.length;
        for (int i = 0; i <= n; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, action, xy[Math.min(i, n - 2)], xy[Math.min(i, n - 2) + 1], 0);
            epg.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** What the grid draws: each text and the y of its baseline. */
    static Map<String, Float> drawn(EPG epg) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(epg.getWidth(), epg.getHeight(), Bitmap.Config.ARGB_8888));
        epg.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        Map<String, Float> texts = new HashMap<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++)
            texts.put(shadow.getDrawnTextEvent(i).text, shadow.getDrawnTextEvent(i).y);
        return texts;
    }

    /** The guide of the grid, once it has come and the grid is laid out. */
    Map<String, List<Storage.TvProgram>> grid() throws Exception {
        dp = activity.getResources().getDisplayMetrics().density;
        EPGFragmentLandscape[] fragment = new EPGFragmentLandscape[1];
        waitTicking("the grid", () -> (fragment[0] = (EPGFragmentLandscape) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_landscape")) != null && fragment[0].epgData != null && fragment[0].epg.getWidth() > 0);
        epg = fragment[0].epg;
        return fragment[0].epgData;
    }

    /** The y of the row of the channel whose name the grid draws. */
    float row(String channel) {
        return drawn(epg).get(channel) - 16 * dp;
    }

    AlertDialog tap(float x, float y) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        touch(epg, x, y);
        waitUntil("the programme dialog", () -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Drags 75 minutes back in time, then taps the channel's programme of 90 minutes ago. */
    AlertDialog tapPastProgramme(String channel) throws Exception {
        float y = row(channel);
        touch(epg, 150 * dp, y, 300 * dp, y, 450 * dp, y);
        return tap(180 * dp, y);
    }

    static String title(AlertDialog dialog) {
        return text(dialog.getWindow().getDecorView(), R.id.alertTitle);
    }

    /** Job 3: the grid shows every channel with its programme on air; a tap on a channel plays it. */
    @Test
    @Config(qualifiers = "land")
    public void gridShowsChannelsAndProgrammesAndChannelTapPlays() throws Exception {
        start();
        Map<String, List<Storage.TvProgram>> guide = grid();
        Map<String, Float> texts = drawn(epg);
        String[] names = { "News One", "City News", "Movie Max", "Comedy Club", "Toon Time", "Sport Live" };
        for (int i = 0; i < 6; i++) {
            assertTrue(names[i], texts.containsKey(names[i]));
            assertTrue(texts.containsKey(onAir(guide.get("10" + (i + 1))).title));
        }
        touch(epg, 60 * dp, row("City News"));
        assertEquals("102", startedPlayerCode(activity));
    }

    /** Job 4: a past programme of the catch-up channel offers Play, which plays it in CatchupPlayerActivity. */
    @Test
    @Config(qualifiers = "land")
    public void pastProgrammeOnCatchupChannelPlaysInCatchupPlayer() throws Exception {
        start();
        List<Storage.TvProgram> guide = grid().get("101");
        AlertDialog dialog = tapPastProgramme("News One");
        View play = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Intent[] started = new Intent[1];
        waitUntil("the catch-up player", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(CatchupPlayerActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("101", started[0].getStringExtra("media_content_code"));
        String url = started[0].getStringExtra("media_url");
        Storage.TvProgram shown = null;
        for (Storage.TvProgram p : guide)
            if (url.equals("http://localhost/catchup/101/" + p.since.getTime() / 1000 + ".wav")) shown = p;
        assertEquals(shown.title, title(dialog));
        assertTrue(shown.since.getTime() + shown.duration * 1000L <= System.currentTimeMillis());

        ActivityController<CatchupPlayerActivity> controller = Robolectric.buildActivity(CatchupPlayerActivity.class, started[0]).setup();
        CatchupPlayerActivity player = controller.get();
        // The spinner goes on STATE_READY (the 10 s stream may have ended by the next check).
        waitTicking("playing", () -> player.findViewById(R.id.loading_player).getVisibility() == View.GONE);
        assertTrue(player.player.isPlaying());
        player.findViewById(R.id.pause).performClick();
        assertFalse(player.player.isPlaying());
        controller.pause().stop().destroy();
    }

    /** No Play for a channel without the catch-up flag, nor for the programme on air (no ticket); "now" scrolls back. */
    @Test
    @Config(qualifiers = "land")
    public void playOfferedOnlyForPastProgrammesOfCatchupChannels() throws Exception {
        start();
        Map<String, List<Storage.TvProgram>> guide = grid();
        AlertDialog dialog = tapPastProgramme("City News");
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.dismiss();

        touch(epg, 60 * dp, 20 * dp); // the "now" control
        dialog = tap(240 * dp, row("News One")); // now is half an hour from the left edge
        assertEquals(onAir(guide.get("101")).title, title(dialog));
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    /** Turning the phone swaps the list for the grid of the chosen group (the activity handles rotation). */
    @Test
    public void rotationShowsGridOfChosenGroup() throws Exception {
        ActivityController<EPGActivity> controller = start();
        choose(groups(activity), "Kids", list(activity), 1);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        grid();
        Map<String, Float> texts = drawn(epg);
        assertTrue(texts.containsKey("Toon Time"));
        assertFalse(texts.containsKey("News One"));
        assertEquals("Kids", ((Storage.MediaGroup) groups(activity).getSelectedItem()).name);
    }

    /** The catch-up player reports its session first; over the session limit it shows the error and closes. */
    @Test
    public void catchupPlayerOverSessionLimitShowsErrorAndCloses() throws Exception {
        activate("anna", "anna123");
        otherDevicesWatching("9001", Storage.ServiceType.VOD);
        CatchupPlayerActivity player = Robolectric.buildActivity(CatchupPlayerActivity.class, new Intent()
                .putExtra("media_url", "http://localhost/catchup/101/0.wav").putExtra("media_content_code", "101")).setup().get();
        waitUntil("closing", player::isFinishing);
        assertEquals(player.getString(R.string.session_limit_error), ShadowToast.getTextOfLatestToast());
    }

    /** Started with a group id, the spinner shows that group (its parent opened) and the list its channels; a choice then survives rotation. */
    @Test
    public void groupAskedForByIntentStaysSelectedAndFiltersGuide() throws Exception {
        activate("anna", "anna123");
        ActivityController<EPGActivity> controller = Robolectric.buildActivity(EPGActivity.class,
                new Intent().putExtra(EPGActivity.TV_GROUP_ID, 2L)).setup();
        activity = controller.get();
        Spinner spinner = (Spinner) activity.findViewById(R.id.group_spinner);
        RecyclerView list = list(activity);
        waitUntil("the groups", () -> spinner.getOnItemSelectedListener() != null);
        assertEquals("Local news", ((Storage.MediaGroup) spinner.getSelectedItem()).name);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("\u00a0\u00a02: City News", text(list.getChildAt(0), R.id.channel_name));

        choose(spinner, "Kids", list, 1);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        grid();
        assertTrue(drawn(epg).containsKey("Toon Time"));
        assertFalse(drawn(epg).containsKey("City News"));
    }

    /** A second search, then a rotation (rebuilt from the activity's intent and saved state): the second search's result stays. */
    @Test
    public void secondSearchSurvivesRotation() throws Exception {
        activate("anna", "anna123");
        ActivityController<EPGActivitySearch> controller = Robolectric.buildActivity(EPGActivitySearch.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "news")).setup();
        assertEquals(2, list(controller.get()).getAdapter().getItemCount());
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "toon"));
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        RuntimeEnvironment.setQualifiers("+land");
        RecyclerView list = list(Robolectric.buildActivity(EPGActivitySearch.class, controller.get().getIntent()).setup(state).get());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("\u00a0\u00a05: Toon Time", text(list.getChildAt(0), R.id.channel_name));
    }

    /** The guide unreachable (channels loaded before): the TV list still ends its loading and shows its channels. */
    @Test
    public void tvListShowsChannelsWhenTheGuideCannotBeLoaded() throws Exception {
        start();
        list(activity);
        StorageTest.middlewareUnreachable(() -> {
            TVActivity tv = Robolectric.buildActivity(TVActivity.class).setup().get();
            TVTest.rows(tv, TVFragment.class, TVTest.N1, TVTest.N3, TVTest.N2, TVTest.N4, TVTest.N5, TVTest.N6);
        });
    }

    /** Play tapped in the grid, then the grid left before the catch-up ticket came: the answer finds it detached. */
    @Test
    @Config(qualifiers = "land")
    public void catchupPlayLeftBeforeItsTicketCame() throws Exception {
        ActivityController<EPGActivity> controller = start();
        grid();
        tapPastProgramme("News One").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        controller.pause().stop().destroy();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
