package sgt.o8app.main;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import sgt.utils.website.model.ContactInfo;

/**
 * The member's friends as the website lists them, kept for the session. A friend is known by its
 * sid (the member id as text), which is also the name part of its chat jid (sid@domain).
 */
public class FriendManager {
    private static final List<ContactInfo> friends = new ArrayList<>();

    /** The sid of a jid ("sid@domain"), or the argument itself when it is already a sid. */
    static String sidOf(String jidOrSid) {
        return jidOrSid.indexOf('@') >= 0 ? StringUtils.parseName(jidOrSid) : jidOrSid;
    }

    static ContactInfo find(List<ContactInfo> list, String jidOrSid) {
        String sid = sidOf(jidOrSid);
        for (ContactInfo c : list) {
            if (c.sid.equals(sid)) {
                return c;
            }
        }
        return null;
    }

    public static synchronized void setFriends(List<ContactInfo> list) {
        friends.clear();
        friends.addAll(list);
    }

    public static synchronized void clear() {
        friends.clear();
    }

    /** A copy, so callers may change it. */
    public static synchronized List<ContactInfo> getFriendList() {
        return new ArrayList<>(friends);
    }

    public static synchronized boolean isFriend(String jid) {
        return find(friends, jid) != null;
    }

    public static synchronized void addFriend(ContactInfo contact) {
        ContactInfo old = find(friends, contact.sid);
        if (old != null) {
            friends.remove(old);
        }
        friends.add(contact);
    }

    public static synchronized void removeFriend(String jidOrSid) {
        ContactInfo c = find(friends, jidOrSid);
        if (c != null) {
            friends.remove(c);
        }
    }

    /** A member's flags by member id, as PlayerListActivity reads them: bit 1 marks a friend; 0 for no friend. */
    public static synchronized int getFriendState(String memberId) {
        for (ContactInfo c : friends) {
            if (Integer.toString(c.friendId).equals(memberId)) {
                return c.flags | 1;
            }
        }
        return 0;
    }

    public static synchronized void setFriendState(String jidOrSid, int state) {
        ContactInfo c = find(friends, jidOrSid);
        if (c != null) {
            c.friendState = state;
        }
    }

    public static synchronized void updateNickname(String sid, String nickname) {
        ContactInfo c = find(friends, sid);
        if (c != null) {
            c.nickname = nickname;
        }
    }

    public static synchronized void updateAvatar(String sid, String avatarUrl) {
        ContactInfo c = find(friends, sid);
        if (c != null) {
            c.avatarUrl = avatarUrl;
        }
    }
}
