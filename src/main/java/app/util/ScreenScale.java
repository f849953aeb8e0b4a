package app.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The scale from the 720 px wide design that every layout is drawn for to this screen: layouts keep
 * design pixel sizes and ViewScaler multiplies them by getScale(). update() takes the current screen.
 */
public final class ScreenScale {
    /** The scale of a screen exactly as wide as the design. */
    public static final double baseRatio = 1.0;
    private static final int DESIGN_WIDTH = 720;
    private static double scale = 1.0;
    private static int density = DisplayMetrics.DENSITY_DEFAULT;
    private static int topInset = 0;

    private ScreenScale() {
    }

    public static void update(Context context) {
        if (context == null) {
            return;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        scale = (double) Math.min(dm.widthPixels, dm.heightPixels) / DESIGN_WIDTH;
        density = dm.densityDpi;
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        topInset = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static double getScale() {
        return scale;
    }

    /** The screen's density in dpi, as Bitmap.getScaledWidth takes it. */
    public static int getDensity() {
        return density;
    }

    /** The height in px of the status bar above full-screen content, which a screen's top row keeps clear of. */
    public static int getTopInset() {
        return topInset;
    }
}
