package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetGameIconDetail.ashx: how the lobby shows each game's icon (layout, order, mode, category, type). */
public final class GameIconResponse {
    private GameIconResponse() {
    }

    public static class GameIconEntry {
        public int id;
        public int layout;
        public int order;
        public boolean enabled;
        public int mode;
        public int category;
        public int type;
        /** The lowest VIP level that may enter (0: any). */
        public int vipLevelLimit;
        /** How the website counts the game's players online (0: not counted). */
        public int onlineType;
        /** The web game page runs in full screen. */
        public boolean fullScreen;
        /** The game's provider platform. */
        public int platform;
        /** The icon's size "width,height" in px; empty for the default. */
        public String iconSize = "";
        /** The game page (slot 2) and its version, for the page's URL. */
        public String path = "";
        public String version = "";
        /** The web game takes keyboard input, so the lobby's tool bar comes back over it. */
        public boolean keyboard;
        /** The bank tab stays closed while this game runs. */
        public boolean bankDisabled;
        /** Members below the diamond VIP level may still enter this diamond-limited game. */
        public boolean vipExempt;
    }

    public static List<GameIconEntry> parse(JSONObject json) throws JSONException {
        List<GameIconEntry> list = new ArrayList<>();
        JSONArray array = json.getJSONArray("List");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            GameIconEntry e = new GameIconEntry();
            e.id = o.getInt("GameID");
            e.layout = o.optInt("Layout", 1);
            e.order = o.optInt("Order");
            e.enabled = o.optBoolean("Enabled", true);
            e.mode = o.optInt("Mode");
            e.category = o.optInt("Category");
            e.type = o.optInt("Type");
            e.vipLevelLimit = o.optInt("VipLevelLimit");
            e.onlineType = o.optInt("OnlineType");
            e.fullScreen = o.optBoolean("FullScreen");
            e.platform = o.optInt("Platform");
            e.iconSize = o.optString("IconSize");
            e.path = o.optString("Path");
            e.version = o.optString("Version");
            e.keyboard = o.optBoolean("Keyboard");
            e.bankDisabled = o.optBoolean("BankDisabled");
            e.vipExempt = o.optBoolean("VipExempt");
            list.add(e);
        }
        return list;
    }
}
