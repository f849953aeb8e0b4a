package parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.model.UserInfo;

/**
 * SearchMemberData.ashx: the members whose names match (a JSON array). The callers' first argument is the
 * kind of name: 1 a chat jid, 2 a nickname or room nick.
 */
public final class MemberSearchData {
    private MemberSearchData() {
    }

    public static List<UserInfo> parseList(JSONArray array) throws JSONException {
        List<UserInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(UserInfo.parse(array.getJSONObject(i)));
        }
        return list;
    }

    /** kind: what the names are, as the callers pass it (1: IM accounts or jids, 2: nicknames). */
    public static void putParams(Map<String, ? super String> params, int kind, List<String> names) {
        params.put("Kind", String.valueOf(kind));
        params.put("Names", new JSONArray(names).toString());
    }

    public static void putParamsWithMode(Map<String, ? super String> params, int kind, List<String> names, int matchMode) {
        putParams(params, kind, names);
        params.put("MatchMode", String.valueOf(matchMode));
    }
}
