package app.util;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's log. Messages go to logcat by level; report() also keeps a tagged line for the remote
 * log (set up with configureRemote on each FDS connect), and flush() posts the kept lines there.
 */
public final class Logger {
    private static final String TAG = "O8App";
    private static final List<String> pending = new ArrayList<>();
    private static String remoteDomain = null;
    private static int remoteLevel = Log.ASSERT;

    private Logger() {
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /** Logs a tagged event and keeps it for the remote log. */
    public static void report(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        synchronized (pending) {
            pending.add(tag + ": " + message);
        }
    }

    /** Where flush() posts the kept reports, and from which android.util.Log level on they are kept. */
    public static void configureRemote(String domain, int level) {
        remoteDomain = domain;
        remoteLevel = level;
    }

    /** Posts the kept reports to the remote log on a background thread; without one they are dropped. */
    public static void flush() {
        final List<String> lines;
        synchronized (pending) {
            lines = new ArrayList<>(pending);
            pending.clear();
        }
        final String domain = remoteDomain;
        if (lines.isEmpty() || domain == null || remoteLevel > Log.INFO) {
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(domain).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(5000);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
                }
                c.getResponseCode();
                c.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "remote log: " + e);
            }
        }, "remote-log").start();
    }
}
