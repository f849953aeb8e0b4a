package websitedata;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** api/Message/PrivateMessage (slot 6): sends private messages; code and message. */
public final class PrivateMessageData {
    private PrivateMessageData() {
    }

    public static class Result {
        public int code;
        public String message = "";
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }

    public static void putParams(Map<String, ? super String> params, List<JSONObject> messages) {
        params.put("Messages", new org.json.JSONArray(messages).toString());
    }
}
