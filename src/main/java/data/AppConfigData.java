package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's remote config: key and value pairs (a JSON array of {"Key", "Value"}). */
public final class AppConfigData {
    private AppConfigData() {
    }

    public static class ConfigItem {
        public String key = "";
        public String value = "";
    }

    public static List<ConfigItem> parse(JSONArray array) throws JSONException {
        List<ConfigItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            ConfigItem item = new ConfigItem();
            item.key = json.optString("Key");
            item.value = json.optString("Value");
            list.add(item);
        }
        return list;
    }
}
