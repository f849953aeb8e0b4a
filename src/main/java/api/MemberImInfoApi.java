/*
 * Reads the member's chat counters into an object the caller supplies: sent and maximum counts for
 * private, one-on-one and sub chats, plus the time they were last reset.
 */
package api;

import org.json.JSONException;
import org.json.JSONObject;

/** GetMemberTalkCount.ashx: the member's chat (IM) counts. */
public final class MemberImInfoApi {
    private MemberImInfoApi() {
    }

    public static class MemberImInfo {
        public int code;
        public String message = "";
        public int privateSentCount;
        public int privateMaxCount;
        public int oneOnOneSentCount;
        public int oneOnOneMaxCount;
        public int subSentCount;
        public int subMaxCount;
        /** When the counts were last reset, "yyyy/MM/dd HH:mm:ss". */
        public String updateTime = "";
    }

    /**
     * Only Code is required. Each missing counter reads as 0, so a reply without limits gives a
     * maximum of 0 rather than an error.
     */
    static void read(JSONObject json, MemberImInfo r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.privateSentCount = json.optInt("PrivateSentCount");
        r.privateMaxCount = json.optInt("PrivateMaxCount");
        r.oneOnOneSentCount = json.optInt("OneOnOneSentCount");
        r.oneOnOneMaxCount = json.optInt("OneOnOneMaxCount");
        r.subSentCount = json.optInt("SubSentCount");
        r.subMaxCount = json.optInt("SubMaxCount");
        // Kept as the server's text; nothing here parses it into a date.
        r.updateTime = json.optString("UpdateTime");
    }

    public static void parse(JSONObject json, MemberImInfo result) throws JSONException {
        read(json, result);
    }
}
