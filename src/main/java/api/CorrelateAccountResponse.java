package api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** MemberMobileGroupList.ashx: the accounts correlated with the member's phone. */
public final class CorrelateAccountResponse {
    private CorrelateAccountResponse() {
    }

    public static class Account {
        public int memberId;
        public String account = "";
        public String nickname = "";
    }

    static void read(JSONObject json, Account r) throws JSONException {
        r.memberId = json.optInt("MemberID");
        r.account = json.optString("Account");
        r.nickname = json.optString("NickName");
    }

    public static class Data {
        public int code;
        public String message = "";
        public List<Account> accounts = new ArrayList<>();
    }

    static void read(JSONObject json, Data r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        JSONArray accountsArray = json.optJSONArray("Accounts");
        r.accounts.clear();
        for (int i = 0; accountsArray != null && i < accountsArray.length(); i++) {
            Account item = new Account();
            read(accountsArray.getJSONObject(i), item);
            r.accounts.add(item);
        }
    }

    public static void parse(JSONObject json, Data result) throws JSONException {
        read(json, result);
    }
}
