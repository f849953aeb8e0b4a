package sgt.o8app.ui.op.floatBtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ViewFlipper;

/**
 * The floating button's info line: its children (a timer, texts, a progress bar) take turns,
 * fading out and in. Each child is tagged with its kind.
 */
public class AlphaMarqueeView extends ViewFlipper {

    /** What a child shows; the timer, when there is one, is child 0. */
    public enum Tag {
        TIME,
        TEXT,
        PROGRESS
    }

    private static final long FADE_MS = 300;

    public AlphaMarqueeView(Context context) {
        this(context, null);
    }

    public AlphaMarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AlphaAnimation in = new AlphaAnimation(0f, 1f);
        in.setDuration(FADE_MS);
        AlphaAnimation out = new AlphaAnimation(1f, 0f);
        out.setDuration(FADE_MS);
        setInAnimation(in);
        setOutAnimation(out);
    }
}
