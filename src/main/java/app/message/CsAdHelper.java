package app.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a CS_ADVERTISE message from customer service: a title, an HTML text, an image and a
 * link.
 */
public class CsAdHelper {
    public static class AdInfo {
        public String title;
        public String html;
        public String imageUrl;
        public String linkText;
        public String linkUrl;
    }

    /** Null when the body is not such JSON. */
    public static AdInfo parse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            AdInfo ad = new AdInfo();
            ad.title = json.optString("title");
            ad.html = json.optString("html");
            ad.imageUrl = json.optString("image");
            ad.linkText = json.optString("link_text");
            ad.linkUrl = json.optString("link");
            return ad;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
