/*
 * Turns the online-status reply into a new list, one OnlineStatusItem per Items entry. Each item
 * maps MemberID to uid and the 1-or-0 Online flag to online.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetOnlineStatus.ashx: {"Code", "Items": [{"MemberID", "Online": 1 or 0}]}. */
public final class OnlineStatusResponse {
    private OnlineStatusResponse() {
    }

    public static class OnlineStatusItem {
        public int uid;
        public int online;
    }

    /**
     * Code is not read here. A missing Items gives an empty list, not an error, and a missing
     * MemberID or Online reads as 0.
     */
    public static List<OnlineStatusItem> parse(JSONObject json) throws JSONException {
        List<OnlineStatusItem> items = new ArrayList<>();
        JSONArray array = json.optJSONArray("Items");
        for (int i = 0; array != null && i < array.length(); i++) {
            OnlineStatusItem item = new OnlineStatusItem();
            item.uid = array.getJSONObject(i).optInt("MemberID");
            item.online = array.getJSONObject(i).optInt("Online");
            items.add(item);
        }
        return items;
    }
}
