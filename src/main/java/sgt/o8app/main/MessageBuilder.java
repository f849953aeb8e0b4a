package sgt.o8app.main;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON messages between GameActivity and the native game: {"MessageID": id, "Data": ...}, Data
 * being an object or an array.
 */
public final class MessageBuilder {
    private static final String ID = "MessageID";
    private static final String DATA = "Data";

    private MessageBuilder() {
    }

    public static String build(int messageId, JSONObject data) {
        return wrap(messageId, data);
    }

    public static String buildArray(int messageId, JSONArray data) {
        return wrap(messageId, data);
    }

    /** The message's id, or -1 when it is not a message. */
    public static int getMessageId(String message) {
        try {
            return new JSONObject(message).getInt(ID);
        } catch (JSONException e) {
            return -1;
        }
    }

    /** The message's Data object, or null when it has none. */
    public static JSONObject parse(String message) {
        try {
            return new JSONObject(message).getJSONObject(DATA);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Message 1011: a recorded voice message's upload result (state 0 not recorded, 1 uploaded, 2 upload failed). */
    public static JSONObject voiceResult(String url, int state, int duration) {
        return object(new Object[]{"VoiceData", url, "State", state, "Duration", duration});
    }

    /** Message 10: asks the game to exit, with a message and whether it is for an error. */
    public static JSONObject exitData(String message, boolean isError) {
        return object(new Object[]{"Message", message, "IsError", isError});
    }

    /** Message 1012: voice playback started (0) or ended (1). */
    public static JSONObject playState(int state) {
        return object(new Object[]{"State", state});
    }

    private static String wrap(int messageId, Object data) {
        return object(new Object[]{ID, messageId, DATA, data}).toString();
    }

    private static JSONObject object(Object[] pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
