/*
 * Reads the decrypted business mapping reply into a BusinessMappingInfo the caller owns, and fills
 * the request's two parameters.
 */
package parser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** GetBusinessMappingInfo.ashx: the business (partner) mapping of two ids (decrypted reply). */
public final class BusinessMappingParser {
    private BusinessMappingParser() {
    }

    public static class BusinessMappingInfo {
        public int code;
        public String message = "";
        public String businessId = "";
        public String mappingId = "";
    }

    static void read(JSONObject json, BusinessMappingInfo r) throws JSONException {
        // Code is mandatory: getInt throws JSONException when it is missing or not a number, which
        // leaves the later fields unset; the rest default to "" when absent.
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.businessId = json.optString("BusinessID");
        r.mappingId = json.optString("MappingID");
    }

    public static void parse(JSONObject json, BusinessMappingInfo result) throws JSONException {
        read(json, result);
    }

    public static void addParams(Map<String, ? super String> params, String first, String second) {
        // String.valueOf turns a null id into the text "null" rather than leaving the parameter
        // out.
        params.put("FirstParameter", String.valueOf(first));
        params.put("SecondParameter", String.valueOf(second));
    }
}
