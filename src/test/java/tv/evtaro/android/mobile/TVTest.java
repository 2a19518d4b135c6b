package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Storage;

/** TV: channel lists, groups, favourites (star, drag), search and the live player, against the stub. */
@Config(qualifiers = "h1200dp")
public class TVTest extends StubTest {
    static final String N1 = "\u00a0\u00a01: News One", N2 = "\u00a0\u00a02: City News", N3 = "\u00a0\u00a03: Movie Max",
            N4 = "\u00a0\u00a04: Comedy Club", N5 = "\u00a0\u00a05: Toon Time", N6 = "\u00a0\u00a06: Sport Live";

    /** The list of the shown fragment of exactly that class, once its rows read as expected. */
    static RecyclerView rows(FragmentActivity activity, Class<? extends Fragment> cls, String... expected) throws Exception {
        final RecyclerView[] rv = new RecyclerView[1];
        try {
            waitUntil(cls.getSimpleName() + " rows " + Arrays.asList(expected), () -> {
                for (Fragment f : activity.getSupportFragmentManager().getFragments())
                    if (f.getClass() == cls && f.getView() != null)
                        rv[0] = (RecyclerView) f.getView().findViewById(R.id.recycler_view);
                return rv[0] != null && texts(rv[0]).equals(Arrays.asList(expected));
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shows " + (rv[0] == null ? null : texts(rv[0])));
        }
        return rv[0];
    }

    /** The texts of the rows in view order: a channel's name, a group's name or a title. */
    static List<String> texts(RecyclerView rv) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView name = row.findViewById(R.id.channel_name);
            if (name == null) name = row.findViewById(R.id.name);
            if (name == null) name = row.findViewById(R.id.title);
            texts.add(name.getText().toString());
        }
        return texts;
    }

    static TVActivity openTV() throws Exception {
        activate("anna", "anna123");
        return Robolectric.buildActivity(TVActivity.class).setup().get();
    }

    /** Opens TV on "all", taps the row and opens the player it starts; waits until the player is ready (spinner gone). */
    static TVPlayerActivity play(int row) throws Exception {
        TVActivity tv = openTV();
        rows(tv, TVFragment.class, N1, N3, N2, N4, N5, N6).getChildAt(row).performClick();
        Intent next = shadowOf(tv).getNextStartedActivity();
        assertEquals(TVPlayerActivity.class.getName(), next.getComponent().getClassName());
        TVPlayerActivity player = Robolectric.buildActivity(TVPlayerActivity.class, next).setup().get();
        waitTicking("player ready", () -> player.findViewById(R.id.loading_player).getVisibility() == View.GONE);
        return player;
    }

    /** Taps the row's star and waits until the stub has taken the new favourites. */
    static void star(RecyclerView rv, int position, String favourites) throws Exception {
        rv.getChildAt(position).findViewById(R.id.favorite_button).performClick();
        waitUntil("favourites " + favourites, () -> favourites.equals(Storage.userSettings.get("favorites")));
    }

    /**
     * Lets ms of the main looper's time pass, running what falls due. A drag redraws on every
     * frame, so the looper is never idle: the tasks run one by one, in a bounded number.
     */
    static void pass(long ms) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        for (int n = 0; n < 2000; n++) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > end) break;
            if (next > SystemClock.uptimeMillis()) ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()));
            looper.runOneTask();
        }
        if (end > SystemClock.uptimeMillis()) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    /** A long press on the row, a move over the target row and the release, as a finger does. */
    static void drag(RecyclerView rv, int from, int to) {
        View a = rv.getChildAt(from), b = rv.getChildAt(to);
        float x = a.getWidth() / 2f, y0 = (a.getTop() + a.getBottom()) / 2f, y1 = (b.getTop() + b.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0));
        pass(ViewConfiguration.getLongPressTimeout() + 100);
        for (int i = 1; i <= 5; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 5, 0));
            pass(32);
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y1, 0));
        pass(500);
    }

    /** A D-pad press in the player; then the strip highlights code and, unless name is null, the summary shows it on air. */
    static void press(TVPlayerActivity player, int keyCode, String code, String name) throws Exception {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        TVPlayerFastSwitchCompound strip = player.fastSwitch;
        assertTrue(strip.isVisible());
        assertEquals(code, strip.tvChannels.get(strip.tvPlayerFastSwitchAdapter.getSelectedPosition()).media_content_code);
        if (name == null)
            assertEquals(View.GONE, player.findViewById(R.id.channel_summary_panel).getVisibility());
        else
            waitUntil("summary " + name, () -> player.findViewById(R.id.channel_summary_panel).getVisibility() == View.VISIBLE
                    && strip.summaryChannelName.getText().toString().equals(name)
                    && strip.summaryProgramName.getText().toString().matches("\\d\\d:[03]0 \\w.*"));
    }

    /** Opens on "all": every channel with its number, logo and the programme on air, favourites (101, 103) first. */
    @Test
    public void allTabListsChannelsWithNumberLogoAndProgrammeOnAir() throws Exception {
        TVActivity tv = openTV();
        assertEquals(2, ((TabLayout) tv.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        RecyclerView rv = rows(tv, TVFragment.class, N1, N3, N2, N4, N5, N6);
        String hour = new SimpleDateFormat("HH").format(new Date());
        for (int i = 0; i < rv.getChildCount(); i++) {
            String programme = ((TextView) rv.getChildAt(i).findViewById(R.id.program_name)).getText().toString();
            assertTrue(programme, programme.matches(hour + ":[03]0 \\w.*"));
        }
        waitUntil("logos", () -> {
            for (int i = 0; i < rv.getChildCount(); i++)
                if (((ImageView) rv.getChildAt(i).findViewById(R.id.channel_logo)).getDrawable() == null) return false;
            return true;
        });
    }

    /** Groups tab: top-level groups; a group shows its sub-group and only its channels; a sub-group its own. */
    @Test
    public void groupShowsOnlyItsChannelsAndSubGroups() throws Exception {
        TVActivity tv = openTV();
        ((TabLayout) tv.findViewById(R.id.tabLayout)).getTabAt(0).select();
        RecyclerView groups = rows(tv, TVGroupsFragment.class, "Entertainment", "Kids", "News");
        groups.getChildAt(2).performClick();
        TVGroupChannelsActivity news = Robolectric.buildActivity(TVGroupChannelsActivity.class,
                shadowOf(tv).getNextStartedActivity()).setup().get();
        assertEquals("News", news.getSupportActionBar().getTitle());
        String groupsTitle = tv.getString(R.string.tv_groups), channelsTitle = tv.getString(R.string.tv_channels);
        RecyclerView rv = rows(news, TVFragment.class, groupsTitle, "Local news", channelsTitle, N1, N2);
        rv.getChildAt(1).performClick();
        TVGroupChannelsActivity local = Robolectric.buildActivity(TVGroupChannelsActivity.class,
                shadowOf(news).getNextStartedActivity()).setup().get();
        rows(local, TVFragment.class, channelsTitle, N2);
    }

    /**
     * Stars add 105 then 102 and remove 101; the favourites tab lists them in the setting's order
     * (not the channel order); a drag of the last to the top is saved, as a fresh get of the
     * settings and a new screen show.
     */
    @Test
    public void starsAndDragOrderTheFavouritesTab() throws Exception {
        TVActivity tv = openTV();
        RecyclerView all = rows(tv, TVFragment.class, N1, N3, N2, N4, N5, N6);
        star(all, 4, "101,103,105");
        all = rows(tv, TVFragment.class, N1, N3, N5, N2, N4, N6);
        star(all, 3, "101,103,105,102");
        star(all, 0, "103,105,102");
        rows(tv, TVFragment.class, N3, N5, N2, N1, N4, N6);

        ((TabLayout) tv.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView favourites = rows(tv, TVFavoritesFragment.class, N3, N5, N2);
        drag(favourites, 2, 0);
        rows(tv, TVFavoritesFragment.class, N2, N3, N5);

        Storage.userSettings.remove("favorites");
        final boolean[] done = { false };
        UserSettings.downloadUserSettings(() -> done[0] = true, CacheManager.Type.WEB);
        waitUntil("settings", () -> done[0]);
        assertEquals("102,103,105", Storage.userSettings.get("favorites"));
        TVActivity again = Robolectric.buildActivity(TVActivity.class).setup().get();
        rows(again, TVFragment.class, N2, N3, N5, N1, N4, N6);
    }

    /** The toolbar search finds channels by part of the name in any case, and nothing for an unknown name. */
    @Test
    public void searchFindsByPartOfNameAndNothingForUnknownName() throws Exception {
        activate("anna", "anna123");
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "NEWS");
        ActivityController<TVActivitySearch> c = Robolectric.buildActivity(TVActivitySearch.class, search).setup();
        rows(c.get(), TVFragment.class, N1, N2);
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "weather"));
        rows(c.get(), TVFragment.class);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.not_found_view).getVisibility());
    }

    /** A tap on a channel plays its stream and shows its name and today's programmes. */
    @Test
    public void tapOnChannelPlaysItWithNameAndProgrammes() throws Exception {
        TVPlayerActivity player = play(2);
        assertEquals(N2, ((TextView) player.findViewById(R.id.channel_name)).getText().toString());
        RecyclerView programmes = player.findViewById(R.id.programs);
        assertTrue(programmes.getAdapter().getItemCount() >= 24);
        String first = ((TextView) programmes.getChildAt(0).findViewById(R.id.program_name)).getText().toString();
        assertTrue(first, first.matches(new SimpleDateFormat("HH").format(new Date()) + ":00 (City Today|Traffic|Local Sports)"));
        assertEquals("http://localhost/live/102.wav", player.url);
    }

    /** An OTT channel (106) has no URL of its own: it plays the URL of a ticket from the binary socket. */
    @Test
    public void ottChannelPlaysThroughBinaryTicket() throws Exception {
        TVPlayerActivity player = play(5);
        assertEquals(N6, ((TextView) player.findViewById(R.id.channel_name)).getText().toString());
        assertEquals("http://localhost/live/", player.originalTicketPath);
    }

    /**
     * In the player the D-pad's right key first only reveals the channel strip, then highlights the
     * next channel with its summary, and at the last channel changes nothing; left goes back one.
     */
    @Test
    public void dpadKeysRevealTheChannelStripAndMoveItsHighlight() throws Exception {
        TVPlayerActivity player = play(4);
        waitUntil("channel strip", () -> player.fastSwitch.tvPlayerFastSwitchAdapter != null);
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT, "105", null);
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT, "106", N6);
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT, "106", N6);
        press(player, KeyEvent.KEYCODE_DPAD_LEFT, "105", N5);
    }

    /** The search list's view is built anew (as on a return from the back stack) and a search comes before its reload: the reload shows it. */
    @Test
    public void searchWhileListViewIsRebuiltShowsResultAfterReload() throws Exception {
        activate("anna", "anna123");
        ActivityController<TVActivitySearch> c = Robolectric.buildActivity(TVActivitySearch.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "news")).setup();
        rows(c.get(), TVFragment.class, N1, N2);
        c.get().getSupportFragmentManager().beginTransaction().detach(c.get().tvFragment).commitNow();
        c.get().getSupportFragmentManager().beginTransaction().attach(c.get().tvFragment).commitNow();
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "toon"));
        rows(c.get(), TVFragment.class, N5);
    }
}
