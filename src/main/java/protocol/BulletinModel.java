/*
 * Builds the paging parameters for the loading-bulletin request and copies the reply's fields into
 * a BulletinItem supplied by the caller. parseResponse only delegates to read, which overwrites
 * every field of the item.
 */
package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** GetGameLoadingBulletin.ashx: the bulletin shown while a game loads. */
public final class BulletinModel {
    private BulletinModel() {
    }

    public static class BulletinItem {
        public int id;
        public String title = "";
        public String content = "";
        public String imageUrl = "";
        /** 1: shown as the lobby's pop-up (PopupController). */
        public int status;
        public String endDate = "";
        /** The "great hit" banner of the bulletin and the page it opens. */
        public String greatHitImage = "";
        public String greatHitUrl = "";
    }

    /**
     * Every key is read with an opt method, so a missing key leaves 0 or "" instead of throwing.
     * Nothing in the body raises the declared JSONException.
     */
    static void read(JSONObject json, BulletinItem r) throws JSONException {
        r.id = json.optInt("ID");
        r.title = json.optString("Title");
        r.content = json.optString("Content");
        r.imageUrl = json.optString("ImageUrl");
        r.status = json.optInt("Status");
        r.endDate = json.optString("EndDate");
        r.greatHitImage = json.optString("GreatHitImage");
        r.greatHitUrl = json.optString("GreatHitUrl");
    }

    public static void parseResponse(JSONObject json, BulletinItem result) throws JSONException {
        read(json, result);
    }

    /**
     * Page and PageSize are sent as decimal strings with no range check, so zero or negative
     * values go out as given.
     */
    public static void fillParameters(Map<String, ? super String> params, int page, int pageSize) {
        params.put("Page", String.valueOf(page));
        params.put("PageSize", String.valueOf(pageSize));
    }
}
