package session;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import history.ChatHistoryManager;
import media.MediaBodyParser;
import media.UploadBodyParser;
import muc.MessageCallback;
import muc.MucRoomListener;
import roster.ChatRoster;
import sgt.o8app.message.ChatMessage;
import sgt.o8app.message.ChatMessage.ChatStyle;
import sgt.o8app.ui.common.FileUploadTask;
import sgt.o8app.xmpp.XmppManager;
import sgt.utils.filehelper.FileUploader;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import upload.UploadResponseParser;

/**
 * One conversation: its saved history, the screens listening to it, and sending. A one-to-one
 * chat sends "chat" messages and keeps its own copy; a room (MucRoom) keeps what the room echoes.
 * Sending without a connection sends nothing and broadcasts the lost connection, which the
 * screens answer with their reconnect dialog.
 */
public class ChatSession {
    protected final String jid;
    protected final List<ChatMessage> messages = new CopyOnWriteArrayList<>();
    protected final List<MessageCallback> callbacks = new CopyOnWriteArrayList<>();
    protected final List<MucRoomListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean active = false;
    private volatile int readCount;

    public ChatSession(String jid) {
        this.jid = jid;
        messages.addAll(ChatHistoryManager.getInstance().load(jid));
        readCount = messages.size();
    }

    public String getJid() {
        return jid;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public int getUnreadCount() {
        return messages.size() - readCount;
    }

    public void addMessageCallback(MessageCallback callback) {
        callbacks.add(callback);
    }

    public void addListener(MucRoomListener listener) {
        listeners.add(listener);
    }

    public void unregisterListeners() {
        callbacks.clear();
        listeners.clear();
    }

    /**
     * A screen shows (true) or leaves (false) this conversation; everything so far counts as
     * read. Returns the first row that was unread, or the last row.
     */
    public int markRead(boolean active) {
        this.active = active;
        int first = readCount;
        readCount = messages.size();
        ChatRoster.clearUnread(jid);
        return Math.min(first, Math.max(0, messages.size() - 1));
    }

    /** Adds a row made on this device (system hints, transfer notices) to the history. */
    public void addMessage(ChatMessage message) {
        keep(message, false);
    }

    private void keep(ChatMessage message, boolean incoming) {
        ChatHistoryManager.getInstance().save(jid, message);
        messages.add(message);
        if (active) {
            readCount = messages.size();
        }
        ChatRoster.updateLastMessage(jid, message.getBody(), message.getTime(), incoming && !active);
        for (MessageCallback callback : callbacks) {
            callback.onMessageReceived(message);
        }
    }

    /** An incoming message for this conversation; a copy of a row already kept is dropped. */
    public void receive(ChatMessage message) {
        if (message.getBody() == null) {
            return;
        }
        for (ChatMessage kept : messages) {
            if (kept.getMsgId().equals(message.getMsgId())) {
                return;
            }
        }
        keep(message, true);
        long duration = message.getStyle() == ChatMessage.ChatStyle.VOICE
                ? MediaBodyParser.parse(message.getBody()).duration : 0;
        for (MucRoomListener listener : listeners) {
            listener.onMessageReceived(message.getStyle().toString(), message.getFromBareAddress(), message.getBody(), duration);
        }
    }

    public boolean sendPrivateMessage(ChatMessage message) {
        if (!send(message, Message.Type.chat)) {
            return false;
        }
        addMessage(message);
        return true;
    }

    public boolean sendGroupMessage(ChatMessage message) {
        if (!send(message, Message.Type.groupchat)) {
            return false;
        }
        addMessage(message);
        return true;
    }

    /**
     * Sends a picture (with its thumbnail, or null) or a voice: an UPLOAD_PROGRESS row shows the
     * upload, and once the files are up that row becomes the PICTURE or VOICE message and goes out.
     */
    public void sendMediaMessage(String path, String thumbPath, String style, long duration) {
        UploadBodyParser.Info info = new UploadBodyParser.Info();
        info.styleName = style;
        info.localPath = path;
        info.thumbLocalPath = thumbPath == null ? "" : thumbPath;
        info.duration = duration;
        ChatMessage row = new ChatMessage(ModelHelper.getSelfJid(), jid, info.toString(),
                ChatMessage.ChatType.MY_SPEAK, ChatStyle.UPLOAD_PROGRESS);
        addMessage(row);
        upload(row);
    }

    /** Goes on with the upload of the progress row whose body is now body (a screen's retry). */
    public void updateExtra(String body) {
        for (ChatMessage row : messages) {
            if (row.getStyle() == ChatStyle.UPLOAD_PROGRESS && body.equals(row.getBody())) {
                upload(row);
                return;
            }
        }
    }

    /** State 0 uploads a picture's thumbnail (or the file itself when there is none), 1 the picture. */
    private void upload(final ChatMessage row) {
        final UploadBodyParser.Info info = UploadBodyParser.parse(row.getBody());
        final boolean thumbnail = info.state == 0 && !info.thumbLocalPath.isEmpty();
        String file = thumbnail ? info.thumbLocalPath : info.localPath;
        FileUploadTask task = new FileUploadTask(file, row.getMsgId(), ChatMessage.parseStyle(info.styleName));
        task.setListener(new FileUploadTask.UploadCallback() {
            @Override
            public void onProgress(ChatStyle style, String chatId, int progress) {
            }

            @Override
            public void onSuccess(ChatStyle style, String chatId, String url, long size) {
                String oldBody = row.getBody();
                if (thumbnail) {
                    info.thumbPath = url;
                    info.state = 1;
                    updateMessageState(row.getFromBareAddress(), row.getType().toString(), ChatStyle.UPLOAD_PROGRESS.toString(), oldBody, info.toString());
                    upload(row);
                    return;
                }
                info.remotePath = url;
                updateMessageState(row.getFromBareAddress(), row.getType().toString(), info.styleName, oldBody,
                        MediaBodyParser.build(info.remotePath, info.thumbPath, info.duration, false));
                if (!send(row, messageType())) {
                    info.state = info.state == 0 ? 3 : 4;
                    updateMessageState(row.getFromBareAddress(), row.getType().toString(), ChatStyle.UPLOAD_PROGRESS.toString(), row.getBody(), info.toString());
                }
            }

            @Override
            public void onFailure(ChatStyle style, String chatId) {
                info.state = info.state == 0 ? 3 : 4;
                updateMessageState(row.getFromBareAddress(), row.getType().toString(), ChatStyle.UPLOAD_PROGRESS.toString(), row.getBody(), info.toString());
            }
        });
        FileUploader uploader = new FileUploader();
        uploader.setServerUrl(UploadResponseParser.getUploadUrl(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_TYPE)));
        uploader.setCallback(task);
        uploader.execute(file);
    }

    /** How this conversation's messages go out: "chat", or "groupchat" in a room. */
    protected Message.Type messageType() {
        return Message.Type.chat;
    }

    protected boolean send(ChatMessage message, Message.Type type) {
        XMPPConnection connection = XmppManager.getInstance().getConnection();
        if (connection == null || !connection.isAuthenticated()) {
            XmppManager.getInstance().broadcastStatus(0);
            return false;
        }
        Message packet = new Message(jid, type);
        packet.setBody(message.toJson());
        connection.sendPacket(packet);
        return true;
    }

    /** Replaces the body (and style) of the first row from that sender with that body. */
    public void updateMessageState(String from, String type, String style, String oldBody, String newBody) {
        for (ChatMessage message : messages) {
            if (from.equals(message.getFromBareAddress()) && oldBody.equals(message.getBody())) {
                message.setBody(newBody);
                message.setStyle(ChatMessage.parseStyle(style));
                ChatHistoryManager.getInstance().update(jid, message, oldBody);
                for (MessageCallback callback : callbacks) {
                    callback.onMessageUpdated(from, style, oldBody, newBody);
                }
                return;
            }
        }
    }

    /** Reads the saved history again, e.g. after it was deleted. */
    public void reload() {
        messages.clear();
        messages.addAll(ChatHistoryManager.getInstance().load(jid));
        readCount = messages.size();
        for (MessageCallback callback : callbacks) {
            callback.onHistoryReloaded();
        }
    }

    /** The screen lets go of this conversation; it stays known to its manager. */
    public void close() {
        active = false;
        unregisterListeners();
    }

    /** Ends this conversation: the manager forgets it. */
    public void leave() {
        close();
        ChatSessionManager manager = ChatHistoryManager.getInstance().getSessionManager();
        if (manager != null) {
            manager.remove(jid);
        }
    }
}
