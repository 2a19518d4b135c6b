/*
 * Shows movie search results. Each search intent carries a query that is handed to the VODFragment
 * list, and the same query is put back into the toolbar search view when the menu is built.
 * Tapping a result opens MovieDetailsActivity with the item's fields as extras and a shared poster
 * transition. The fragment is created or found in onCreate before handleIntent runs, so
 * handleIntent can rely on vodFragment being set.
 */
package tv.evtaro.android.mobile;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import eu.friendstv.android.mobile.R;

import tv.evtaro.android.transport.Store;

public class MovieActivitySearch extends BaseActivity {

    String query;
    VODFragment vodFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        drawerToggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle(R.string.navigation_item_movies);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the fragment manager already holds the fragment. It is looked up
        // first and added only when absent, so no second copy lands in the container.
        vodFragment = (VODFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (vodFragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            vodFragment = new VODFragment();
            transaction.add(R.id.fragment_container, vodFragment);
            transaction.commit();
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the activity's intent, so a recreation applies this query and not the first.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents that are not searches leave the previous query and the list as they are.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            vodFragment.updateAdapterData(query);
        }
    }

    /**
     * The clicked view's tag must hold a Store.Item.
     */
    public void onMovieClick(View view) {
        // Copies the item's fields into the extras that MovieDetailsActivity reads back. The
        // poster view is paired under the name "movie_poster" for the shared element animation.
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
        // Runs after handleIntent has stored the query, so the search view opens expanded with the
        // current query already in place.
        searchView.setQuery(query, false);
        searchView.setIconified(false);
        searchView.clearFocus(); // keep the search field from taking focus
        return retValue;
    }

    @Override
    protected Class getSearchableActivity() {
        return MovieActivitySearch.class;
    }

    @Override
    int getContentView() {
        return R.layout.activity_movie_search;
    }
}
