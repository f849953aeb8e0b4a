/*
 * Adds the friend's type, state and sid to a request parameter map, with the numbers as decimal
 * text.
 */
package api;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** DeleteFriend.ashx: the friend to delete (type, state, sid). */
public final class DeleteFriendParams {
    private DeleteFriendParams() {
    }

    public static void putParams(Map<String, ? super String> params, int friendType, int friendState, String friendSid) {
        params.put("FriendType", String.valueOf(friendType));
        params.put("FriendState", String.valueOf(friendState));
        // A null sid goes in as the text "null", since String.valueOf(Object) turns null into that
        // string.
        params.put("FriendSid", String.valueOf(friendSid));
    }
}
