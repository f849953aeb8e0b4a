/*
 * Sends a MemberID and turns the reply's JSON array into UserInfo objects, one per element in
 * order. UserInfo.parse does the decoding of each member.
 */
package protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import sgt.utils.website.model.UserInfo;

/** SearchSingleMemberData.ashx / SearchSingleMemberDetail.ashx: the member asked for by id. */
public final class MemberModel {
    private MemberModel() {
    }

    /**
     * A null memberId is sent as the text "null".
     */
    public static void fillParameters(Map<String, ? super String> params, String memberId) {
        params.put("MemberID", String.valueOf(memberId));
    }

    public static List<UserInfo> parseResponse(JSONArray array) throws JSONException {
        List<UserInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(UserInfo.parse(array.getJSONObject(i)));
        }
        return list;
    }
}
