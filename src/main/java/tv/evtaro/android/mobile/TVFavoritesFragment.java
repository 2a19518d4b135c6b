/*
 * TV fragment for favorite channels, with a list the user can reorder by long-press drag. Each
 * setTVFragmentAdapter call sorts the channels, wraps a TVFavoritesFragmentAdapter with a
 * RecyclerViewDragDropManager and attaches the manager to the RecyclerView. onPause cancels any
 * drag in progress. onDestroyView releases the manager and the wrapped adapters before the view
 * goes away.
 */
package tv.evtaro.android.mobile;

import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.List;

import tv.evtaro.android.transport.Storage;

public class TVFavoritesFragment extends TVFragment {

    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerView.Adapter mWrappedAdapter;

    @Override
    protected String getTagName() {
        return "TVFavoritesFragment";
    }

    @Override
    protected void setTVFragmentAdapter(List<Storage.TvChannel> channels) {
        // Sorted before wrapping, so drag positions refer to the sorted list that the adapter
        // later saves.
        channels = Utils.sortTVChannels(channels, epgData, true);
        // create adapter
        final TVFragmentAdapter tvFragmentAdapter;
        tvFragmentAdapter = new TVFavoritesFragmentAdapter(channels, epgData, getActivity());

        // Each load attaches a new manager; the previous one would still take the touches.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
        }
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // A drag starts only on long press, never on a plain move, so ordinary scrolling still
        // works.
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(tvFragmentAdapter);      // wrap for dragging

        final RecyclerView.ItemAnimator animator = new RefactoredDefaultItemAnimator();

        // The RecyclerView must get the wrapped adapter, not tvFragmentAdapter, or the manager
        // cannot intercept moves.
        recyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);

        mRecyclerViewDragDropManager.attachRecyclerView(recyclerView);
    }

    @Override
    public void onPause() {
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.cancelDrag();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
        }

        // The adapter and animator are detached before the wrappers are released, and all of it
        // happens before super.onDestroyView.
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
        }

        super.onDestroyView();
    }
}
