package media;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a PICTURE or VOICE message: the uploaded file and thumbnail as paths under the website's
 * media address (URL slot 2), the voice length in seconds, and whether the voice was played.
 */
public class MediaBodyParser {
    public static class Info {
        public String remotePath = "";
        public String thumbPath = "";
        public long duration = 0;
        public boolean read = false;
    }

    /** A body that is not such JSON gives an empty Info. */
    public static Info parse(String body) {
        Info info = new Info();
        try {
            JSONObject json = new JSONObject(body);
            info.remotePath = json.optString("file");
            info.thumbPath = json.optString("thumb");
            info.duration = json.optLong("duration");
            info.read = json.optBoolean("read");
        } catch (JSONException | NullPointerException e) {
            // not a media body
        }
        return info;
    }

    public static String build(String remotePath, String thumbPath, long duration, boolean read) {
        JSONObject json = new JSONObject();
        try {
            json.put("file", remotePath);
            json.put("thumb", thumbPath == null ? "" : thumbPath);
            json.put("duration", duration);
            json.put("read", read);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
