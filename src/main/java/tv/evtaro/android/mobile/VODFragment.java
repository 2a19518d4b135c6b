package tv.evtaro.android.mobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import eu.friendstv.android.mobile.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import tv.evtaro.android.transport.Storage;
import tv.evtaro.android.transport.Store;

/**
 * Grid of movie cards from the movies catalogue. With the arguments "group_code" and "group_type"
 * it keeps one genre (type 0, a genre bit mask) or VOD group (a media group mask); code 0 is the
 * "recent" group. A search query then keeps the titles containing it.
 */
public class VODFragment extends Fragment {

    GridView gridView;
    View loading;
    MoviesGroupItemFragmentAdapter adapter;
    /**
     * Lower-cased search text, or null when no search is active. Kept so that it applies to a
     * catalogue that arrives later.
     */
    String query;
    /**
     * The group's movies, or null until the catalogue arrives.
     */
    List<Store.Item> groupItems;
    /**
     * -1 when there are no arguments (search): every movie is kept.
     */
    private long groupCode = -1;
    private int groupType;

    public VODFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            groupCode = getArguments().getLong("group_code");
            groupType = getArguments().getInt("group_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vod, container, false);
        gridView = (GridView) view.findViewById(R.id.grid_view);
        adapter = new MoviesGroupItemFragmentAdapter(getActivity(), new ArrayList<Store.Item>());
        gridView.setAdapter(adapter);
        loading = view.findViewById(R.id.loading);
        downloadMovies();
        return view;
    }

    private void downloadMovies() {
        loading.setVisibility(View.VISIBLE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The same catalogue address as MoviesFragment's.
        String catalogUrl = URI.create(sp.getString("shop catalog url", ""))
                .resolve("movies/index.php?genre=-1")
                .toString();
        Store.Catalog.download(getActivity(), catalogUrl, new Store.Catalog.Listener() {
            @Override
            public void onCatalogReceived(String url, List<Store.Item> catalog) {
                loading.setVisibility(View.GONE);
                groupItems = new ArrayList<>();
                // A null catalogue (download failed) shows no movies.
                if (catalog != null) {
                    for (Store.Item item : catalog) {
                        if (inGroup(item)) {
                            groupItems.add(item);
                        }
                    }
                }
                updateAdapterData(query);
            }
        });
    }

    private boolean inGroup(Store.Item item) {
        if (groupCode == -1) {
            return true;
        }
        if (groupCode == 0) {
            // "recent": movies the customer may watch now, played without buying, as in that row.
            for (Storage.Movie movie : Storage.availableMovies) {
                if (Integer.parseInt(movie.media_content_code) == item.mediaContentCode) {
                    item.buyUrl = null;
                    return true;
                }
            }
            return false;
        }
        return ((groupType == 0 ? item.genreMask : item.mediaGroupMask) & groupCode) != 0;
    }

    /**
     * Shows the group's movies whose title contains the query (case-insensitive); null shows them
     * all. Callable before the catalogue arrives: the query is stored and applied then.
     */
    public void updateAdapterData(String query) {
        this.query = query == null ? null : query.toLowerCase();
        if (groupItems == null) {
            return;
        }
        List<Store.Item> items = new ArrayList<>();
        for (Store.Item item : groupItems) {
            if (this.query == null || (item.name != null && item.name.toLowerCase().contains(this.query))) {
                items.add(item);
            }
        }
        adapter.updateItems(items);
    }
}
