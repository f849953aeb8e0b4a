/*
 * Declares what a game menu screen offers its callers. Getters return menu items, whole or split
 * into visible, hidden, default and extra lists, plus pending, local and saved game info lists and
 * seat ids. Commands set titles, states and enables, bind reserve-seat items, and show submenus,
 * seat options, tickets and messages.
 */
package game.menu;

import data.ReserveSeatInfo;
import data.ExtraMenuData;
import data.OnlineNumberResponse;
import data.Night08Data;
import data.RankIconData;

import java.util.List;
import java.util.Map;

import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.GameSeat;
import sgt.o8app.ui.game.GameGroup;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.utils.website.fdsapi.GameEnable;
import sgt.utils.website.model.GameInfo;
import sgt.utils.website.updator.ModuleVersionState;

public interface GameMenuView {

	List<GameMenuItem> getMenuItems();

	List<Integer> getSeatIds(int groupId);

	List<GameMenuItem> getVisibleItems();

	List<GameMenuItem> getHiddenItems();

	List<GameMenuItem> getDefaultItems();

	List<GameMenuItem> getExtraItems();

	List<GameInfo> getPendingItems();

	List<GameInfo> getLocalItems();

	List<GameInfo> getSavedItems();


	void setTitle(final String title, final int gameId);

	void clearMenu();

	void updateModuleVersions(Map<Integer, ModuleVersionState> versions, boolean update);

	void showSubmenu(final GameGroup group,
					 final OnlineNumberResponse.OnlineNumberData onlineData);

	void bindItems(List<ReserveSeatInfo.ReserveSeatItem> items, GameMenuManager.Callback callback);

	void applyEnables(GameSeat seat, List<GameEnable.Data> enableList);

	void removeItem(GameMenuItem item);

	void showSeatOptions(GameSeat seat, ExtraMenuData.Item extraMenu);

	void showTicket(RankIconData.RankIconResult res);

	void setFlag(Night08Data.Night08Item data, boolean isEnabled);

	void setSeatState(int groupId, int state);

	/**
	 * Answers per game and seat, unlike setSeatState and showMenu, which take a group id.
	 */
	boolean isEnabled(int gameId, int seatId);

	void setItemState(int id, int state);

	void showMenu(int groupId, int state, GameMenuFragment.MenuType type, boolean notify);

	void showMessage(String msg);

	/**
	 * Looks an item up by tag and seat number; the result when nothing matches is up to the
	 * implementation.
	 */
	GameMenuItem findMenuItem(final int tag, final int seatNumber);

}
