/*
 * Keeps the recently played list as three comma-separated strings in ModelHelper (game ids, group
 * ids, play times in milliseconds) that line up by position. The in-memory list of GameInfo is
 * rebuilt from those strings after each change and topped up with highlighted or featured menu
 * games. It is capped at 10, and pinned games are moved to the front. init builds the singleton
 * and addFavorite records a play and rebuilds. getFavorites hands out a read-only view, and
 * release drops the singleton.
 */
package sgt.o8app.main;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.util.Logger;
import sgt.o8app.ui.game.GameFlagHelper;
import sgt.o8app.ui.game.fishLobby.FishLobbyDataManager;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.GameInfo;
import sgt.utils.website.model.ModelHelper;

/**
 * Will hold a maximum of 10 game id. Will only add games existing in <code>GameMenuManager</code>
 */
public class FavoriteGameManager
{
	private static FavoriteGameManager instance;
	/**
	 * This is the display list: it can hold flagged filler games that are not in the stored
	 * strings.
	 */
	private final List<GameInfo> favorites; // recently played list

	private FavoriteGameManager()
	{
		favorites = new ArrayList<GameInfo>();

		if (!TextUtils.isEmpty(ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST)))
		{
			String[] gameIdList = ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST).split(",");
			String[] groupIdList = ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST_GROUP).split(",");
			String[] timeList = ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST_TIME).split(",");

			long clearTimeMillis = System.currentTimeMillis();
			// The limit 1209600000 ms is 14 × 86400000 ms, which is 14 days. Each entry is checked
			// against a single "now" taken before the loop.
			for (int i = 0; i < timeList.length; i++)
				// keep only games played within the last 14 days
				if ((clearTimeMillis - Long.parseLong(timeList[i])) < 1209600000L)
				{
					GameMenuItem item = GameMenuManager.getInstance().getItem(Integer.parseInt(gameIdList[i]), Integer.parseInt(groupIdList[i]));
					if (item != null && item.gameInfo != null) favorites.add(item.gameInfo);
				}

			// Rewrites the three stored strings to favorites.size() entries before reloadFavorites
			// reads them again.
			persistFavorites();
		}

		reloadFavorites();
	}

	/**
	 * Puts the game at the front of the stored lists with the current time, either by moving it
	 * there or by inserting it.
	 */
	private void recordFavorite(int gameId, int groupId)
	{
		String[] gameIdList = ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST).split(",");
		String[] groupIdList = ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST_GROUP).split(",");
		String[] timeList = ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST_TIME).split(",");

		boolean isInRecentlyPlayedList = false;
		int gameIndex = 0;
		// An empty stored string splits to [""], so this check keeps parseInt from running on "".
		// If the game is not found, gameIndex stays 0.
		if (!TextUtils.isEmpty(ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST)))
			for (int i = 0; i < gameIdList.length; i++)
				if (Integer.parseInt(gameIdList[i]) == gameId && Integer.parseInt(groupIdList[i]) == groupId)
				{
					gameIndex = i;
					isInRecentlyPlayedList = true;
					break;
				}

		String[] updateGameIdList;
		String[] updateGameGroupIdList;
		String[] updateTimeList;
		String updateRecentPlayedList = "";
		String updateFavoriteGameGroupList = "";
		String updateRecentPlayedTimeList = "";
		// If the game is already present, entries 0 to gameIndex-1 shift one place right over its
		// old slot and it takes slot 0. For example, A,B,C,D with C at index 2 becomes C,A,B,D,
		// and the length stays the same.
		if (isInRecentlyPlayedList)
		{
			updateGameIdList = new String[gameIdList.length];
			updateGameGroupIdList = new String[gameIdList.length];
			updateTimeList = new String[gameIdList.length];

			for (int i = 1; i < gameIdList.length; i++)
			{
				if (i <= gameIndex)
				{
					updateGameIdList[i] = gameIdList[i - 1];
					updateGameGroupIdList[i] = groupIdList[i - 1];
					updateTimeList[i] = timeList[i - 1];
				}
				else
				{
					updateGameIdList[i] = gameIdList[i];
					updateGameGroupIdList[i] = groupIdList[i];
					updateTimeList[i] = timeList[i];
				}
			}

			updateGameIdList[0] = String.valueOf(gameId);
			updateGameGroupIdList[0] = String.valueOf(groupId);
			updateTimeList[0] = String.valueOf(System.currentTimeMillis());
		}
		else if (gameIdList.length >= 10)
		{

			updateGameIdList = new String[10];
			updateGameGroupIdList = new String[10];
			updateTimeList = new String[10];

			for (int i = gameIdList.length - 1; i >= 1; i--)
			{
				updateGameIdList[i] = gameIdList[i - 1];
				updateGameGroupIdList[i] = groupIdList[i - 1];
				updateTimeList[i] = timeList[i - 1];
			}

			updateGameIdList[0] = String.valueOf(gameId);
			updateGameGroupIdList[0] = String.valueOf(groupId);
			updateTimeList[0] = String.valueOf(System.currentTimeMillis());
		}
		else if (TextUtils.isEmpty(ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST)))
		{
			updateGameIdList = new String[1];
			updateGameGroupIdList = new String[1];
			updateTimeList = new String[1];

			updateGameIdList[0] = String.valueOf(gameId);
			updateGameGroupIdList[0] = String.valueOf(groupId);
			updateTimeList[0] = String.valueOf(System.currentTimeMillis());
		}
		else
		{
			updateGameIdList = new String[gameIdList.length + 1];
			updateGameGroupIdList = new String[gameIdList.length + 1];
			updateTimeList = new String[gameIdList.length + 1];

			updateGameIdList[0] = String.valueOf(gameId);
			updateGameGroupIdList[0] = String.valueOf(groupId);
			updateTimeList[0] = String.valueOf(System.currentTimeMillis());

			for (int i = 0; i < gameIdList.length; i++)
			{
				updateGameIdList[i + 1] = gameIdList[i];
				updateGameGroupIdList[i + 1] = groupIdList[i];
				updateTimeList[i + 1] = timeList[i];
			}
		}

		// The three arrays are joined with commas in the same order, which keeps them lined up by
		// position.
		updateRecentPlayedList = updateGameIdList[0];
		updateFavoriteGameGroupList = updateGameGroupIdList[0];
		updateRecentPlayedTimeList = updateTimeList[0];
		for (int i = 1; i < updateGameIdList.length; i++)
		{
			updateRecentPlayedList += "," + updateGameIdList[i];
			updateFavoriteGameGroupList += "," + updateGameGroupIdList[i];
			updateRecentPlayedTimeList += "," + updateTimeList[i];
		}

		ModelHelper.setString(GlobalModel.GameFields.FAVORITE_LIST, updateRecentPlayedList);
		ModelHelper.setString(GlobalModel.GameFields.FAVORITE_LIST_GROUP, updateFavoriteGameGroupList);
		ModelHelper.setString(GlobalModel.GameFields.FAVORITE_LIST_TIME,
			updateRecentPlayedTimeList);

	}

	public static void init()
	{
		if (instance == null)
			instance = new FavoriteGameManager();
		else
			Logger.warn("MyFavoriteListManager has already been created.");
	}

	/**
	 * Only runs after init, and only when both GameMenuManager lookups return -1. Type-19-only ids
	 * are ignored, and any other id is normalized before it is recorded.
	 */
	public static void addFavorite(int type5GameId, int groupId)
	{
		if (instance != null && GameMenuManager.getInstance().indexOfItem(type5GameId, groupId) == -1 && GameMenuManager.getInstance().indexOfVariant(type5GameId) == -1)
		{
		    if(GameIconMapping.isType19Only(type5GameId))
		        return;
			int type2GameId = GameIconMapping.normalizeGameId(type5GameId);
            // fish games are recorded as the fish lobby game (1272), except when played from group 22
            if (FishLobbyDataManager.getInstance().isFishGame(type2GameId))
            {
                if(groupId != 22)
                    toggleFavorite(1272);
            }else
            {
                toggleFavorite(type2GameId);
            }
		}
	}

	public static List<GameInfo> getFavorites()
	{
		// Before init, or after release, callers get a new empty list.
		if (instance == null) return new ArrayList<GameInfo>();

		return instance.favoritesView();
	}

	public static void release()
	{
		// After release, the next init rebuilds the list from the stored strings.
		if (instance != null)
		{
			instance.favorites.clear();
			instance = null;
		}
	}

	/**
	 * Keeps the first favorites.size() entries of each stored list, in stored order, and writes
	 * them back joined with commas.
	 */
	private void persistFavorites()
	{
		String[] gameIdList = ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST).split(",");
		String[] groupIdList = ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST_GROUP).split(",");
		String[] timeList = ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST_TIME).split(",");

		String[] updateGameIdList = new String[favorites.size()];
		String[] updateGameGroupIdList = new String[favorites.size()];
		String[] updateTimeList = new String[favorites.size()];

		for (int i = 0; i < updateGameIdList.length; i++)
		{
			updateGameIdList[i] = gameIdList[i];
			updateGameGroupIdList[i] = groupIdList[i];
			updateTimeList[i] = timeList[i];
		}

		String updateRecentPlayedList = "";
		String updateFavoriteGameGroupList = "";
		String updateRecentPlayedTimeList = "";
		if (updateGameIdList.length > 0)
		{
			updateRecentPlayedList = updateGameIdList[0];
			updateFavoriteGameGroupList = updateGameGroupIdList[0];
			updateRecentPlayedTimeList = updateTimeList[0];
			for (int i = 1; i < updateGameIdList.length; i++)
			{
				updateRecentPlayedList += "," + updateGameIdList[i];
				updateFavoriteGameGroupList += "," + updateGameGroupIdList[i];
				updateRecentPlayedTimeList += "," + updateTimeList[i];
			}
		}

		ModelHelper.setString(GlobalModel.GameFields.FAVORITE_LIST, updateRecentPlayedList);
		ModelHelper.setString(GlobalModel.GameFields.FAVORITE_LIST_GROUP, updateFavoriteGameGroupList);
		ModelHelper.setString(GlobalModel.GameFields.FAVORITE_LIST_TIME,
			updateRecentPlayedTimeList);
	}

	/**
	 * Resolves the id to a menu item through indexOfGame and records that item's own gameId and
	 * groupId, so the stored pair matches a menu entry. Ids that are not in the menu are ignored.
	 * It uses instance directly, so only addFavorite calls it, after its null check.
	 */
	private static void toggleFavorite(int gameId)
	{
		int index = GameMenuManager.getInstance().indexOfGame(gameId);
		if (index == -1) return;
		GameMenuItem item = GameMenuManager.getInstance().getMenuItems().get(index);

		instance.recordFavorite(item.gameId, item.groupId);
		instance.reloadFavorites();
	}

	/**
	 * Rebuilds the list in three steps: stored entries still in the menu, then flagged filler up
	 * to the limit, then a cap of 10 with pinned games reordered.
	 */
	private void reloadFavorites()
	{
		favorites.clear();

		if (!TextUtils.isEmpty(ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST)))
		{
			String[] gameIdList = ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST).split(",");
			String[] groupIdList = ModelHelper.getString(GlobalModel.GameFields.FAVORITE_LIST_GROUP).split(",");
			for (int i = 0; i < gameIdList.length; i++)
			{
				GameMenuItem item = GameMenuManager.getInstance().getItem(Integer.parseInt(gameIdList[i]), Integer.parseInt(groupIdList[i]));
				// Stored entries with no menu item or no gameInfo are skipped here but stay in the
				// stored strings.
				if (item != null && item.gameInfo != null) favorites.add(item.gameInfo);
			}
		}

		if (favorites.size() < 10)
		{
			List<GameInfo> list = collectFlaggedGames();
			int index = 0;
			// i and index move together, so at most the first 10 flagged games are looked at. A
			// game with the same gameId and groupId as one already listed is skipped.
			for (int i = 0; i < 10 && index < list.size(); i++, index++)
			{
				boolean exists = false;
				for (GameInfo info : favorites)
					if (info.gameId == list.get(index).gameId && info.groupId == list.get(index).groupId)
					{
						exists = true;
						break;
					}
				if (!exists) favorites.add(list.get(index));
			}
		}

		List<GameInfo> tempList = new ArrayList<GameInfo>();
		if (favorites.size() > 10)
			tempList.addAll(favorites.subList(0, 10));
		else
			tempList.addAll(favorites);

		favorites.clear();
		// Each pinned game is inserted at index 0, so pinned games come first in reverse of their
		// earlier order. For example, P1,X,P2 becomes P2,P1,X.
		for (int i = 0; i < tempList.size(); i++)
			if (GameFlagHelper.isPinned(tempList.get(i).gameFlag))
				favorites.add(0, tempList.get(i));
			else
				favorites.add(tempList.get(i));
	}

	/**
	 * Highlighted menu games come first and then featured games that are not highlighted, each
	 * group in menu order. No item is added twice.
	 */
	public List<GameInfo> collectFlaggedGames()
	{
		List<GameInfo> infos = new ArrayList<GameInfo>();

		Iterator<GameMenuItem> iter = GameMenuManager.getInstance().getMenuItems().iterator();

		GameMenuItem item = null;
		while (iter.hasNext())
		{
			item = iter.next();
			if (GameFlagHelper.isHighlighted(item.gameFlag)) infos.add(item.gameInfo);
		}

		iter = GameMenuManager.getInstance().getMenuItems().iterator();
		while (iter.hasNext())
		{
			item = iter.next();
			if (GameFlagHelper.isFeatured(item.gameFlag) && !GameFlagHelper.isHighlighted(item.gameFlag)) infos.add(item.gameInfo);
		}

		return infos;
	}

	private List<GameInfo> favoritesView()
	{
		// The view is backed by the live list, so it shows later reloads but cannot be changed by
		// callers.
		return Collections.unmodifiableList(favorites);
	}
}
