/*
 * Runs one module-updator initialization at a time and relays updator events to weakly held
 * listeners. initModuleManager creates a ModuleInitCallback and hands it to the updator. That
 * callback retries on failure, then sets the shared initialized or initFailed flag and notifies
 * the pending init listeners once. startUpdate and downloadModule wrap each request in a listener
 * that relays start, progress, completion and error to every live download listener. The static
 * synchronized methods and the callback's synchronized blocks share the ModuleManager class lock,
 * so reset, init and callback results do not interleave.
 */
package sgt.o8app.main;

import android.content.Context;
import android.text.TextUtils;

import app.util.Logger;
import com.more.laozi.MyApp;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.updator.ModuleVersionState;
import sgt.utils.website.updator.ModuleUpdateListener;
import sgt.utils.website.updator.ModuleInitListener;

public final class ModuleManager
{
    /**
     * Non-null while an initialization is in progress, which makes initModuleManager refuse to
     * start another; the callback clears it when it finishes.
     */
    private static ModuleInitCallback moduleInitCallback = null;
    /**
     * Weak references, so registering does not keep a listener alive. References that have been
     * cleared are skipped at dispatch, and this list is emptied after each init result.
     */
    private static List<WeakReference<ModuleInitListener>> initCallbacks = new ArrayList<WeakReference<ModuleInitListener>>();
    private static volatile boolean initialized = false;
    private static volatile boolean initFailed = false;
    /**
     * Also weakly held, but never emptied in bulk; cleared references stay in the list and are
     * skipped at dispatch.
     */
    private static List<WeakReference<ModuleUpdateListener>> downloadListeners = new ArrayList<WeakReference<ModuleUpdateListener>>();

    public synchronized static Boolean isModuleEnabled(final String moduleId)
    {
        return WebsiteFacade.getInstance().getUpdator().isModuleEnabled(moduleId);
    }

    public synchronized static boolean isInitialized()
    {
        return ModuleManager.initialized;
    }

    public synchronized static boolean isInitFailed()
    {
        return ModuleManager.initFailed;
    }

    /**
     * Deactivating the running callback makes its later exceptions return at once, and makes its
     * completion stop before notifying listeners, so results from an abandoned attempt do not
     * reach them.
     */
    public synchronized static void reset()
    {
        if (ModuleManager.moduleInitCallback != null)
        {
            ModuleManager.moduleInitCallback.deactivate();
            ModuleManager.moduleInitCallback = null;
        }
        ModuleManager.initialized = false;
        ModuleManager.initFailed = false;
    }

    /**
     * Returns true only when it started a new initialization. It returns false when
     * skipIfInitialized is set and initialization already succeeded, or when an attempt is still
     * in progress.
     */
    public synchronized static boolean initModuleManager(final boolean skipIfInitialized)
    {
        if (skipIfInitialized && ModuleManager.initialized)
        {
            return false;
        }
        if (ModuleManager.moduleInitCallback == null)
        {
            ModuleManager.moduleInitCallback = new ModuleInitCallback();
            // Runs after the field is set because registerInitCallback passes that field to the
            // updator.
            registerInitCallback();
        }
        else
        {
            return false;
        }
        return true;
    }

    private static void registerInitCallback()
    {
        WebsiteFacade.getInstance().getUpdator().initialize(ModuleManager.moduleInitCallback);
    }

    public synchronized static Boolean startUpdate(final String moduleId)
    {
        // Each event from the updator for this request goes to every live download listener, not
        // only to the caller.
        return WebsiteFacade.getInstance().getUpdator().startUpdate(moduleId, new ModuleUpdateListener()
        {
            @Override
            public void onUpdateComplete(final String id)
            {
                Iterator<WeakReference<ModuleUpdateListener>> iterator = ModuleManager.downloadListeners.iterator();
                while (iterator.hasNext())
                {
                    final ModuleUpdateListener listener = iterator.next().get();
                    if (listener != null)
                    {
                        listener.onUpdateComplete(id);
                    }
                }
            }

            @Override
            public void onUpdateError(final String id, final int errorCode)
            {
                Iterator<WeakReference<ModuleUpdateListener>> iterator = ModuleManager.downloadListeners.iterator();
                while (iterator.hasNext())
                {
                    final ModuleUpdateListener listener = iterator.next().get();
                    if (listener != null)
                    {
                        listener.onUpdateError(id, errorCode);
                    }
                }
            }

            @Override
            public void onUpdateStart(final String id)
            {
                Iterator<WeakReference<ModuleUpdateListener>> iterator = ModuleManager.downloadListeners.iterator();
                while (iterator.hasNext())
                {
                    final ModuleUpdateListener listener = iterator.next().get();
                    if (listener != null)
                    {
                        listener.onUpdateStart(id);
                    }
                }
            }

            @Override
            public void onUpdateProgress(final String id, final int percent)
            {
                Iterator<WeakReference<ModuleUpdateListener>> iterator = ModuleManager.downloadListeners.iterator();
                while (iterator.hasNext())
                {
                    final ModuleUpdateListener listener = iterator.next().get();
                    if (listener != null)
                    {
                        listener.onUpdateProgress(id, percent);
                    }
                }
            }
        });
    }

    public synchronized static void clearModule(final String moduleId)
    {
        WebsiteFacade.getInstance().getUpdator().removeModule(moduleId);
        // Removes the module, then starts a fresh download at once; the boolean from
        // downloadModule is dropped here.
        downloadModule(moduleId);
    }

    public synchronized static boolean downloadModule(final String moduleId)
    {
        return WebsiteFacade.getInstance().getUpdator().downloadModule(moduleId, new ModuleUpdateListener()
        {
            @Override
            public void onUpdateComplete(final String id)
            {
                Iterator<WeakReference<ModuleUpdateListener>> iterator = ModuleManager.downloadListeners.iterator();
                while (iterator.hasNext())
                {
                    final ModuleUpdateListener listener = iterator.next().get();
                    if (listener != null)
                    {
                        listener.onUpdateComplete(id);
                    }
                }
            }

            @Override
            public void onUpdateError(final String id, final int errorCode)
            {
                Iterator<WeakReference<ModuleUpdateListener>> iterator = ModuleManager.downloadListeners.iterator();
                while (iterator.hasNext())
                {
                    final ModuleUpdateListener listener = iterator.next().get();
                    if (listener != null)
                    {
                        listener.onUpdateError(id, errorCode);
                    }
                }
            }

            @Override
            public void onUpdateStart(final String id)
            {
                Iterator<WeakReference<ModuleUpdateListener>> iterator = ModuleManager.downloadListeners.iterator();
                while (iterator.hasNext())
                {
                    final ModuleUpdateListener listener = iterator.next().get();
                    if (listener != null)
                    {
                        listener.onUpdateStart(id);
                    }
                }
            }

            @Override
            public void onUpdateProgress(final String id, final int percent)
            {
                Iterator<WeakReference<ModuleUpdateListener>> iterator = ModuleManager.downloadListeners.iterator();
                while (iterator.hasNext())
                {
                    final ModuleUpdateListener listener = iterator.next().get();
                    if (listener != null)
                    {
                        listener.onUpdateProgress(id, percent);
                    }
                }
            }
        });
    }

    /**
     * Compares the native library's bitness with whether each installed game's module folder
     * exists. Games whose state is noDownloads, unavailable, updating or verifying are skipped.
     * For the rest, a 64-bit library with no folder, or a 32-bit library with a folder, is a
     * mismatch: it is reported, and every module is forced to update.
     */
    public static void checkNativeLibState(Context context)
    {
        boolean b64bit = MyApp.isNativeLib64Bit(context);

        // 記錄目前原生庫是否為64位元。
        ModelHelper.setBoolean(GlobalModel.AppFields.is64BitNativeLib, b64bit);

        List<GameMenuItem> allMenuItems = GameMenuManager.getInstance().getMenuItems();
        for (GameMenuItem game : allMenuItems)
        {
            // Menu ids are normalized first, so the updator is queried with the same module id it
            // stores.
            int game_id = GameIconMapping.normalizeGameId(game.gameId);
            String idStr = Integer.toString(game_id);
            ModuleVersionState gameState = WebsiteFacade.getInstance().getUpdator().getModuleState(idStr);

            // 權限未開放這隻遊戲或尚未開始下載。
            if(gameState == ModuleVersionState.noDownloads
                    || gameState == ModuleVersionState.unavailable
                    // 正在更新遊戲，所以不需要檢查。
                    || gameState == ModuleVersionState.updating
                    // 正在檢查是否有新遊戲。
                    || gameState == ModuleVersionState.verifying)
            {
                continue;
            }

            String gameFolder = WebsiteFacade.getInstance().getUpdator().getModulePath(idStr);
            boolean fileExist = false;
            // A null or empty path counts as a missing folder.
            if(!TextUtils.isEmpty(gameFolder))
            {
                File gameAPKFolder = new File(gameFolder);
                fileExist = gameAPKFolder.exists();
            }

            if(fileExist != b64bit)
            {
                Logger.report("64bitGame", "Memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                        + " nativeLib: " + b64bit + " gameState: " + gameState.toString());

                // 強制遊戲需要更新。
                WebsiteFacade.getInstance().getUpdator().forceUpdateAll();
                // One forceUpdateAll covers every module, so scanning further games would add
                // nothing.
                break;
            }
        }
    }

    public static ModuleVersionState getModuleState(int gameId)
    {
        // Extended-type games and type 15 are reported as newest without asking the updator.
        if(GameIconMapping.isExtendedType(gameId))
        {
            return ModuleVersionState.newest;
        }

        int gameType = GameIconMapping.getType(gameId);

        if(gameType == 15)
        {
            return ModuleVersionState.newest;
        }

        ModuleVersionState state = WebsiteFacade.getInstance().getUpdator().getModuleState(String.valueOf(gameId));
        // For type-7 games a verifying state is reported as newest; every other state passes
        // through unchanged.
        if(GameIconMapping.isType7(gameId) && state == ModuleVersionState.verifying)
        {
            state = ModuleVersionState.newest;
        }
        return state;
    }

    public synchronized static void addInitCallback(final ModuleInitListener callback)
    {
        ModuleManager.initCallbacks.add(new WeakReference<ModuleInitListener>(callback));
    }

    public synchronized static void addDownloadListener(final ModuleUpdateListener listener)
    {
        ModuleManager.downloadListeners.add(new WeakReference<ModuleUpdateListener>(listener));
    }

    /**
     * Removes only the first reference to this listener. Calling remove on the list changes it
     * under the iterator, and the break right after avoids calling next again, which would throw
     * ConcurrentModificationException.
     */
    public synchronized static void removeDownloadListener(final ModuleUpdateListener listener)
    {
        final Iterator<WeakReference<ModuleUpdateListener>> iter = ModuleManager.downloadListeners.iterator();
        while (iter.hasNext())
        {
            final WeakReference<ModuleUpdateListener> ref = iter.next();
            if (listener == ref.get())
            {
                ModuleManager.downloadListeners.remove(ref);
                break;
            }
        }
    }

    /**
     * Receives the updator's init result for one attempt and turns it into the shared
     * ModuleManager flags and listener notifications.
     */
    private static class ModuleInitCallback implements ModuleInitListener
    {
        /**
         * active belongs to each instance. retryCount is static and shared by every instance,
         * including ones created after a reset.
         */
        private volatile boolean active = true;
        private static int retryCount = 0;

        @Override
        public void onComplete()
        {
            // Takes the same class lock as the static synchronized methods, so a reset or a new
            // init cannot run in the middle of this update and dispatch.
            synchronized (ModuleManager.class)
            {
                ModuleInitCallback.retryCount = 0;
                ModuleManager.initFailed = false;
                // These flags are set even when this callback has been deactivated, so a
                // completion that arrives after a reset still marks initialization as done.
                if (!ModuleManager.initialized)
                {
                    ModuleManager.initialized = true;
                    Logger.info("Updator", "ModuleManager init onComplete.");
                }
                if (!this.active)
                {
                    return;
                }
                // Clearing the field lets initModuleManager start a new attempt later.
                ModuleManager.moduleInitCallback = null;
                final Iterator<WeakReference<ModuleInitListener>> iter = ModuleManager.initCallbacks.iterator();
                while (iter.hasNext())
                {
                    final ModuleInitListener callback = iter.next().get();
                    if (callback != null)
                    {
                        callback.onComplete();
                    }
                }
                // Init listeners are one-shot: each result is sent once, and later addInitCallback
                // callers wait for the next attempt.
                ModuleManager.initCallbacks.clear();
            }
        }

        @Override
        public void onException()
        {
            synchronized (ModuleManager.class)
            {
                if (!this.active)
                {
                    return;
                }
                // Retries by registering the same callback again while retryCount is below 3.
                // Failures at counts 0, 1 and 2 retry, and the fourth failure in a row falls
                // through to failure. If initialization has already succeeded, the first exception
                // fails at once.
                if (!ModuleManager.initialized && ModuleInitCallback.retryCount < 3)
                {
                    Logger.error("Updator", "ModuleManager init onException!!!");
                    ++ModuleInitCallback.retryCount;
                    ModuleManager.registerInitCallback();
                    return;
                }
                // Resets the counter so the next initModuleManager call starts with a full set of
                // retries.
                ModuleManager.moduleInitCallback = null;
                ModuleInitCallback.retryCount = 0;
                ModuleManager.initFailed = true;
                final Iterator<WeakReference<ModuleInitListener>> iter = ModuleManager.initCallbacks.iterator();
                while (iter.hasNext())
                {
                    final ModuleInitListener callback = iter.next().get();
                    if (callback != null)
                    {
                        callback.onException();
                    }
                }
                ModuleManager.initCallbacks.clear();
            }
        }

        void deactivate()
        {
            synchronized (ModuleManager.class)
            {
                // Set under the class lock, so deactivation takes effect between dispatches, never
                // halfway through one.
                this.active = false;
            }
        }
    }
}
