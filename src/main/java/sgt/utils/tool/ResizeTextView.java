/*
 * Keeps a single-line label's text inside its width. The size from the layout, or from
 * setTextSize, becomes the cap. Whenever the text, that size or the view's width changes, fitText
 * steps the size down from the cap one pixel at a time until the text fits the padded width or
 * reaches a third of the cap.
 */
package sgt.utils.tool;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * One-line TextView that shrinks its text size until the text fits its width, never above the
 * size it was given (by the layout, setTextSize or ViewScaler) and never below a third of it.
 */
public class ResizeTextView extends TextView {
    private float maxTextSize;
    /**
     * True only while fitText applies its own size, so the setTextSize override does not take that
     * fitted size as the new cap.
     */
    private boolean fitting = false;

    public ResizeTextView(Context context) {
        this(context, null);
    }

    public ResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!fitting) {
            maxTextSize = getTextSize();
            // Before the first layout the width is 0 and fitText returns at once; onSizeChanged
            // fits the text once a width arrives.
            fitText(getWidth());
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw)
            fitText(w);
    }

    private void fitText(int viewWidth) {
        int available = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0 || maxTextSize <= 0)
            return;
        String text = getText().toString();
        // Measures with a copy, so trying sizes does not change the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        float minSize = maxTextSize / 3;
        paint.setTextSize(size);
        // For example, a cap of 30px gives a floor of 10px. Text measuring 200px at 30px with
        // 150px available drops to 29, 28 and so on until it fits, or stops at 10px even if it is
        // still too wide.
        while (size > minSize && paint.measureText(text) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        fitting = true;
        // The loop worked in pixels, so the unit has to be pixels here.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        fitting = false;
    }
}
