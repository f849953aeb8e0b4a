/*
 * Reads whether the newcomer's first purchase offer applies, taking the answer from the reply's
 * Code and Message.
 */
package api;

import org.json.JSONException;
import org.json.JSONObject;

/** GetNewHandFirstOrder.ashx: whether the newcomer's first purchase offer applies. */
public final class NewHandFirstOrderParser {
    private NewHandFirstOrderParser() {
    }

    public static class NewHandFirstOrder {
        public int result;
        public String message = "";
    }

    static void read(JSONObject json, NewHandFirstOrder r) throws JSONException {
        // The field named result holds the reply's Code, which must be present or JSONException is
        // thrown.
        r.result = json.getInt("Code");
        r.message = json.optString("Message");
    }

    public static void parse(JSONObject json, NewHandFirstOrder result) throws JSONException {
        read(json, result);
    }
}
