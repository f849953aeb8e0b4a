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

    public static void fillParameters(Map<String, ? super String> params, String name, String email, String phone, int gender, String birthday, String zoneId, String address, String addressExtra, String tel, String receiptType) {
        params.put("Name", String.valueOf(name));
        params.put("Email", String.valueOf(email));
        params.put("Phone", String.valueOf(phone));
        params.put("Gender", String.valueOf(gender));
        params.put("Birthday", String.valueOf(birthday));
        params.put("ZoneID", String.valueOf(zoneId));
        params.put("Address", String.valueOf(address));
        params.put("AddressExtra", String.valueOf(addressExtra));
        params.put("Tel", String.valueOf(tel));
        params.put("ReceiptType", String.valueOf(receiptType));
    }
}
