package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** GetGameLoadingBulletin.ashx: the bulletin shown while a game loads. */
public final class BulletinModel {
    private BulletinModel() {
    }

    public static class BulletinItem {
        public int id;
        public String title = "";
        public String content = "";
        public String imageUrl = "";
    }

    static void read(JSONObject json, BulletinItem r) throws JSONException {
        r.id = json.optInt("ID");
        r.title = json.optString("Title");
        r.content = json.optString("Content");
        r.imageUrl = json.optString("ImageUrl");
    }

    public static void parseResponse(JSONObject json, BulletinItem result) throws JSONException {
        read(json, result);
    }

    public static void fillParameters(Map<String, ? super String> params, int page, int pageSize) {
        params.put("Page", String.valueOf(page));
        params.put("PageSize", String.valueOf(pageSize));
    }
}
