// Stand-in (com.fortysevendeg.swipelistview, not served by any registry): the swipe gesture of
// SwipeListView and SwipeExpandableListView. A row's front view, its top-most (last) child, slides
// left by offsetLeft to reveal the back view under it. Dragging a row past half the offset opens it
// (one row at a time); a tap is reported as a front or back click. Positions are flat list positions.
package com.fortysevendeg.swipelistview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.function.IntPredicate;
import java.util.function.Predicate;

import swipe.SwipeListener;

public final class SwipeTouchHelper {

    private static final int INVALID_POSITION = AdapterView.INVALID_POSITION;

    private final ListView list;
    /** The list's own dispatchTouchEvent, for the events the gesture passes on. */
    private final Predicate<MotionEvent> superDispatch;
    /** The rows that may swipe (every row unless the list says otherwise). */
    private final IntPredicate swipeable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private SwipeListener listener;
    private float offsetLeft;
    private long animationTime = ViewConfiguration.getLongPressTimeout() / 2;
    private boolean swipeEnabled = true;
    private boolean swipeOpenOnLongPress = true;
    private boolean swipeOnLongClickFront;
    private int openedPosition = INVALID_POSITION;
    private int downPosition = INVALID_POSITION;
    private float downX;
    private float downY;
    private boolean tracking;
    private boolean swiping;
    private boolean rowWasOpen;
    private boolean longPressed;
    private final Runnable longPress = this::onLongPress;

    public SwipeTouchHelper(ListView list, Predicate<MotionEvent> superDispatch, IntPredicate swipeable) {
        this.list = list;
        this.superDispatch = superDispatch;
        this.swipeable = swipeable;
        touchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
        this.swipeOpenOnLongPress = swipeOpenOnLongPress;
    }

    public void setSwipeOnLongClickFront(boolean swipeOnLongClickFront) {
        this.swipeOnLongClickFront = swipeOnLongClickFront;
    }

    public int getDownPosition() {
        return downPosition;
    }

    /** The rows were rebuilt: none is open any more. */
    public void onDataChanged() {
        openedPosition = INVALID_POSITION;
        if (listener != null) {
            listener.onListChanged();
        }
    }

    /** The adapter was replaced: none is open, and nothing is reported. */
    public void forgetOpened() {
        openedPosition = INVALID_POSITION;
    }

    public void closeOpenedItems(final SwipeRows.OnClosedCallback callback) {
        final int position = openedPosition;
        View front = frontViewAt(position);
        openedPosition = INVALID_POSITION;
        if (position == INVALID_POSITION) {
            if (callback != null) {
                callback.onDone();
            }
            return;
        }
        Runnable done = () -> {
            if (listener != null) {
                listener.onClosed(position, true);
            }
            if (callback != null) {
                callback.onDone();
            }
        };
        if (front == null) {
            done.run();
        } else {
            front.animate().translationX(0).setDuration(animationTime).withEndAction(done);
        }
    }

    /** Forgets the gesture in progress, so the next touch starts afresh. */
    public void resetScrolling() {
        tracking = false;
        swiping = false;
        handler.removeCallbacks(longPress);
    }

    private View frontViewAt(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        // Takes the row's last child as its front view, whereas the library finds the front and
        // back views by the ids its swipeFrontView and swipeBackView attributes name.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0) {
            ViewGroup group = (ViewGroup) row;
            return group.getChildAt(group.getChildCount() - 1);
        }
        return row;
    }

    /** After the list lays out its rows: recycled rows show closed unless they hold the open row. */
    public void afterLayout() {
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            if (!swipeable.test(position)) {
                continue;
            }
            View front = frontViewAt(position);
            if (front != null && !(swiping && position == downPosition)) {
                front.setTranslationX(position == openedPosition ? -offsetLeft : 0);
            }
        }
    }

    private void onLongPress() {
        if (!tracking || swiping || downPosition == INVALID_POSITION) {
            return;
        }
        longPressed = true;
        if (swipeOnLongClickFront && listener != null) {
            listener.onLongClickFrontView(downPosition);
        }
        if (swipeOpenOnLongPress && swipeEnabled && downPosition != openedPosition) {
            settle(downPosition, true);
        }
    }

    /** The list's dispatchTouchEvent: handles the gesture, passing the rest on to the list. */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener != null) {
            listener.onTouch(list, ev);
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downPosition = list.pointToPosition((int) x, (int) y);
                tracking = downPosition != INVALID_POSITION && swipeable.test(downPosition);
                swiping = false;
                longPressed = false;
                if (tracking) {
                    handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    break;
                }
                float dx = x - downX;
                if (!swiping && swipeEnabled && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(y - downY)) {
                    startSwipe(ev, dx > 0);
                } else if (!swiping && Math.abs(y - downY) > touchSlop) {
                    handler.removeCallbacks(longPress);
                }
                if (swiping) {
                    View front = frontViewAt(downPosition);
                    float base = rowWasOpen ? -offsetLeft : 0;
                    // Clamps the slide to between -offsetLeft and 0, so rows open only leftward;
                    // the library can also swipe right, as its swipeMode and offset settings
                    // choose.
                    float to = Math.max(-offsetLeft, Math.min(0, base + dx));
                    if (front != null) {
                        front.setTranslationX(to);
                    }
                    if (listener != null) {
                        listener.onMove(downPosition, to);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                if (swiping) {
                    View front = frontViewAt(downPosition);
                    // Open or closed is chosen by position alone, past half the offset; the
                    // library also opens or closes a row on a fast enough fling.
                    boolean open = front != null && offsetLeft > 0 && front.getTranslationX() < -offsetLeft / 2;
                    settle(downPosition, open);
                    resetScrolling();
                    return true;
                }
                if (tracking && !longPressed && listener != null) {
                    View row = list.getChildAt(downPosition - list.getFirstVisiblePosition());
                    boolean onBack = downPosition == openedPosition && row != null && x > row.getRight() - offsetLeft;
                    if (onBack) {
                        listener.onClickBackView(downPosition);
                    } else {
                        listener.onClickFrontView(downPosition);
                    }
                }
                tracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    settle(downPosition, rowWasOpen);
                }
                resetScrolling();
                break;
            default:
                break;
        }
        return superDispatch.test(ev);
    }

    private void startSwipe(MotionEvent ev, boolean right) {
        swiping = true;
        handler.removeCallbacks(longPress);
        rowWasOpen = downPosition == openedPosition;
        if (!rowWasOpen && openedPosition != INVALID_POSITION) {
            closeOpenedItems(null);
        }
        if (listener != null) {
            if (rowWasOpen) {
                listener.onStartClose(downPosition, right);
            } else {
                // The action is always reveal; the library also has dismiss and choice actions,
                // which this stub never performs.
                listener.onStartOpen(downPosition, SwipeListView.SWIPE_ACTION_REVEAL, right);
            }
        }
        // the rows and the list give up the press they were tracking
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        superDispatch.test(cancel);
        cancel.recycle();
    }

    /** Slides the row at position fully open or closed and reports it. */
    private void settle(final int position, final boolean open) {
        View front = frontViewAt(position);
        if (open) {
            if (openedPosition != INVALID_POSITION && openedPosition != position) {
                closeOpenedItems(null);
            }
            openedPosition = position;
        } else if (openedPosition == position) {
            openedPosition = INVALID_POSITION;
        }
        Runnable done = () -> {
            if (listener == null) {
                return;
            }
            if (open) {
                listener.onOpened(position, false);
            } else {
                listener.onClosed(position, true);
            }
        };
        if (front == null) {
            done.run();
        } else {
            front.animate().translationX(open ? -offsetLeft : 0).setDuration(animationTime).withEndAction(done);
        }
    }
}
