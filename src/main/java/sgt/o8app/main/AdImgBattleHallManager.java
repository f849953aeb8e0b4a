/*
 * Rotates a set of ad image and link pairs on the main thread and pushes the current pair to
 * registered listeners. init builds the single instance and stores the two lists and the interval,
 * converted from seconds to milliseconds. The constructor schedules the first run of rotateTask,
 * which then advances the shared index, notifies every listener and reposts itself. addListener
 * delivers the current pair at once, and destroy stops the reposting and drops the instance so
 * init can build a new one.
 */
package sgt.o8app.main;

import android.content.Context;
import android.os.Handler;

import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AdImgBattleHallManager {
    private static AdImgBattleHallManager instance;
    /**
     * Delay in milliseconds between rotations; init replaces the default with its interval
     * argument times 1000.
     */
    private static int intervalMs = 5000;  // 預設值
    /**
     * Index read from both lists in parallel, so linkUrls must hold at least as many entries as
     * imageUrls.
     */
    private static int currentIndex = 0;
    private static List<String> imageUrls;
    private static List<String> linkUrls;
    private final Context context;

    private List<BattleHallAdListener> listeners = null;
    private Handler handler = null;

    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // Wraps back to the first entry after the last one: with three images the index runs
            // 0, 1, 2, 0, 1, and so on.
            currentIndex++;
            if (currentIndex >= imageUrls.size()) {
                currentIndex = 0;
            }

            for (BattleHallAdListener listener : listeners) {
                if (listener != null) {
                    listener.onAdChanged(imageUrls.get(currentIndex), linkUrls.get(currentIndex));
                }
            }
            // Reposting itself keeps the rotation running until destroy removes the pending
            // callback.
            handler.postDelayed(this, intervalMs);
        }
    };

    public static synchronized void init(Context context, int interval, ArrayList imageUrls, ArrayList linkUrls) {
        if (instance == null) {
            instance = new AdImgBattleHallManager(context);
            // An interval of 5 becomes 5000 ms.
            intervalMs = interval * 1000;  // 秒轉毫秒
            
            AdImgBattleHallManager.imageUrls = imageUrls;
            AdImgBattleHallManager.linkUrls = linkUrls;
        } else {
            Logger.warn("AdImgBattleHallManager has already been created.");
        }
    }

    private AdImgBattleHallManager(Context context) {
        this.context = context.getApplicationContext();
        currentIndex = 0;
        listeners = new ArrayList<>();
        // Bound to the main looper, so rotateTask and every onAdChanged call it makes run on the
        // UI thread.
        handler = new Handler(this.context.getMainLooper());
        // 開始輪播
        handler.postDelayed(rotateTask, intervalMs);
    }

    public static synchronized boolean addListener(BattleHallAdListener listener) {
        if (instance != null) {
            instance.listeners.add(listener);
            // Sends the current pair right away, so a new listener does not wait up to a full
            // interval for its first ad.
            listener.onAdChanged(imageUrls.get(currentIndex), linkUrls.get(currentIndex)); // 立即載入
            return true;
        }
        return false;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            // Drops the pending rotateTask post; without this the loop would keep reposting itself
            // after the instance is gone.
            instance.handler.removeCallbacks(instance.rotateTask);
            instance.listeners.clear();
            instance.listeners = null;
            instance = null;
        }
    }

    public static synchronized void removeListener(BattleHallAdListener listener) {
        if (instance != null) {
            instance.listeners.remove(listener);
        }
    }

    public static AdImgBattleHallManager getInstance() {
        return instance;
    }

    // Listener，用來通知UI更新
    public interface BattleHallAdListener {
        void onAdChanged(String imageUrl, String linkUrl);
    }
}
