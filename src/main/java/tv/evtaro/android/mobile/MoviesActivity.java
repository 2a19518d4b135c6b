/*
 * Hosts the movies list screen. A MoviesFragment fills the container, takes the launching intent's
 * extras as its arguments, and is told to download movies again every time the activity starts.
 * Tapping a tile opens either a group's movie list or one movie's details, depending on whether
 * the item has a name. Searches started here go to MovieActivitySearch.
 */
package tv.evtaro.android.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import eu.friendstv.android.mobile.R;

import tv.evtaro.android.transport.Storage;
import tv.evtaro.android.transport.Store;

public class MoviesActivity extends BaseActivity {

    private static final String TAG = "MoviesActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.navigation_item_movies);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // Only the first creation adds the fragment with the intent extras. After a recreation the
        // restored fragment is kept along with its saved arguments.
        if (fragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragment = new MoviesFragment();
            fragment.setArguments(getIntent().getExtras());
            transaction.add(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Runs on every start, so returning from another screen reloads the list. The radio player
        // view is also shown each time.
        refreshRecentMovies();
        RadioPlayer.showRadioPlayerView(this);
    }

    private void refreshRecentMovies() {
        // Skips the refresh when the container holds no fragment.
        MoviesFragment fragment = (MoviesFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null)
            fragment.downloadMovies();
    }

    public void onMovieClick(View view) {
        Store.Item item = (Store.Item) view.getTag();
        // A tile whose item has no name stands for a group. Its second tag, keyed by
        // TAG_MEDIA_GROUP, must hold a Storage.MediaGroup, whose code, name and type go to
        // VODGroupMoviesActivity as extras.
        if (item.name == null) {
            Storage.MediaGroup group = (Storage.MediaGroup) view.getTag(R.id.TAG_MEDIA_GROUP);
            Intent intent = new Intent(this, VODGroupMoviesActivity.class);
            intent.putExtra("group_code", group.group_code);
            intent.putExtra("group_name", group.name);
            intent.putExtra("group_type", group.type);
            startActivity(intent);
        }
        else {
            ImageView poster = (ImageView) view.findViewById(R.id.movie_poster);
            Intent intent = new Intent(this, MovieDetailsActivity.class);
            intent.putExtra(MovieDetailsActivity.ARG_ITEM_URL, item.url);
            intent.putExtra(MovieDetailsActivity.ARG_ITEM_ICON_URL, item.iconUrl);
            intent.putExtra(MovieDetailsActivity.ARG_ITEM_FULL_PRICE, item.getFullPrice());
            intent.putExtra(MovieDetailsActivity.ARG_ITEM_BUY_URL, item.buyUrl);
            // The details screen plays this media content code when there is no buy URL.
            intent.putExtra(MovieDetailsActivity.ARG_ITEM_MEDIA_CONTENT_CODE, item.mediaContentCode);
            // The poster is the shared element under the name "movie_poster", which pairs it with
            // the details screen's poster for the transition.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, poster, "movie_poster");
            startActivity(intent, options.toBundle());
        }
    }

    @Override
    protected Class getSearchableActivity() {
        return MovieActivitySearch.class;
    }

    @Override
    int getContentView() {
        return R.layout.activity_movies;
    }
}
