// Stand-in for the game crash-dump FTP servers (the remote config's game_crash_dump_domain): MockFtpServer's
// FakeFtpServer, an in-memory file system with one account. The app's FTP client connects to the host name on
// FTP's port 21, so this server takes port 21 on a loopback address of its own (127.0.x.y), free of other runs.
package ftpserver;

import java.io.IOException;
import java.net.InetAddress;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ThreadLocalRandom;

import org.mockftpserver.core.session.DefaultSession;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.socket.SocketFactory;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public final class DumpFtpServer {
    public final String account = "dumps";
    public final String password = "dumps-pw";
    public final FileSystem files = new UnixFakeFileSystem();
    private String host;
    private FakeFtpServer server;

    public void start() throws IOException {
        files.add(new DirectoryEntry("/"));
        for (int tries = 0; server == null || !server.isStarted(); tries++) {
            host = "127.0." + ThreadLocalRandom.current().nextInt(1, 255) + "." + ThreadLocalRandom.current().nextInt(2, 255);
            InetAddress address = InetAddress.getByName(host);
            server = new FakeFtpServer() {
                {
                    serverSocketFactory = port -> new ServerSocket(port, 50, address);
                }

                @Override
                protected Session createSession(Socket control) {
                    Session session = super.createSession(control);
                    try { // data connections to the client leave from this server's address too
                        Field sockets = DefaultSession.class.getDeclaredField("socketFactory");
                        sockets.setAccessible(true);
                        sockets.set(session, (SocketFactory) (to, port) -> new Socket(to, port, address, 0));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    return session;
                }
            };
            server.addUserAccount(new UserAccount(account, password, "/"));
            server.setFileSystem(files);
            server.setServerControlPort(21);
            server.start();
            for (int i = 0; i < 100 && !server.isStarted() && !server.isShutdown(); i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (!server.isStarted() && tries > 5) {
                throw new IOException("no loopback address with a free port 21");
            }
        }
    }

    /** The address the app's setting names (its FTP client adds port 21). */
    public String host() {
        return host;
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
    }
}
