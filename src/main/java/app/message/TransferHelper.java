package app.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a TRANSFER_CONFIRM message: a point transfer between members, with its serial number,
 * the other member's nickname, status texts and state (1 query, 2 to confirm, 3 agreed, 4 and 5
 * done).
 */
public class TransferHelper {
    public static class TransferInfo {
        public String serialNo;
        public String nickname;
        public String status;
        public String statusContent;
        public int state;
    }

    /** Null when the body is not such JSON. */
    public static TransferInfo parse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            TransferInfo transfer = new TransferInfo();
            transfer.serialNo = json.optString("serial_no");
            transfer.nickname = json.optString("nickname");
            transfer.status = json.optString("status");
            transfer.statusContent = json.optString("status_content");
            transfer.state = json.optInt("state");
            return transfer;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
