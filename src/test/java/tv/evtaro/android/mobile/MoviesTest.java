/*
 * Exercises the movie screens against StubMiddleware through Robolectric: the browse rows, group
 * and genre pages, search, details and renting, and MoviePlayerActivity with its subtitles, saved
 * positions and track menus. Static helpers chain the steps. search builds MovieActivitySearch
 * from an ACTION_SEARCH intent, and grid waits for the loading view to go and reads the card
 * names. details clicks the single search result and builds the details screen from the recorded
 * intent, and confirm waits for a dialog by its message and presses OK. Player tests use play
 * rather than waitUntil, because playback only advances when the main looper's clock is moved on.
 */
package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;

import eu.friendstv.android.mobile.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StubMiddleware;
import tv.evtaro.android.transport.Storage;

/** Movies: rows, group pages, search, details and rent, and the movie player, against the stub. */
public class MoviesTest extends StubTest {

    /** Like waitUntil, but the clock runs: the player and the subtitle poller work on delayed posts. */
    static void play(String what, Callable<Boolean> condition) throws Exception {
        // The 20-second deadline is wall time; each failed check asserts it has not yet passed, so
        // a condition that never holds fails with its name instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // idleFor moves the main looper's clock 10 ms forward and runs whatever became due,
            // letting delayed posts fire; the short sleep gives background threads time between
            // steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    static String text(View parent, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if no
        // view has that id under parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searching from the decor view finds views anywhere in the activity's window.
        return text(activity.getWindow().getDecorView(), id);
    }

    static MoviesActivity openMovies() throws Exception {
        // Called only for its effect here; its returned intent is not used to launch the activity.
        activate("anna", "anna123");
        // The drawer's item_movies sends no extras.
        MoviesActivity activity = Robolectric.buildActivity(MoviesActivity.class, new Intent()).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Only the adapter is awaited, not the rows; callers reach rows through row(), which lays
        // the list out.
        waitUntil("the rows", () -> list.getAdapter() != null);
        return activity;
    }

    /** Row i, scrolled into view. */
    static View row(MoviesActivity activity, int i) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(i);
        // The list is measured and laid out by hand at 1000 by 1000 after scrolling; without this,
        // a row that was off screen has no view holder, and the next line throws
        // NullPointerException.
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 1000, 1000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The names on the cards shown by a row's list or a VODFragment grid. */
    static List<String> names(android.view.ViewGroup cards) {
        List<String> names = new ArrayList<>();
        // Only the attached children are read, so for a RecyclerView this gives the cards laid
        // out, not every item in the adapter.
        for (int j = 0; j < cards.getChildCount(); j++)
            names.add(text(cards.getChildAt(j), R.id.movie_name));
        return names;
    }

    static List<String> grid(Activity activity) throws Exception {
        View loading = activity.findViewById(R.id.loading);
        // The loading view turning GONE marks the catalogue as arrived; reading the grid any
        // earlier could give an empty list.
        waitUntil("the catalogue", () -> loading.getVisibility() == View.GONE);
        return names((GridView) activity.findViewById(R.id.grid_view));
    }

    static ActivityController<MovieActivitySearch> search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        // setClass makes the search intent explicit so it reaches MovieActivitySearch; setup takes
        // the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(MovieActivitySearch.class, intent.setClass(RuntimeEnvironment.getApplication(), MovieActivitySearch.class)).setup();
    }

    /** Searches the title and opens the details from the one card found. */
    static MovieDetailsActivity details(String title) throws Exception {
        MovieActivitySearch search = search(title).get();
        // The grid must hold exactly this one title, so the search matches a single movie and
        // child 0 is its card.
        assertEquals("[" + title + "]", grid(search).toString());
        ((GridView) search.findViewById(R.id.grid_view)).getChildAt(0).performClick();
        // The click only records the intent; the details activity is then built from it by hand.
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        waitUntil("the details", () -> text(details, R.id.movie_name).equals(title));
        return details;
    }

    /** Waits for the confirmation with that text and clicks OK. */
    static void confirm(Activity activity, int text) throws Exception {
        String message = activity.getString(text);
        // The dialog must be showing as well as latest, since the latest dialog may be an earlier,
        // dismissed one; startsWith lets the shown message carry more text after the resource
        // string.
        waitUntil("the dialog: " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(message));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK click posted to the main looper before the caller checks for
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browseShowsRecentGroupAndGenreRows() throws Exception {
        MoviesActivity movies = openMovies();
        // A LinkedHashMap keeps the rows in adapter order, so the expected string checks their
        // order as well as their content.
        Map<String, List<String>> rows = new LinkedHashMap<>();
        for (int i = 0; i < ((RecyclerView) movies.findViewById(R.id.recycler_view)).getAdapter().getItemCount(); i++)
            rows.put(text(row(movies, i), R.id.title), names((RecyclerView) row(movies, i).findViewById(R.id.recycler_view)));
        assertEquals("{Available now=[The Long Road, Laugh Lines], New releases=[The Long Road, Night Watch City], "
                + "Family evening=[Laugh Lines, Star Garden, Paper Tigers], Classics=[Night Watch City, Paper Tigers, Iron Valley], "
                + "Action=[The Long Road, Iron Valley], Adventure=[The Long Road], Animation=[Paper Tigers], Comedy=[Laugh Lines], "
                + "Crime=[Night Watch City], Drama=[Iron Valley], Family=[Laugh Lines, Paper Tigers], Fantasy=[Star Garden], "
                + "Mystery=[Night Watch City], Sci-fi=[Star Garden], Western=[Iron Valley], Kids=[Paper Tigers]}", rows.toString());
    }

    /** The group "Family evening" (code 2) and the genre "Adventure" (bit 2) share a code, not their movies. */
    @Test
    public void groupAndGenrePagesShowOnlyTheirMovies() throws Exception {
        MoviesActivity movies = openMovies();
        // By the order asserted in the browse test, index 2 is "Family evening" and index 5 is
        // "Adventure"; both pass group_code 2, so only the grids below tell them apart.
        for (int i : new int[] { 2, 5 }) {
            View row = row(movies, i);
            assertEquals(View.VISIBLE, row.findViewById(R.id.more).getVisibility());
            row.findViewById(R.id.title_panel).performClick();
            Intent page = shadowOf(movies).getNextStartedActivity();
            assertEquals(2L, page.getLongExtra("group_code", 0));
            VODGroupMoviesActivity activity = Robolectric.buildActivity(VODGroupMoviesActivity.class, page).setup().get();
            // The page's action bar title must equal the title of the row that opened it.
            assertEquals(text(row, R.id.title), activity.getSupportActionBar().getTitle().toString());
            assertEquals(i == 2 ? "[Laugh Lines, Star Garden, Paper Tigers]" : "[The Long Road]", grid(activity).toString());
        }
        // The "recent" row opens no page.
        row(movies, 0).findViewById(R.id.title_panel).performClick();
        // getNextStartedActivity gives null when nothing was started, so the recent row's title
        // click must start no page.
        assertNull(shadowOf(movies).getNextStartedActivity());
    }

    @Test
    public void searchFindsByTitleAndNothingForUnknown() throws Exception {
        activate("anna", "anna123");
        ActivityController<MovieActivitySearch> search = search("night watch");
        assertEquals("[Night Watch City]", grid(search.get()).toString());
        // newIntent delivers the second query to the same activity instance, so the grid must be
        // refreshed in place; an unknown title leaves it empty.
        search.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "No Such Film"));
        assertEquals("[]", grid(search.get()).toString());
    }

    @Test
    public void detailsShowTheStubsTexts() throws Exception {
        activate("anna", "anna123");
        MovieDetailsActivity details = details("Iron Valley");
        assertEquals("A town stands up to a railway baron.", text(details, R.id.summary));
        assertEquals("7.1 / 10", text(details, R.id.rating_title));
        assertEquals("Directors: Rod Kane", text(details, R.id.directors));
        assertEquals("Writers: Una Pike", text(details, R.id.writers));
        assertEquals("Stars: Jon Bay, Fay Lee", text(details, R.id.stars));
        assertEquals("Storyline\nDust, steel and a stubborn sheriff.", text(details, R.id.storyline));
        assertEquals("Rent for €4.99", text(details, R.id.buy_button));
        // This movie has no trailer.
        assertEquals(View.VISIBLE, details.findViewById(R.id.no_trailer).getVisibility());
        // With no trailer the play button stays hidden, and the buy button is the only action
        // offered.
        assertEquals(View.GONE, details.findViewById(R.id.play_button).getVisibility());
    }

    @Test
    public void rentUnpaidShowsTheAnswerAndDoesNotPlay() throws Exception {
        activate("anna", "anna123");
        MovieDetailsActivity details = details("Star Garden");
        // setPaid(true) is not called, so after the rent is confirmed the stub's refusal arrives
        // as a toast.
        details.findViewById(R.id.buy_button).performClick();
        confirm(details, R.string.movie_details_activity_dialog_rent_confirm);
        waitUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Payment declined", ShadowToast.getTextOfLatestToast());
        // A refused rent must start no player.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void rentPaidPlaysAndASecondVisitPlaysWithoutBuying() throws Exception {
        activate("anna", "anna123");
        // The paid flag is set only for the first visit; it is cleared before the second, so
        // playing then must rest on the earlier purchase, not on the flag.
        StubMiddleware.setPaid(true);
        MovieDetailsActivity details = details("Star Garden");
        details.findViewById(R.id.buy_button).performClick();
        confirm(details, R.string.movie_details_activity_dialog_rent_confirm);
        // Two dialogs come in order: confirming the rent, then the offer to play now.
        confirm(details, R.string.movie_details_activity_play_after_buy);
        Intent player = shadowOf(details).getNextStartedActivity();
        // The player receives Star Garden's code 9004 as a string extra, while the details screen
        // received it as an int.
        assertEquals("9004", player.getStringExtra(MoviePlayerActivity.MEDIA_CONTENT_CODE));
        MoviePlayerActivity activity = startPlayer(player).get();
        // The loading overlay turning GONE is the sign that playback began.
        play("playing", () -> activity.findViewById(R.id.loading_player).getVisibility() == View.GONE);

        StubMiddleware.setPaid(false);
        details = details("Star Garden");
        details.findViewById(R.id.buy_button).performClick();
        // On the second visit the click asks only whether to play the movie already available; the
        // same code is passed on.
        confirm(details, R.string.movie_details_activity_play_already_available);
        assertEquals("9004", shadowOf(details).getNextStartedActivity().getStringExtra(MoviePlayerActivity.MEDIA_CONTENT_CODE));
    }

    @Test
    public void planMoviePlaysFromTheRecentRowWithoutPurchase() throws Exception {
        MoviesActivity movies = openMovies();
        RecyclerView cards = (RecyclerView) row(movies, 0).findViewById(R.id.recycler_view);
        // Row 0 is the recent row, and its first card must be The Long Road, code 9001.
        assertEquals("The Long Road", text(cards.getChildAt(0), R.id.movie_name));
        cards.getChildAt(0).performClick();
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, shadowOf(movies).getNextStartedActivity()).setup().get();
        // For a plan movie the buy button shows the play text, and a click starts the player
        // directly with no dialog, as the null check below shows.
        assertEquals(details.getString(R.string.movie_details_activity_play), text(details, R.id.buy_button));
        details.findViewById(R.id.buy_button).performClick();
        Intent player = shadowOf(details).getNextStartedActivity();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("9001", player.getStringExtra(MoviePlayerActivity.MEDIA_CONTENT_CODE));
        MoviePlayerActivity activity = startPlayer(player).get();
        play("playing", () -> activity.findViewById(R.id.loading_player).getVisibility() == View.GONE);
        assertTrue(activity.player.isPlaying());
    }

    /** Starts the player; the system's sticky connectivity broadcast reaches its receiver on onResume. */
    static ActivityController<MoviePlayerActivity> startPlayer(Intent intent) {
        // A sticky broadcast stays after it is sent, so a receiver registered later, in onResume,
        // still gets it at once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
    }

    /** "The Long Road" (40 s) as Utils.startMoviePlayer sends it. */
    static ActivityController<MoviePlayerActivity> startLongRoad() {
        return startPlayer(new Intent(RuntimeEnvironment.getApplication(), MoviePlayerActivity.class)
                .putExtra("movie_url", "http://localhost/media-content/9001/playlist.m3u8").putExtra("media_content_code", "9001"));
    }

    static ActivityController<MoviePlayerActivity> playLongRoad() throws Exception {
        ActivityController<MoviePlayerActivity> controller = startLongRoad();
        // Built on startLongRoad, this waits until the loading overlay is gone before handing the
        // controller back.
        play("playing", () -> controller.get().findViewById(R.id.loading_player).getVisibility() == View.GONE);
        return controller;
    }

    /** Closed once ready but before the initial track choice that its selector thread posts has run: the choice is dropped. */
    @Test
    public void playerClosedBeforeItsInitialTrackChoiceRuns() throws Exception {
        activate("anna", "anna123");
        ActivityController<MoviePlayerActivity> controller = startLongRoad();
        MoviePlayerActivity activity = controller.get();
        // Playback state 3 is ExoPlayer's ready state; the null check comes first because the
        // player is created asynchronously.
        play("ready", () -> activity.player.getPlayer() != null && activity.player.getPlaybackState() == 3);
        Thread.sleep(300); // the thread polls every 100 ms and posts; the main looper is not run meanwhile
        activity.onBackPressed();
        // The lifecycle runs to destroy while the posted choice still waits in the queue; idling
        // afterwards runs it, and the player must stay released.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.player.getPlayer());
    }

    /** Drags the seek bar to the per-mille position, then waits for that subtitle line ("" for none). */
    static void seek(MoviePlayerActivity activity, int perMille, String line) throws Exception {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is driven in the order a user's drag produces: start tracking, a progress
        // change marked as from the user, then stop tracking.
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, perMille, true);
        listener.onStopTrackingTouch(bar);
        TextView view = (TextView) activity.findViewById(R.id.txtSubtitles);
        // An empty line requires the view to be INVISIBLE; any other line must show VISIBLE with
        // exactly that text.
        play("line '" + line + "' at " + perMille, () -> line.isEmpty() ? view.getVisibility() == View.INVISIBLE
                : view.getVisibility() == View.VISIBLE && view.getText().toString().equals(line));
    }

    /** Plays with English subtitles chosen in the overflow menu, then pauses. */
    static ActivityController<MoviePlayerActivity> playWithSubtitles() throws Exception {
        activate("anna", "anna123");
        ActivityController<MoviePlayerActivity> controller = playLongRoad();
        MoviePlayerActivity activity = controller.get();
        assertTrue(activity.player.isPlaying());
        activity.findViewById(R.id.overflow_button).performClick();
        // The overflow click opens the activity's popup, and performIdentifierAction runs the same
        // handler as tapping the subtitles item.
        activity.popup.getMenu().performIdentifierAction(R.id.subtitles, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list fills asynchronously; three entries must be present, with English at index 1,
        // before the click picks it.
        waitUntil("the subtitle list", () -> menu.getListView().getAdapter().getCount() == 3);
        assertEquals("English", menu.getListView().getAdapter().getItem(1).toString());
        menu.getListView().performItemClick(null, 1, 1);
        // The movie is paused, so the position stays where the later seeks put it while each
        // subtitle line is checked.
        activity.findViewById(R.id.pause).performClick();
        assertFalse(activity.player.isPlaying());
        return controller;
    }

    /** Position saved on closing, offered and resumed on reopening (with the chosen subtitles), cleared at the end. */
    @Test
    public void playerShowsTheDueSubtitleAndResumesFromTheSavedPosition() throws Exception {
        ActivityController<MoviePlayerActivity> first = playWithSubtitles();
        MoviePlayerActivity activity = first.get();
        // 300 per mille of 40 s is 12 s, within line 3 (11 s to 14 s).
        seek(activity, 300, "The Long Road (en) 3");
        activity.onBackPressed();
        first.pause().stop().destroy();
        // The position is saved in whole seconds; here it must be 12.
        waitUntil("the saved position", () -> UserSettings.getMoviePositions().optInt("9001") == 12);

        ActivityController<MoviePlayerActivity> again = playLongRoad();
        again.get().findViewById(R.id.pause).performClick();
        confirm(again.get(), R.string.player_watch_from_saved_position);
        TextView line = (TextView) again.get().findViewById(R.id.txtSubtitles);
        play("line 3 again", () -> line.getText().toString().equals("The Long Road (en) 3") && line.getVisibility() == View.VISIBLE);

        // Played to its end (the stub's stream ends at once), it is not offered again.
        again.get().findViewById(R.id.pause).performClick();
        // Playback state 4 is ExoPlayer's ended state.
        play("the end", () -> again.get().player.getPlaybackState() == 4);
        again.get().onBackPressed();
        again.pause().stop().destroy();
        // With -1 as the fallback, a missing entry keeps the wait going; only a saved 0 ends it.
        waitUntil("position 0 saved", () -> UserSettings.getMoviePositions().optInt("9001", -1) == 0);
        // Clearing the recorded dialogs means the null check below only sees dialogs from this
        // last opening.
        ShadowAlertDialog.reset();
        playLongRoad();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A line shows from its start to its end time only: none in a gap, none before the first line. */
    @Test
    public void subtitleLineOnlyWithinItsTimes() throws Exception {
        MoviePlayerActivity activity = playWithSubtitles().get();
        seek(activity, 150, "The Long Road (en) 2");
        seek(activity, 375, "");
        seek(activity, 150, "The Long Road (en) 2");
        seek(activity, 10, "");
    }

    /** Billing stays in force in the player: a movie neither in the plan nor bought gets no ticket. */
    @Test
    public void playerRefusesAMovieNotPaidFor() throws Exception {
        activate("anna", "anna123");
        // Code 9005 comes without a movie_url; the stub refuses it, the error toast appears, and
        // no player is ever created.
        MoviePlayerActivity activity = startPlayer(new Intent(RuntimeEnvironment.getApplication(), MoviePlayerActivity.class)
                .putExtra("media_content_code", "9005")).get();
        waitUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_video_is_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(activity.player.getPlayer());
    }

    /** A tap on rent before the details have arrived is ignored; once they are there it asks to confirm. */
    @Test
    public void rentTappedBeforeTheDetailsArriveIsIgnored() throws Exception {
        activate("anna", "anna123");
        MovieActivitySearch search = search("Star Garden").get();
        grid(search);
        ((GridView) search.findViewById(R.id.grid_view)).getChildAt(0).performClick();
        // Not yet made visible, so the main looper has not run and the details' answer is still to come.
        ActivityController<MovieDetailsActivity> controller = Robolectric.buildActivity(MovieDetailsActivity.class,
                shadowOf(search).getNextStartedActivity()).create().start().postCreate(null).resume();
        MovieDetailsActivity details = controller.get();
        // This click comes while the details are still unanswered; the check after they arrive
        // shows it left no dialog behind.
        details.findViewById(R.id.buy_button).performClick();
        controller.visible();
        waitUntil("the details", () -> text(details, R.id.movie_name).equals("Star Garden"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        details.findViewById(R.id.buy_button).performClick();
        confirm(details, R.string.movie_details_activity_dialog_rent_confirm);
    }

    /** A trailer that the retriever cannot open leaves the header without a frame and nothing thrown uncaught. */
    @Test
    public void unreadableTrailerLeavesTheHeaderEmpty() throws Exception {
        activate("anna", "anna123");
        View panel = details("The Long Road").findViewById(R.id.trailer_panel);
        // The panel's tag holds the trailer address once it is known; registering an exception for
        // that address makes the retriever's next open of it throw.
        waitUntil("the trailer", () -> panel.getTag() != null);
        // As a device's retriever does for an address that it cannot open.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource((String) panel.getTag(), Collections.emptyMap()),
                new IllegalArgumentException("setDataSource failed"));
        // A CopyOnWriteArrayList is used because the handler may run on a background thread while
        // the test thread reads the list.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Replacing the default handler records exceptions that end any thread; the finally block
        // puts the previous one back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            View again = details("The Long Road").findViewById(R.id.trailer_panel);
            waitUntil("the header", () -> again.getTag() != null);
            // The pause gives the background retrieval time to fail before the list is checked.
            Thread.sleep(200);
            assertEquals("[]", uncaught.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** Left while its available movies are still downloading: their answer finds the list detached. */
    @Test
    public void moviesLeftBeforeTheirDownloadEnds() throws Exception {
        activate("anna", "anna123");
        // The old reference is kept because the wait compares by identity: any new list stored
        // after the activity is destroyed ends it, and the test passes if that late answer arrives
        // without throwing.
        List<Storage.Movie> before = Storage.availableMovies;
        // Not yet made visible, so the main looper has not run and the answer is still to come.
        ActivityController<MoviesActivity> controller = Robolectric.buildActivity(MoviesActivity.class, new Intent())
                .create().start().postCreate(null).resume();
        controller.pause().stop().destroy();
        waitUntil("the available movies", () -> Storage.availableMovies != before);
    }

    /** Before playback started (no connectivity news yet, so no ticket), pause, seek, the track lists and the resume offer are taken; it then plays from there. */
    @Test
    public void playerTakesTapsBeforePlaybackStarted() throws Exception {
        activate("anna", "anna123");
        boolean[] saved = new boolean[1];
        // The position is written through Storage before the player opens, so the resume offer
        // appears without any earlier playback.
        Storage.setUserSetting("movie_positions", "{\"9001\":12}", new Storage.CompletionListener() {
            public void onSuccess() { saved[0] = true; }
            public void onError(String error) { }
        });
        waitUntil("the saved position", () -> saved[0]);
        // Built without startPlayer's sticky broadcast, so there is no connectivity news yet and,
        // as asserted next, no player.
        MoviePlayerActivity activity = Robolectric.buildActivity(MoviePlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), MoviePlayerActivity.class)
                .putExtra("movie_url", "http://localhost/media-content/9001/playlist.m3u8").putExtra("media_content_code", "9001")).setup().get();
        assertNull(activity.player.getPlayer());
        activity.findViewById(R.id.pause).performClick();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // The seek to 500 per mille is made before the duration is known.
        listener.onProgressChanged(bar, 500, true);
        listener.onStopTrackingTouch(bar);
        activity.popup.getMenu().performIdentifierAction(R.id.audio_tracks, 0);
        activity.popup.getMenu().performIdentifierAction(R.id.quality, 0);
        confirm(activity, R.string.player_watch_from_saved_position);
        // A plain broadcast now reaches the receiver registered in onResume, and playback can
        // begin.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        play("playing", () -> activity.findViewById(R.id.loading_player).getVisibility() == View.GONE);
        assertTrue(activity.player.isPlaying());
        // A position of at least 12000 ms shows that playback did not start before the saved 12 s.
        assertTrue(activity.player.getPlayerPosition() >= 12000);
    }

    /** The audio list opened while the movie still buffers, before any track was chosen, lists its one track. */
    @Test
    public void audioTracksListedBeforeAnyTrackIsChosen() throws Exception {
        activate("anna", "anna123");
        MoviePlayerActivity activity = startLongRoad().get();
        // The wait ends once the audio track list is known, before any track has been chosen.
        play("the tracks", () -> activity.player.getPlayer() != null && !activity.player.getTracks(C.TRACK_TYPE_AUDIO).isEmpty());
        activity.popup.getMenu().performIdentifierAction(R.id.audio_tracks, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Exactly one entry: the movie's single audio track.
        assertEquals(1, menu.getListView().getAdapter().getCount());
    }

    /** The middleware unreachable: the movies screen still ends its loading and shows the shop catalogue's rows. */
    @Test
    public void moviesEndLoadingWhenTheMiddlewareIsUnreachable() throws Exception {
        activate("anna", "anna123");
        StorageTest.middlewareUnreachable(() -> {
            MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class, new Intent()).setup().get();
            View loading = movies.findViewById(R.id.loading);
            // Loading must end even though the middleware never answers.
            waitUntil("the loading ended", () -> loading.getVisibility() == View.GONE);
            int rows = ((RecyclerView) movies.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
            // The last row is reached through row(), which scrolls it into view, and its title
            // must be Kids.
            assertEquals("Kids", text(row(movies, rows - 1), R.id.title));
        });
    }
}
