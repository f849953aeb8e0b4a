/*
 * Reads the expression credit reply into a caller-supplied result. putParameters builds the
 * request's single parameter.
 */
package data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** ExpressionCredit.ashx: the chat expressions (stickers) the member may use. */
public final class ExpressionCreditData {
    private ExpressionCreditData() {
    }

    public static class ExpressionCreditResult {
        public int code;
        public String message = "";
        public int credit;
        public List<Integer> expressionIds = new ArrayList<>();
    }

    /**
     * "Code" is required. The id list is cleared before filling, so a reused result holds only
     * this reply's ids. A non-numeric id throws and leaves the ids read so far.
     */
    static void read(JSONObject json, ExpressionCreditResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.credit = json.optInt("Credit");
        JSONArray expressionIdsArray = json.optJSONArray("ExpressionIDs");
        r.expressionIds.clear();
        for (int i = 0; expressionIdsArray != null && i < expressionIdsArray.length(); i++) {
            r.expressionIds.add(expressionIdsArray.getInt(i));
        }
    }

    public static void parse(JSONObject json, ExpressionCreditResult result) throws JSONException {
        read(json, result);
    }

    /**
     * Writes the type as a decimal string under "Type", replacing any earlier Type value; for
     * example, 2 gives "2".
     */
    public static void putParameters(Map<String, ? super String> params, int type) {
        params.put("Type", String.valueOf(type));
    }
}
