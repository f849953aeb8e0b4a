package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** EditMemberDetailData.ashx: the member's profile fields; the reply has a result code and message. */
public final class MemberDetailModel {
    private MemberDetailModel() {
    }

    public static class MemberDetailResult {
        public int resultCode;
        public String resultMessage = "";
    }

    static void read(JSONObject json, MemberDetailResult r) throws JSONException {
        r.resultCode = json.getInt("Code");
        r.resultMessage = json.optString("Message");
    }

    public static void parseResponse(JSONObject json, MemberDetailResult result) throws JSONException {
        read(json, result);
    }

    /**
     * The ten values in the order the callers pass them: the member page's nickname change (the first), the player
     * data (birthday, e-mail, receipt type, real name, phone, address and, tenth, its extra part, which it never sets)
     * and the invoice address (address, zone id). No caller fills the seventh and eighth; a value not changed is "",
     * "null" or -999.
     */
    public static void fillParameters(Map<String, ? super String> params, String nickname, String birthday, String email, int receiptType, String name, String phone, String gender, String tel, String address, String zoneId) {
        params.put("NickName", String.valueOf(nickname));
        params.put("Birthday", String.valueOf(birthday));
        params.put("Email", String.valueOf(email));
        params.put("ReceiptType", String.valueOf(receiptType));
        params.put("Name", String.valueOf(name));
        params.put("Phone", String.valueOf(phone));
        params.put("Gender", String.valueOf(gender));
        params.put("Tel", String.valueOf(tel));
        params.put("Address", String.valueOf(address));
        params.put("ZoneID", String.valueOf(zoneId));
    }
}
