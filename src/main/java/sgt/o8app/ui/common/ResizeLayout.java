/*
 * Forwards every size change of the layout to a single optional listener, after RelativeLayout has
 * done its own handling. Setting a new listener replaces the old one, and setting null stops the
 * calls.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** RelativeLayout that tells a listener when its size changes (the soft keyboard opening or closing). */
public class ResizeLayout extends RelativeLayout {
    public interface OnResizeListener {
        void onResize(int width, int height, int oldWidth, int oldHeight);
    }

    private OnResizeListener listener = null;

    public ResizeLayout(Context context) {
        super(context);
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The four values are passed on exactly as onSizeChanged gives them, so the first layout
        // reports an old width and height of 0.
        if (listener != null)
            listener.onResize(w, h, oldw, oldh);
    }
}
