package parsers;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** AppRegister.ashx: the register form (plain, with a verify code, or with the device's ids and channel). */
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

    /**
     * The 8-value form (DoRegisterRequest's nickName variant) as ProfileActivity fills it: after the account, password and
     * platform come the device's UUID, the app version, the analytics instance id and the install channel.
     */
    public static void putParamsWithNickName(Map<String, ? super String> params, String account, String password, int platform,
            String deviceUuid, String appVersion, int registerSource, String instanceId, String channel) {
        params.put("Account", String.valueOf(account));
        params.put("Password", String.valueOf(password));
        params.put("Platform", String.valueOf(platform));
        params.put("DeviceId", deviceUuid);
        params.put("AppVersion", appVersion);
        params.put("RegisterSource", String.valueOf(registerSource));
        params.put("InstanceId", instanceId);
        params.put("ChannelID", channel);
    }
}
