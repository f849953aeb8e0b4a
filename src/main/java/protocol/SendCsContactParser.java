/*
 * Builds the SendCSContact request and reads its reply into a ContactResult. The reply must carry
 * Code, since getInt throws JSONException without it; Message falls back to the empty string.
 */
package protocol;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** SendCSContact.ashx: a message to customer service; the reply's code and message. */
public final class SendCsContactParser {
    private SendCsContactParser() {
    }

    public static class ContactResult {
        public int code;
        public String message = "";
    }

    static void read(JSONObject json, ContactResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
    }

    public static void parse(JSONObject json, ContactResult result) throws JSONException {
        read(json, result);
    }

    /**
     * String.valueOf turns a null argument into the text "null".
     */
    public static void fillParams(Map<String, ? super String> params, String name, String phone, String email, String content) {
        params.put("Name", String.valueOf(name));
        params.put("Phone", String.valueOf(phone));
        params.put("Email", String.valueOf(email));
        params.put("Content", String.valueOf(content));
    }

    /**
     * Puts the four base fields first, then ExtraFields as the JSON array text of the list, e.g. a
     * list of a and b goes out as ["a","b"].
     */
    public static void fillParams(Map<String, ? super String> params, String name, String phone, String email,
            String content, List<String> extraFields) {
        fillParams(params, name, phone, email, content);
        params.put("ExtraFields", new org.json.JSONArray(extraFields).toString());
    }
}
