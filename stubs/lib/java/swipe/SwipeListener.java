// Stand-in for SwipeListView's base listener (com.fortysevendeg.swipelistview, not served by any
// registry): every callback that SwipeListView makes, each doing nothing until overridden.
package swipe;

import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeListener {
    /** Every touch event the list gets, before it acts on it. */
    public void onTouch(View v, MotionEvent event) {
    }

    /** A closed row started to move; right tells the direction of the drag. */
    public void onStartOpen(int position, int action, boolean right) {
    }

    /** The row's front view was dragged to x (0 = closed, -offsetLeft = open). */
    public void onMove(int position, float x) {
    }

    public void onOpened(int position, boolean toRight) {
    }

    /** An open row started to move back. */
    public void onStartClose(int position, boolean right) {
    }

    public void onClosed(int position, boolean fromRight) {
    }

    public void onClickFrontView(int position) {
    }

    public void onClickBackView(int position) {
    }

    /** The adapter's data changed; every row is closed. */
    public void onListChanged() {
    }

    /** A long press on a row's front view; true when it was handled. */
    public boolean onLongClickFrontView(int position) {
        return false;
    }
}
