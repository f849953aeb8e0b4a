package sgt.utils.website;

import android.content.Context;
import android.os.RemoteException;

import crypto.AesCipher;
import sgt.utils.website.internal.NativeEventCenter;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.observer.NativeObserver;
import sgt.utils.website.updator.GameFileManager;

/**
 * The app's one door to the game website: the numbered URL slots, the session AES key from the
 * GetKey exchange, and the observers of the pushes the website sends. The Application makes it
 * with {@link #create(Context)} at start-up; before that {@link #getInstance()} is null.
 * <p>
 * Slots: 0 the environment's domain (web pages, the DPS data info post), 1 the API server
 * (/MobileApp, /WebAPI, /DataInfo), 2 static files and media, 3-5 and 8 further servers the DPS
 * reply names (8: floating button, main setting, events), 6 the message API.
 */
public final class WebsiteFacade {
    public static final int URL_SLOTS = 9;

    private static volatile WebsiteFacade instance = null;

    private final Context context;
    private final String[] urls = new String[URL_SLOTS];
    private String pendingKey = null;
    private String pendingIv = null;
    private String aesKey = null;
    private String aesIv = null;
    private GameFileManager updator = null;

    private WebsiteFacade(Context context) {
        this.context = context;
        for (int i = 0; i < URL_SLOTS; i++) {
            urls[i] = "";
        }
    }

    /** Made once by the Application at start-up (again after a process restart). */
    public static synchronized WebsiteFacade create(Context context) {
        if (instance == null) {
            instance = new WebsiteFacade(context.getApplicationContext());
        }
        return instance;
    }

    /** Null until {@link #create(Context)} ran. */
    public static WebsiteFacade getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /** The URL in slot {@code index} ("" while unset). */
    public synchronized String getUrl(int index) {
        return urls[index];
    }

    public synchronized void setUrl(int index, String url) throws RemoteException {
        urls[index] = url == null ? "" : url;
    }

    /** Holds the key and IV that the next {@link #commit()} puts in force. */
    public synchronized void setAesKey(String key, String iv) throws RemoteException {
        pendingKey = key;
        pendingIv = iv;
    }

    /** Puts the key set last in force; later {@link #getCipher()} calls use it. */
    public synchronized void commit() {
        if (pendingKey != null && pendingIv != null) {
            aesKey = pendingKey;
            aesIv = pendingIv;
            pendingKey = null;
            pendingIv = null;
        }
    }

    /** A new cipher of the key in force; null before the first GetKey exchange. */
    public synchronized AesCipher getCipher() {
        return aesKey == null ? null : new AesCipher(aesKey, aesIv);
    }

    /** The game module updater. */
    public synchronized GameFileManager getUpdator() {
        if (updator == null) {
            updator = new GameFileManager(context);
        }
        return updator;
    }

    public void addObserver(NativeObserver observer) throws RemoteException {
        NativeEventCenter.getInstance().register(observer);
        RequestQueueManager.getInstance().refreshPushes();
    }

    public void removeObserver(NativeObserver observer) throws RemoteException {
        NativeEventCenter.getInstance().unregister(observer);
    }
}
