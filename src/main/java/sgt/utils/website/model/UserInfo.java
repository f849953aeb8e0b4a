package sgt.utils.website.model;

import org.json.JSONObject;

/** A member as the website's member lists and searches return it. */
public class UserInfo implements Cloneable {
    public int memberId = 0;
    public String account = "";
    public String nickname = "";
    public String avatarUrl = "";
    public int vipLevel = 0;
    public int status = 0;
    public int level = 0;
    public String title = "";
    public int appraisal = 0;
    /** The member's chat (IM) account, and it at the chat domain: the chat jid. */
    public String sid = "";
    public String jid = "";
    public int gender = 0;

    /** Reads one member object: MemberID, Account, NickName, AvatarUrl, VipLevel, Status, Level, Title, Appraisal. */
    public static UserInfo parse(JSONObject json) {
        UserInfo info = new UserInfo();
        info.memberId = json.optInt("MemberID");
        info.account = json.optString("Account");
        info.nickname = json.optString("NickName");
        info.avatarUrl = json.optString("AvatarUrl");
        info.vipLevel = json.optInt("VipLevel");
        info.status = json.optInt("Status");
        info.level = json.optInt("Level");
        info.title = json.optString("Title");
        info.appraisal = json.optInt("Appraisal");
        // Sid and Gender: the chat account and gender, where the reply holds them.
        info.sid = json.optString("Sid");
        info.jid = info.sid.isEmpty() ? "" : info.sid + "@" + ModelHelper.getChatDomain();
        info.gender = json.optInt("Gender");
        return info;
    }

    @Override
    public UserInfo clone() {
        try {
            return (UserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
