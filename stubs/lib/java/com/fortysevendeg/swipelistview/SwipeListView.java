// Stand-in for SwipeListView (com.fortysevendeg.swipelistview, not served by any registry): a
// ListView whose rows slide their front view left by offsetLeft to reveal the back view under it.
// A row's front view is its top-most (last) child, its back view the one beneath. Dragging a row
// past half the offset opens it (one row at a time); a tap is reported as a front or back click.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import swipe.SwipeListener;

public class SwipeListView extends ListView {

    public interface OnClosedCallback {
        void onDone();
    }

    /** The action reported by onStartOpen: the row slides to reveal its back view. */
    public static final int SWIPE_ACTION_REVEAL = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private SwipeListener listener;
    private float offsetLeft;
    private long animationTime = ViewConfiguration.getLongPressTimeout() / 2;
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
    private ListAdapter observed;
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            openedPosition = INVALID_POSITION;
            if (listener != null) {
                listener.onListChanged();
            }
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(SwipeListener listener) {
        this.listener = listener;
    }

    /** How far (px) a row's front view slides left to open it; 0 keeps the row closed. */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
        this.swipeOpenOnLongPress = swipeOpenOnLongPress;
    }

    /** With it on, a long press on a row is reported through onLongClickFrontView. */
    public void setSwipeOnLongClickFront(boolean swipeOnLongClickFront) {
        this.swipeOnLongClickFront = swipeOnLongClickFront;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observed != null) {
            observed.unregisterDataSetObserver(dataObserver);
        }
        observed = adapter;
        openedPosition = INVALID_POSITION;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        super.setAdapter(adapter);
    }

    /** The row under the last touch down. */
    public int getDownPosition() {
        return downPosition;
    }

    public void closeOpenedItems() {
        closeOpenedItems(null);
    }

    /** Slides the open row back; callback runs once it is closed (at once when none is open). */
    public void closeOpenedItems(final OnClosedCallback callback) {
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
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0) {
            ViewGroup group = (ViewGroup) row;
            return group.getChildAt(group.getChildCount() - 1);
        }
        return row;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // recycled rows show closed unless they hold the open row
        for (int i = 0; i < getChildCount(); i++) {
            int position = getFirstVisiblePosition() + i;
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
        if (swipeOpenOnLongPress && downPosition != openedPosition) {
            settle(downPosition, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener != null) {
            listener.onTouch(this, ev);
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downPosition = pointToPosition((int) x, (int) y);
                tracking = downPosition != INVALID_POSITION;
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
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(y - downY)) {
                    startSwipe(ev, dx > 0);
                } else if (!swiping && Math.abs(y - downY) > touchSlop) {
                    handler.removeCallbacks(longPress);
                }
                if (swiping) {
                    View front = frontViewAt(downPosition);
                    float base = rowWasOpen ? -offsetLeft : 0;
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
                    boolean open = front != null && offsetLeft > 0 && front.getTranslationX() < -offsetLeft / 2;
                    settle(downPosition, open);
                    resetScrolling();
                    return true;
                }
                if (tracking && !longPressed && listener != null) {
                    View row = getChildAt(downPosition - getFirstVisiblePosition());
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
        return super.dispatchTouchEvent(ev);
    }

    private void startSwipe(MotionEvent ev, boolean right) {
        swiping = true;
        handler.removeCallbacks(longPress);
        rowWasOpen = downPosition == openedPosition;
        if (!rowWasOpen && openedPosition != INVALID_POSITION) {
            closeOpenedItems();
        }
        if (listener != null) {
            if (rowWasOpen) {
                listener.onStartClose(downPosition, right);
            } else {
                listener.onStartOpen(downPosition, SWIPE_ACTION_REVEAL, right);
            }
        }
        // the rows and the list give up the press they were tracking
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    /** Slides the row at position fully open or closed and reports it. */
    private void settle(final int position, final boolean open) {
        View front = frontViewAt(position);
        if (open) {
            if (openedPosition != INVALID_POSITION && openedPosition != position) {
                closeOpenedItems();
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
