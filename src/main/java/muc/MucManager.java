package muc;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.util.Logger;

/**
 * The group rooms the logged-in member has joined. Joining a room that does not exist yet creates
 * it, and the first member in owns it.
 */
public class MucManager {
    private final XMPPConnection connection;
    private final Map<String, MucRoom> rooms = new ConcurrentHashMap<>();

    public MucManager(XMPPConnection connection) {
        this.connection = connection;
    }

    /**
     * Joins roomJid (password may be null) under the member's IM account as nickname. Returns 1
     * when joined, else the server's error code (503: the room is full), or 0 without an answer.
     */
    public int joinRoom(String roomJid, String password) {
        MucRoom room = rooms.get(roomJid);
        if (room != null && room.getChat().isJoined()) {
            return 1;
        }
        MultiUserChat muc = new MultiUserChat(connection, roomJid);
        room = new MucRoom(connection, muc);
        DiscussionHistory history = new DiscussionHistory();
        // the room's history is kept on this device
        history.setMaxStanzas(0);
        try {
            muc.join(StringUtils.parseName(connection.getUser()), password, history, 10000);
        } catch (XMPPException e) {
            Logger.warn("MucManager", "join " + roomJid + " failed: " + e);
            return e.getXMPPError() == null ? 0 : e.getXMPPError().getCode();
        }
        rooms.put(roomJid, room);
        return 1;
    }

    /**
     * Creates a new room (owned by this member) under "conference." + the chat domain, open to
     * anyone when isPublic, else members only, with subject as its name. Returns its jid, or null.
     */
    public String createRoom(String subject, boolean isPublic) {
        String roomJid = UUID.randomUUID().toString().replace("-", "") + "@conference." + connection.getServiceName();
        if (joinRoom(roomJid, null) != 1) {
            return null;
        }
        MultiUserChat muc = rooms.get(roomJid).getChat();
        try {
            Form form = muc.getConfigurationForm().createAnswerForm();
            form.setAnswer("muc#roomconfig_membersonly", !isPublic);
            muc.sendConfigurationForm(form);
        } catch (XMPPException | RuntimeException e) {
            Logger.warn("MucManager", "configure " + roomJid + " failed: " + e);
        }
        return rooms.get(roomJid).changeSubject(subject) ? roomJid : null;
    }

    public MucRoom getRoom(String roomJid) {
        return rooms.get(roomJid);
    }

    /** Removes a member (by jid) from a room this member moderates. */
    public boolean removeMember(String roomJid, String memberJid, String nickname) {
        MucRoom room = rooms.get(roomJid);
        if (room == null) {
            return false;
        }
        try {
            room.getChat().kickParticipant(StringUtils.parseName(memberJid), null);
            room.getChat().revokeMembership(memberJid);
            return true;
        } catch (XMPPException e) {
            Logger.warn("MucManager", "remove " + memberJid + " from " + roomJid + " failed: " + e);
            return false;
        }
    }

    void remove(String roomJid) {
        rooms.remove(roomJid);
    }
}
