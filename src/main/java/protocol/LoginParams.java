/*
 * Builds the login form in one of two shapes, by account and password or by a saved token, and
 * reads the login reply into a LoginResult. Both builders send the same trailing client fields:
 * version, timestamp, client id, signature, OS version, channel and device id. They differ only in
 * the credential keys, and the token form carries no LoginType. parseResult delegates to read,
 * which requires Code and gives every other field a default.
 */
package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** AppLogin.ashx: the login form (account or token) and the (decrypted) login result. */
public final class LoginParams {
    private LoginParams() {
    }

    /**
     * memberId is kept as text here, while LobbyInitData reads its MemberID as an int.
     */
    public static class LoginResult {
        public int code;
        public String message = "";
        public String memberId = "";
        public String nickname = "";
        public String token = "";
        public String loginKey = "";
        public String primaryUrl = "";
        public String secondaryUrl = "";
        public int flag;
        public String username = "";
        public String sessionKey = "";
        public String salt = "";
        public int phoneBound;
        public int registered;
    }

    /**
     * A missing Code throws before anything is written. Other absent keys leave "" or 0, so a
     * reply of just {"Code":0} yields an empty token, empty URLs and zero flags.
     */
    static void read(JSONObject json, LoginResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.memberId = json.optString("MemberID");
        r.nickname = json.optString("NickName");
        r.token = json.optString("Token");
        r.loginKey = json.optString("LoginKey");
        r.primaryUrl = json.optString("PrimaryUrl");
        r.secondaryUrl = json.optString("SecondaryUrl");
        r.flag = json.optInt("Flag");
        r.username = json.optString("UserName");
        r.sessionKey = json.optString("SessionKey");
        r.salt = json.optString("Salt");
        r.phoneBound = json.optInt("PhoneBound");
        r.registered = json.optInt("Registered");
    }

    public static void parseResult(JSONObject json, LoginResult result) throws JSONException {
        read(json, result);
    }

    /**
     * Every value passes through String.valueOf, so a null argument is sent as the text "null"
     * instead of being omitted, and the timestamp is written as its decimal digits. Sign is taken
     * as given and not computed here.
     */
    public static void putAccountParams(Map<String, ? super String> params, String account, String password, int loginType, String appVersion, long timestamp, String clientId, String sign, String osVersion, String channelId, String deviceId) {
        params.put("Account", String.valueOf(account));
        params.put("Password", String.valueOf(password));
        params.put("LoginType", String.valueOf(loginType));
        params.put("AppVersion", String.valueOf(appVersion));
        params.put("TimeStamp", String.valueOf(timestamp));
        params.put("ClientID", String.valueOf(clientId));
        params.put("Sign", String.valueOf(sign));
        params.put("OSVersion", String.valueOf(osVersion));
        params.put("ChannelID", String.valueOf(channelId));
        params.put("DeviceIdV2", String.valueOf(deviceId));
    }

    /**
     * Carries the same keys as the account form, except that Token replaces Account, Password and
     * LoginType. A caller switching between the forms must not expect LoginType to be sent.
     */
    public static void putTokenParams(Map<String, ? super String> params, String token, String appVersion, long timestamp, String clientId, String sign, String osVersion, String channelId, String deviceId) {
        params.put("Token", String.valueOf(token));
        params.put("AppVersion", String.valueOf(appVersion));
        params.put("TimeStamp", String.valueOf(timestamp));
        params.put("ClientID", String.valueOf(clientId));
        params.put("Sign", String.valueOf(sign));
        params.put("OSVersion", String.valueOf(osVersion));
        params.put("ChannelID", String.valueOf(channelId));
        params.put("DeviceIdV2", String.valueOf(deviceId));
    }
}
