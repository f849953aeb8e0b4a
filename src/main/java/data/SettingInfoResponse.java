/*
 * Reads the settings reply into a SettingsData the caller supplies. Code is required, and each
 * numeric setting falls back to 0 when absent. Each MenuList object becomes one MenuItemEntry,
 * appended in array order.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetSettingInfo.ashx: the member's saved app settings and the lobby's setting menu entries. */
public final class SettingInfoResponse {
    private SettingInfoResponse() {
    }

    public static class MenuItemEntry {
        public int id;
        public String name = "";
        public boolean enabled;
    }

    public static class SettingsData {
        public int code;
        public String message = "";
        public int layoutMode;
        public int soundVolume;
        public int musicVolume;
        public int brightness;
        public int textSize;
        public int vibration;
        public int autoSave;
        /**
         * parse only appends to this list. A SettingsData reused across calls keeps its earlier
         * entries unless the caller clears them.
         */
        public List<MenuItemEntry> menuItems = new ArrayList<>();
    }

    public static void parse(JSONObject json, SettingsData d) throws JSONException {
        d.code = json.getInt("Code");
        d.message = json.optString("Message");
        d.layoutMode = json.optInt("LayoutMode");
        d.soundVolume = json.optInt("SoundVolume");
        d.musicVolume = json.optInt("MusicVolume");
        d.brightness = json.optInt("Brightness");
        d.textSize = json.optInt("TextSize");
        d.vibration = json.optInt("Vibration");
        d.autoSave = json.optInt("AutoSave");
        JSONArray menu = json.optJSONArray("MenuList");
        // A missing MenuList, or one that is not an array, makes optJSONArray return null, so the
        // loop runs zero times. An element that is not an object makes getJSONObject throw.
        for (int i = 0; menu != null && i < menu.length(); i++) {
            JSONObject o = menu.getJSONObject(i);
            MenuItemEntry item = new MenuItemEntry();
            item.id = o.optInt("ID");
            item.name = o.optString("Name");
            item.enabled = o.optBoolean("Enabled");
            d.menuItems.add(item);
        }
    }
}
