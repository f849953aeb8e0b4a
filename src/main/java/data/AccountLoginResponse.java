/*
 * Parses the Authenticate reply into an AuthenticateResponse the caller supplies. Only "Code" is
 * required; every other field falls back to 0 or "" when absent. Accounts are appended to the
 * existing list and never cleared, so reusing one result object keeps the accounts from earlier
 * parses.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Authenticate.ashx: whether the SMS code was right, and the accounts bound to the phone, each with a session token to log in with. */
public final class AccountLoginResponse {
    private AccountLoginResponse() {
    }

    public static class AccountInfo {
        public int accountType;
        public String phoneNumber = "";
        public String userName = "";
        public String avatarUrl = "";
        public String sessionToken = "";
    }

    public static class AuthenticateResponse {
        public int code;
        public String message = "";
        public List<AccountInfo> accounts = new ArrayList<>();
    }

    /**
     * Throws JSONException at once if "Code" is missing or not a number. A missing "Accounts"
     * array leaves the list untouched. A non-object entry throws partway through, leaving the
     * accounts read before it.
     */
    public static void parse(JSONObject json, AuthenticateResponse r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        JSONArray list = json.optJSONArray("Accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            AccountInfo info = new AccountInfo();
            info.accountType = item.optInt("AccountType");
            // The phone number comes from the "Account" key, not a phone-specific key.
            info.phoneNumber = item.optString("Account");
            info.userName = item.optString("NickName");
            info.avatarUrl = item.optString("AvatarUrl");
            info.sessionToken = item.optString("SessionToken");
            r.accounts.add(info);
        }
    }
}
