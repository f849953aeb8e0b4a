/*
 * Builds the SetMemberTalkCount request from a member id and three sent counts, and reads the Code
 * and Message reply into a result object. parse needs Code in the reply, because getInt throws
 * JSONException when it is absent.
 */
package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** SetMemberTalkCount.ashx: records the member's chat count; code and message. */
public final class SetMemberTalkCountData {
    private SetMemberTalkCountData() {
    }

    public static class SetMemberTalkCountResult {
        public int code;
        public String message = "";
    }

    static void read(JSONObject json, SetMemberTalkCountResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
    }

    public static void parse(JSONObject json, SetMemberTalkCountResult result) throws JSONException {
        read(json, result);
    }

    /**
     * Each count goes out as decimal text under its own key, e.g. privateCount 3 becomes
     * PrivateSentCount "3".
     */
    public static void buildParams(Map<String, ? super String> params, int memberId, int privateCount, int subCount,
            int oneOnOneCount) {
        params.put("MemberID", String.valueOf(memberId));
        params.put("PrivateSentCount", String.valueOf(privateCount));
        params.put("SubSentCount", String.valueOf(subCount));
        params.put("OneOnOneSentCount", String.valueOf(oneOnOneCount));
    }
}
