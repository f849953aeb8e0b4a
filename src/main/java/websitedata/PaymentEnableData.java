package websitedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** PaymentEnable.ashx: whether a payment type is open to the member. */
public final class PaymentEnableData {
    private PaymentEnableData() {
    }

    public static class Result {
        public int code;
        public String message = "";
        public boolean enabled;
        /** The payment ways the bank lists. */
        public List<PaymentItem> paymentList = new ArrayList<>();
    }

    public static class PaymentItem {
        public int type;
        public String title = "";
        public String url = "";
        /** 2: under maintenance. */
        public int maintenance;
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.enabled = json.optBoolean("Enabled");
        JSONArray list = json.optJSONArray("PaymentList");
        r.paymentList.clear();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject row = list.getJSONObject(i);
            PaymentItem item = new PaymentItem();
            item.type = row.optInt("Type");
            item.title = row.optString("Title");
            item.url = row.optString("Url");
            item.maintenance = row.optInt("Maintenance");
            r.paymentList.add(item);
        }
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }

    public static void putParams(Map<String, ? super String> params, int paymentType) {
        params.put("PaymentType", String.valueOf(paymentType));
    }
}
