/*
 * Reads the operation page reply into an OperationPage. OperationPage extends
 * SessionInfo.OpPageInfo, so the four page URLs land in inherited fields next to this reply's own
 * fields. The activity array is decoded element by element into OpActivityData.FloatItem through
 * the matching read overload. parseResponse delegates to the OperationPage read, and only Code is
 * mandatory.
 */
package protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import data.OpActivityData;
import data.SessionInfo;

/** GetOperationPageActivity.ashx: the operation page's activities. */
public final class OperationPageModel {
    private OperationPageModel() {
    }

    /**
     * The LinkUrl key is stored in url. DisplayFlag defaults to 1, not 0, when absent, and the
     * other missing keys give "" or 0.
     */
    static void read(JSONObject json, OpActivityData.FloatItem r) throws JSONException {
        r.title = json.optString("Title");
        r.content = json.optString("Content");
        r.imageUrl = json.optString("ImageUrl");
        r.url = json.optString("LinkUrl");
        r.linkType = json.optInt("LinkType");
        r.displayFlag = json.optInt("DisplayFlag", 1);
    }

    /** The operation pages' links (main, hot, bag, top-up) are this reply's SessionInfo part. */
    public static class OperationPage extends SessionInfo.OpPageInfo {
        public int code;
        public String message = "";
        public List<OpActivityData.FloatItem> activities = new ArrayList<>();
        public String title = "";
        public String roomId = "";
        /** The black lobby's ad (type 1: a web page at blackLobbyAdUrl). */
        public int blackLobbyAdType;
        public String blackLobbyAdUrl = "";
        public String vipBlackLobbyUrl = "";
        /** The stored-value offer pops up for members below storedOfferPoint, at most once per interval. */
        public int popupIntervalSeconds;
        public double storedOfferPoint;
        public String storedOfferUrl = "";
    }

    /**
     * Code is read first, so a reply without it throws before the result is touched.
     */
    static void read(JSONObject json, OperationPage r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        // mainUrl, hotUrl, bagUrl and chargeUrl are fields of the parent OpPageInfo, not of
        // OperationPage itself.
        r.mainUrl = json.optString("MainUrl");
        r.hotUrl = json.optString("HotUrl");
        r.bagUrl = json.optString("BagUrl");
        r.chargeUrl = json.optString("ChargeUrl");
        r.title = json.optString("Title");
        r.roomId = json.optString("RoomID");
        r.blackLobbyAdType = json.optInt("BlackLobbyAdType");
        r.blackLobbyAdUrl = json.optString("BlackLobbyAdUrl");
        r.vipBlackLobbyUrl = json.optString("VipBlackLobbyUrl");
        r.popupIntervalSeconds = json.optInt("PopupInterval");
        // The explicit 0 keeps the threshold from becoming NaN when the key is absent.
        r.storedOfferPoint = json.optDouble("StoredOfferPoint", 0);
        r.storedOfferUrl = json.optString("StoredOfferUrl");
        JSONArray activitiesArray = json.optJSONArray("Activities");
        // The list is cleared before refilling, so reusing one result object doesn't pile up old
        // activities. A missing Activities array leaves the list empty. A bad element throws
        // midway and leaves the list partly filled.
        r.activities.clear();
        for (int i = 0; activitiesArray != null && i < activitiesArray.length(); i++) {
            OpActivityData.FloatItem item = new OpActivityData.FloatItem();
            read(activitiesArray.getJSONObject(i), item);
            r.activities.add(item);
        }
    }

    public static void parseResponse(JSONObject json, OperationPage result) throws JSONException {
        read(json, result);
    }
}
