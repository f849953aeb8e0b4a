/*
 * A drawable that fills a pie wedge in proportion to its level, with the level read as a
 * percentage so that 100 is a full circle. onBoundsChange stores the arc rectangle and
 * onLevelChange turns the level into a sweep angle; draw uses both.
 */
package sgt.o8app.ui.common;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class PieProgressDrawable extends Drawable {

    final float startAngle = 0f;
    float sweepAngle;

    Paint paint;
    RectF arcRect, bounds;

    public PieProgressDrawable() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void draw(Canvas canvas) {
        int saveCount = canvas.save();
        // Rotating by -90 degrees around the center moves angle 0 to the top, so the wedge starts
        // at twelve o'clock, and the negative sweep draws it counter-clockwise.
        canvas.rotate(-90, this.getBounds().centerX(), this.getBounds().centerY());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(arcRect, startAngle, -sweepAngle, true, paint);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.bounds = arcRect = new RectF(bounds);
        // bounds and arcRect are the same object. It is inset by half the stroke width, rounded,
        // which leaves it unchanged at the default stroke width of 0.
        arcRect.inset((int) (paint.getStrokeWidth() / 2f + 0.5f),
                (int) (paint.getStrokeWidth() / 2f + 0.5f));
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Level 25 gives 360 * 25 / 100 = 90 degrees, a quarter wedge. Returning whether the angle
        // changed tells the platform whether to redraw.
        float newSweepAngle = startAngle + (360f * level) / 100;
        boolean change = newSweepAngle != sweepAngle;
        sweepAngle = newSweepAngle;
        return change;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
