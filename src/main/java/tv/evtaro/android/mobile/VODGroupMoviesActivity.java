package tv.evtaro.android.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import eu.friendstv.android.mobile.R;

import tv.evtaro.android.transport.Store;

/**
 * Movies of one VOD group or genre (extras "group_code", "group_name", "group_type"), shown by a
 * VODFragment that gets the extras as its arguments. A card opens the movie details.
 */
public class VODGroupMoviesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back arrow instead of the drawer icon.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        drawerToggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle(getIntent().getStringExtra("group_name"));
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A restored fragment is kept, so two never stack.
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            Fragment fragment = new VODFragment();
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    /**
     * The clicked card's tag holds its Store.Item; its movie_poster is the shared element.
     */
    public void onMovieClick(View view) {
        Store.Item item = (Store.Item) view.getTag();
        ImageView poster = (ImageView) view.findViewById(R.id.movie_poster);
        Intent intent = new Intent(this, MovieDetailsActivity.class);
        intent.putExtra(MovieDetailsActivity.ARG_ITEM_URL, item.url);
        intent.putExtra(MovieDetailsActivity.ARG_ITEM_ICON_URL, item.iconUrl);
        intent.putExtra(MovieDetailsActivity.ARG_ITEM_FULL_PRICE, item.getFullPrice());
        intent.putExtra(MovieDetailsActivity.ARG_ITEM_BUY_URL, item.buyUrl);
        intent.putExtra(MovieDetailsActivity.ARG_ITEM_MEDIA_CONTENT_CODE, item.mediaContentCode);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, poster, "movie_poster");
        startActivity(intent, options.toBundle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retValue = super.onCreateOptionsMenu(menu);
        // No search on a group page.
        menuItemActionSearch.setVisible(false);
        return retValue;
    }

    @Override
    int getContentView() {
        return R.layout.activity_movie_search;
    }
}
