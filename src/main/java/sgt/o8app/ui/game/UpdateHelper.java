package sgt.o8app.ui.game;

import android.app.Activity;

import java.util.Collections;

import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.updator.ModuleVersionState;

/**
 * Checks a downloadable game's module against the server's version and shows the result on its
 * menu cells (download, update or play).
 */
public class UpdateHelper {

    public UpdateHelper(Activity activity) {
    }

    public void checkUpdate(int gameId, int groupId) {
        if (!GameIconMapping.isNormalType(gameId)) {
            return;
        }
        int moduleId = GameIconMapping.normalizeGameId(gameId);
        ModuleVersionState state = WebsiteFacade.getInstance().getUpdator().getModuleState(Integer.toString(moduleId));
        if (state != ModuleVersionState.verifying) {
            GameMenuManager.getInstance().updateVersionStates(Collections.singletonMap(moduleId, state), true);
        }
    }
}
