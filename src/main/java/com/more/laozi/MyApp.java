package com.more.laozi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import app.util.DeviceInfo;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.xmpp.XmppManager;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.ModelHelper;

/**
 * The application. At start it sets up what every screen expects (the model, the website layer,
 * device facts, resources, the image loader and the chat layer); the rest of the start-up is
 * AppInitializer's. Holds the tag of the page in front, which the base screens compare on create
 * to catch a page created twice, the class name of the activity in front, and the typefaces
 * ViewScaler applies to scaled text.
 */
public class MyApp extends Application {
    private static MyApp instance;
    private static String currentPageTag = "";
    private static String currentActivityName = "";
    /** Set once the lobby has checked the member's game status in this run. */
    public static boolean gameStatusChecked = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ModelHelper.init(this);
        WebsiteFacade.create(this);
        DeviceInfo.init(this);
        AppConstants.initResources(this);
        ImageLoader.init(this);
        XmppManager.init(this);
        AppInitializer.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() { // the activity in front
            @Override public void onActivityResumed(Activity activity) { currentActivityName = activity.getClass().getName(); }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static MyApp getInstance() {
        return instance;
    }

    public static String getCurrentPageTag() {
        return currentPageTag;
    }

    public static void setCurrentPageTag(String pageTag) {
        currentPageTag = pageTag;
    }

    /** Class name of the activity in front ("" at start); a page finding its own name here was recreated. */
    public static String getCurrentActivityName() {
        return currentActivityName;
    }

    public static void setCurrentActivityName(String name) {
        currentActivityName = name;
    }

    /** The app's typeface in the given Typeface style (NORMAL, BOLD, ITALIC, BOLD_ITALIC). */
    public static Typeface getTypeface(int style) {
        return Typeface.defaultFromStyle(style);
    }

    /** Window setup every full-screen page shares: the screen stays on while it is in front. */
    public static void initActivity(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Drops the member's session values (persistent keys such as the login key stay). */
    public static void clearSession() {
        ModelHelper.reset();
    }

    /** Starts the app again from its launcher page, as a new task. */
    public void restart() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /** This device's id as the website knows it (Android ID). */
    @SuppressLint("HardwareIds")
    public static String getClientId() {
        String id = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The store the app was installed from ("" when installed by hand). */
    public static String getChannel() {
        String installer = instance.getPackageManager().getInstallerPackageName(instance.getPackageName());
        return installer == null ? "" : installer;
    }

    /** Package of the WebView in use (the Chrome build the pages run in). */
    public static String getChromeName() {
        PackageInfo info = WebView.getCurrentWebViewPackage();
        return info == null ? "" : info.packageName;
    }

    public static String getChromeVersion() {
        PackageInfo info = WebView.getCurrentWebViewPackage();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** No Flash player exists on Android: always "". */
    public static String getFlashVersion() {
        return "";
    }

    public static boolean is64BitDevice(Context context) {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /** Whether the app's native libraries were installed for a 64-bit ABI. */
    public static boolean isNativeLib64Bit(Context context) {
        String dir = context.getApplicationInfo().nativeLibraryDir;
        return dir != null && dir.contains("64");
    }
}
