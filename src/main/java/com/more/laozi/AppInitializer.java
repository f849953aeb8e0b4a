package com.more.laozi;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import data.AppConfigData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import reserve.ReserveSeatLog;
import sgt.o8app.main.BitmapUtils;
import sgt.o8app.main.ConfigSource;
import sgt.o8app.main.CrashDumpUploader;
import sgt.o8app.main.DefaultNeedToHandleExceptions;
import sgt.o8app.main.ExceptionDispatcher;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.LocalConfigCache;
import sgt.o8app.main.RemoteConfig;
import sgt.o8app.main.ExpressionUtils;
import sgt.o8app.main.StickerManager;
import sgt.o8app.main.ReserveSeat.AlarmScheduler;

/**
 * The start-up calls nothing else makes, run once per process: the config sources, the analytics
 * helper, the reserved-seat alarms and log, the crash dump uploader, bitmap and sticker caches, and
 * the uncaught-exception handler (ExceptionDispatcher over DefaultNeedToHandleExceptions' rules).
 */
public final class AppInitializer {
    private static boolean done = false;

    private AppInitializer() {
    }

    public static synchronized void init(Context context) {
        if (done) {
            return;
        }
        done = true;
        Context app = context.getApplicationContext();
        LocalConfigCache.init(app);
        ConfigSource.init(app);
        RemoteConfig.init(app);
        new FirebaseAnalyticsHelper(app);
        fetchRemoteConfig(app);
        FirebaseAnalyticsHelper.fetchInstanceId();
        AlarmScheduler.init(app);
        ReserveSeatLog.init(app);
        CrashDumpUploader.init(app);
        BitmapUtils.init(app);
        StickerManager.init(app);
        ExpressionUtils.initPageInfo();
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionDispatcher(new DefaultNeedToHandleExceptions(app)));
    }

    /** The remote config as published now (Firebase's), then what takes it at start: the analytics events by screen
     * and id (the ids the code logs: the config's table, else the bundled one). The launcher fetches it again at each start. */
    public static void fetchRemoteConfig(Context app) {
        List<AppConfigData.ConfigItem> items = new ArrayList<>();
        for (Map.Entry<String, FirebaseRemoteConfigValue> e : FirebaseRemoteConfig.getInstance().getAll().entrySet()) {
            AppConfigData.ConfigItem item = new AppConfigData.ConfigItem();
            item.key = e.getKey();
            item.value = e.getValue().asString();
            items.add(item);
        }
        RemoteConfig.update(items);
        FirebaseAnalyticsHelper.loadEvents(ConfigSource.getString("firebase_event_map", asset(app, "firebase_event_map.json")));
    }

    private static String asset(Context app, String name) {
        try (java.io.InputStream in = app.getAssets().open(name)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
