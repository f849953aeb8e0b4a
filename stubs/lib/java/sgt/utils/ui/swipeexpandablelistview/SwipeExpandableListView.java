// Stand-in for SwipeExpandableListView (a library class no registry serves): an ExpandableListView
// whose child rows swipe like SwipeListView's rows (SwipeTouchHelper's gesture); group rows don't
// swipe. Listener positions are flat list positions, group rows counted.
package sgt.utils.ui.swipeexpandablelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.fortysevendeg.swipelistview.SwipeRows;
import com.fortysevendeg.swipelistview.SwipeTouchHelper;

import swipe.SwipeListener;

public class SwipeExpandableListView extends ExpandableListView implements SwipeRows {

    /** No row swipes. */
    public static final int SWIPE_MODE_NONE = 0;

    private final SwipeTouchHelper swipe;
    private ExpandableListAdapter observed;
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            swipe.onDataChanged();
        }
    };

    public SwipeExpandableListView(Context context) {
        this(context, null);
    }

    public SwipeExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipe = new SwipeTouchHelper(this, super::dispatchTouchEvent, position ->
                getPackedPositionType(getExpandableListPosition(position)) == PACKED_POSITION_TYPE_CHILD);
    }

    public void setSwipeListViewListener(SwipeListener listener) {
        swipe.setListener(listener);
    }

    /** SWIPE_MODE_NONE stops every row from swiping; any other mode slides rows left. */
    public void setSwipeMode(int mode) {
        swipe.setSwipeEnabled(mode != SWIPE_MODE_NONE);
    }

    public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
        swipe.setSwipeOpenOnLongPress(swipeOpenOnLongPress);
    }

    public void setAnimationTime(long animationTime) {
        swipe.setAnimationTime(animationTime);
    }

    /** How far (px) a row's front view slides left to open it; 0 keeps the row closed. */
    public void setOffsetLeft(float offsetLeft) {
        swipe.setOffsetLeft(offsetLeft);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        if (observed != null) {
            observed.unregisterDataSetObserver(dataObserver);
        }
        observed = adapter;
        swipe.forgetOpened();
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void closeOpenedItems(OnClosedCallback callback) {
        swipe.closeOpenedItems(callback);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        swipe.afterLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return swipe.dispatchTouchEvent(ev);
    }
}
