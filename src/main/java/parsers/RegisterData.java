package parsers;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** AppRegister.ashx: the register form (plain, with a verify code, or with nickname and avatar too). */
public final class RegisterData {
    private RegisterData() {
    }

    public static void putParams(Map<String, ? super String> params, String account, String password, int platform, String channel) {
        params.put("Account", String.valueOf(account));
        params.put("Password", String.valueOf(password));
        params.put("Platform", String.valueOf(platform));
        params.put("Channel", String.valueOf(channel));
    }

    public static void putParamsWithCode(Map<String, ? super String> params, String account, String password, int platform,
            String channel, String verifyCode, int registerSource) {
        putParams(params, account, password, platform, channel);
        params.put("VerifyCode", verifyCode);
        params.put("RegisterSource", String.valueOf(registerSource));
    }

    public static void putParamsWithNickName(Map<String, ? super String> params, String account, String password, int platform,
            String channel, String verifyCode, int registerSource, String nickName, String avatarUrl) {
        putParamsWithCode(params, account, password, platform, channel, verifyCode, registerSource);
        params.put("NickName", nickName);
        params.put("AvatarUrl", avatarUrl);
    }
}
