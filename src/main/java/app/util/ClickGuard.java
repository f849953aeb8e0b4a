package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/** Small UI helpers shared by the pages: the repeated-click guard and friends. */
public final class ClickGuard {
    /** Clicks closer together than this count as one. */
    private static final long MIN_CLICK_INTERVAL_MS = 500;
    private static long lastClickTime = 0;

    private ClickGuard() {
    }

    /** True when this click follows the previous one too soon and should be ignored. */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL_MS;
        if (!fast) {
            lastClickTime = now;
        }
        return fast;
    }

    public static void applyBackground(View view, Drawable background) {
        if (view != null) {
            view.setBackground(background);
        }
    }

    public static void copyText(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /** Null, empty or only white space. */
    public static boolean isEmptyText(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** The number in the text, or the default when there is none. */
    public static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** The text without control characters (line breaks, tabs) and characters outside the basic plane (emoji). */
    public static String filterText(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c) && !Character.isSurrogate(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Full-width letters, digits, signs and spaces turned into their plain (half-width) forms, so text typed either way compares alike. */
    public static String normalize(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '\u3000') {
                out.append(' ');
            } else if (c >= '\uFF01' && c <= '\uFF5E') {
                out.append((char) (c - 0xFEE0));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The query string appended to web-page addresses: "?" + the member id, the login token, the
     * app version and the page type, URL-encoded; callers append further "&..." parameters.
     */
    public static String buildUrlParams(int type) {
        return "?MemberID=" + encode(String.valueOf(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)))
                + "&Token=" + encode(ModelHelper.getString(GlobalModel.GameFields.TOKEN))
                + "&AppVersion=" + encode(DeviceInfo.getInstance().getAppVersion())
                + "&Type=" + type;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
