package session;

import android.content.Context;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util.Logger;
import history.ChatHistoryManager;
import roster.ChatRoster;
import sgt.o8app.message.ChatMessage;
import sgt.o8app.xmpp.chat.Contact;

/**
 * The one-to-one conversations of the logged-in member. Every incoming "chat" message goes to the
 * session of its sender's bare jid, which is created when missing.
 */
public class ChatSessionManager {
    private final XMPPConnection connection;
    private final Map<String, ChatSession> sessions = new ConcurrentHashMap<>();
    private final PacketListener packetListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            try {
                ChatMessage chatMessage = new ChatMessage(message);
                createSession(new Contact(StringUtils.parseBareAddress(message.getFrom()))).receive(chatMessage);
            } catch (JSONException e) {
                Logger.warn("ChatSessionManager", "dropped a message that is not JSON from " + message.getFrom());
            }
        }
    };

    public ChatSessionManager(XMPPConnection connection) {
        this.connection = connection;
        connection.addPacketListener(packetListener, new MessageTypeFilter(Message.Type.chat));
    }

    public ChatSession findSession(Contact contact) {
        return sessions.get(contact.getJid());
    }

    /** Returns the contact's session, creating it (with its saved history) when missing. */
    public synchronized ChatSession createSession(Contact contact) {
        ChatSession session = sessions.get(contact.getJid());
        if (session == null) {
            session = new ChatSession(contact.getJid());
            sessions.put(contact.getJid(), session);
        }
        return session;
    }

    void remove(String jid) {
        sessions.remove(jid);
    }

    /** Reads the history of one session (or of all, for null) again. */
    public void reload(String jid) {
        for (ChatSession session : sessions.values()) {
            if (jid == null || jid.equals(session.getJid())) {
                session.reload();
            }
        }
    }

    public void release() {
        connection.removePacketListener(packetListener);
    }

    /** Empties the history of jid and resets its chat-list entry to the given last message. */
    public static void clearSession(Context context, String jid, String lastMessage, long lastTime) {
        ChatHistoryManager.getInstance().deleteChatHistory(jid);
        ChatRoster.updateLastMessage(jid, lastMessage, lastTime, false);
        ChatRoster.clearUnread(jid);
    }
}
