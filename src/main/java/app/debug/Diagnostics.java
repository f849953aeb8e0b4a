/*
 * Sends diagnostic data to Firebase Crashlytics: device settings and the WebView's Chrome version
 * as custom keys, and caught exceptions with per-error key/value pairs and recent screen history.
 * The shared error callback routes reported errors into recordExceptionWithKeys. The other static
 * helpers write single keys or throwables straight to the Crashlytics instance.
 */
package app.debug;

import android.content.Context;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.utils.website.model.ErrorCallback;

public class Diagnostics
{
    /**
     * Single shared callback handed out by getReportListener; every error it receives goes through
     * the synchronized recording path below.
     */
    private static final ErrorCallback reportListener = new ErrorCallback()
    {
        @Override
        public void onError(Exception e, Map<String, String> debugData)
        {
            recordExceptionWithKeys(e, debugData);
        }
    };

    /**
     * Reads the user agent of a throwaway WebView, finds the first token starting with "Chrome/"
     * and keeps the part after the slash, so "Chrome/a.b" yields "a.b". A token with more than one
     * slash is returned whole. A missing token, or any exception such as one while creating the
     * WebView, gives "N/A".
     */
    private static String getChromeVersion(Context context)
    {
        String versionFail = "N/A";

        try
        {
            WebView sampleWebView = new WebView(context);
            String userAgentString = sampleWebView.getSettings().getUserAgentString();
            sampleWebView.destroy();

            String chromeVersion = "N/A";
            String[] list = userAgentString.split(" ");
            for (String item : list)
            {
                if (item.startsWith("Chrome/"))
                {
                    chromeVersion = item;
                    break;
                }
            }
            if (!chromeVersion.equals(versionFail))
            {
                String[] temp = chromeVersion.split("/");
                if (temp.length == 2)
                {
                    chromeVersion = temp[1];
                }
            }

            return chromeVersion;
        }
        catch(Exception e)
        {

        }
        return versionFail;
    }

    public static void logDeviceSettings(Context context)
    {
        // 查詢系統「開發者選項」是否開啟，回傳 -1 表示無法查詢 0 表示關閉 1 表示開啟
        int isDevelopmentSettingsEnabled = Settings.Global.getInt( context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED , -1 );

        // 查詢系統「不要保留活動」是否開啟，回傳 -1 表示無法查詢 0 表示關閉 1 表示開啟
        int isAlwaysFinishActivityEnabled = Settings.Global.getInt( context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES , -1 );

        logKeyValue("開發者模式(-1:無法確認  0:關閉  1:開啟)", isDevelopmentSettingsEnabled);
        logKeyValue("不要保留活動(-1:無法確認  0:關閉  1:開啟)", isAlwaysFinishActivityEnabled);
        logKeyValue("WebView 版本", getChromeVersion(context));
    }

    /**
     * Synchronized on the class because custom keys are global to the Crashlytics instance, so one
     * caller's keys and history cannot mix into another's recorded exception. Nothing is recorded
     * unless the Task from checkForUnsentReports already reports success when checked. A null
     * debugData map only skips the per-error keys.
     */
    synchronized public static void recordExceptionWithKeys(Exception exception, Map<String, String> debugData)
    {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        if (crashlytics.checkForUnsentReports().isSuccessful())
        {
            if (debugData != null)
            {
                for (Map.Entry<String, String> kvPair : debugData.entrySet() )
                {
                    crashlytics.setCustomKey(kvPair.getKey(), kvPair.getValue());
                }
            }

            // An empty history leaves any earlier userHistory key in place rather than clearing
            // it.
            String history = FirebaseAnalyticsHelper.getRecentScreens(30);
            if (!history.isEmpty())
            {
                crashlytics.setCustomKey("userHistory", history);
            }

            crashlytics.recordException(exception);
        }
    }

    public static ErrorCallback getReportListener()
    {
        return reportListener;
    }

    public static void setCustomKey(String key, String value)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void recordThrowable(Throwable throwable)
    {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public static void logKeyValue(@NonNull String key, @NonNull Object value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, String.valueOf(value));
    }
}
