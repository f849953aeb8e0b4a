package sgt.o8app.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * The app's button: a background (the button art) with its label either drawn as text or given as
 * an image of the text (setTextSrc), centred. It is not a TextView, so ViewScaler scales its text
 * size once, through getTextSize/setTextSize (pixels).
 */
public class CustomButton extends ImageView {
    private static final int[] TEXT_ATTRS = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text};
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";

    public CustomButton(Context context) {
        this(context, null);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        textPaint.setColor(Color.WHITE);
        TypedArray a = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
        textPaint.setTextSize(a.getDimension(0, textPaint.getTextSize()));
        textPaint.setColor(a.getColor(1, textPaint.getColor()));
        CharSequence t = a.getText(2);
        a.recycle();
        if (t != null)
            text = t;
    }

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        requestLayout();   // a longer word widens a wrap_content button, as a TextView does
        invalidate();
    }

    public void setText(int resId) {
        setText(getResources().getText(resId));
    }

    public CharSequence getText() {
        return text;
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public float getTextSize() {
        return textPaint.getTextSize();
    }

    public void setTextSize(float px) {
        textPaint.setTextSize(px);
        invalidate();
    }

    /** Shows the label as this image (the text drawn as art) in the middle of the background. */
    public void setTextSrc(int resId) {
        setImageResource(resId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Wraps the drawn text as a TextView would, when the background gives no larger size.
        int w = Math.max(getMeasuredWidth(), (int) Math.ceil(textPaint.measureText(text, 0, text.length())) + getPaddingLeft() + getPaddingRight());
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int h = Math.max(getMeasuredHeight(), (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text.length() == 0)
            return;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text, 0, text.length(), x, y, textPaint);
    }
}
