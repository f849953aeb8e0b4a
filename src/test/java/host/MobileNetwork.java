package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The phone's mobile network on its way to the chat server: a new connection's first answer comes LATENCY_MS late
 * (its set-up over the air, as a phone's chat log-in takes a moment), then the bytes pass both ways as they come.
 */
final class MobileNetwork {
    static final int LATENCY_MS = 800;

    /** A port on this machine that leads to the server's port over the phone's network. */
    static int route(int serverPort) throws IOException {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    Socket phone = listener.accept();
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), serverPort);
                    daemon(() -> pipe(server, phone, LATENCY_MS));
                    daemon(() -> pipe(phone, server, 0));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return listener.getLocalPort();
    }

    private static void pipe(Socket from, Socket to, int firstDelayMs) {
        try (from; to) {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; firstDelayMs = 0) {
                Thread.sleep(firstDelayMs);
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // one side closed: both are
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "mobile network");
        thread.setDaemon(true);
        thread.start();
    }
}
