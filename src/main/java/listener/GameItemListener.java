package listener;

import sgt.o8app.ui.game.gameMenu.GameMenuItem;

/** The game menu's answers to clicks on its cells (GameMenuFragment implements it). */
public interface GameItemListener {

    /** Join the game (or open its download gate). */
    void onGameClick(GameMenuItem item);

    void onJpIntroClick();

    /** Download or update the game's module. */
    void onGameActionClick(GameMenuItem item);

    /** Open or close the cell's seat view. */
    void onSeatClick(GameMenuItem item);
}
