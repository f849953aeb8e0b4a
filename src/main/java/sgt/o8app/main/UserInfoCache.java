/*
 * Caches user profiles in a static map keyed by jid; every read and write is synchronized on that
 * map. Updates change the stored UserInfo in place or insert a new one. updateUser, updateAvatar
 * and updateNickname also push name and avatar changes to FriendManager and BlacklistManager,
 * while upsertUser only touches the cache. getUser hands out a clone, but getUserByNickname
 * returns the stored object, so changes to that result change the cache.
 */
package sgt.o8app.main;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.util.Logger;

import sgt.utils.website.model.UserInfo;

public class UserInfoCache {
    private static Map<String,UserInfo> userInfoMap = new HashMap<>();
    public static void upsertUser(String jid, int fishUserId, String nickname, String avatarUrl, int gender, int vipLevel, int appraisal) {
        synchronized(userInfoMap) {
            // For a jid already cached, the stored memberId is kept and the fishUserId argument is
            // ignored.
            if (userInfoMap.containsKey(jid)) {
                UserInfo info = userInfoMap.get(jid);
                info.nickname = nickname;
                info.avatarUrl = avatarUrl;
                info.gender = gender;
                info.vipLevel = vipLevel;
                info.appraisal = appraisal;
                Logger.debug("update userinfo, jid: " + jid +
                        ", nickname: " + nickname +
                        ", avatar url: " + avatarUrl +
                        ", appraisal: " + appraisal);
            }
            else {
                UserInfo info = new UserInfo();
                info.jid = jid;
                info.memberId = fishUserId;
                info.nickname = nickname;
                info.avatarUrl = avatarUrl;
                info.gender = gender;
                info.vipLevel = vipLevel;
                info.appraisal = appraisal;
                // A new entry sets jid, memberId and five profile fields; other UserInfo fields
                // keep their defaults.
                userInfoMap.put(jid, info);
            }
        }
    }


    public static void updateUser(UserInfo user) {
        synchronized(userInfoMap) {
            // An existing entry is updated in place, and the new name and avatar are pushed to the
            // friend and blacklist managers using the argument's jid. A new jid stores the
            // caller's object itself and notifies neither manager.
            if (userInfoMap.containsKey(user.jid)) {
                UserInfo info = userInfoMap.get(user.jid);
                info.nickname = user.nickname;
                info.avatarUrl = user.avatarUrl;
                info.gender = user.gender;
                info.vipLevel = user.vipLevel;
                info.appraisal = user.appraisal;
                FriendManager.updateNickname(user.jid, user.nickname);
                BlacklistManager.updateNickname(user.jid, user.nickname);
                FriendManager.updateAvatar(user.jid, user.avatarUrl);
                BlacklistManager.updateAvatar(user.jid, user.avatarUrl);
                Logger.debug("update userinfo, jid: " + user.jid +
                        ", nickname: " + user.nickname +
                        ", avatar url: " + user.avatarUrl);
            }
            else {
                userInfoMap.put(user.jid, user);
            }
        }
    }


    public static int getAppraisal(String jid) {
        synchronized (userInfoMap) {
            if (userInfoMap.containsKey(jid)) {
                // An unknown jid gives 0, the same as a user whose appraisal is 0.
                return userInfoMap.get(jid).appraisal;
            }
            return 0;
        }
    }


    public static UserInfo getUser(final String jid) {
        synchronized(userInfoMap) {
            if (userInfoMap.containsKey(jid)) {
                // Returns what UserInfo.clone gives rather than the stored object; null for an
                // unknown jid.
                return userInfoMap.get(jid).clone();
            }
            return null;
        }
    }


    public static UserInfo getUserByNickname(String nickname) {
        // Both sides are lowercased with the default locale, so "Tom" matches "tom". A null
        // argument or a stored null nickname throws. When two users share a name, the first in
        // HashMap iteration order wins, and that order is unspecified.
        nickname = nickname.toLowerCase(Locale.getDefault());
        synchronized(userInfoMap) {
            for (Map.Entry<String, UserInfo> entry : userInfoMap.entrySet()) {
                UserInfo info = entry.getValue();
                if (info.nickname.toLowerCase(Locale.getDefault()).equals(nickname)) {
                    return info;
                }
            }
        }
        return null;
    }

    public static String getNickname(String jid) {
        synchronized(userInfoMap) {
            if (userInfoMap.containsKey(jid)) {
                // null both when the jid is unknown and when the stored nickname is null.
                return userInfoMap.get(jid).nickname;
            }
            else {
                return null;
            }
        }
    }

    public static void clear() {
        synchronized(userInfoMap) {
            // Removes every profile; the friend and blacklist managers are not told.
            userInfoMap.clear();
        }
    }


    public static void updateAvatar(String jid, String avatarUrl) {
        synchronized(userInfoMap) {
            if (userInfoMap.containsKey(jid)) {
                UserInfo user = userInfoMap.get(jid);
                user.avatarUrl = avatarUrl;  //This is where picture is updated
                Logger.debug("update user " + jid + " avatar url: " + avatarUrl);
                // The friend and blacklist managers find users by the sid of the jid.
                FriendManager.updateAvatar(user.jid, user.avatarUrl);
                BlacklistManager.updateAvatar(user.jid, user.avatarUrl);
            }
        }
    }


    public static void updateNickname(String jid, String nickname) {
        synchronized(userInfoMap) {
            if (userInfoMap.containsKey(jid)) {
                UserInfo user = userInfoMap.get(jid);
                // Unknown jids are ignored, so the managers hear only about users already cached.
                user.nickname = nickname;  //Here is where the name is updated
                Logger.debug("update user " + jid + " nickname:" + nickname);
                FriendManager.updateNickname(user.jid, user.nickname);
                BlacklistManager.updateNickname(user.jid, user.nickname);
            }
        }
    }
}
