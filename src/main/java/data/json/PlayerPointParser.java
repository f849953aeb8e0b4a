/*
 * Copies five double fields from a JSON object response into the caller's PlayerPoints. Fields are
 * assigned in order, so if MGameLM is missing, point and uPoint are already updated while the
 * three limit fields keep their old values.
 */
package data.json;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

import sgt.utils.website.model.PlayerPoints;

public final class PlayerPointParser {
  public static void parsePlayerPoint(byte[] response, PlayerPoints targetPoints) {
    try {
      JSONObject jsonPlayerPoint = new JSONObject(new String(response));
      Logger.debug("PlayerPoint: " + jsonPlayerPoint.toString());

      targetPoints.point = jsonPlayerPoint.getDouble("Point");
      targetPoints.uPoint = jsonPlayerPoint.getDouble("UPoint");

      targetPoints.mGameLm = jsonPlayerPoint.getDouble("MGameLM");
      targetPoints.eGameLm = jsonPlayerPoint.getDouble("EGameLM");
      targetPoints.rGameLm = jsonPlayerPoint.getDouble("RGameLM");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
