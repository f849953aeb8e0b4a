package chatserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLElementBuilder;
import org.apache.vysper.xml.fragment.XMLSemanticError;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityFormatException;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCStanzaBuilder;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.handler.MUCHandlerHelper;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliation;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Occupant;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Role;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.stanzas.MucUserItem;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.stanzas.X;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.server.components.ComponentStanzaProcessor;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.PresenceStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;
import org.apache.vysper.xmpp.stanza.dataforms.Field;

/**
 * Stand-in for the app's chat (XMPP) server: Apache Vysper in this JVM on 127.0.0.1 with a free
 * port, one-to-one messages (kept for members offline) and group rooms (MUC under "conference." + domain; Vysper's module
 * with the owner's part it lacks: a room's settings form, members-only or open, where an owner's or admin's invitation makes
 * the invitee a member, a room closed for its owner, and each room's subject and members for the website's room info), accounts kept in memory. Tests and the start command start it; the app reaches it through the IM server and port
 * the website hands out.
 */
public class ChatServer {
    private final XMPPServer server;
    private final MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
    private final String domain;
    private final int port;
    private final Conference conference = new Conference("Conference");
    /** Each group room's subject (its name in the app), by the room's jid, as its owner last set it. */
    private final Map<String, String> subjects = new ConcurrentHashMap<>();

    public ChatServer(String domain) throws Exception {
        this.domain = domain;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new XMPPServer(domain);
        // messages to a member who is offline wait for the next login
        storage.add(new MemoryOfflineStorageProvider());
        server.setStorageProviderRegistry(storage);
        // Vysper will not start without certificate info; an empty key store is enough, as no
        // client here starts TLS.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, "secret".toCharArray());
        ByteArrayOutputStream jks = new ByteArrayOutputStream();
        keyStore.store(jks, "secret".toCharArray());
        server.setTLSCertificateInfo(new ByteArrayInputStream(jks.toByteArray()), "secret");
        server.addEndpoint(new LocalEndpoint(port));
        server.start();
        server.addModule(new RoomsModule(conference, subjects));
    }

    public String getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    /** Adds (or re-adds) a member's IM account, as the website does at registration. */
    public void addAccount(String user, String password) throws Exception {
        AccountManagement accounts = (AccountManagement) storage.retrieve(AccountManagement.class);
        EntityImpl jid = EntityImpl.parse(user + "@" + domain);
        if (accounts.verifyAccountExists(jid)) {
            accounts.changePassword(jid, password);
        } else {
            accounts.addUser(jid, password);
        }
    }

    public void stop() {
        server.stop();
    }

    /** The group room roomJid (room@conference.domain), or null when there is none. */
    public Room room(String roomJid) {
        return conference.findRoom(EntityImpl.parseUnchecked(roomJid));
    }

    /** The group room roomJid's subject (else its name), then the IM accounts of the members in it now; null when there is none. */
    public List<String> roomInfo(String roomJid) {
        Room room = room(roomJid);
        if (room == null) {
            return null;
        }
        List<String> info = new ArrayList<>(List.of(subjects.getOrDefault(room.getJID().getFullQualifiedName(), room.getName())));
        for (Occupant occupant : room.getOccupants()) {
            info.add(occupant.getJid().getNode());
        }
        return info;
    }

    /** The member with IM account member leaves the group room roomJid for good: it no longer counts them as its member. */
    public boolean leaveRoom(String roomJid, String member) {
        Room room = room(roomJid);
        Entity jid = EntityImpl.parseUnchecked(member + "@" + domain);
        if (room == null || room.getAffiliations().getAffiliation(jid) != Affiliation.Member) {
            return false;
        }
        room.getAffiliations().remove(jid);
        return true;
    }

    /**
     * Closes the group room roomJid when the member with IM account owner owns it (XEP-0045 10.9): each occupant gets
     * its own unavailable presence with a destroy element, and the room is gone. False when it is not the owner's room.
     */
    public boolean destroyRoom(String roomJid, String owner) {
        Room room = room(roomJid);
        if (room == null || room.getAffiliations().getAffiliation(EntityImpl.parseUnchecked(owner + "@" + domain)) != Affiliation.Owner) {
            return false;
        }
        XMLElement destroy = new XMLElementBuilder("destroy", NamespaceURIs.XEP0045_MUC_USER).build();
        for (Occupant occupant : room.getOccupants()) {
            Stanza gone = MUCStanzaBuilder.createPresenceStanza(occupant.getJidInRoom(), occupant.getJid(), PresenceStanzaType.UNAVAILABLE,
                    NamespaceURIs.XEP0045_MUC_USER, new MucUserItem(Affiliation.None, Role.None), destroy);
            try {
                server.getServerRuntimeContext().getStanzaRelay().relay(occupant.getJid(), gone, new IgnoreFailureStrategy());
            } catch (DeliveryException e) {
                // an occupant gone offline meanwhile has left the room anyway
            }
        }
        conference.deleteRoom(room.getJID());
        return true;
    }

    /**
     * Vysper's group rooms with the owner's requests (muc#owner) handled, and an invitation to a members-only room from
     * its owner or an admin making the invitee a member (XEP-0045 7.8), as the room would refuse it otherwise.
     */
    private static class RoomsModule extends MUCModule {
        private final Conference conference;
        private final Map<String, String> subjects;

        RoomsModule(Conference conference, Map<String, String> subjects) {
            super("conference", conference);
            this.conference = conference;
            this.subjects = subjects;
        }

        @Override
        public void initialize(ServerRuntimeContext context) {
            super.initialize(context);
            ((ComponentStanzaProcessor) super.getStanzaProcessor()).addHandler(new OwnerHandler(conference));
        }

        @Override
        public StanzaProcessor getStanzaProcessor() {
            StanzaProcessor rooms = super.getStanzaProcessor();
            return new StanzaProcessor() {
                @Override
                public void processStanza(ServerRuntimeContext context, SessionContext session, Stanza stanza, SessionStateHolder holder) {
                    admitInvitee(stanza);
                    keepSubject(stanza);
                    rooms.processStanza(context, session, stanza, holder);
                }

                @Override
                public void processTLSEstablished(SessionContext session, SessionStateHolder holder) {
                    rooms.processTLSEstablished(session, holder);
                }
            };
        }

        /** A new subject an occupant sets for the room (the app's room name). */
        private void keepSubject(Stanza stanza) {
            Room room = stanza.getTo() == null ? null : conference.findRoom(stanza.getTo().getBareJID());
            List<XMLElement> subject = "message".equals(stanza.getName()) ? stanza.getInnerElementsNamed("subject") : List.of();
            if (room != null && !subject.isEmpty() && subject.get(0).getInnerText() != null && room.isInRoom(stanza.getFrom())) {
                subjects.put(room.getJID().getFullQualifiedName(), subject.get(0).getInnerText().getText());
            }
        }

        private void admitInvitee(Stanza stanza) {
            Room room = stanza.getTo() == null ? null : conference.findRoom(stanza.getTo().getBareJID());
            X x = "message".equals(stanza.getName()) ? X.fromStanza(stanza) : null;
            if (room == null || x == null || x.getInvite() == null || !room.isRoomType(RoomType.MembersOnly)) {
                return;
            }
            Affiliation inviter = room.getAffiliations().getAffiliation(stanza.getFrom());
            try {
                if (inviter == Affiliation.Owner || inviter == Affiliation.Admin) {
                    room.getAffiliations().add(x.getInvite().getTo(), Affiliation.Member);
                }
            } catch (EntityFormatException e) {
                // the room's own handler answers a malformed invitation
            }
        }
    }

    /** A room's settings form for its owner, and the owner's answer: members only or open to anyone. */
    private static class OwnerHandler extends DefaultIQHandler {
        private static final String MEMBERS_ONLY = "muc#roomconfig_membersonly";
        private final Conference conference;

        OwnerHandler(Conference conference) {
            this.conference = conference;
        }

        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, NamespaceURIs.XEP0045_MUC_OWNER);
        }

        private Room ownedRoom(IQStanza stanza) {
            Room room = conference.findRoom(stanza.getTo());
            return room != null && room.getAffiliations().getAffiliation(stanza.getFrom()) == Affiliation.Owner ? room : null;
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            Room room = ownedRoom(stanza);
            if (room == null) {
                return MUCHandlerHelper.createErrorReply(stanza, StanzaErrorType.AUTH, StanzaErrorCondition.FORBIDDEN);
            }
            // written out here: Vysper's form encoder adds an empty <reported/>, which makes Smack read the form as search results
            return StanzaBuilder.createDirectReply(stanza, false, IQStanzaType.RESULT)
                    .startInnerElement("query", NamespaceURIs.XEP0045_MUC_OWNER)
                    .startInnerElement("x", NamespaceURIs.JABBER_X_DATA).addAttribute("type", "form")
                    .startInnerElement("field", NamespaceURIs.JABBER_X_DATA).addAttribute("var", Field.FORM_TYPE).addAttribute("type", "hidden")
                    .startInnerElement("value", NamespaceURIs.JABBER_X_DATA).addText(NamespaceURIs.XEP0045_MUC + "#roomconfig")
                    .endInnerElement().endInnerElement()
                    .startInnerElement("field", NamespaceURIs.JABBER_X_DATA).addAttribute("var", MEMBERS_ONLY).addAttribute("type", "boolean")
                    .addAttribute("label", "Make Room Members-Only")
                    .startInnerElement("value", NamespaceURIs.JABBER_X_DATA).addText(room.isRoomType(RoomType.MembersOnly) ? "1" : "0")
                    .endInnerElement().endInnerElement().endInnerElement().endInnerElement().build();
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            Room room = ownedRoom(stanza);
            if (room == null) {
                return MUCHandlerHelper.createErrorReply(stanza, StanzaErrorType.AUTH, StanzaErrorCondition.FORBIDDEN);
            }
            try {
                XMLElement answer = stanza.getSingleInnerElementsNamed("query", NamespaceURIs.XEP0045_MUC_OWNER)
                        .getSingleInnerElementsNamed("x", NamespaceURIs.JABBER_X_DATA);
                // read here: Vysper's form parser takes a boolean's "1" (XEP-0004's true, as Smack sends it) for false
                for (XMLElement field : answer == null ? List.<XMLElement>of() : answer.getInnerElementsNamed("field", NamespaceURIs.JABBER_X_DATA)) {
                    if (MEMBERS_ONLY.equals(field.getAttributeValue("var"))) {
                        String value = field.getSingleInnerElementsNamed("value", NamespaceURIs.JABBER_X_DATA).getInnerText().getText();
                        setMembersOnly(room, Arrays.asList("1", "true").contains(value));
                    }
                }
            } catch (XMLSemanticError e) {
                return MUCHandlerHelper.createErrorReply(stanza, StanzaErrorType.MODIFY, StanzaErrorCondition.BAD_REQUEST);
            }
            return StanzaBuilder.createDirectReply(stanza, false, IQStanzaType.RESULT).build();
        }

        /** Vysper fixes a room's types when it is made: the room is made anew with them, its occupants kept. */
        private void setMembersOnly(Room room, boolean membersOnly) {
            EnumSet<RoomType> types = room.getRoomTypes();
            types.removeAll(EnumSet.of(RoomType.Open, RoomType.MembersOnly));
            types.add(membersOnly ? RoomType.MembersOnly : RoomType.Open);
            Entity jid = room.getJID();
            conference.deleteRoom(jid);
            Room changed = conference.createRoom(jid, room.getName(), types.toArray(new RoomType[0]));
            changed.setPassword(room.getPassword());
            for (Occupant occupant : room.getOccupants()) {
                changed.getAffiliations().add(occupant.getJid(), occupant.getAffiliation());
                changed.addOccupant(occupant.getJid(), occupant.getNick()).setRole(occupant.getRole());
            }
        }
    }

    /**
     * Vysper's TCP endpoint, bound to 127.0.0.1. Vysper offers SASL only on encrypted streams, so
     * every session is marked ENCRYPTED when it is created; clients log in with PLAIN over the
     * local socket.
     */
    private static class LocalEndpoint implements Endpoint {
        private final int port;
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;

        LocalEndpoint(int port) {
            this.port = port;
        }

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        @Override
        public void start() throws java.io.IOException {
            acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            acceptor.setFilterChainBuilder(chain);
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
                @Override
                public void sessionCreated(IoSession session) throws Exception {
                    super.sessionCreated(session);
                    ((SessionStateHolder) session.getAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER))
                            .setState(SessionState.ENCRYPTED);
                }
            };
            handler.setServerRuntimeContext(context);
            acceptor.setHandler(handler);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress("127.0.0.1", port));
        }

        @Override
        public void stop() {
            acceptor.unbind();
            acceptor.dispose();
        }
    }
}
