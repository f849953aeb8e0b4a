/*
 * Maps one roster entry from the transfer reply onto a RosterItem, one field per JSON key.
 */
package model;

import org.json.JSONObject;

/** The transfer roster: members the member sent points to (TransferInfo.ashx "Roster"). */
public final class TransferRosterData {
    private TransferRosterData() {
    }

    public static class RosterItem {
        public String nickname = "";
        public int memberId;
        public String avatarUrl = "";
        public boolean checked;
        public String relationType = "";
    }

    /**
     * Never throws on a missing key: optString and optInt leave an absent nickname, avatar or
     * relation as "" and an absent MemberID as 0, so every call returns a new item.
     */
    public static RosterItem read(JSONObject json) {
        RosterItem item = new RosterItem();
        item.nickname = json.optString("NickName");
        item.memberId = json.optInt("MemberID");
        item.avatarUrl = json.optString("AvatarUrl");
        item.relationType = json.optString("RelationType");
        return item;
    }
}
