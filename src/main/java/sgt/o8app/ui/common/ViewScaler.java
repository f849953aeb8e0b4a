/*
 * Multiplies the sizes in a view tree by a scale factor: text size, padding, layout width and
 * height, and margins. scaleViewHierarchy visits the root and then each child recursively, and
 * calls scaleViewSelf on every view. When a view's background or image is a bitmap and its layout
 * size is wrap-content, scaleWrapContentSize sets that size from the bitmap, and the general
 * layout-parameter scaling is then skipped for that view. Text sizes are divided by the system
 * font scale, and typefaces are replaced with the app's typeface of the same style. Every value is
 * multiplied in place, so running it twice on a tree scales that tree twice.
 */
package sgt.o8app.ui.common;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ScreenScale;

import com.more.laozi.MyApp;

import java.lang.reflect.InvocationTargetException;

public class ViewScaler {

    /**
     * View 계층의 레이아웃 파라미터들을 조절함.
     */
    public static void scaleViewHierarchy(View root, double scale) {
        if (root == null)
            return;

        // The reflection exceptions that scaleViewSelf declares are printed and do not stop the
        // children from being scaled.
        try {
            scaleViewSelf(root, scale);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            // A parent is scaled before its children, and null children are skipped.
            for (int i = 0, size = vg.getChildCount(); i < size; ++i) {
                View v = vg.getChildAt(i);
                if (v != null) {
                    scaleViewHierarchy(v, scale);
                }
            }
        }
    }

    /**
     * 글자 크기를 조절하고 Typeface 스타일을 다시 적용함.
     */
    public static void scaleText(final TextView tv, double scale) {
        final float textsizePx = tv.getTextSize();
        // For text given in sp, getTextSize already includes the user's font scale, and dividing
        // removes it. For example, 20 px at fontScale 1.25 and scale 1.5 gives 20 * 1.5 / 1.25 =
        // 24 px.
        final float scaledPx = textsizePx * (float) scale / tv.getResources().getConfiguration().fontScale;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPx);
        // With no typeface set, the app's normal typeface is used; otherwise the existing style,
        // such as bold, is kept but applied with the app's typeface.
        if(tv.getTypeface() == null){
            tv.setTypeface(MyApp.getTypeface(Typeface.NORMAL));
        }else{
            tv.setTypeface(MyApp.getTypeface(tv.getTypeface().getStyle()));
        }
    }

    /**
     * Background 크기를 조절함.
     * @return 크기 변경여부.
     */
    public static boolean scaleBackground(View v, double scale) {
        boolean result = false;

        Drawable d = v.getBackground();
        // The background takes priority, and an ImageView's own image is considered only when
        // there is no background.
        if (d != null) {
            result = scaleDrawableBounds(v, d, scale);
        } else if (v instanceof ImageView) {
            d = ((ImageView) v).getDrawable();
            if (d != null) {
                result = scaleDrawableBounds(v, d, scale);
            }
        }

        return result;
    }

    private static boolean scaleDrawableBounds(View v, Drawable d, double scale) {
        if (d instanceof BitmapDrawable) {
            final BitmapDrawable bd = (BitmapDrawable) d;
            final Bitmap bm = bd.getBitmap();
            // The bitmap's dimensions are converted to the density from ScreenScale before
            // scaling.
            return scaleWrapContentSize(v, bm.getScaledWidth(ScreenScale.getDensity()), bm.getScaledHeight(ScreenScale.getDensity()), scale);
        } else if (d instanceof StateListDrawable) {
            final StateListDrawable sld = (StateListDrawable) d;
            final Drawable.ConstantState cs = sld.getConstantState();
            if (cs instanceof DrawableContainer.DrawableContainerState) {
                final DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) cs;
                final Drawable[] dl = dcs.getChildren();
                // Only the first drawable in the state list is measured. Any other drawable type
                // falls through and returns false, so the view's layout parameters are scaled in
                // the general way.
                Drawable firstState = dl[0];
                if (firstState instanceof BitmapDrawable) {
                    final BitmapDrawable bd = (BitmapDrawable) firstState;
                    final Bitmap bm = bd.getBitmap();
                    return scaleWrapContentSize(v,bm.getScaledWidth(ScreenScale.getDensity()), bm.getScaledHeight(ScreenScale.getDensity()), scale);
                }
            }
        }
        return false;
    }

    /**
     * 레이아웃 파라미터 크기를 조절함.
     */
    public static void scaleLayoutParams(ViewGroup.LayoutParams lp, double scale) {
        if (lp == null)
            return;

        // Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT, which are negative
        // constants, stay as they are. For example, 100 px at 1.5 becomes 150.
        if (lp.width > 0) {
            lp.width = roundToInt(lp.width * scale);
        }

        if (lp.height > 0) {
            lp.height = roundToInt(lp.height * scale);
        }

        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            // Zero margins are skipped; every other margin is multiplied and rounded.
            if (mlp.leftMargin != 0) mlp.leftMargin = roundToInt(mlp.leftMargin * scale);
            if (mlp.rightMargin != 0) mlp.rightMargin = roundToInt(mlp.rightMargin * scale);
            if (mlp.topMargin != 0) mlp.topMargin = roundToInt(mlp.topMargin * scale);
            if (mlp.bottomMargin != 0) mlp.bottomMargin = roundToInt(mlp.bottomMargin * scale);
        }
    }

    @SuppressLint("NewApi")
    private static void scaleViewSelf(View v, double scale) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        boolean bgResized = scaleBackground(v, scale);
        if (v instanceof CustomButton) {
            scaleButtonText(v, scale);
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            scaleText(tv, scale);
        }
        // Padding is scaled for every view; for example, 7 px at 1.5 is 10.5, which rounds to 11.
        v.setPadding(roundToInt(v.getPaddingLeft() * scale),
                roundToInt(v.getPaddingTop() * scale),
                roundToInt(v.getPaddingRight() * scale),
                roundToInt(v.getPaddingBottom() * scale));

        // When the bitmap has set a wrap-content size, the margins were already scaled there, so
        // skipping here avoids applying the factor twice. A fixed width or height on such a view
        // then stays unscaled.
        if (!bgResized) {
            scaleLayoutParams(v.getLayoutParams(), scale);
        }
    }

    /**
     * 레이아웃 파라미터가 WRAP_CONTENT이면 크기를 임의로 조절함.
     * @return 크기 변경여부.
     */
    public static boolean scaleWrapContentSize(View v, int intrinsicWidth, int intrinsicHeight, double scale) {
        final ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null)
            return false;

        boolean sizeChanged = false;
        // Only a wrap-content dimension with a positive intrinsic size changes; for example, a
        // bitmap 40 px wide at scale 2 gives a width of 80.
        if (intrinsicWidth > 0 && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            sizeChanged = true;
            lp.width = roundToInt(intrinsicWidth * scale);
        }
        if (intrinsicHeight > 0 && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            sizeChanged = true;
            lp.height = roundToInt(intrinsicHeight * scale);
        }

        // Margins are scaled here only when a size changed, which matches the skip in
        // scaleViewSelf.
        if (sizeChanged && lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            if (mlp.leftMargin != 0) mlp.leftMargin = roundToInt(mlp.leftMargin * scale);
            if (mlp.rightMargin != 0) mlp.rightMargin = roundToInt(mlp.rightMargin * scale);
            if (mlp.topMargin != 0) mlp.topMargin = roundToInt(mlp.topMargin * scale);
            if (mlp.bottomMargin != 0) mlp.bottomMargin = roundToInt(mlp.bottomMargin * scale);
        }

        return sizeChanged;
    }

    private static void scaleButtonText(View v, double scale) {
        // Divides by the font scale in the same way as scaleText before setting the new size.
        float textSize = ((CustomButton) v).getTextSize();
        Configuration c = v.getResources().getConfiguration();
        ((CustomButton) v).setTextSize((float) (textSize * scale / c.fontScale));
    }

    private static int roundToInt(double value) {
        // Adds 0.5 and truncates, which rounds half up for positive values, so 10.5 becomes 11.
        return (int) (value + 0.5);
    }
}
