package chatserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.XMPPServer;

/**
 * Stand-in for the app's chat (XMPP) server: Apache Vysper in this JVM on 127.0.0.1 with a free
 * port, one-to-one messages (kept for members offline) and group rooms (MUC under "conference." + domain), accounts kept in
 * memory. Tests and the start command start it; the app reaches it through the IM server and port
 * the website hands out.
 */
public class ChatServer {
    private final XMPPServer server;
    private final MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
    private final String domain;
    private final int port;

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
        server.addModule(new MUCModule("conference"));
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
