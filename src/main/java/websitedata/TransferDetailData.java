package websitedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** TransferDetail.ashx: the lines of a transfer's detail (decrypted JSON array). */
public final class TransferDetailData {
    private TransferDetailData() {
    }

    public static class TransferDetailItem {
        public String title = "";
        public String value = "";
        public String time = "";
        public String memo = "";
    }

    static void read(JSONObject json, TransferDetailItem r) throws JSONException {
        r.title = json.optString("Title");
        r.value = json.optString("Value");
        r.time = json.optString("Time");
        r.memo = json.optString("Memo");
    }

    public static List<TransferDetailItem> parse(JSONArray array) throws JSONException {
        List<TransferDetailItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            TransferDetailItem item = new TransferDetailItem();
            read(array.getJSONObject(i), item);
            list.add(item);
        }
        return list;
    }

    public static void putParams(Map<String, ? super String> params, int transferType) {
        params.put("TransferType", String.valueOf(transferType));
    }
}
