package debug;

import android.util.Log;

/** Debug-only log lines (logcat tag "DebugLog"). */
public final class DebugLog {
    private DebugLog() {
    }

    public static void log(String message) {
        Log.d("DebugLog", String.valueOf(message));
    }
}
