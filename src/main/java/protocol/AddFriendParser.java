package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import sgt.utils.website.model.ContactInfo;

/** AddFriend.ashx: the (decrypted) reply names the result code and the friend added. */
public final class AddFriendParser {
    private AddFriendParser() {
    }

    public static void fillParams(Map<String, ? super String> params, int friendId, int friendCategory, String greeting) {
        params.put("FriendID", String.valueOf(friendId));
        params.put("Category", String.valueOf(friendCategory));
        params.put("Greeting", String.valueOf(greeting));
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
