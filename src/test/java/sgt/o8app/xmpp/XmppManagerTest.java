/*
 * Drives XmppManager and the chat history classes against an in-process ChatServer that has two
 * accounts. login() switches the device's account by disconnecting, writing the IM profile keys,
 * and reconnecting. otherMember() opens a separate Smack connection for a second party. await()
 * and waitFor() poll a condition while draining the main looper, where the app posts its results.
 * reachedServer() acts as a barrier: it sends a ping and waits for the answer before the next step
 * may log out. The tests cover a private message seen by both sides, a room message and a member's
 * removal, a picture uploaded to the website, and a send attempted while offline.
 */
package sgt.o8app.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import chatserver.UploadEndpoint;
import media.MediaBodyParser;
import media.UploadBodyParser;
import server.website.WebsiteServer;
import sgt.utils.website.WebsiteFacade;
import history.ChatHistoryManager;
import muc.MucManager;
import muc.MucRoom;
import session.ChatSession;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.ChannelCache;
import sgt.o8app.message.ChatMessage;
import sgt.o8app.message.ChatMessage.ChatStyle;
import sgt.o8app.message.ChatMessage.ChatType;
import sgt.o8app.xmpp.chat.Contact;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {
    private static final String DOMAIN = "127.0.0.1";
    private static final String ALICE = "alice@" + DOMAIN;
    private static final String BOB = "bob@" + DOMAIN;
    private ChatServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // A new server for each test. Each password is the account name plus "-pw", which login()
        // and otherMember() both rely on.
        server = new ChatServer(DOMAIN);
        server.addAccount("alice", "alice-pw");
        server.addAccount("bob", "bob-pw");
        XmppManager.init(app);
    }

    @After
    public void stopServer() {
        // Waits for the disconnect to complete before the server stops, so the next test's init
        // does not meet a connection still closing.
        XmppManager.getInstance().disconnect();
        waitFor(() -> !XmppManager.getInstance().isConnected());
        server.stop();
    }

    private void waitFor(BooleanSupplier condition) {
        // Fails the test if the condition is still false after 15 seconds.
        if (!await(condition, 15000)) {
            fail("timed out");
        }
    }

    /**
     * Checks the condition before each round, so a condition already true returns at once. Each
     * round drains the main looper, then sleeps 20 ms; once the deadline has passed, it returns
     * false. An interruption is rethrown unchecked.
     */
    private boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    /** Logs in through the app, with the IM account the website handed out. */
    private void login(String account) {
        // The connection must be down first, so that connect() reads the profile keys written
        // below and not the previous account's.
        XmppManager.getInstance().disconnect();
        waitFor(() -> !XmppManager.getInstance().isConnected());
        // The server address, port, account and password are read from the stored profile when
        // XmppManager connects.
        ModelHelper.setString(GlobalModel.ProfileKeys.imServer, "127.0.0.1");
        ModelHelper.setString(GlobalModel.ProfileKeys.imPort, Integer.toString(server.getPort()));
        ModelHelper.setString(GlobalModel.ProfileKeys.imUserId, account);
        ModelHelper.setString(GlobalModel.ProfileKeys.imPassword, account + "-pw");
        // Smack 3.2.1 can lose the server's restarted stream after SASL under load (a client-side
        // race): the app's answer to a failed login is to connect again, so the test does too.
        for (int attempt = 1; attempt < 3; attempt++) {
            XmppManager.getInstance().connect();
            if (await(() -> XmppManager.getInstance().isConnected(), 5000)) {
                return;
            }
        }
        XmppManager.getInstance().connect();
        waitFor(() -> XmppManager.getInstance().isConnected());
    }

    private XMPPConnection otherMember(String account) throws Exception {
        // A plain Smack client, separate from the app's connection, with TLS turned off, acting as
        // the second party in the room.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getPort(), DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(account, account + "-pw");
        return connection;
    }

    /**
     * Waits until the server has answered an IQ sent after everything the app sent so far (one ordered
     * stream): the writer sends asynchronously, and a logout right away may otherwise cut a stanza off.
     */
    private void reachedServer() {
        XMPPConnection connection = XmppManager.getInstance().getConnection();
        // A version query, used only because the server must answer it. Since the stream is
        // ordered, the answer proves that everything sent before it has been received.
        IQ ping = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<query xmlns=\"jabber:iq:version\"/>";
            }
        };
        ping.setTo(DOMAIN);
        // The collector is registered before the ping is sent, so the answer cannot arrive unseen.
        // It matches the ping by its packet id.
        PacketCollector answer = connection.createPacketCollector(
                new PacketIDFilter(ping.getPacketID()));
        connection.sendPacket(ping);
        // nextResult returns null if nothing arrives within 15 seconds, which fails the assertion.
        assertTrue(answer.nextResult(15000) != null);
        // Cancelling removes the collector from the connection so it stops queueing packets.
        answer.cancel();
    }

    /**
     * The tests call this again after every login and read the history from whatever session it
     * returns for the contact.
     */
    private ChatSession sessionWith(String jid) {
        return ChatHistoryManager.getInstance().getSessionManager().createSession(new Contact(jid));
    }

    @Test
    public void twoMembersExchangeAMessageAndBothHistoriesKeepIt() {
        login("alice");
        ChatMessage hello = new ChatMessage(ALICE, BOB, "hello bob", ChatType.MY_SPEAK, ChatStyle.TEXT);
        // Returns true while connected. The message goes out through the writer asynchronously,
        // hence the barrier that follows.
        assertTrue(sessionWith(BOB).sendPrivateMessage(hello));
        reachedServer();

        // bob logs in on this device later: the message waited on the server
        login("bob");
        // Exactly one message must arrive: the one kept for bob while he was offline.
        waitFor(() -> sessionWith(ALICE).getMessages().size() == 1);
        ChatMessage received = sessionWith(ALICE).getMessages().get(0);
        assertEquals("hello bob", received.getBody());
        assertEquals(ALICE, received.getFromBareAddress());
        // An incoming message is typed OTHER_SPEAK, while the sender's own copy is MY_SPEAK.
        assertEquals(ChatType.OTHER_SPEAK, received.getType());

        // alice's copy was kept on the device and is there at her next login
        login("alice");
        // Read right after login with no wait, because alice's copy is expected in the history
        // kept on the device, not fetched from the server.
        List<ChatMessage> kept = sessionWith(BOB).getMessages();
        assertEquals(1, kept.size());
        assertEquals("hello bob", kept.get(0).getBody());
        assertEquals(ChatType.MY_SPEAK, kept.get(0).getType());
        // The stored copy keeps the time of the original message object.
        assertEquals(hello.getTime(), kept.get(0).getTime());
    }

    @Test
    public void aRoomMessageReachesAnotherMemberWhoIsThenRemoved() throws Exception {
        String roomJid = "lobby@conference." + DOMAIN;
        login("alice");
        MucManager rooms = ChatHistoryManager.getInstance().getMucManager();
        // The test expects joinRoom to return 1 when alice joins.
        assertEquals(1, rooms.joinRoom(roomJid, null));
        MucRoom room = rooms.getRoom(roomJid);

        XMPPConnection bob = otherMember("bob");
        MultiUserChat bobRoom = new MultiUserChat(bob, roomJid);
        // Atomic because Smack calls the listener on its own thread while the test thread polls
        // the flag.
        AtomicBoolean kicked = new AtomicBoolean();
        bobRoom.addUserStatusListener(new DefaultUserStatusListener() {
            @Override
            public void kicked(String actor, String reason) {
                kicked.set(true);
            }
        });
        // Registered before bob joins, so no room message is missed. Requiring a body filters out
        // groupchat stanzas without text.
        PacketCollector bobInbox = bob.createPacketCollector(packet -> packet instanceof Message
                && ((Message) packet).getType() == Message.Type.groupchat && ((Message) packet).getBody() != null);
        bobRoom.join("bob");
        // Waits until alice's side of the room has seen bob arrive, before any message is sent.
        waitFor(() -> room.getMemberJids().contains(BOB));
        // the channel list shows the room, a channel of the website's list, with both members
        ChannelCache.addAll(List.of("lobby"));
        ChatHistoryManager.getInstance().refreshChannelList();
        waitFor(() -> ChatHistoryManager.getInstance().getChannelList().stream()
                .anyMatch(c -> c.roomJid.equals(roomJid) && c.currentCount == 2));

        assertTrue(room.sendGroupMessage(new ChatMessage(ALICE, roomJid, "hi room", ChatType.MY_SPEAK, ChatStyle.TEXT)));
        // Waits up to 10 seconds for the groupchat message on bob's connection.
        Message got = (Message) bobInbox.nextResult(10000);
        assertEquals("hi room", new ChatMessage(got).getBody());
        // the room's echo is what alice keeps, under her own jid
        waitFor(() -> room.getMessages().size() == 1);
        assertEquals(ALICE, room.getMessages().get(0).getFromBareAddress());

        // removeMember is expected to return true. Bob's listener then sees the kick, and alice's
        // member list drops him.
        assertTrue(rooms.removeMember(roomJid, BOB, "Bob"));
        waitFor(kicked::get);
        waitFor(() -> !room.getMemberJids().contains(BOB));
        ChatHistoryManager.getInstance().leaveChannel(roomJid);
        // Leaving the channel removes the room, so getRoom returns null afterwards.
        assertEquals(null, rooms.getRoom(roomJid));
        bob.disconnect();
    }

    @Test
    public void aPictureGoesUpToTheWebsiteAndReachesThePeerAsItsPath() throws Exception {
        // A separate fake website that accepts uploads. UploadEndpoint records what arrives, keyed
        // by remote path.
        WebsiteServer website = new WebsiteServer();
        UploadEndpoint uploads = UploadEndpoint.register(website);
        website.start();
        // Points the app at this website, so media uploads go there.
        WebsiteFacade.create(app).setUrl(1, website.baseUrl());
        File picture = new File(app.getCacheDir(), "pic.jpg");
        File thumbnail = new File(app.getCacheDir(), "pic_s.jpg");
        // A 4-byte picture and a 2-byte thumbnail, so the stored sizes show which file ended up at
        // which path.
        Files.write(picture.toPath(), new byte[]{1, 2, 3, 4});
        Files.write(thumbnail.toPath(), new byte[]{5, 6});
        // An empty voice file, which the website is expected to refuse.
        File empty = new File(app.getCacheDir(), "empty.3gp");
        Files.write(empty.toPath(), new byte[0]);
        try {
            login("alice");
            ChatSession session = sessionWith(BOB);
            session.sendMediaMessage(picture.getPath(), thumbnail.getPath(), ChatStyle.PICTURE.toString(), -1);
            // Waits until the first row reports PICTURE style, then reads the remote paths from
            // its body.
            waitFor(() -> session.getMessages().get(0).getStyle() == ChatStyle.PICTURE);
            MediaBodyParser.Info sent = MediaBodyParser.parse(session.getMessages().get(0).getBody());
            // Looks up the remote paths from the message body in the endpoint's records, and
            // checks the lengths of 4 and 2.
            assertEquals(4, uploads.files.get(sent.remotePath).length);
            assertEquals(2, uploads.files.get(sent.thumbPath).length);

            // a file the website refuses leaves the row for a retry
            session.sendMediaMessage(empty.getPath(), null, ChatStyle.VOICE.toString(), 3);
            // The second row's upload state is expected to reach 3 after the website refuses the
            // empty file.
            waitFor(() -> UploadBodyParser.parse(session.getMessages().get(1).getBody()).state == 3);

            login("bob");
            // Bob receives exactly one message, the picture. The refused voice file never reached
            // him.
            waitFor(() -> sessionWith(ALICE).getMessages().size() == 1);
            ChatMessage received = sessionWith(ALICE).getMessages().get(0);
            assertEquals(ChatStyle.PICTURE, received.getStyle());
            // The peer gets the same remote path the upload produced, not the file's contents.
            assertEquals(sent.remotePath, MediaBodyParser.parse(received.getBody()).remotePath);
        } finally {
            // Stopped even if an assertion fails, so its port is not left open for later tests.
            website.stop();
        }
    }

    @Test
    public void sendingWithoutConnectionSendsNothingAndReportsTheLostConnection() {
        login("alice");
        ChatSession session = sessionWith(BOB);
        // The session is created while connected, and the connection is then dropped, so only the
        // send sees the lost connection.
        XmppManager.getInstance().disconnect();
        waitFor(() -> !XmppManager.getInstance().isConnected());
        // Cleared so the broadcasts checked below come only from the failed send.
        shadowOf(app).clearBroadcastIntents();

        // The send returns false, and nothing is added to the session's history.
        assertFalse(session.sendPrivateMessage(new ChatMessage(ALICE, BOB, "lost", ChatType.MY_SPEAK, ChatStyle.TEXT)));
        assertEquals(0, session.getMessages().size());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(AppConstants.BroadcastActions.xmppConnectionChangedAction, sent.get(0).getAction());
        // The -1 default tells a missing extra apart from the expected status 0.
        assertEquals(0, sent.get(0).getIntExtra(AppConstants.BroadcastActions.xmppNewStatusAction, -1));
    }
}
