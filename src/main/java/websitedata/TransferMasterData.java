package websitedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** TransferMaster.ashx: the member's transfers (decrypted). */
public final class TransferMasterData {
    private TransferMasterData() {
    }

    public static class TransferRecord {
        public int serial;
        public int type;
        /** "1": waits for the member to accept it. */
        public String status = "";
        /** The transfer's step as the transfer push names it (transfer_step). */
        public int step;
        public double points;
        public String senderNickname = "";
        public String receiverNickname = "";
        public String time = "";
        public String memo = "";
    }

    static void read(JSONObject json, TransferRecord r) throws JSONException {
        r.serial = json.optInt("TransferNo");
        r.type = json.optInt("Type");
        r.status = json.optString("Status");
        r.step = json.optInt("Step");
        r.points = json.optDouble("Points", 0);
        r.senderNickname = json.optString("FromNickName");
        r.receiverNickname = json.optString("ToNickName");
        r.time = json.optString("Time");
        r.memo = json.optString("Memo");
    }

    public static class Result {
        public int masterCount;
        public List<TransferRecord> records = new ArrayList<>();
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.masterCount = json.optInt("MasterCount");
        JSONArray recordsArray = json.optJSONArray("Records");
        r.records.clear();
        for (int i = 0; recordsArray != null && i < recordsArray.length(); i++) {
            TransferRecord item = new TransferRecord();
            read(recordsArray.getJSONObject(i), item);
            r.records.add(item);
        }
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }

    public static void putParams(Map<String, ? super String> params, boolean includeAll, int masterType, int masterStatus, int masterCount) {
        params.put("IncludeAll", String.valueOf(includeAll));
        params.put("MasterType", String.valueOf(masterType));
        params.put("MasterStatus", String.valueOf(masterStatus));
        params.put("MasterCount", String.valueOf(masterCount));
    }
}
