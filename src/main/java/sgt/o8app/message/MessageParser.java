package sgt.o8app.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the status part of a chat message's JSON body: "status" (0 = a normal message, else an
 * error the chat server reports back) and its "extra" details.
 */
public class MessageParser {
    public static class ParseResult {
        public int statusCode = 0;
        public JSONObject extra = null;
    }

    /** A body that is not JSON gives status -1. */
    public static ParseResult parse(String body) {
        ParseResult result = new ParseResult();
        try {
            JSONObject json = new JSONObject(body);
            result.statusCode = json.optInt("status", 0);
            result.extra = json.optJSONObject("extra");
        } catch (JSONException | NullPointerException e) {
            result.statusCode = -1;
        }
        return result;
    }
}
