/*
 * Keeps one process-wide list of blacklisted contacts, with every method synchronized on the
 * class. Lookups go through FriendManager.find, which takes a jid or a bare sid and compares sids.
 */
package sgt.o8app.main;

import java.util.ArrayList;
import java.util.List;

import sgt.utils.website.model.ContactInfo;

/**
 * The members this member has blacklisted, as the website lists them, kept for the session; known
 * by sid like FriendManager's friends.
 */
public class BlacklistManager {
    private static final List<ContactInfo> blacklist = new ArrayList<>();

    /**
     * Copies the given entries into the held list rather than keeping the caller's list, after
     * dropping the old entries.
     */
    public static synchronized void setBlacklist(List<ContactInfo> list) {
        blacklist.clear();
        blacklist.addAll(list);
    }

    public static synchronized void clear() {
        blacklist.clear();
    }

    /**
     * Returns a copy so callers can iterate without holding the lock, but the ContactInfo objects
     * inside it are shared.
     */
    public static synchronized List<ContactInfo> getList() {
        return new ArrayList<>(blacklist);
    }

    public static synchronized boolean isBlacklisted(String jid) {
        return FriendManager.find(blacklist, jid) != null;
    }

    /**
     * Skips a contact whose sid is already listed, so this method never adds a duplicate.
     */
    public static synchronized void add(ContactInfo contact) {
        if (FriendManager.find(blacklist, contact.sid) == null) {
            blacklist.add(contact);
        }
    }

    public static synchronized void remove(String sid) {
        ContactInfo c = FriendManager.find(blacklist, sid);
        if (c != null) {
            blacklist.remove(c);
        }
    }

    public static synchronized void updateNickname(String sid, String nickname) {
        ContactInfo c = FriendManager.find(blacklist, sid);
        if (c != null) {
            c.nickname = nickname;
        }
    }

    public static synchronized void updateAvatar(String sid, String avatarUrl) {
        ContactInfo c = FriendManager.find(blacklist, sid);
        if (c != null) {
            c.avatarUrl = avatarUrl;
        }
    }
}
