package protocol;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** ImportFriendList.ashx: friends imported from the phone's contacts; result code and message. */
public final class FriendListModel {
    private FriendListModel() {
    }

    public static class FriendEntry {
        public String name = "";
        public String phone = "";
        /** The kind of number (3: mobile). */
        public int type;
    }

    static void read(JSONObject json, FriendEntry r) throws JSONException {
        r.name = json.optString("Name");
        r.phone = json.optString("Phone");
    }

    public static class FriendListResult {
        public int resultCode;
        public String resultMessage = "";
    }

    static void read(JSONObject json, FriendListResult r) throws JSONException {
        r.resultCode = json.getInt("Code");
        r.resultMessage = json.optString("Message");
    }

    public static void parseResponse(JSONObject json, FriendListResult result) throws JSONException {
        read(json, result);
    }

    public static void fillParameters(Map<String, ? super String> params, List<FriendEntry> friends) {
        org.json.JSONArray array = new org.json.JSONArray();
        for (FriendEntry f : friends) {
            JSONObject o = new JSONObject();
            try {
                o.put("Name", f.name).put("Phone", f.phone).put("Type", f.type);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            array.put(o);
        }
        params.put("Friends", array.toString());
    }
}
