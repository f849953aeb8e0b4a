package screen;

import android.app.Activity;
import android.content.res.Configuration;

/** The screen mode a game page is shown in, in the numbers the game list's mode uses. */
public final class ScreenUtil {
    public static final int PORTRAIT = 1;
    public static final int LANDSCAPE = 2;

    private ScreenUtil() {
    }

    public static int getScreenMode(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? LANDSCAPE : PORTRAIT;
    }
}
