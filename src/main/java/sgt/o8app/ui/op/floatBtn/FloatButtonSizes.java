package sgt.o8app.ui.op.floatBtn;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Pair;

import screen.ScreenUtil;
import sgt.o8app.main.GameIconMapping;

/** The area (width, height in px) a game screen's floating button may be dragged in. */
public final class FloatButtonSizes {
    private FloatButtonSizes() {
    }

    /**
     * The screen as the game shows it: screenMode 2 (landscape) puts the long side across, any
     * other mode the short side; 0 takes the game list's mode for the game.
     */
    public static Pair<Integer, Integer> getSize(int gameId, int screenMode) {
        int mode = screenMode != 0 ? screenMode : GameIconMapping.getMode(gameId);
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        return mode == ScreenUtil.LANDSCAPE ? new Pair<>(longSide, shortSide) : new Pair<>(shortSide, longSide);
    }
}
