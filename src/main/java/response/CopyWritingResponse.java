/*
 * Fills a given Result from the copy writing reply. Code is required, since getInt throws
 * JSONException when it is absent or not a number; Message and Content fall back to the empty
 * string.
 */
package response;

import org.json.JSONException;
import org.json.JSONObject;

/** GetCopyWriting.ashx: one explanation text, {"Code": 1 when found, "Message", "Content"}. */
public final class CopyWritingResponse {
    private CopyWritingResponse() {
    }

    public static class Result {
        public int code;
        public String message = "";
        public String content = "";
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        result.code = json.getInt("Code");
        result.message = json.optString("Message");
        result.content = json.optString("Content");
    }
}
