/*
 * Reads a notification's command id and its video live state from JSON byte responses.
 */
package data.json;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

import sgt.utils.website.model.VideoLiveState;

public final class NotificationParser {
  /**
   * Returns true only when the response is a JSON object whose int CmdID equals cmdIDDesired; an
   * empty array, bad JSON or a missing CmdID all return false.
   */
  public static boolean isCmdId(byte[] response, int cmdIDDesired) {
    if (response.length == 0)
      return false;

    String json = new String(response);

    try {
      JSONObject jsonObject = new JSONObject(json);
      int cmdId = jsonObject.getInt("CmdID");

      return cmdId == cmdIDDesired;
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Needs a Data object holding an int OpenState; on any parse failure the target is left
   * unchanged.
   */
  public static void parseVideoLiveState(byte[] response, VideoLiveState targetVideoLiveState) {
    try {
      JSONObject jsonNotification = new JSONObject(new String(response));
      Logger.debug("LoadVideoLiveNotification: " + jsonNotification.toString());

      JSONObject jsonData = jsonNotification.getJSONObject("Data");

      targetVideoLiveState.openState = jsonData.getInt("OpenState");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
