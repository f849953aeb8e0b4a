/*
 * Checks FileDownloadTask over a local HTTP server that answers range requests past the end of a
 * file with 416, as common web servers do. The first file is already complete on disk, and the
 * second does not exist yet. The listener counts down a latch on the final progress report or on
 * an error. The test then expects no error, the first file unchanged, and the second file fully
 * downloaded.
 */
package sgt.utils.filehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A resumable task over a server that answers ranges as web servers do. */
public class FileDownloadTaskTest {
    /**
     * A temporary folder that JUnit creates for each test and deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFileAlreadyWholeIsKeptAndTheNextOneStillComes() throws Exception {
        // The body is 12 bytes long.
        byte[] body = "twelve bytes".getBytes(StandardCharsets.US_ASCII);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && Integer.parseInt(range.replaceAll("\\D", "")) >= body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(416, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing the exchange ends the response, including the 416 case, which wrote no body.
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            File whole = folder.newFile("first.mp4");
            // Already complete, so a resume would ask for a range starting at byte 12.
            Files.write(whole.toPath(), body); // fetched on an earlier run
            File next = new File(folder.getRoot(), "second.mp4");
            FileDownloadTask task = new FileDownloadTask();
            task.addTask(url + "/first.mp4", whole);
            task.addTask(url + "/second.mp4", next);
            // A single count, because the listener either reports the final file (index == size)
            // or reports an error.
            CountDownLatch finished = new CountDownLatch(1);
            // A one-element array lets the anonymous listener hand the error back to the test
            // thread.
            Exception[] error = new Exception[1];
            task.start(new FileDownloadTask.FileDownloadListener() {
                @Override
                public void onProgress(int index, int size, long downloadSize, long totalSize) {
                    if (index == size) {
                        finished.countDown();
                    }
                }

                @Override
                public void onError(Exception e) {
                    error[0] = e;
                    finished.countDown();
                }
            });
            // Fails if the task neither finished nor reported an error within 10 seconds.
            assertTrue(finished.await(10, TimeUnit.SECONDS));
            assertNull(error[0]);
            // The complete file must survive the 416 answer unchanged, and the missing one must be
            // fetched in full.
            assertArrayEquals(body, Files.readAllBytes(whole.toPath()));
            assertArrayEquals(body, Files.readAllBytes(next.toPath()));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
