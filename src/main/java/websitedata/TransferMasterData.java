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
        public String transferNo = "";
        public int type;
        public int status;
        public long points;
        public String fromNickname = "";
        public String toNickname = "";
        public String time = "";
        public String memo = "";
    }

    static void read(JSONObject json, TransferRecord r) throws JSONException {
        r.transferNo = json.optString("TransferNo");
        r.type = json.optInt("Type");
        r.status = json.optInt("Status");
        r.points = json.optLong("Points");
        r.fromNickname = json.optString("FromNickName");
        r.toNickname = json.optString("ToNickName");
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
