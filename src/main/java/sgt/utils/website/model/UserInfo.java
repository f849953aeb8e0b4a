package sgt.utils.website.model;

import org.json.JSONObject;

/** A member as the website's member lists and searches return it. */
public class UserInfo {
    public int memberId = 0;
    public String account = "";
    public String nickname = "";
    public String avatarUrl = "";
    public int vipLevel = 0;
    public int status = 0;
    public int level = 0;
    public String title = "";
    public int appraisal = 0;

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
        return info;
    }
}
