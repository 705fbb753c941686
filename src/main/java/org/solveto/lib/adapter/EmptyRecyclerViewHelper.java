/*
 * Switches between a RecyclerView and an empty view. init registers an observer on the adapter,
 * and each observed change calls checkIfEmpty, which shows one of the two views and hides the
 * other based on the item count.
 */
package org.solveto.lib.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Shows an empty view instead of the RecyclerView while its adapter has no items.
 */
public class EmptyRecyclerViewHelper {

    /**
     * Only full changes, insertions and removals trigger a re-check; item range changes and moves
     * do not.
     */
    private final RecyclerView.AdapterDataObserver observer =
            new RecyclerView.AdapterDataObserver() {

                @Override
                public void onChanged() {
                    checkIfEmpty();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    checkIfEmpty();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    checkIfEmpty();
                }
            };

    RecyclerView mRecyclerView;
    View mEmptyView;

    public EmptyRecyclerViewHelper(RecyclerView recyclerView, View emptyView) {
        mRecyclerView = recyclerView;
        mEmptyView = emptyView;
    }

    public void init(RecyclerView.Adapter adapter) {
        adapter.registerAdapterDataObserver(observer);
        // Applied once straight away so the right view shows before the first change event
        // arrives.
        checkIfEmpty();
    }

    /**
     * Stops observing the adapter and refreshes the empty view once more.
     */
    public void cleanup(RecyclerView.Adapter adapter) {
        adapter.unregisterAdapterDataObserver(observer);
        checkIfEmpty();
    }

    void checkIfEmpty() {
        // Reads the adapter currently set on the RecyclerView, not the one passed to init or
        // cleanup; with no adapter set or no empty view, neither view's visibility is touched.
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (mEmptyView != null && adapter != null) {
            final boolean emptyViewVisible =
                    adapter.getItemCount() == 0;
            mEmptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
            mRecyclerView.setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
        }
    }
}
