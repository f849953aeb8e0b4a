/*
 * Builds the parameters that confirm or reject a pending transfer, and reads the outcome: the
 * amount, whether it was confirmed, and a message.
 */
package api;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** TransferConfirm.ashx: confirms (or rejects) a pending transfer. */
public final class TransferConfirmApi {
    private TransferConfirmApi() {
    }

    public static class TransferConfirmResult {
        public int amount;
        public boolean confirmed;
        public String message = "";
    }

    /**
     * No key is required, and a reply missing Confirmed reads as false, the same as a rejection.
     */
    static void read(JSONObject json, TransferConfirmResult r) throws JSONException {
        r.amount = json.optInt("Amount");
        r.confirmed = json.optBoolean("Confirmed");
        r.message = json.optString("Message");
    }

    public static void parse(JSONObject json, TransferConfirmResult result) throws JSONException {
        read(json, result);
    }

    public static void fillParams(Map<String, ? super String> params, int transferId, int action, String password, double amount) {
        params.put("TransferID", String.valueOf(transferId));
        params.put("Action", String.valueOf(action));
        params.put("Password", String.valueOf(password));
        // The amount is a double sent as String.valueOf text, so 50 becomes "50.0", while the
        // reply's Amount is read back as an int.
        params.put("Amount", String.valueOf(amount));
    }
}
