/*
 * Lists the user's favorite radio channels and lets them be reordered by long-press dragging. Each
 * load wraps a new favorites adapter in a fresh drag-drop manager and attaches both to the
 * inherited RecyclerView. A drag in progress is cancelled on pause. When the view is destroyed the
 * manager is released, the list is detached from its adapter and animator, and the wrapper chain
 * is released.
 */
package tv.evtaro.android.mobile;

import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.List;

import tv.evtaro.android.transport.Storage;

public class RadioFavoritesFragment extends RadioFragment {
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerView.Adapter mWrappedAdapter;

    @Override
    protected void setRadioFragmentAdapter(List<Storage.RadioChannel> radioChannels) {
        List<Storage.RadioChannel> favoriteChannels = Utils.sortRadioChannels(radioChannels, true);

        RadioFavoritesFragmentAdapter adapter =new RadioFavoritesFragmentAdapter(favoriteChannels, getActivity());

        // Each load attaches a new manager; the previous one would still take the touches.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
        }
        // Start dragging after long press
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        // Moving a finger without a long press does not start a drag, so ordinary scrolling still
        // works.
        mRecyclerViewDragDropManager.setInitiateOnMove(false);

        // wrap for dragging
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(adapter);
        final RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator();

        // The list gets the wrapped adapter, not the raw one, so the manager can handle moves.
        recyclerView.setAdapter(mWrappedAdapter);
        recyclerView.setItemAnimator(animator);

        mRecyclerViewDragDropManager.attachRecyclerView(recyclerView);
    }

    @Override
    public void onPause() {
        if (mRecyclerViewDragDropManager != null) {
            // Ends any drag in progress before the fragment leaves the foreground.
            mRecyclerViewDragDropManager.cancelDrag();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Teardown runs before super: manager first, then the list's animator and adapter, then
        // the wrapper chain.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
        }

        super.onDestroyView();
    }

    @Override
    protected String getTagName() {
        // Used as the log tag by the inherited onCreate.
        return "RadioFavoritesFragment";
    }
}
