package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import androidx.core.content.pm.PackageInfoCompat;

import java.util.HashMap;
import java.util.Map;

/** What the app reports about the phone: model, system, app version, memory, storage, screen. */
public final class DeviceInfo {
    private static DeviceInfo instance = null;
    private final Context context;

    private DeviceInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Called once by the Application at start-up. */
    public static synchronized void init(Context context) {
        instance = new DeviceInfo(context);
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The kind of device, as the website's register and login reports name it. */
    public String getType() {
        return "Android";
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The app's version code: a newer version's is higher. */
    public long getAppVersionCode() {
        try {
            return PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The phone's RAM in bytes. */
    public long getRamSize() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /** Internal storage in bytes. */
    public long getTotalMemory() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    /** Free internal storage in bytes. */
    public long getAvailMemory() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /** Width x height in pixels. */
    public String getResolution() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public String getDescription() {
        return "Model: " + getModel() + ", OS: " + getOsVersion() + ", App: " + getAppVersion();
    }

    /** What ParamRequest reports: the device's model, system, kind, app version, RAM and screen. */
    public Map<String, String> getParameters() {
        Map<String, String> params = new HashMap<>();
        params.put("Model", getModel());
        params.put("OSVersion", getOsVersion());
        params.put("DeviceType", getType());
        params.put("AppVersion", getAppVersion());
        params.put("RamSize", String.valueOf(getRamSize()));
        params.put("Resolution", getResolution());
        return params;
    }
}
