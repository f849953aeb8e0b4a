package protocol;

import org.json.JSONException;
import org.json.JSONObject;

/** SearchSingleMemberDetail.ashx: one member's detail. */
public final class SingleMemberModel {
    private SingleMemberModel() {
    }

    public static class SingleMemberDetail {
        public int memberId;
        public String account = "";
        public String nickname = "";
        public String avatarUrl = "";
        public int vipLevel;
        public String description = "";
        /** 1: a transfer to this member may go on; else message says why not. */
        public int result;
        public String message = "";
        public String transDate = "";
        public double transPoint;
    }

    static void read(JSONObject json, SingleMemberDetail r) throws JSONException {
        r.memberId = json.optInt("MemberID");
        r.account = json.optString("Account");
        r.nickname = json.optString("NickName");
        r.avatarUrl = json.optString("AvatarUrl");
        r.vipLevel = json.optInt("VipLevel");
        r.description = json.optString("Description");
        r.result = json.optInt("Result");
        r.message = json.optString("Message");
        r.transDate = json.optString("TransDate");
        r.transPoint = json.optDouble("TransPoint", 0);
    }

    public static void parseResponse(JSONObject json, SingleMemberDetail result) throws JSONException {
        read(json, result);
    }
}
