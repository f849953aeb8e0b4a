/*
 * Parses two replies about the accounts tied to the member's phone. Data holds the account list,
 * built by reading each element of Accounts into a new Account. Result holds whether the correlate
 * tab shows and the merge level. Both parse overloads fill an object the caller passes in, and the
 * object's type picks the overload.
 */
package api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MemberMobileGroupList.ashx: the accounts correlated with the member's phone; CorrelateAccount.ashx:
 * whether the member may correlate accounts (Result).
 */
public final class CorrelateAccountResponse {
    private CorrelateAccountResponse() {
    }

    public static class Account {
        public int memberId;
        public String account = "";
        public String nickname = "";
        public long point;
        public boolean isMain;
        public String cardType = "";
        public String levelName = "";
    }

    /**
     * Every key here is optional, so a sparse account row still parses, with 0, false or an empty
     * string in place of each missing value.
     */
    static void read(JSONObject json, Account r) throws JSONException {
        r.memberId = json.optInt("MemberID");
        r.account = json.optString("Account");
        r.nickname = json.optString("NickName");
        r.point = json.optLong("Point");
        r.isMain = json.optBoolean("IsMain");
        r.cardType = json.optString("CardType");
        r.levelName = json.optString("LevelName");
    }

    public static class Data {
        public int code;
        public String message = "";
        public List<Account> accountList = new ArrayList<>();
    }

    static void read(JSONObject json, Data r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        JSONArray accountsArray = json.optJSONArray("Accounts");
        // Clearing first lets one Data be reused across calls without keeping accounts from an
        // earlier reply; a missing Accounts array leaves the list empty.
        r.accountList.clear();
        for (int i = 0; accountsArray != null && i < accountsArray.length(); i++) {
            Account item = new Account();
            read(accountsArray.getJSONObject(i), item);
            r.accountList.add(item);
        }
    }

    public static void parse(JSONObject json, Data result) throws JSONException {
        read(json, result);
    }

    public static class Result {
        public int code;
        /** Whether the correlate tab is shown. */
        public boolean show;
        /** 1: may add an account; 2: level too low; 3: only the main account may add. */
        public int mergeLevel;
    }

    /**
     * Only Code is required here. A missing MergeLevel reads as 0, which is none of the three
     * levels listed on the field.
     */
    public static void parse(JSONObject json, Result result) throws JSONException {
        result.code = json.getInt("Code");
        result.show = json.optBoolean("Show");
        result.mergeLevel = json.optInt("MergeLevel");
    }
}
