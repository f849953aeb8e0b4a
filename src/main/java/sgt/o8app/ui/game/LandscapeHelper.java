package sgt.o8app.ui.game;

import android.app.Activity;

/** OrientationHelper of a game shown in landscape. */
public class LandscapeHelper extends OrientationHelper {

    public LandscapeHelper(Activity activity) {
        super(activity);
    }
}
