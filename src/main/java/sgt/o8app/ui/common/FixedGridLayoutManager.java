/*
 * Grid layout manager that catches and logs an IndexOutOfBoundsException during child layout,
 * dropping that layout pass instead of crashing.
 */
package sgt.o8app.ui.common;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** GridLayoutManager with FixedLinearLayoutManager's guard against RecyclerView's inconsistency exception. */
public class FixedGridLayoutManager extends GridLayoutManager {
    public FixedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Predictive item animations are turned off, so RecyclerView does not run the pre-layout
        // pass they need.
        return false;
    }
}
