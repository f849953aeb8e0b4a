/*
 * Reads the reply's Code and Message into a new Result; a missing Code reads as 0 and a missing
 * Message as the empty string.
 */
package response;

import org.json.JSONObject;

/** Reply of ConnectFdsEventRequest. */
public class ConnectFdsData {
    public static class Result {
        public int resultCode;
        public String resultMessage;
    }

    public static Result parse(JSONObject json) {
        Result result = new Result();
        result.resultCode = json.optInt("Code");
        result.resultMessage = json.optString("Message");
        return result;
    }
}
