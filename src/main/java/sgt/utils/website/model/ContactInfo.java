package sgt.utils.website.model;

import org.json.JSONObject;

/** A friend (contact) of the member as the website's friend list and add-friend replies give it. */
public class ContactInfo {
    public int friendId = 0;
    public String sid = "";
    public String nickname = "";
    public String avatarUrl = "";
    public int category = 0;
    public int friendState = 0;

    /** Reads FriendID, Sid, NickName, AvatarUrl, Category, FriendState into this contact. */
    public void read(JSONObject json) {
        friendId = json.optInt("FriendID");
        sid = json.optString("Sid");
        nickname = json.optString("NickName");
        avatarUrl = json.optString("AvatarUrl");
        category = json.optInt("Category");
        friendState = json.optInt("FriendState");
    }
}
