/*
 * Builds the transfer request's target, amount and type parameters and reads the reply's Code and
 * Message.
 */
package api;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** MemberTransfer.ashx: a point transfer to another member; code and message. */
public final class MemberTransferResponse {
    private MemberTransferResponse() {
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

    public static void addParams(Map<String, ? super String> params, String targetAccount, double amount, int transferType) {
        params.put("TargetAccount", String.valueOf(targetAccount));
        // String.valueOf(double) formats the amount, so 100 becomes "100.0", and amounts of ten
        // million or more use exponent form such as "1.0E7".
        params.put("Amount", String.valueOf(amount));
        params.put("TransferType", String.valueOf(transferType));
    }
}
