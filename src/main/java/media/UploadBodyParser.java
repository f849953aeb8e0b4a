package media;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of an UPLOAD_PROGRESS row: a picture or voice on its way up. state 0 uploads the file (for
 * a picture, its thumbnail first), 1 uploads the picture itself, 3 and 4 are those two steps
 * failed. toString gives the body back.
 */
public class UploadBodyParser {
    public static class Info {
        /** The style the message gets once sent: PICTURE or VOICE. */
        public String styleName = "";
        public int state = 0;
        public String localPath = "";
        public String thumbLocalPath = "";
        /** What is already uploaded, as paths under URL slot 2. */
        public String remotePath = "";
        public String thumbPath = "";
        public long duration = 0;

        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("style", styleName).put("state", state).put("local", localPath).put("local_thumb", thumbLocalPath)
                        .put("file", remotePath).put("thumb", thumbPath).put("duration", duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }

    /** A body that is not such JSON gives an empty Info. */
    public static Info parse(String body) {
        Info info = new Info();
        try {
            JSONObject json = new JSONObject(body);
            info.styleName = json.optString("style");
            info.state = json.optInt("state");
            info.localPath = json.optString("local");
            info.thumbLocalPath = json.optString("local_thumb");
            info.remotePath = json.optString("file");
            info.thumbPath = json.optString("thumb");
            info.duration = json.optLong("duration");
        } catch (JSONException | NullPointerException e) {
            // not an upload body
        }
        return info;
    }
}
