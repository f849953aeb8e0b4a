/*
 * Builds one chat room record from a JSON object, keeping its member ids as strings in array
 * order.
 */
package sgt.utils.website.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One chat room (group) the member belongs to, from GetChatList.ashx. */
public class ChatRoomInfo {
    public String id = "";
    public String name = "";
    public String avatarUrl = "";
    public String extra = "";
    public List<String> memberIds = new ArrayList<>();

    /**
     * RoomID is required: getString throws JSONException when it is missing. Absent text fields
     * fall back to empty strings, and an absent Members array leaves memberIds empty.
     */
    public static ChatRoomInfo parse(JSONObject json) throws JSONException {
        ChatRoomInfo info = new ChatRoomInfo();
        info.id = json.getString("RoomID");
        info.name = json.optString("Name");
        info.avatarUrl = json.optString("AvatarUrl");
        info.extra = json.optString("Extra");
        JSONArray members = json.optJSONArray("Members");
        for (int i = 0; members != null && i < members.length(); i++) {
            info.memberIds.add(members.getString(i));
        }
        return info;
    }
}
