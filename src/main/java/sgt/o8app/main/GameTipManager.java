package sgt.o8app.main;

import android.widget.Toast;

import sgt.utils.website.WebsiteFacade;

/**
 * The tip a game asks to show (message Type 0 with its Content) and to take down again (Type 1).
 * One tip at a time: a new one replaces the shown one.
 */
public final class GameTipManager {

    private static Toast tip = null;

    private GameTipManager() {
    }

    public static void show(String content) {
        hide();
        tip = Toast.makeText(WebsiteFacade.getInstance().getContext(), content, Toast.LENGTH_LONG);
        tip.show();
    }

    public static void hide() {
        if (tip != null) {
            tip.cancel();
            tip = null;
        }
    }
}
