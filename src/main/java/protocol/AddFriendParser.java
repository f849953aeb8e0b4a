package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import sgt.utils.website.model.ContactInfo;

/**
 * AddFriend.ashx: the callers pass the kind (1 friend, 2 blacklist), the state and the member's sid, as for
 * DeleteFriend.ashx; the (decrypted) reply names the result code (0 done, 3 already blacklisted) and the friend.
 */
public final class AddFriendParser {
    private AddFriendParser() {
    }

    public static void fillParams(Map<String, ? super String> params, int friendType, int friendState, String friendSid) {
        params.put("FriendType", String.valueOf(friendType));
        params.put("FriendState", String.valueOf(friendState));
        params.put("FriendSid", String.valueOf(friendSid));
    }

    /** Reads the friend ("Friend") into info and returns the result code ("Code"). */
    public static int parse(JSONObject json, ContactInfo info) throws JSONException {
        JSONObject friend = json.optJSONObject("Friend");
        if (friend != null) {
            info.read(friend);
        }
        return json.getInt("Code");
    }
}
