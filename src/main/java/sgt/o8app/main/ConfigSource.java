/*
 * Chooses between RemoteConfig and LocalConfigCache for every typed lookup, based on a
 * process-wide flag. refreshSource picks the remote source only when its dateCode is at least the
 * local one and the local cache does not set is_skip_remote_config. The getters forward the key
 * and the caller's default to whichever source is chosen. Until refreshSource runs, the flag stays
 * true.
 */
package sgt.o8app.main;

import android.content.Context;

public class ConfigSource {
    private static ConfigSource instance;
    private static boolean useRemote = true;
    private Context context;

    private ConfigSource(Context context) {
        this.context = context;
    }

    public static void refreshSource() {

        // Remote 20 and local 18 with no skip flag select remote; local 21 selects local. When
        // both lack dateCode, -1 >= -1 holds, so remote wins unless the skip flag is set.
        if (RemoteConfig.getInt("dateCode", -1) >= LocalConfigCache.getInt("dateCode", -1) && LocalConfigCache.getBoolean("is_skip_remote_config", false) == false) {
            useRemote = true;
        } else {
            useRemote = false;
        }
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new ConfigSource(context);
        }
    }

    public static boolean getBoolean(String key, boolean def) {
        if (useRemote)
            return RemoteConfig.getBoolean(key, def);
        else
            return LocalConfigCache.getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        if (useRemote)
            return RemoteConfig.getInt(key, def);
        else
            return LocalConfigCache.getInt(key, def);
    }

    public static String getString(String key, String def) {
        if (useRemote)
            return RemoteConfig.getString(key, def);
        else
            return LocalConfigCache.getString(key, def);
    }
}
