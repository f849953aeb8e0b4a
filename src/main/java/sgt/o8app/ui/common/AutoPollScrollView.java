package sgt.o8app.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A vertical list (the jackpot counters) that scrolls by itself one row at a time while polling,
 * back to the top after the last row.
 */
public class AutoPollScrollView extends ScrollView {

    private static final long POLL_MILLIS = 3000L;

    private boolean polling;
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            int rowHeight = getHeight();
            int end = getChildCount() == 0 ? 0 : getChildAt(0).getHeight() - rowHeight;
            int next = getScrollY() + rowHeight;
            smoothScrollTo(0, rowHeight <= 0 || next > end ? 0 : next);
            postDelayed(this, POLL_MILLIS);
        }
    };

    public AutoPollScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startPoll() {
        if (!polling) {
            polling = true;
            postDelayed(pollTask, POLL_MILLIS);
        }
    }

    public void stopPoll() {
        polling = false;
        removeCallbacks(pollTask);
    }
}
