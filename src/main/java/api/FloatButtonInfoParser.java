/*
 * Parses the floating-button reply for a page into FloatButtonData, reading each element of
 * Buttons into a new FloatButton along with its rotating texts. It also builds the PageKey and
 * PageValue parameters that select the page. Only the top-level Code is required; every other key
 * has a default.
 */
package api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** FloatingButton.ashx (slot 8): the floating buttons of a page. */
public final class FloatButtonInfoParser {
    private FloatButtonInfoParser() {
    }

    public static class FloatButton {
        public int id;
        public String imageUrl = "";
        public String linkUrl = "";
        public int type;
        /** The info line: texts taking turns, an end time (epoch seconds, 0 none) counted down, a progress (-1 none). */
        public List<String> texts = new ArrayList<>();
        public long endTime;
        public int progress = -1;
        /** Shown on the icon when there is no info line. */
        public String badgeUrl = "";
    }

    static void read(JSONObject json, FloatButton r) throws JSONException {
        r.id = json.optInt("ID");
        r.imageUrl = json.optString("ImageUrl");
        r.linkUrl = json.optString("LinkUrl");
        r.type = json.optInt("Type");
        JSONArray texts = json.optJSONArray("Texts");
        // A missing Texts array leaves the list empty. Nothing clears the list first, which does
        // no harm because each button is a new object.
        for (int i = 0; texts != null && i < texts.length(); i++) {
            r.texts.add(texts.getString(i));
        }
        r.endTime = json.optLong("EndTime");
        // The explicit -1 fallback keeps "no progress" distinct from a real progress of 0 when the
        // key is absent.
        r.progress = json.optInt("Progress", -1);
        r.badgeUrl = json.optString("BadgeUrl");
    }

    public static class FloatButtonData {
        public int resultCode;
        public String message = "";
        public int status;
        public List<FloatButton> buttons = new ArrayList<>();
    }

    static void read(JSONObject json, FloatButtonData r) throws JSONException {
        r.resultCode = json.getInt("Code");
        r.message = json.optString("Message");
        r.status = json.optInt("Status");
        JSONArray buttonsArray = json.optJSONArray("Buttons");
        // Clearing keeps a reused FloatButtonData from holding buttons of an earlier page; a
        // missing Buttons array leaves the list empty.
        r.buttons.clear();
        for (int i = 0; buttonsArray != null && i < buttonsArray.length(); i++) {
            FloatButton item = new FloatButton();
            read(buttonsArray.getJSONObject(i), item);
            r.buttons.add(item);
        }
    }

    public static void parse(JSONObject json, FloatButtonData result) throws JSONException {
        read(json, result);
    }

    public static void putParams(Map<String, ? super String> params, String pageKey, String pageValue) {
        // A null key or value is sent as the text "null", and earlier values for these keys are
        // replaced.
        params.put("PageKey", String.valueOf(pageKey));
        params.put("PageValue", String.valueOf(pageValue));
    }
}
