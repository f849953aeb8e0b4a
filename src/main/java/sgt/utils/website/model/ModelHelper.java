package sgt.utils.website.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed access to the app's model: the values under GlobalModel's keys. Session values live in
 * memory and {@link #reset()} clears them; persistent ones are also kept in the app's preferences.
 * The Application calls {@link #init(Context)} at start-up; until then {@link #isInitialized()} is
 * false and the screens send the user back to the start.
 */
public final class ModelHelper {
    private static final String PREFS = "GlobalModel";
    private static final Object NULL = new Object();

    private static final Map<String, Object> values = new ConcurrentHashMap<>();
    private static SharedPreferences prefs = null;
    /** The push service (FCMService) reads the default preferences: the member id, and its settings under "id.name". */
    private static SharedPreferences pushPrefs = null;
    private static ErrorCallback reportListener = null;
    /** The content id of the campaign the app was opened through, sent with marketing events; empty for none. */
    public static volatile String contentId = "";

    private ModelHelper() {
    }

    public static synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        pushPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean isInitialized() {
        return prefs != null;
    }

    /** Logged in: the login screens set MemberFields.LOGIN_STATE to 1 when a login succeeds. */
    public static boolean isLoggedIn() {
        return getInt(GlobalModel.MemberFields.LOGIN_STATE) == 1;
    }

    /** The member's chat jid, bare: imUserId@chatDomain. */
    public static String getSelfJid() {
        return getString(GlobalModel.ProfileKeys.imUserId) + "@" + getChatDomain();
    }

    /** The XMPP domain of chat jids: chatDomain (the IM server the app logs in to). */
    public static String getChatDomain() {
        return getString(GlobalModel.ProfileKeys.chatDomain);
    }

    /** The customer-service contact: the chat account "service" at the chat domain. */
    public static String getCustomerServiceJid() {
        return "service@" + getChatDomain();
    }

    /** The gift-service contact: the chat account "gift" at the chat domain. */
    public static String getGiftId() {
        return "gift@" + getChatDomain();
    }

    public static void setReportListener(ErrorCallback listener) {
        reportListener = listener;
    }

    /** Clears the session values (a logout); persistent ones stay. */
    public static void reset() {
        values.clear();
    }

    public static int getInt(DataEntry entry) {
        Number n = getNumber(entry);
        return n == null ? 0 : n.intValue();
    }

    public static long getLong(DataEntry entry) {
        Number n = getNumber(entry);
        return n == null ? 0L : n.longValue();
    }

    public static double getDouble(DataEntry entry) {
        Number n = getNumber(entry);
        return n == null ? 0d : n.doubleValue();
    }

    public static boolean getBoolean(DataEntry entry) {
        Object v = get(entry);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0; // a status set as a number: 0 is off
        }
        return v instanceof String && Boolean.parseBoolean((String) v);
    }

    /** "" when the value is unset or null. */
    public static String getString(DataEntry entry) {
        Object v = get(entry);
        return v == null ? "" : String.valueOf(v);
    }

    public static void setInt(DataEntry entry, int value) {
        set(entry, value);
    }

    public static void setLong(DataEntry entry, long value) {
        set(entry, value);
    }

    public static void setDouble(DataEntry entry, double value) {
        set(entry, value);
    }

    public static void setBoolean(DataEntry entry, boolean value) {
        set(entry, value);
    }

    public static void setString(DataEntry entry, String value) {
        set(entry, value);
    }

    private static Number getNumber(DataEntry entry) {
        Object v = get(entry);
        if (v == null || v instanceof Number) {
            return (Number) v;
        }
        String text = String.valueOf(v);
        try {
            return text.contains(".") ? Double.valueOf(text) : Long.valueOf(text);
        } catch (NumberFormatException e) {
            report(e, entry, v);
            return null;
        }
    }

    private static Object get(DataEntry entry) {
        Object v = values.get(entry.name);
        if (v == null && entry.persistent && prefs != null && prefs.contains(entry.name)) {
            v = prefs.getString(entry.name, null);
        }
        return v == NULL ? null : v;
    }

    private static void set(DataEntry entry, Object value) {
        values.put(entry.name, value == null ? NULL : value);
        if (entry.persistent && prefs != null) {
            if (value == null) {
                prefs.edit().remove(entry.name).apply();
            } else {
                prefs.edit().putString(entry.name, String.valueOf(value)).apply();
            }
        }
        keepForPushes(entry);
    }

    /** Keeps what the push service reads where and as it reads it: the member id (an int), and the member's push
     * settings under "memberId.name" (enabled and vibrate: booleans, the ringtone: an int, the muted jids: a JSON array). */
    private static void keepForPushes(DataEntry entry) {
        if (pushPrefs == null || entry != GlobalModel.MemberFields.MEMBER_ID && entry != GlobalModel.GameFields.NOTIFICATION_ENABLED
                && entry != GlobalModel.GameFields.NOTIFICATION_VIBRATE && entry != GlobalModel.GameFields.NOTIFICATION_RINGTONE
                && entry != GlobalModel.GameFields.MUTED_JIDS) {
            return;
        }
        String member = getInt(GlobalModel.MemberFields.MEMBER_ID) + ".";
        pushPrefs.edit().putInt(GlobalModel.MemberFields.MEMBER_ID.name, getInt(GlobalModel.MemberFields.MEMBER_ID))
                .putBoolean(member + GlobalModel.GameFields.NOTIFICATION_ENABLED.name, getBoolean(GlobalModel.GameFields.NOTIFICATION_ENABLED))
                .putBoolean(member + GlobalModel.GameFields.NOTIFICATION_VIBRATE.name, getBoolean(GlobalModel.GameFields.NOTIFICATION_VIBRATE))
                .putInt(member + GlobalModel.GameFields.NOTIFICATION_RINGTONE.name, getInt(GlobalModel.GameFields.NOTIFICATION_RINGTONE))
                .putString(member + GlobalModel.GameFields.MUTED_JIDS.name, getString(GlobalModel.GameFields.MUTED_JIDS))
                .apply();
    }

    private static void report(Exception e, DataEntry entry, Object value) {
        ErrorCallback listener = reportListener;
        if (listener != null) {
            Map<String, String> data = new HashMap<>();
            data.put("key", entry.name);
            data.put("value", String.valueOf(value));
            listener.onError(e, data);
        }
    }
}
