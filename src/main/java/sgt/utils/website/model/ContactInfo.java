package sgt.utils.website.model;

import org.json.JSONObject;

/** A friend (contact) of the member as the website's friend list and add-friend replies give it. */
public class ContactInfo {
    public int friendId = 0;
    public String sid = "";
    public String nickname = "";
    public String avatarUrl = "";
    /** Where the friend comes from: 1 game, 2 Facebook, 3 phone book. */
    public int category = 0;
    public int friendState = 0;
    /** The friend's chat jid: sid at the chat domain. */
    public String jid = "";
    /** Local marks; bit 1: added on this device. */
    public int flags = 0;
    /** The line shown under the name (the source's label). */
    public String statusText = "";

    /** Reads FriendID, Sid, NickName, AvatarUrl, Category, FriendState into this contact. */
    public void read(JSONObject json) {
        friendId = json.optInt("FriendID");
        sid = json.optString("Sid");
        nickname = json.optString("NickName");
        avatarUrl = json.optString("AvatarUrl");
        category = json.optInt("Category");
        friendState = json.optInt("FriendState");
        jid = sid.isEmpty() ? "" : sid + "@" + ModelHelper.getChatDomain();
    }
}
