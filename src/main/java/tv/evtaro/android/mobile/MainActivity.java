/*
 * Builds the home screen. At the top is an image pager whose height is set to a 16:9 ratio of the
 * padded screen width, with a circle indicator under it. Below is a horizontal list of new movies
 * downloaded from the shop catalog URL saved in the default preferences. The section is hidden
 * when the catalog is empty. Tapping a movie opens its details screen with a shared-element
 * transition on the poster. The loading view and the search menu item come from the base activity.
 */
package tv.evtaro.android.mobile;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.net.URI;
import java.util.List;

import tv.evtaro.android.mobile.viewpagerindicator.CirclePageIndicator;
import tv.evtaro.android.transport.Store;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    /**
     * Width divided by height of the pager panel.
     */
    private double aspect_ratio = 16d / 9d;
    ViewGroup pagerPanel;
    TextView newMoviesTextView;
    ViewGroup newMoviesPanel;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pagerPanel = (ViewGroup) findViewById(R.id.pager_panel);
        // The height is set before the pager gets its adapter, so the panel's first layout already
        // uses it.
        setPagerPanelHeight();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.navigation_item_main);
        FragmentManager fragmentManager = getSupportFragmentManager();
        MainPagerAdapter adapter = new MainPagerAdapter(fragmentManager, this);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        newMoviesTextView = (TextView) findViewById(R.id.new_movies_title);
        newMoviesPanel = (ViewGroup) findViewById(R.id.new_movies_panel);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        downloadMovies();
    }

    public void downloadMovies() {
        loading.setVisibility(View.VISIBLE);
        String catalogUrl =
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("shop catalog url", "");
        // The movie path is resolved against the stored base under standard URI rules. A base
        // ending in "shop/" gives "shop/movies/index.php?genre=-1", while a base ending in "shop"
        // without the slash replaces that last segment.
        URI uri = URI.create(catalogUrl);
        Store.Catalog.download(this, uri.resolve("movies/index.php?genre=-1").toString(),
                new Store.Catalog.Listener() {
                    @Override
                    public void onCatalogReceived(final String uri, List<Store.Item> items) {
                        loading.setVisibility(View.GONE);
                        // A null list leaves the loading indicator hidden but keeps the previous
                        // adapter and section visibility. An empty list hides the section instead.
                        if (items == null) return;
                        if (items.isEmpty()) {
                            newMoviesTextView.setVisibility(View.GONE);
                            newMoviesPanel.setVisibility(View.GONE);
                        } else {
                            newMoviesTextView.setVisibility(View.VISIBLE);
                            newMoviesPanel.setVisibility(View.VISIBLE);
                        }
                        // A new adapter is built on every download, replacing the old one, so the
                        // list always matches the latest catalog.
                        RecyclerView.Adapter adapter = new MoviesItemFragmentAdapter(items);
                        recyclerView.setAdapter(adapter);
                    }
                });
    }

    /**
     * Only the width matters here. For example, a width of 1080 px with 16 px padding on each side
     * gives 1048 / (16/9) = 589.5, which is truncated to 589 px. The display height is only
     * logged.
     */
    private void setPagerPanelHeight() {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int width = point.x;
        int height = point.y;
        Log.d(TAG, "Display width=" + width + " height=" + height);
        int padding = (int) getResources().getDimension(R.dimen.landscape_main_activity_padding);
        width -= 2 * padding;
        ViewGroup.LayoutParams lp = pagerPanel.getLayoutParams();
        lp.height = (int) (width / aspect_ratio);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The base activity creates the search item in super.onCreateOptionsMenu, so it has to be
        // hidden after that call.
        menuItemActionSearch.setVisible(false);
        return result;
    }

    @Override
    int getContentView() {
        return R.layout.activity_main;
    }

    /**
     * The clicked view must carry a Store.Item as its tag and contain a movie_poster image. The
     * transition name "movie_poster" has to match the one used on the details screen.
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
        startActivity(intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(this, poster, "movie_poster")
                        .toBundle());
    }
}
