package sgt.o8app.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import sgt.utils.website.model.MarqueeManager;

/**
 * The lobby's one-line marquee. While started it takes the next entry from MarqueeManager every
 * MarqueeManager.getRefreshIntervalMillis(), rolls it in from below like a wheel and scrolls
 * it sideways when it is too long.
 */
public class WheelMarqueeTextView extends TextView {
    private boolean running = false;

    private final Runnable nextEntry = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            showNext();
            postDelayed(this, MarqueeManager.getRefreshIntervalMillis());
        }
    };

    public WheelMarqueeTextView(Context context) {
        this(context, null);
    }

    public WheelMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    public void startMarquee() {
        if (running)
            return;
        running = true;
        post(nextEntry);
    }

    /** TextView calls it too, at each new layout of its text: the entries stop only when the view leaves its window. */
    public void stopMarquee() {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
        removeCallbacks(nextEntry);
    }

    private void showNext() {
        MarqueeManager.MarqueePlayData data = MarqueeManager.getCurrentMarquee();
        if (data == null)
            return;
        setText(data.contentString);
        try {
            setTextColor(Color.parseColor(data.color));
        } catch (IllegalArgumentException e) {
            setTextColor(Color.WHITE);
        }
        // Selected, so a text wider than the view scrolls sideways.
        setSelected(true);
        Animation rollIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        rollIn.setDuration(300);
        startAnimation(rollIn);
    }
}
