package sgt.o8app.ui.game;

import android.app.Activity;

/**
 * The game screen's orientation-dependent part, chosen by GameActivity from the screen orientation
 * (LandscapeHelper or PortraitHelper). MenuListener receives the menu selection made on it.
 */
public abstract class OrientationHelper {

    public interface MenuListener {
        void onMenuSelected(int selectedId);

        void onCancel();
    }

    protected final Activity activity;

    protected OrientationHelper(Activity activity) {
        this.activity = activity;
    }
}
