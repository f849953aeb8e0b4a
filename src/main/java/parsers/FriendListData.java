/*
 * Turns the friend list reply into ContactInfo objects, each filled by its own read, and writes
 * the Category parameter that selects friends or the blacklist.
 */
package parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.model.ContactInfo;

/** GetFriendList.ashx: the member's friends (category 1) or blacklist (category 2), a JSON array of contacts. */
public final class FriendListData {
    private FriendListData() {
    }

    public static List<ContactInfo> parseList(JSONArray array) throws JSONException {
        List<ContactInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ContactInfo info = new ContactInfo();
            // A non-object element makes getJSONObject throw, so the whole list is lost.
            info.read(array.getJSONObject(i));
            list.add(info);
        }
        return list;
    }

    public static void putParams(Map<String, ? super String> params, int category) {
        params.put("Category", String.valueOf(category));
    }
}
