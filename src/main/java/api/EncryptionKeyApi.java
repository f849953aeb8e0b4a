/*
 * Builds the Type and SubType parameters for the key request and reads the key from its reply.
 */
package api;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** GetEncryptionKey.ashx: a key the website hands out (decrypted reply: {"Key"}). */
public final class EncryptionKeyApi {
    private EncryptionKeyApi() {
    }

    /**
     * getString throws JSONException when Key is absent, rather than returning a default value.
     */
    public static String parseKey(JSONObject json) throws JSONException {
        return json.getString("Key");
    }

    public static void fillParams(int type, int subType, Map<String, ? super String> params) {
        params.put("Type", String.valueOf(type));
        params.put("SubType", String.valueOf(subType));
    }
}
