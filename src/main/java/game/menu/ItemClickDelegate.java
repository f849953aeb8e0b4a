package game.menu;

import sgt.o8app.ui.game.gameMenu.GameMenuItem;

/** What a game menu cell reports when it is clicked; the menu adapter hands it to the menu. */
public interface ItemClickDelegate {

    /** The icon or play/keep-seat button of a cell that can be played or downloaded. */
    void onItemClick(GameMenuItem item);

    /** The icon of a cell in any other state (quick play, reserved seat, maintenance...). */
    void onItemDetail(GameMenuItem item);

    /** The machine (choose a seat) button. */
    void onMachineClick(GameMenuItem item);

    /** The jackpot area. */
    void onJpClick();
}
