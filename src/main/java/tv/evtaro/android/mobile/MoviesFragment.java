/*
 * Builds the movies screen as a vertical list of titled rows, each row holding a horizontal strip
 * of catalog items. downloadMovies runs a chain of callbacks: it fetches the user's available
 * movies, then the shop catalog, then the VOD media groups, and only then calls updateViews.
 * updateViews sorts the catalog into rows in a fixed order: a recent row for movies the user
 * already has, then one row per cached media group, then one row per genre bit from genresMap. The
 * rows go into a LinkedHashMap so their order survives into MoviesFragmentAdapter, which is
 * created on the first update and refilled on later ones.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.friendstv.android.mobile.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Dictionary;
import tv.evtaro.android.transport.Storage;
import tv.evtaro.android.transport.Store;

public class MoviesFragment extends Fragment {
    private static final String TAG = "MoviesFragment";
    /**
     * Genre bit to display title, filled in onAttach; being a LinkedHashMap, its insertion order
     * is the order of the genre rows.
     */
    private Map<Long, String> genresMap = new LinkedHashMap<>();
    RecyclerView recyclerView;
    View loading;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cleared first so that attaching again rebuilds the map instead of reusing titles
        // resolved from an earlier context.
        genresMap.clear();
        // genre bit masks as used in Store.Item.genreMask
        genresMap.put(1L, getString(R.string.genre_action));
        genresMap.put(2L, getString(R.string.genre_adventure));
        genresMap.put(4L, getString(R.string.genre_animation));
        genresMap.put(8L, getString(R.string.genre_comedy));
        genresMap.put(16L, getString(R.string.genre_crime));
        genresMap.put(32L, getString(R.string.genre_discovery));
        genresMap.put(64L, getString(R.string.genre_documentary));
        genresMap.put(128L, getString(R.string.genre_drama));
        genresMap.put(256L, getString(R.string.genre_erotic));
        genresMap.put(512L, getString(R.string.genre_family));
        genresMap.put(1024L, getString(R.string.genre_fantasy));
        genresMap.put(2048L, getString(R.string.genre_history));
        genresMap.put(4096L, getString(R.string.genre_horror));
        genresMap.put(8192L, getString(R.string.genre_music));
        genresMap.put(16384L, getString(R.string.genre_mystery));
        genresMap.put(32768L, getString(R.string.genre_thriller));
        genresMap.put(65536L, getString(R.string.genre_sci_fi));
        genresMap.put(131072L, getString(R.string.genre_sport));
        genresMap.put(262144L, getString(R.string.genre_war));
        genresMap.put(524288L, getString(R.string.genre_western));
        genresMap.put(1048576L, getString(R.string.genre_musical));
        genresMap.put(2097152L, getString(R.string.genre_romance));
        genresMap.put(4194304L, getString(R.string.genre_game_show));
        genresMap.put(8388608L, getString(R.string.genre_news));
        genresMap.put(16777216L, getString(R.string.genre_reality_tv));
        genresMap.put(33554432L, getString(R.string.genre_sitcom));
        genresMap.put(67108864L, getString(R.string.genre_talk_show));
        genresMap.put(134217728L, getString(R.string.genre_film_noir));
        genresMap.put(268435456L, getString(R.string.genre_kids));
        genresMap.put(536870912L, getString(R.string.genre_life_style));
        genresMap.put(1073741824L, getString(R.string.genre_movies));
        // Each key is a single bit, from 1L<<0 up to 1L<<31; this last one is above
        // Integer.MAX_VALUE, which is why the keys are long.
        genresMap.put(2147483648L, getString(R.string.genre_biography));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView container="+container);
        View view = inflater.inflate(R.layout.fragment_movies, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The row list is laid out top to bottom; each row scrolls sideways inside its own nested
        // RecyclerView.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        loading = view.findViewById(R.id.loading);
        return view;
    }

    /**
     * Requires onCreateView to have run, because loading and recyclerView are dereferenced; the
     * spinner stays visible until updateViews hides it at the end of the callback chain.
     */
    public void downloadMovies() {
        loading.setVisibility(View.VISIBLE);
        Storage.downloadAvailableMovies(getActivity(), new Runnable() {
            @Override
            public void run() {
                // The user may have left the screen meanwhile; a detached fragment has no context.
                if (!isAdded()) {
                    return;
                }
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                // URI.resolve follows RFC 3986: if the stored base path ends in a slash, the
                // relative path is added after it, otherwise it replaces the last segment;
                // genre=-1 is passed in the query to the shop.
                final String catalogUrl = URI.create(sp.getString(
                        "shop catalog url", ""))
                        .resolve("movies/index.php?genre=-1")
                        .toString();

                Store.Catalog.download(
                        getActivity(),
                        catalogUrl,
                        new Store.Catalog.Listener() {
                            @Override
                            public void onCatalogReceived(String url, final List<Store.Item> shopCatalog) {
                                //catalog received, download groups then update views
                                Storage.downloadMediaGroups(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                updateViews(shopCatalog);
                                            }
                                        },
                                        CacheManager.Type.CACHE_OR_WEB,
                                        Dictionary.TYPE_IPTV_VOD
                                );
                            }
                        }
                );
            }
        });
    }

    private void updateViews(final List<Store.Item> catalog) {
        // The spinner is hidden before the isAdded check, so it is gone even when the fragment has
        // left the screen.
        loading.setVisibility(View.GONE);
        if (!isAdded()) {
            return;
        }
        //create data
        Map<Storage.MediaGroup, List<Store.Item>> infoMap = new LinkedHashMap<>();
        // A null catalog leaves infoMap empty, so the adapter is handed zero rows rather than
        // stale ones.
        if (catalog != null) {
            //add available movies
            if (!Storage.availableMovies.isEmpty()) {
                List<Store.Item> customItems = new ArrayList<>();
                for (Store.Item item : catalog) {
                    for (Storage.Movie movie : Storage.availableMovies) {
                        // movie.media_content_code is stored as a string; a value that is not a
                        // decimal integer makes parseInt throw NumberFormatException.
                        Integer mediaContentCode = Integer.parseInt(movie.media_content_code);
                        if (item.mediaContentCode == mediaContentCode) {
                            // The clone has buyUrl set to null, so owned items show as not for
                            // sale in this row while the original catalog item, which also appears
                            // in the group and genre rows, keeps its buyUrl.
                            Store.Item clone = (Store.Item) item.clone();
                            clone.buyUrl = null;
                            customItems.add(clone);
                            // Stops at the first matching movie so each catalog item is added at
                            // most once.
                            break;
                        }
                    }
                }
                Storage.MediaGroup customGroup = new Storage.MediaGroup();
                customGroup.name = getString(R.string.movies_fragment_recent_title);
                infoMap.put(customGroup, customItems);
            }

            //iterate all cached groups
            for (Storage.MediaGroup group : Storage.cachedVODGroups) {
                List<Store.Item> groupItems = new ArrayList<>();
                for (Store.Item item : catalog) {
                    // Bit overlap decides membership: an item with mediaGroupMask 6 (0b110) joins
                    // a group with group_code 2, since 6 & 2 = 2, and the same item can show up in
                    // several rows.
                    if ((item.mediaGroupMask & group.group_code) != 0) {
                        groupItems.add(item);
                    }
                }
                // A group with no matching items gets no row.
                if (!groupItems.isEmpty()) {
                    infoMap.put(group, groupItems);
                }
            }

            //iterate genres
            for (Map.Entry<Long, String> entry : genresMap.entrySet()) {
                long mask = entry.getKey();
                String title = entry.getValue();
                List<Store.Item> groupItems = new ArrayList<>();
                for (Store.Item item : catalog) {
                    // Example: genreMask 5 sets bits 1 and 4, so the item appears in both the
                    // action row and the animation row.
                    if ((item.genreMask & mask) != 0) {
                        groupItems.add(item);
                    }
                }
                if (!groupItems.isEmpty()) {
                    // Genre rows get a new MediaGroup whose group_code is the genre bit, so the
                    // title click in MoviesFragmentAdapter hands that bit on as group_code.
                    Storage.MediaGroup group = new Storage.MediaGroup();
                    group.name = title;
                    group.group_code = mask;
                    infoMap.put(group, groupItems);
                }
            }
        }
        //update views
        MoviesFragmentAdapter adapter = (MoviesFragmentAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The maps are swapped under the adapter's lock, the same lock that onBindViewHolder
            // and getItemCount take before reading them.
            synchronized (adapter.syncObj) {
                adapter.updateMaps(infoMap);
            }
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MoviesFragmentAdapter(infoMap);
            recyclerView.setAdapter(adapter);
        }
    }
}
