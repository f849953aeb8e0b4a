/*
 * Sends two string values to the puzzle flag request and reads the reply's code and message into a
 * CapyPuzzleResult, with parseResponse handing off to read.
 */
package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** IsCAPYPuzzleFlag.ashx: the puzzle event flag (result code, message). */
public final class CapyPuzzleModel {
    private CapyPuzzleModel() {
    }

    public static class CapyPuzzleResult {
        public int resultCode;
        public String resultMessage = "";
    }

    /**
     * Code is required: getInt throws JSONException when it is absent or not numeric. A missing
     * Message becomes "".
     */
    static void read(JSONObject json, CapyPuzzleResult r) throws JSONException {
        r.resultCode = json.getInt("Code");
        r.resultMessage = json.optString("Message");
    }

    public static void parseResponse(JSONObject json, CapyPuzzleResult result) throws JSONException {
        read(json, result);
    }

    /**
     * String.valueOf turns a null value into the text "null" instead of leaving the parameter out.
     */
    public static void fillParameters(Map<String, ? super String> params, String value1, String value2) {
        params.put("Value1", String.valueOf(value1));
        params.put("Value2", String.valueOf(value2));
    }
}
