/*
 * Drives MainActivity's home screen from start to finish. It waits for the new-movies row, checks
 * the page indicator by recording how it draws its dots, then follows a click on the first card
 * into MovieDetailsActivity. The steps must run in this order: the card click can only start an
 * activity once the row has cards, and the details screen is built from the intent that click
 * recorded.
 */
package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends StubTest {

    @Test
    public void homeShowsPagerDotsAndNewMoviesAndOpensDetails() throws Exception {
        // The intent returned by activate is the one MainActivity is launched with, and setup runs
        // the activity through to resumed and visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, activate("anna", "anna123")).setup().get();
        final RecyclerView row = (RecyclerView) main.findViewById(R.id.recycler_view);
        // The row fills after an asynchronous load, so the test waits until at least one card is
        // laid out; getChildAt(0) below depends on it.
        waitUntil("the new movies", () -> row.getAdapter() != null && row.getChildCount() > 0);
        assertEquals(6, row.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.new_movies_panel).getVisibility());

        // One dot per page, the current one filled.
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        final List<Paint.Style> dots = new ArrayList<>();
        // A Canvas subclass that overrides only drawCircle records each dot's paint style in
        // drawing order, so index i of dots lines up with page i.
        main.findViewById(R.id.indicator).draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dots.add(paint.getStyle());
            }
        });
        assertEquals(pager.getAdapter().getCount(), dots.size());
        assertEquals(Paint.Style.FILL_AND_STROKE, dots.get(pager.getCurrentItem()));

        View card = row.getChildAt(0);
        assertEquals("The Long Road", ((TextView) card.findViewById(R.id.movie_name)).getText().toString());
        card.performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        // A default of 0 makes a missing extra fail, because the expected code 9001 is not 0.
        assertEquals(9001, details.getIntExtra(MovieDetailsActivity.ARG_ITEM_MEDIA_CONTENT_CODE, 0));
        final MovieDetailsActivity movie = Robolectric.buildActivity(MovieDetailsActivity.class, details).setup().get();
        final TextView name = (TextView) movie.findViewById(R.id.movie_name);
        // The details load asynchronously, so the test waits until the name arrives rather than
        // reading it at once.
        waitUntil("the movie details", () -> "The Long Road".equals(name.getText().toString()));
    }
}
