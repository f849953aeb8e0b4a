/*
 * Parses a JSON array of maintenance entries into MaintainGame objects and appends them to the
 * caller's list. Each element needs int GameID, GroupID and GameCountDown and a long
 * GameStartTime. The first bad element stops the loop, entries added before it stay in the list,
 * and the error is only printed.
 */
package data.json;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

import sgt.utils.website.model.MaintainGame;

public final class MaintainParser {
  public static void parseMaintainGames(byte[] response, List<MaintainGame> targetGameList) {
    try {
      JSONArray jsonGroups = new JSONArray(new String(response));
      int len = jsonGroups.length();
      Logger.debug("MaintainNotification: " + jsonGroups.toString());

      for (int i = 0; i < len; ++i) {
        JSONObject jsonOneGame = jsonGroups.getJSONObject(i);

        MaintainGame maintainGame = new MaintainGame();
        maintainGame.gameId = jsonOneGame.getInt("GameID");
        maintainGame.groupId = jsonOneGame.getInt("GroupID");
        maintainGame.gameCountDown = jsonOneGame.getInt("GameCountDown");
        maintainGame.gameStartTime = jsonOneGame.getLong("GameStartTime");
        targetGameList.add(maintainGame);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
