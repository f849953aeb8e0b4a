package sgt.o8app.ui.game.gameMenu;

import androidx.annotation.NonNull;

import com.sgt.apk.R;

import adapter.DiffItem;
import data.Night08Data;
import data.ReserveSeatInfo;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.utils.website.model.GameInfo;

/** One cell of the game menu: a game in one group (room), and how its cell shows now. */
public class GameMenuItem extends DiffItem<GameMenuItem> {
    public int gameId;
    public int groupId;
    public String gameName = "";
    public String gameKey = "";
    /** The web page of a web game (GameIconMapping's game url). */
    public String url = "";
    /** The game list's flags (GameFlagHelper reads them). */
    public int gameFlag;
    /** 1..3: the rank badge shown on the cell, 0: none. */
    public int gameRankFlag;
    public int rewardUpFlagRes;
    public int iconResourceId;
    /** The current jackpot value as the website sends it ("0" when none). */
    public String jpCurrent = "0";
    /** Players online, as the website counts them. */
    public String playerCount = "0";
    public long refreshPlayerCountTime;
    /** The FDS enable state (3: open). */
    public int gameEnableStatus = 3;
    /** 0..100 while the game module downloads. */
    public int downloadProgress;
    public boolean isShowSeatView;
    public boolean isShowPlayView;
    public GameMenuFragment.MenuType layoutType = GameMenuFragment.MenuType.LOADING;
    public ReserveSeatInfo.ReserveSeatItem reserveSeatData;
    public Night08Data.Night08Item night08Item;
    /** The game list entry this item was made from. */
    public GameInfo gameInfo;

    /** The reserved seat's number, -1 when the member holds no seat in this room. */
    public int getReserveNumber() {
        return reserveSeatData == null ? -1 : reserveSeatData.seatNumber;
    }

    /** A game is one entry per group; redrawn when anything its cell shows changed. */
    @NonNull
    @Override
    public Object uniqueItemFeature() {
        return gameId + ":" + groupId;
    }

    @Override
    public boolean areUISame(@NonNull GameMenuItem other) {
        return gameFlag == other.gameFlag && gameRankFlag == other.gameRankFlag
                && gameEnableStatus == other.gameEnableStatus && downloadProgress == other.downloadProgress
                && layoutType == other.layoutType && isShowSeatView == other.isShowSeatView
                && isShowPlayView == other.isShowPlayView && jpCurrent.equals(other.jpCurrent)
                && playerCount.equals(other.playerCount) && reserveSeatData == other.reserveSeatData
                && night08Item == other.night08Item;
    }

    /** Night08 event games have cells of their own. */
    @Override
    public int getItemViewId() {
        return night08Item != null ? R.layout.game_menu_gridview_item_08_night : R.layout.game_menu_gridview_item;
    }
}
