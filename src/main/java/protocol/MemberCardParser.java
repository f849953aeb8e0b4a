package protocol;

import org.json.JSONException;
import org.json.JSONObject;

/** MemberCardDataNew2.ashx: the member's card (VIP) data, decrypted. */
public final class MemberCardParser {
    private MemberCardParser() {
    }

    public static class MemberCardData {
        public int code;
        public String message = "";
        public int vipLevel;
        public long vipPoints;
        public long nextLevelPoints;
        public String cardName = "";
        /** 1: the member may enter the black lobby. */
        public int blackLobbyState;
    }

    static void read(JSONObject json, MemberCardData r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.vipLevel = json.optInt("VipLevel");
        r.vipPoints = json.optLong("VipPoints");
        r.nextLevelPoints = json.optLong("NextLevelPoints");
        r.cardName = json.optString("CardName");
        r.blackLobbyState = json.optInt("BlackLobbyState");
    }

    public static void parse(JSONObject json, MemberCardData result) throws JSONException {
        read(json, result);
    }
}
