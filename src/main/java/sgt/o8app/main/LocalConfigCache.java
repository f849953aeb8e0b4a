/*
 * Holds the last config list from the server as a map of string keys to string values, and parses
 * values on demand into booleans, ints or strings. A value that is absent or does not parse gives
 * back the caller's default. update replaces the whole map and records when that happened, which
 * isExpired compares against a 15-minute window.
 */
package sgt.o8app.main;

import android.content.Context;

import data.AppConfigData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalConfigCache {
    private static LocalConfigCache instance;
    private static final Map<String, String> cache = new HashMap<>();
    private static long lastUpdateTime = 0;
    private Context context;

    private LocalConfigCache(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new LocalConfigCache(context);
        }
    }

    public static boolean getBoolean(String key, boolean defaultBoolean) {
        String value = cache.get(key);
        // The check ignores case and so does parseBoolean, so "TRUE" gives true, while "yes" or
        // "1" gives the default.
        if (value != null && value.toLowerCase().matches("true|false"))
            return Boolean.parseBoolean(value);

        return defaultBoolean;
    }

    public static String getString(String key, String defaultString) {
        String value = cache.get(key);
        // An empty value or the literal text "null" counts as missing.
        if (value != null && !value.isEmpty() && !value.equals("null"))
            return value;

        return defaultString;
    }

    public static int getInt(String key, int defaultInt) {
        String value = cache.get(key);
        // Accepts unsigned digits only, so "-5" or "3.0" gives the default. A digit string beyond
        // int range, such as "99999999999", passes the pattern, and parseInt then throws
        // NumberFormatException.
        if (value != null && value.matches("^\\d+$"))
            return Integer.parseInt(value);

        return defaultInt;
    }

    public static void update(List<AppConfigData.ConfigItem> rli) {
        // Replaces the map wholesale: keys missing from the new list disappear, and for a
        // duplicate key the later item wins.
        cache.clear();
        lastUpdateTime = System.currentTimeMillis();

        for (int i = 0; i < rli.size(); ++i) {
            cache.put(rli.get(i).key, rli.get(i).value);
        }
    }

    /** 本地config至少15分鐘以上更新*/
    public static boolean isExpired() {
        final long publicUpdateTime = 60 * 15;
        // Compares whole seconds against 900. A gap of 899.9 seconds truncates to 899 and is not
        // expired, and a lastUpdateTime of 0 before the first update counts as expired.
        return ((System.currentTimeMillis() - lastUpdateTime) / 1000) >= publicUpdateTime;
    }
}
