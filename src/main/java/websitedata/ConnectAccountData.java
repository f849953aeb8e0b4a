package websitedata;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** ConnectAccount.ashx: links another account (name, password) to the member; code and message. */
public final class ConnectAccountData {
    private ConnectAccountData() {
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

    public static void putParams(Map<String, ? super String> params, String accountName, String accountPassword) {
        params.put("AccountName", String.valueOf(accountName));
        params.put("AccountPassword", String.valueOf(accountPassword));
    }
}
