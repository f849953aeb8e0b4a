package websitedata;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Event/GetData/ChannelStoredGift/GetEventData.ashx (slot 8): the stored-value gift event of a channel. */
public final class EventData {
    private EventData() {
    }

    public static class Result {
        public int code;
        public String message = "";
        public int status;
        public String eventUrl = "";
        public String imageUrl = "";
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.status = json.optInt("Status");
        r.eventUrl = json.optString("EventUrl");
        r.imageUrl = json.optString("ImageUrl");
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }

    public static void putParams(Map<String, ? super String> params, String channelName) {
        params.put("ChannelName", String.valueOf(channelName));
    }
}
