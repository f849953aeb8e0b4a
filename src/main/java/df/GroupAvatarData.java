package df;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetGroupAvatar.ashx: for each chat group asked about, the members whose avatars make its icon. */
public final class GroupAvatarData {
    private GroupAvatarData() {
    }

    /** One group asked about: its id and the member ids known here. */
    public static class GroupAvatarItem {
        public String groupId = "";
        public List<String> members = new ArrayList<>();
    }

    public static class GroupAvatarResult {
        public String groupId = "";
        public List<String> members = new ArrayList<>();
    }

    public static List<GroupAvatarResult> parse(JSONObject json) throws JSONException {
        List<GroupAvatarResult> results = new ArrayList<>();
        JSONArray list = json.getJSONArray("List");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            GroupAvatarResult r = new GroupAvatarResult();
            r.groupId = o.optString("GroupID");
            JSONArray members = o.optJSONArray("Members");
            for (int j = 0; members != null && j < members.length(); j++) {
                r.members.add(members.getString(j));
            }
            results.add(r);
        }
        return results;
    }
}
