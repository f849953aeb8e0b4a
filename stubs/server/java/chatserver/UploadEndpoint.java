package chatserver;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import server.website.WebCall;
import server.website.WebsiteServer;

/**
 * Stand-in for the website's file upload (chat pictures and voices, avatars):
 * /MobileApp/UploadFile.ashx takes the form fields FileName and File (Base64), keeps the file in
 * memory under a new path and answers {"Result": 0, "Message", "Url": that path under the media
 * address (URL slot 2)}, where the website then serves it; a missing file answers Result 1.
 */
public class UploadEndpoint {
    /** The stored files by path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger count = new AtomicInteger();

    public static UploadEndpoint register(WebsiteServer server) {
        UploadEndpoint endpoint = new UploadEndpoint();
        server.handle("/MobileApp/UploadFile.ashx", call -> {
            byte[] content = Base64.getDecoder().decode(call.param("File"));
            if (content.length == 0) {
                call.reply(WebCall.obj("Result", 1, "Message", "no file", "Url", ""));
                return;
            }
            String path = "/Upload/" + endpoint.count.incrementAndGet() + "_" + call.param("FileName");
            endpoint.files.put(path, content);
            server.handle(path, file -> file.reply("application/octet-stream", content));
            call.reply(WebCall.obj("Result", 0, "Message", "", "Url", path));
        });
        return endpoint;
    }
}
