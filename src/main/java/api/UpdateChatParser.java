/*
 * Builds the parameters for storing one chat message and reads the reply's code, message text,
 * stored message id and time.
 */
package api;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** UpdateChat.ashx: a chat message to store; the reply names the stored message. */
public final class UpdateChatParser {
    private UpdateChatParser() {
    }

    public static class ChatUpdate {
        public int code;
        public String message = "";
        public String messageId = "";
        public long time;
    }

    static void read(JSONObject json, ChatUpdate r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.messageId = json.optString("MessageID");
        // Time is read as a long and kept as given; a missing value reads as 0.
        r.time = json.optLong("Time");
    }

    public static void parse(JSONObject json, ChatUpdate result) throws JSONException {
        read(json, result);
    }

    /**
     * Each argument is stored as text: a null string such as an absent extraData goes in as
     * "null", and existing values for these keys are replaced.
     */
    public static void putParams(Map<String, ? super String> params, String sessionId, String message, int messageType, String extraData, String extraInfo) {
        params.put("SessionID", String.valueOf(sessionId));
        params.put("Message", String.valueOf(message));
        params.put("MessageType", String.valueOf(messageType));
        params.put("ExtraData", String.valueOf(extraData));
        params.put("ExtraInfo", String.valueOf(extraInfo));
    }
}
