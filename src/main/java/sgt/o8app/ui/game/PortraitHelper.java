package sgt.o8app.ui.game;

import android.app.Activity;

/** OrientationHelper of a game shown in portrait. */
public class PortraitHelper extends OrientationHelper {

    public PortraitHelper(Activity activity) {
        super(activity);
    }
}
