package host;

import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;

import chatserver.ChatServer;
import server.website.WebsiteServer;
import server.website.WebsiteState;

/**
 * Another person on another phone: a further member's own chat client (the served Smack 3.2.1) on the stand-in
 * chat server. It is online (a website session of its own, made before the phone's login), sits in the lobby's
 * channel and greets each member who joins it there, answers each one-to-one message (a text with "got: ...",
 * any other kind, a sticker, picture or voice, with the same), joins each room it is invited to, and makes a room and
 * invites members to it when asked (the host's -Drooms).
 */
public final class OtherPhone {
    final WebsiteState.Member member;
    final XMPPConnection connection;
    private final String account;
    private final String nickname;
    private final String type;
    MultiUserChat channel;

    private OtherPhone(WebsiteState.Member member, String account, String nickname, String type, XMPPConnection connection) {
        this.member = member;
        this.account = account;
        this.nickname = nickname;
        this.type = type;
        this.connection = connection;
    }

    static OtherPhone start(WebsiteServer website, ChatServer chat, WebsiteState.Member member) throws Exception {
        website.state().newSession().member = member;
        return online(website, chat, member, member.imAccount, member.imPassword, member.nickname, "OTHER_SPEAK");
    }

    /** The customer service's staff on the chat server (ModelHelper.getCustomerServiceJid(): service@domain): it speaks as CS_SPEAK and
     * also writes to each member it greets in the channel. */
    static OtherPhone customerService(WebsiteServer website, ChatServer chat) throws Exception {
        chat.addAccount("service", "service");
        return online(website, chat, null, "service", "service", "Customer service", "CS_SPEAK");
    }

    private static OtherPhone online(WebsiteServer website, ChatServer chat, WebsiteState.Member member, String account, String password,
            String nickname, String type) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", chat.getPort(), chat.getDomain());
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setRosterLoadedAtLogin(false);
        XMPPConnection connection = new XMPPConnection(config);
        for (int attempt = 1; !connection.isAuthenticated(); attempt++) { // a busy server may miss Smack's 5 s reply time: log in again
            try {
                connection.connect();
                connection.login(account, password);
            } catch (org.jivesoftware.smack.XMPPException e) {
                connection.disconnect();
                if (attempt == 3) throw e;
            }
        }
        OtherPhone other = new OtherPhone(member, account, nickname, type, connection);
        connection.addPacketListener(other::answer, new MessageTypeFilter(Message.Type.chat));
        MultiUserChat.addInvitationListener(connection, (conn, room, inviter, reason, pw, message) -> {
            try {
                new MultiUserChat(conn, room).join(account, pw);
            } catch (Exception e) {
                System.out.println("#### " + nickname + " could not join " + room + ": " + e);
            }
        });
        String room = website.state().rooms.keySet().iterator().next() + "@conference." + chat.getDomain();
        other.channel = new MultiUserChat(connection, room);
        Set<String> seen = new HashSet<>();
        other.channel.addParticipantListener(packet -> {
            String nick = StringUtils.parseResource(packet.getFrom());
            if (((Presence) packet).isAvailable() && !nick.equals(account) && seen.add(nick)) {
                other.say("hello " + nick + ", " + nickname + " here");
                if (member == null) other.write(nick + "@" + chat.getDomain(), "How can we help you?", "TEXT");
            }
        });
        other.channel.join(account);
        return other;
    }

    /**
     * Makes a group room as the app does (MucManager.createRoom: the first one in owns it, "Anyone may join" left unticked, the
     * subject its name) and invites each member (bare jids) to it.
     */
    void makeRoom(String roomJid, String subject, java.util.List<String> memberJids) throws Exception {
        MultiUserChat room = new MultiUserChat(connection, roomJid);
        room.join(account);
        Form form = room.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_membersonly", true);
        room.sendConfigurationForm(form);
        room.changeSubject(subject);
        for (String jid : memberJids) {
            room.invite(jid, nickname + " invited you to the group chat.");
        }
    }

    /** A one-to-one message: the same kind back, a text with what it got. */
    private void answer(Packet packet) {
        Message in = (Message) packet;
        try {
            JSONObject json = new JSONObject(in.getBody());
            String style = json.getJSONObject("header").optString("style", "TEXT");
            String body = json.optString("body");
            write(in.getFrom(), "TEXT".equals(style) ? "got: " + body : body, style);
        } catch (Exception e) {
            System.out.println("#### " + nickname + " could not read " + in.getBody() + ": " + e);
        }
    }

    private void write(String to, String body, String style) {
        Message out = new Message(to, Message.Type.chat);
        out.setBody(json(body, style));
        connection.sendPacket(out);
    }

    /** A text in the lobby's channel. */
    void say(String text) {
        Message out = channel.createMessage();
        out.setBody(json(text, "TEXT"));
        connection.sendPacket(out);
    }

    private String json(String body, String style) {
        try {
            return new JSONObject().put("header", new JSONObject().put("type", type).put("style", style))
                    .put("body", body).put("msg_id", account + "-" + System.nanoTime()).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void stop() {
        connection.disconnect();
    }
}
