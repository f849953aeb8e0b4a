package game.menu;

import sgt.o8app.entity.MobileGamesDetail;

/** What a fish lobby game cell reports when it is clicked; the lobby adapter hands it to the lobby. */
public interface ClickHandler {

    void onGameClick(MobileGamesDetail item);
}
