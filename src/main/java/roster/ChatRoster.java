/*
 * Keeps the member's chat list in memory and mirrors it into the private chat_roster preferences
 * as one JSON array stored under the owner's id. init sets that owner key and loads the stored
 * array; each later change edits the in-memory entry and then calls save, which rewrites the whole
 * array. Every public method is synchronized on the class, and find and save run only inside them,
 * so the list and owner change under one lock.
 */
package roster;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.xmpp.XmppManager;

/**
 * The member's chat list: one entry per contact or room (jid, name, room members, avatar, order,
 * unread count, last message). init loads the member's list; every change is saved at once, so
 * the list survives a restart.
 */
public class ChatRoster {
    public static class ChatContact {
        public String jid;
        public String name;
        /** Room members, comma separated. */
        public String members = "";
        public String avatarUrl = "";
        public String extra = "";
        public boolean hidden = false;
        public int order = 0;
        public int unreadCount = 0;
        public String lastMessage = "";
        public long lastTime = 0;
    }

    /**
     * add and updateLastMessage create an entry only when find misses, so they never put a second
     * entry for a jid.
     */
    private static final List<ChatContact> contacts = new ArrayList<>();
    private static String owner = "";

    /**
     * Falls back to an empty array when nothing is stored yet. A stored object without jid makes
     * getString throw; the JSONException is only printed, keeping the entries read before it.
     * Other fields take opt defaults.
     */
    public static synchronized void init(String userId) {
        owner = userId;
        contacts.clear();
        try {
            JSONArray list = new JSONArray(prefs().getString(owner, "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                ChatContact c = new ChatContact();
                c.jid = o.getString("jid");
                c.name = o.optString("name");
                c.members = o.optString("members");
                c.avatarUrl = o.optString("avatar");
                c.extra = o.optString("extra");
                c.hidden = o.optBoolean("hidden");
                c.order = o.optInt("order");
                c.unreadCount = o.optInt("unread");
                c.lastMessage = o.optString("last");
                c.lastTime = o.optLong("time");
                contacts.add(c);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static SharedPreferences prefs() {
        return XmppManager.getInstance().getContext().getSharedPreferences("chat_roster", Context.MODE_PRIVATE);
    }

    /**
     * apply writes in the background, so the call doesn't wait for storage. If building the array
     * throws, what was built so far is still saved.
     */
    private static void save() {
        JSONArray list = new JSONArray();
        try {
            for (ChatContact c : contacts) {
                list.put(new JSONObject().put("jid", c.jid).put("name", c.name).put("members", c.members)
                        .put("avatar", c.avatarUrl).put("extra", c.extra).put("hidden", c.hidden).put("order", c.order)
                        .put("unread", c.unreadCount).put("last", c.lastMessage).put("time", c.lastTime));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs().edit().putString(owner, list.toString()).apply();
    }

    private static ChatContact find(String jid) {
        for (ChatContact c : contacts) {
            if (c.jid.equals(jid)) {
                return c;
            }
        }
        return null;
    }

    /** A copy of the list, so callers may change it. */
    public static synchronized List<ChatContact> getContacts() {
        // The entries are the roster's own objects; changing their fields doesn't call save, so
        // such changes aren't stored.
        return new ArrayList<>(contacts);
    }

    public static synchronized boolean contains(String jid) {
        return find(jid) != null;
    }

    /**
     * An existing entry keeps its order, unread count, hidden flag and last message; only name,
     * members and avatar are overwritten.
     */
    public static synchronized void add(String jid, String name, String members, String avatarUrl) {
        ChatContact c = find(jid);
        if (c == null) {
            c = new ChatContact();
            c.jid = jid;
            contacts.add(c);
        }
        c.name = name;
        c.members = members;
        c.avatarUrl = avatarUrl;
        save();
    }

    /** Adds the room, or renames it when it is listed. */
    public static synchronized void upsertRoom(String roomJid, String subject) {
        // Calling add and updateName here works because the class lock is reentrant. A listed room
        // keeps its members and avatar; only the name changes.
        if (find(roomJid) == null) {
            add(roomJid, subject, "", "");
        } else {
            updateName(roomJid, subject);
        }
    }

    public static synchronized void removeContact(String jid) {
        ChatContact c = find(jid);
        if (c != null) {
            contacts.remove(c);
            save();
        }
    }

    /**
     * This and the setters below change one field of a listed entry and save it; an unknown jid is
     * ignored, never added.
     */
    public static synchronized void updateName(String jid, String name) {
        ChatContact c = find(jid);
        if (c != null) {
            c.name = name;
            save();
        }
    }

    public static synchronized void updateAvatar(String jid, String avatarUrl) {
        ChatContact c = find(jid);
        if (c != null) {
            c.avatarUrl = avatarUrl;
            save();
        }
    }

    public static synchronized void setExtra(String jid, String extra) {
        ChatContact c = find(jid);
        if (c != null) {
            c.extra = extra;
            save();
        }
    }

    public static synchronized void setHidden(String jid, boolean hidden) {
        ChatContact c = find(jid);
        if (c != null) {
            c.hidden = hidden;
            save();
        }
    }

    public static synchronized void setOrder(String jid, int order) {
        ChatContact c = find(jid);
        if (c != null) {
            c.order = order;
            save();
        }
    }

    public static synchronized void setMembers(String jid, String members) {
        ChatContact c = find(jid);
        if (c != null) {
            c.members = members;
            save();
        }
    }

    /**
     * A conversation got a row: the entry (created when missing, and shown again) takes it as last
     * message, and counts it unread unless it is being read.
     */
    public static synchronized void updateLastMessage(String jid, String text, long time, boolean unread) {
        // A new entry is named by its jid until add or updateName sets a name. Each unread call
        // adds one, e.g. three incoming rows while the chat isn't shown give 3. The entry is shown
        // again and saved on every call.
        ChatContact c = find(jid);
        if (c == null) {
            c = new ChatContact();
            c.jid = jid;
            c.name = jid;
            contacts.add(c);
        }
        c.hidden = false;
        c.lastMessage = text;
        c.lastTime = time;
        if (unread) {
            c.unreadCount++;
        }
        save();
    }

    /**
     * Saves only when the count changes, so repeated calls such as each markRead don't rewrite
     * storage.
     */
    public static synchronized void clearUnread(String jid) {
        ChatContact c = find(jid);
        if (c != null && c.unreadCount != 0) {
            c.unreadCount = 0;
            save();
        }
    }
}
