/*
 * Reads the int MemberLevel from a JSON object response; malformed JSON, or a missing or non-int
 * field, prints the error and returns 0.
 */
package data.json;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

public final class MemberLevelParser {
  public static int parseMemberLevel(byte[] response) {
    int memberLevel = 0;
    try {
      JSONObject memberJO = new JSONObject(new String(response));
      Logger.debug("GetLevelData: " + memberJO.toString());
      memberLevel = memberJO.getInt("MemberLevel");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return memberLevel;
  }
}
