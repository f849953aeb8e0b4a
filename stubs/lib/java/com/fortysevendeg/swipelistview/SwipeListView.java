// Stand-in for SwipeListView (com.fortysevendeg.swipelistview, not served by any registry): a
// ListView whose rows slide their front view left by offsetLeft to reveal the back view under it
// (the gesture is SwipeTouchHelper's).
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import swipe.SwipeListener;

public class SwipeListView extends ListView implements SwipeRows {

    /** The action reported by onStartOpen: the row slides to reveal its back view. */
    public static final int SWIPE_ACTION_REVEAL = 0;

    private final SwipeTouchHelper swipe;
    private ListAdapter observed;
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            swipe.onDataChanged();
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipe = new SwipeTouchHelper(this, super::dispatchTouchEvent, position -> true);
    }

    public void setSwipeListViewListener(SwipeListener listener) {
        swipe.setListener(listener);
    }

    /** How far (px) a row's front view slides left to open it; 0 keeps the row closed. */
    public void setOffsetLeft(float offsetLeft) {
        swipe.setOffsetLeft(offsetLeft);
    }

    public void setAnimationTime(long animationTime) {
        swipe.setAnimationTime(animationTime);
    }

    public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
        swipe.setSwipeOpenOnLongPress(swipeOpenOnLongPress);
    }

    /** With it on, a long press on a row is reported through onLongClickFrontView. */
    public void setSwipeOnLongClickFront(boolean swipeOnLongClickFront) {
        swipe.setSwipeOnLongClickFront(swipeOnLongClickFront);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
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

    /** The row under the last touch down. */
    public int getDownPosition() {
        return swipe.getDownPosition();
    }

    public void closeOpenedItems() {
        swipe.closeOpenedItems(null);
    }

    @Override
    public void closeOpenedItems(OnClosedCallback callback) {
        swipe.closeOpenedItems(callback);
    }

    /** Forgets the gesture in progress, so the next touch starts afresh. */
    public void resetScrolling() {
        swipe.resetScrolling();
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
