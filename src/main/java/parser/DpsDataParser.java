/*
 * Copies the DPS data info reply into a DpsDataInfo the caller owns, one string per URL slot plus
 * the ETag.
 */
package parser;

import org.json.JSONException;
import org.json.JSONObject;

/** The DPS data info reply (slot 0): the servers of the URL slots (DataInfoUrl = slot 1, Rn = slot 2, Slot3Url..Slot8Url) and the ETag. */
public final class DpsDataParser {
    private DpsDataParser() {
    }

    public static class DpsDataInfo {
        public String dpsUrl = "";
        public String rn = "";
        public String etag = "";
        public String slot3Url = "";
        public String slot4Url = "";
        public String slot5Url = "";
        public String slot6Url = "";
        public String slot8Url = "";
    }

    static void read(JSONObject json, DpsDataInfo r) throws JSONException {
        // Every key is optional here, so an absent one leaves an empty string.
        r.dpsUrl = json.optString("DataInfoUrl");
        r.rn = json.optString("Rn");
        r.etag = json.optString("ETag");
        r.slot3Url = json.optString("Slot3Url");
        r.slot4Url = json.optString("Slot4Url");
        r.slot5Url = json.optString("Slot5Url");
        r.slot6Url = json.optString("Slot6Url");
        r.slot8Url = json.optString("Slot8Url");
    }

    public static void parse(JSONObject json, DpsDataInfo info) throws JSONException {
        // getString throws JSONException when DataInfoUrl is missing, so parse rejects a reply
        // without the slot 1 server before anything is copied; read alone would accept it.
        json.getString("DataInfoUrl");
        read(json, info);
    }
}
