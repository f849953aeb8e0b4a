package websitedata;

import org.json.JSONException;
import org.json.JSONObject;

/** GetMemberTransferFreezePoints.ashx: the member's points frozen by pending transfers. */
public final class MemberTransferFreezePointsData {
    private MemberTransferFreezePointsData() {
    }

    public static class Result {
        public int code;
        public String message = "";
        public long freezePoints;
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.freezePoints = json.optLong("FreezePoints");
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }
}
