/*
 * Sends the old and new password as two form fields and reads the reply's code and message into a
 * PassWordResult through parseResponse.
 */
package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** EditPassWord.ashx: the old and new password; the reply has a result code and message. */
public final class PassWordModel {
    private PassWordModel() {
    }

    public static class PassWordResult {
        public int resultCode;
        public String resultMessage = "";
    }

    /**
     * Code is mandatory and throws JSONException when missing; Message falls back to "".
     */
    static void read(JSONObject json, PassWordResult r) throws JSONException {
        r.resultCode = json.getInt("Code");
        r.resultMessage = json.optString("Message");
    }

    public static void parseResponse(JSONObject json, PassWordResult result) throws JSONException {
        read(json, result);
    }

    /**
     * Both values are sent exactly as given, with no hashing here, and a null becomes the text
     * "null".
     */
    public static void fillParameters(Map<String, ? super String> params, String oldPassword, String newPassword) {
        params.put("OldPassword", String.valueOf(oldPassword));
        params.put("NewPassword", String.valueOf(newPassword));
    }
}
