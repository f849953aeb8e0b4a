/*
 * Builds the RoomID request parameter and turns the reply into a new RoomInfo, copying the
 * MemberIDs as strings.
 */
package data;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import sgt.utils.website.model.RoomInfo;

/** GetRoomInfo.ashx: a chat room's information. */
public final class RoomInfoData {
    private RoomInfoData() {
    }

    public static void fillParameters(Map<String, ? super String> params, String roomId) {
        // String.valueOf turns a null roomId into the text "null" rather than throwing.
        params.put("RoomID", String.valueOf(roomId));
    }

    public static RoomInfo parse(JSONObject json) throws JSONException {
        RoomInfo room = new RoomInfo();
        // RoomID is required, so a reply without it throws. The other text fields fall back to "".
        room.id = json.getString("RoomID");
        room.name = json.optString("Name");
        room.subject = json.optString("Subject");
        room.avatarUrl = json.optString("AvatarUrl");
        org.json.JSONArray members = json.optJSONArray("MemberIDs");
        for (int i = 0; members != null && i < members.length(); i++) {
            room.memberIds.add(members.getString(i));
        }
        return room;
    }
}
