// Stand-in for the kankan wheel widget (android-wheel, not served by any registry): a vertical
// picker that shows visibleItems rows of its adapter around the current item. Dragging it by one
// row's height moves the current item by one (up: the next item, down: the previous one), and
// every change of the current item is reported to the changing listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * The kankan wheel is a plain View that draws its rows itself; this stub adds each row as a child
 * view of a LinearLayout.
 */
public class WheelView extends LinearLayout {
    private static final int[] SHADOW_COLORS = {0xFF111111, 0x00AAAAAA, 0x00AAAAAA};

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private AbstractWheelTextAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = 5;
    private boolean drawShadows = true;
    private final GradientDrawable topShadow =
            new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, SHADOW_COLORS);
    private final GradientDrawable bottomShadow =
            new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, SHADOW_COLORS);
    private float lastY;
    private float dragged;
    private boolean dragging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        viewAdapter = adapter;
        rebuild();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    public void setWheelForeground(int resource) {
        // The kankan wheel draws this drawable over the centre row only; this stub sets it as the
        // foreground of the whole view.
        setForeground(getContext().getDrawable(resource));
    }

    public void setDrawShadows(boolean drawShadows) {
        this.drawShadows = drawShadows;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** An index outside the adapter's items is ignored. Changes show at once, animated or not. */
    public void setCurrentItem(int index, boolean animated) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        rebuild();
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    /** Ends a drag in progress; the current item stays where the drag had moved it. */
    public void stopScrolling() {
        dragging = false;
        dragged = 0;
    }

    private void rebuild() {
        removeAllViews();
        if (viewAdapter == null) {
            return;
        }
        int first = currentItem - visibleItems / 2;
        for (int i = 0; i < visibleItems; i++) {
            View item = viewAdapter.getItem(first + i, null, this);
            if (item == null) {
                // a row outside the items keeps its place empty
                item = new View(getContext());
            }
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    private float rowHeight() {
        return getHeight() > 0 && visibleItems > 0 ? (float) getHeight() / visibleItems : 1f;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragged = 0;
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            // Unlike the kankan wheel, which flings on after release and settles on a row, this
            // stub moves only one item per whole row dragged and stops at once.
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    dragged += event.getY() - lastY;
                    lastY = event.getY();
                    int rows = (int) (dragged / rowHeight());
                    if (rows != 0) {
                        dragged -= rows * rowHeight();
                        int target = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, currentItem - rows));
                        setCurrentItem(target, true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopScrolling();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (drawShadows) {
            int shadowHeight = (int) (rowHeight() * 1.5f);
            topShadow.setBounds(0, 0, getWidth(), shadowHeight);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, getHeight() - shadowHeight, getWidth(), getHeight());
            bottomShadow.draw(canvas);
        }
    }
}
