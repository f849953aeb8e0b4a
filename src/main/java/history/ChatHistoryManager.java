/*
 * Persists chat messages for each logged-in member and peer, and holds the live chat managers.
 * open records the bare jid as owner and creates the session and room managers. Every history read
 * and write filters on that owner, so open must run before load or save for rows to land under the
 * right member. The database helper is built lazily by db() and rebuilt after each open.
 * refreshChannelList fills the channel list on a worker thread from the rooms of every multi-user
 * chat service.
 */
package history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.Logger;
import muc.MucManager;
import muc.MucRoom;
import roster.ChatRoster;
import sgt.o8app.main.ChannelCache;
import sgt.o8app.message.ChatMessage;
import sgt.o8app.xmpp.XmppManager;
import sgt.utils.website.model.ChannelInfo;
import sgt.utils.website.model.ModelHelper;
import session.ChatSessionManager;

/**
 * The member's chat histories, kept in SQLite so they survive a restart, one row per message under
 * the member's own jid and the peer (contact or room) it belongs to. While logged in it holds the
 * session manager (one-to-one chats) and the room manager; both are null before login and after
 * logout.
 */
public class ChatHistoryManager {
    /**
     * Created on the first getInstance call; the synchronized accessor keeps two threads from
     * building two instances.
     */
    private static ChatHistoryManager instance = null;

    private SQLiteOpenHelper database = null;
    /**
     * The bare jid set by open; every query, insert, update and delete filters on it.
     */
    private volatile String owner = "";
    private volatile ChatSessionManager sessionManager = null;
    private volatile MucManager mucManager = null;
    /**
     * Replaced whole by the refresh thread and never modified in place by this class, so a reader
     * sees either the old list or the new one.
     */
    private volatile List<ChannelInfo> channels = new ArrayList<>();

    public static synchronized ChatHistoryManager getInstance() {
        if (instance == null) {
            instance = new ChatHistoryManager();
        }
        return instance;
    }

    /** Called by XmppManager once logged in; the database is opened anew for the member. */
    public synchronized void open(XMPPConnection connection) {
        // Closing and nulling the helper makes the next db() call create a fresh one.
        if (database != null) {
            database.close();
            database = null;
        }
        // getUser includes the resource, e.g. user@host/phone. Stripping it to user@host keeps
        // rows from different resources of one account under one owner.
        owner = StringUtils.parseBareAddress(connection.getUser());
        sessionManager = new ChatSessionManager(connection);
        mucManager = new MucManager(connection);
    }

    /** Called by XmppManager when the connection goes away. */
    public synchronized void close() {
        // The session manager is released before it is dropped, while the room manager is only
        // dropped.
        if (sessionManager != null) {
            sessionManager.release();
        }
        sessionManager = null;
        mucManager = null;
    }

    public ChatSessionManager getSessionManager() {
        return sessionManager;
    }

    public MucManager getMucManager() {
        return mucManager;
    }

    /** The channels as last fetched by refreshChannelList. */
    public List<ChannelInfo> getChannelList() {
        return channels;
    }

    /**
     * Fetches the website's channels (ChannelListRequest's names in ChannelCache) among the chat server's rooms, and their
     * occupant counts, in the background; the members' group rooms there are no channels.
     */
    public void refreshChannelList() {
        // Read on the calling thread. With no connection, nothing is fetched and the old list
        // stays.
        final XMPPConnection connection = XmppManager.getInstance().getConnection();
        if (connection == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ChannelInfo> list = new ArrayList<>();
                try {
                    for (String service : MultiUserChat.getServiceNames(connection)) {
                        for (HostedRoom room : MultiUserChat.getHostedRooms(connection, service)) {
                            // Rooms whose names are not in ChannelCache are skipped, which leaves
                            // out the members' group rooms.
                            if (!ChannelCache.getNames().contains(room.getName())) {
                                continue;
                            }
                            ChannelInfo channel = new ChannelInfo();
                            channel.roomJid = room.getJid();
                            channel.name = room.getName();
                            // the room's disco items are its occupants
                            channel.currentCount = countItems(ServiceDiscoveryManager.getInstanceFor(connection).discoverItems(room.getJid()));
                            list.add(channel);
                        }
                    }
                    // Assigned only after every service and room has been read, so an
                    // XMPPException anywhere keeps the previous list.
                    channels = list;
                } catch (XMPPException e) {
                    Logger.warn("ChatHistoryManager", "channel list failed: " + e);
                }
            }
        }, "channel_list").start();
    }

    private static int countItems(DiscoverItems items) {
        int count = 0;
        // The iterator advances in the loop's update clause, so each item is counted once and its
        // value is ignored.
        for (Iterator<DiscoverItems.Item> it = items.getItems(); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }

    /** Leaves the room; its history stays. */
    public void leaveChannel(String roomJid) {
        MucManager rooms = mucManager;
        // The field is read once into a local, so a concurrent close cannot null it between the
        // check and the lookup.
        MucRoom room = rooms == null ? null : rooms.getRoom(roomJid);
        if (room != null) {
            room.leave();
        }
    }

    /** The member's own chat entry shows the new nickname. */
    public void updateNickname(String nickname) {
        ChatRoster.updateName(ModelHelper.getSelfJid(), nickname);
    }

    public List<ChatMessage> load(String peer) {
        List<ChatMessage> messages = new ArrayList<>();
        // Rows come back in _id order, which is insertion order, so messages load oldest-saved
        // first.
        Cursor cursor = db().query("messages",
                new String[]{"sender", "recipient", "body", "type", "style", "time", "msg_id", "font_color"},
                "owner = ? AND peer = ?", new String[]{owner, peer}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection above, from 0 for sender to 7 for
                // font_color; changing the column list means changing these indexes.
                ChatMessage message = new ChatMessage(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        ChatMessage.parseType(cursor.getString(3)), ChatMessage.parseStyle(cursor.getString(4)),
                        cursor.getLong(5), cursor.getString(6));
                message.setFontColor(cursor.getInt(7));
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    public void save(String peer, ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("peer", peer);
        values.put("sender", message.getFrom());
        values.put("recipient", message.getTo());
        values.put("body", message.getBody());
        values.put("type", message.getType().toString());
        values.put("style", message.getStyle().toString());
        values.put("time", message.getTime());
        values.put("msg_id", message.getMsgId());
        values.put("font_color", message.getFontColorInt());
        // Nothing enforces uniqueness, so saving the same message twice stores two rows.
        db().insert("messages", null, values);
    }

    /** Rewrites the body and style of the row that message was saved as. */
    public void update(String peer, ChatMessage message, String oldBody) {
        ContentValues values = new ContentValues();
        values.put("body", message.getBody());
        values.put("style", message.getStyle().toString());
        // The old body is part of the match. Rows with the same msg_id but another body are left
        // untouched, and if no row matches, nothing changes.
        db().update("messages", values, "owner = ? AND peer = ? AND msg_id = ? AND body = ?",
                new String[]{owner, peer, message.getMsgId(), oldBody});
    }

    public void deleteChatHistory(String peer) {
        // The rows are deleted first. Then the one-to-one session manager and the peer's room, if
        // either exists, are told to reload.
        db().delete("messages", "owner = ? AND peer = ?", new String[]{owner, peer});
        ChatSessionManager manager = sessionManager;
        if (manager != null) {
            manager.reload(peer);
        }
        MucManager rooms = mucManager;
        if (rooms != null && rooms.getRoom(peer) != null) {
            rooms.getRoom(peer).reload();
        }
    }

    public void clearAll() {
        // Deletes every row of this owner and passes null to the session manager's reload; rooms
        // are not reloaded here.
        db().delete("messages", "owner = ?", new String[]{owner});
        ChatSessionManager manager = sessionManager;
        if (manager != null) {
            manager.reload(null);
        }
    }

    /**
     * Synchronized with open, so the helper is not built while open is closing it.
     */
    private synchronized SQLiteDatabase db() {
        if (database == null) {
            Context context = XmppManager.getInstance().getContext();
            // The table is created the first time the file is opened, with owner and peer columns
            // carrying every query's filter.
            database = new SQLiteOpenHelper(context, "chat_history.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT, peer TEXT,"
                            + " sender TEXT, recipient TEXT, body TEXT, type TEXT, style TEXT, time INTEGER,"
                            + " msg_id TEXT, font_color INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return database.getWritableDatabase();
    }
}
