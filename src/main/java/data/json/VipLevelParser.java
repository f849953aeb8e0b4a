/*
 * Turns the VipLevel int from a JSON response into a display name stored in the caller's holder.
 */
package data.json;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

public final class VipLevelParser {
  public static final class VipLevelHolder {
    public String levelName;
  }

  /**
   * On bad JSON or a missing VipLevel, the holder keeps its previous levelName.
   */
  public static void parseVipLevel(byte[] response, VipLevelHolder targetVipLevelHolder) {
    try {
      JSONObject vipLevelJO = new JSONObject(new String(response));
      Logger.debug("VipLevel: " + vipLevelJO.toString());
      targetVipLevelHolder.levelName = vipLevelName(vipLevelJO.getInt("VipLevel"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Levels 2 to 6 map to fixed names. Level 1 and any value outside 1 to 6 leave the name empty,
   * so 1, 0 and 7 all return an empty string.
   */
  public static String vipLevelName(int level) {
    String name = "";

    switch (level) {
      case 1:
        break;
      case 2:
        name = "銀卡";
        break;
      case 3:
        name = "金卡";
        break;
      case 4:
        name = "白金卡";
        break;
      case 5:
        name = "鑽石卡";
        break;
      case 6:
        name = "黑卡";
        break;
    }

    return name;
  }
}
