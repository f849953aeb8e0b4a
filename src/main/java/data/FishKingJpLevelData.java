/*
 * Fills a caller-supplied result with the jackpot's three levels, kept as the text the reply
 * sends. Only "Code" is required; a missing level or message becomes "".
 */
package data;

import org.json.JSONException;
import org.json.JSONObject;

/** GetFishKingEX1WL.ashx: the fish king jackpot levels. */
public final class FishKingJpLevelData {
    private FishKingJpLevelData() {
    }

    public static class FishKingJpLevelResult {
        public int code;
        public String message = "";
        public String level1 = "";
        public String level2 = "";
        public String level3 = "";
    }

    static void read(JSONObject json, FishKingJpLevelResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.level1 = json.optString("Level1");
        r.level2 = json.optString("Level2");
        r.level3 = json.optString("Level3");
    }

    /**
     * Delegates to read, which throws JSONException when "Code" is absent.
     */
    public static void parse(JSONObject json, FishKingJpLevelResult result) throws JSONException {
        read(json, result);
    }
}
