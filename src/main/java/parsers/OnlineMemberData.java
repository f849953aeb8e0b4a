/*
 * Maps each element of the online member array to a UserInfo through UserInfo.parse, keeping the
 * array's order; any element that is not an object makes the whole parse throw.
 */
package parsers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.model.UserInfo;

/** GetOnlineMemberList.ashx: the members online (a JSON array). */
public final class OnlineMemberData {
    private OnlineMemberData() {
    }

    public static List<UserInfo> parseList(JSONArray array) throws JSONException {
        List<UserInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(UserInfo.parse(array.getJSONObject(i)));
        }
        return list;
    }
}
