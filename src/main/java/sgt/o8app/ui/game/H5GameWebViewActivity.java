/*
 * Runs an HTML5 game inside a WebView and links it to the native lobby. On creation it reads the
 * launch extras into a static GameSession. It then fetches group connection data and the H5 group
 * URL in two chained requests, and only after both succeed does it configure and load the WebView.
 * The page calls native code through an object registered as "MobileApp", sending JSON messages
 * that are dispatched on their "type" field. Native code answers by evaluating
 * window.sendNotifyToSdk with a message type and an escaped JSON string, and maintenance
 * broadcasts, marquee, jackpot and seat observers, and a 30-second float-button poll add further
 * messages.
 */
package sgt.o8app.ui.game;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sgt.apk.R;

import api.FloatButtonInfoParser;
import protocol.MemberVTList2Data;
import data.ReserveSeatInfo;

import app.util2.AppUtils;
import app.debug.Diagnostics;
import sgt.o8app.ui.op.floatBtn.FloatButtonSizes;
import codec.Base64Codec;
import json.JsonCodec;
import game.GameSelection;
import upload.ImageUploader;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import app.util.Logger;
import app.util.ScreenScale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sgt.o8app.entity.GameScreenshot;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants.BroadcastActions;
import sgt.o8app.main.BitmapUtils;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.GameTimeoutTimer;
import sgt.o8app.main.MaintainNotificationManager;
import sgt.o8app.main.NotificationQueue;
import sgt.o8app.main.PerformanceTracer;
import sgt.o8app.main.ReserveSeat.AlarmScheduler;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bag.BagFragment;
import sgt.o8app.ui.common.ActivityDialog;
import sgt.o8app.ui.common.BustWebviewDialog;
import sgt.o8app.ui.common.ChargeIconHelper;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.RewardToast;
import sgt.o8app.ui.common.MaintenanceCountdown;
import sgt.o8app.ui.common.WebRechargeDialogFragment;
import sgt.o8app.ui.op.floatBtn.GameFloatButton;
import sgt.o8app.ui.tools.TrackException;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.api.ExtraGift;
import sgt.utils.website.api.GetJpInfo;
import sgt.utils.website.internal.PushCallback;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.MaintainGame;
import sgt.utils.website.model.MarqueeManager;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.observer.CompositeMarqueeObserver;
import sgt.utils.website.observer.JpInfoObserver;
import sgt.utils.website.observer.NativeObserver;
import sgt.utils.website.observer.ReserveSeatObserver;
import sgt.utils.website.request.CheckRechargeRequest;
import sgt.utils.website.request.CloseApiRequest;
import sgt.utils.website.request.GetExtraGiftByEvent;
import sgt.utils.website.request.GetExtraGiftLog;
import sgt.utils.website.request.GetFloatButtonInfoRequest;
import sgt.utils.website.request.GetGroupRequest;
import sgt.utils.website.request.GetH5GroupRequest;
import sgt.utils.website.request.MemberVTList2Request;

public class H5GameWebViewActivity extends MainActivityBase {

    /**
     * Holds the "url" extra, read in initWebView, so that the retry in onReceivedError can reload
     * the same page.
     */
    private static String currentUrl = "";
    /**
     * gameId and groupId are static, so every instance and the getters see the values from the
     * most recent onAfterCreate; pushCallback, maintenance matching and the float-button poll all
     * compare against these two fields.
     */
    private static int gameId = -1;
    private static int groupId = -1;
    /**
     * Set in onAfterCreate and again in onPaused, cleared in onCleanup; getInstance returns it,
     * and initWebView hands it to the JsBridge.
     */
    private static H5GameWebViewActivity activeInstance;
    /**
     * Rebuilt on each onAfterCreate, filled by groupInfoCallback and then h5GroupCallback, and
     * read by sendInitData and canUploadScreenshot.
     */
    private static GameSession gameSession;

    private ChargeIconHelper chargeIconHelper = null;
    private WebGameHelper webGameHelper = null;
    private WebView webView = null;
    private Handler mainHandler = null;
    /**
     * Refilled by treasureCallback with only the items whose status is 1; it is cleared first, so
     * entries from an earlier response never remain.
     */
    private List<MemberVTList2Data.TreasureItem> treasureCards = new ArrayList<>();  //虚拟宝物卡列表

    private BustWebviewDialog bustDialog = null;
    /**
     * Lets rechargeCallback show the bust dialog only once; dismissListener overwrites it with the
     * dialog's result, so a false result allows the dialog to appear again.
     */
    private boolean bustDialogShown = false;            // 爆機廣告是否顯示過

    /**
     * Set from the "Code" of a Game08ToLobbyLeaveGame message; returnToLobby compares it against
     * leaveGameType ordinals (1 for FAIL, 2 for RELOGIN, 0 for no dialog).
     */
    private int leaveType = 0;

    private ActivityDialog activityDialog = null;       // 活動視窗

    /**
     * While empty, showErrorRunnable finishes at once and the dialog button does not finish; a
     * non-empty value makes both paths show or close an error dialog.
     */
    private String errorMessage = "";

    private JpInfoObserver jpInfoObserver = null;
    private CompositeMarqueeObserver marqueeObserver = null;
    private MaintenanceCountdown seatTimerHelper = null;
    private GameFloatButton floatButton = null;
    private RewardToast screenshotHelper = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity; its
     * only job here is scheduling and cancelling pollRunnable.
     */
    private Handler uiHandler = new Handler();
    private WebRechargeDialogFragment opDialog = null;
    /**
     * Becomes true only at the end of sendInitData; notifyCreditIfReady and onResumed send nothing
     * to the page before that point, and onCleanup resets it.
     */
    private boolean webReady = false;

    /**
     * Registered in onResumed and removed in onPaused, so seat-reservation updates are handled
     * only while the activity is in the foreground.
     */
    private ReserveSeatObserver nativeObserver = null;


    //開啟H5遊戲
    public static void startGame(Context context, String url, int gameId, int groupId, int gameStatus, boolean isLandSpace, int jointType, int seatNo) {
        // The extra keys must match what the activity reads later: onAfterCreate reads "gameFlag"
        // as the session status plus "JoinType" and "SeatNumber", and initWebView reads "url" and
        // "landSpace"; the log below records the request to launch, not a confirmed start.
        Intent webViewIntent = new Intent(context, H5GameWebViewActivity.class);
        webViewIntent.putExtra("url", url);
        webViewIntent.putExtra("gameId", gameId);
        webViewIntent.putExtra("groupId", groupId);
        webViewIntent.putExtra("gameFlag", gameStatus);
        webViewIntent.putExtra("landSpace", isLandSpace);
        webViewIntent.putExtra("JoinType", jointType);
        webViewIntent.putExtra("SeatNumber", seatNo);
        context.startActivity(webViewIntent);

        // 記錄進遊戲：MemberID、VipLevel、GameID、GroupID、Status、JionType、SeatNo、IsLandSpace
        String log = "GameID: " + gameId +
                " ,GroupID: " + groupId +
                " ,MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
                " ,VIPLevel: " + ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL) +
                " ,MemberKind: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_KIND) +
                " ,JoinType: " + jointType +
                " ,SeatNo: " + seatNo +
                " ,IsLandSpace: " + isLandSpace +
                " ,GameFlag: " + gameStatus;
        Logger.debug("GameInfo", log);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }


    @Override
    protected void onAfterCreate() {
        // The lobby's go-to-game button in the shared layout is hidden, and the WebView gets a
        // black background while the page is loading.
        webView = findViewById(R.id.webview_wv_view);
        findViewById(R.id.goto_game_btn).setVisibility(android.view.View.GONE);
        webView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        activeInstance = this;

        //設置遊戲過程不休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The chained assignments update the static fields and the fresh session together, so
        // getGameId and the session always hold the same ids after this point.
        gameSession = new GameSession();
        gameSession.gameId = gameId = getIntent().getIntExtra("gameId", -1);
        gameSession.groupId = groupId = getIntent().getIntExtra("groupId", -1);
        gameSession.status = getIntent().getIntExtra("gameFlag", -1);
        gameSession.joinType = getIntent().getIntExtra("JoinType", -1);
        gameSession.seatNumber = getIntent().getIntExtra("SeatNumber", -1);

        // Publishes the current ids into the global model; handleGameInfo can overwrite these
        // later with ids reported by the page.
        ModelHelper.setInt(GlobalModel.MemberFields.GAME_ID, gameId);
        ModelHelper.setInt(GlobalModel.MemberFields.GROUP_ID, groupId);

        // This starts the load chain: groupInfoCallback.onResponse sends GetH5GroupRequest, and
        // h5GroupCallback.onResponse calls initWebView. If either request fails, showErrorRunnable
        // is posted after 1500 ms, and the WebView is never configured.
        GetGroupRequest groupRequest = new GetGroupRequest(groupInfoCallback);
        groupRequest.setParameter(gameSession.gameId, gameSession.groupId);
        groupRequest.send();

        screenshotHelper = new RewardToast(this, 1);

        mainHandler = new Handler(getMainLooper());
        // The marquee observer is created here but is registered with the facade only in
        // sendInitData, so marquee messages reach the page only after it has its init data.
        marqueeObserver = new CompositeMarqueeObserver(marqueeCallback, mainHandler);

        seatTimerHelper = new MaintenanceCountdown(this, 1);

        // 維護廣播
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.maintainNotificationEndAction);
        filter.addAction(BroadcastActions.maintainNotificationSystemAction);
        filter.addAction(BroadcastActions.maintainNotificationGameAction);
        filter.addAction(BroadcastActions.pingTimingNotificationAction);
        filter.addAction(BroadcastActions.opNotifyBoxAction);
        registerReceiver(gameReceiver, filter);
        // The loop takes the first entry that is either system-wide (game 0, group 0) or matches
        // this game and group, then breaks. System-wide maintenance uses type 0 with no listener.
        // Game maintenance uses type 1 with showMaintenanceError as listener. The end time is the
        // start time plus the countdown times 1000; for example, a countdown of 600 adds 600000 to
        // gameStartTime.
        for (MaintainGame maintainGame : MaintainNotificationManager.getMaintainList()) {
            if (maintainGame.gameId == 0 && maintainGame.groupId == 0) {
                long timeStamp = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
                long endTime = maintainGame.gameCountDown * 1000 + maintainGame.gameStartTime;
                seatTimerHelper.setMaintainType(0);
                seatTimerHelper.initTimes(timeStamp, endTime);
                seatTimerHelper.setListener(null);
                seatTimerHelper.refreshCountdown();
                break;
            } else if (maintainGame.gameId == gameId && maintainGame.groupId == groupId) {
                long timeStamp = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
                long endTime = maintainGame.gameCountDown * 1000 + maintainGame.gameStartTime;
                seatTimerHelper.setMaintainType(1);
                seatTimerHelper.initTimes(timeStamp, endTime);
                // The listener is cleared before the new one is set, so a listener left from an
                // earlier setup cannot fire.
                seatTimerHelper.setListener(null);
                seatTimerHelper.setListener(this::showMaintenanceError);
                seatTimerHelper.refreshCountdown();
                break;
            }
        }

        // On each reservation update the scheduled alarm is cancelled first, and a new schedule is
        // built from the seat list only when notifications are enabled, so with notifications off
        // no alarm remains.
        nativeObserver = new ReserveSeatObserver(new ReserveSeatObserver.Listener() {
            @Override
            public void onReserveSeats(List<ReserveSeatInfo.ReserveSeatItem> seats) {
                //cancel alarm and record data
                AlarmScheduler.getInstance().cancelAlarm();
                if (AlarmScheduler.getInstance().isNotificationEnabled()) {
                    AlarmScheduler.getInstance().onSeatsUpdated(seats, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
                }
            }
        });

        // Resets the shared selection to 0/0; returnToLobby and floatButtonListener act on it only
        // when the ids are above 0.
        GameSelection selection = GameSelection.INSTANCE;
        selection.setGameId(0);
        selection.setGroupId(0);
    }

    @Override
    protected void onCleanup() {
        //發出關台
        CloseApiRequest api = new CloseApiRequest(new CloseApiRequest.CloseApiListener() {
            @Override
            public void onError(String reason) {
                Logger.warn("Close API Request error\n" + reason);
            }

            @Override
            public void onSuccess(int code, String description) {
                if (code != 1) {
                    Logger.warn("Close API Request error\n" + description);
                }
            }
        });
        api.send();

        //移除所有網站監聽
        removeAllObservers();
        jpInfoObserver = null;
        marqueeObserver = null;

        // A blank page replaces the game before child views are removed and the view is destroyed;
        // nulling the field afterwards lets later callbacks detect the teardown through their
        // webView null checks.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
        }
        webView = null;
        activeInstance = null;
        webReady = false;
        // Ends the float-button poll loop, which would otherwise keep re-posting itself every 30
        // seconds.
        uiHandler.removeCallbacks(pollRunnable);

        if (seatTimerHelper != null) {
            // Ends the maintenance countdown helper so it does not outlive the activity.
            seatTimerHelper.onCountdownEnd();
        }

        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // the exception is caught and printed here.
        try {
            unregisterReceiver(gameReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Diagnostics.logKeyValue("isH5WebViewNull", false);

        // 遊戲結束，Timer不須執行
        GameTimeoutTimer.getInstance().cancel();
        if (opDialog != null) {
            opDialog = null;
        }
    }

    /**
     * Builds {"Message","Force"} and posts it to the page on the UI thread; a JSONException is
     * only printed, so a partly filled object is still sent.
     */
    private void forceLeaveGame(String message, boolean force) {
        JSONObject data = new JSONObject();
        try {
            data.put("Message", message);
            data.put("Force", force);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyJavascriptOnUi("LobbyToGame08ForceLeaveGame", data);
    }

    /**
     * Keeps only the text after the last dot. For example, "a.b.ConnClosed" logs as "ConnClosed".
     * With no dot, lastIndexOf is -1 and the whole text is kept; with a dot only at index 0, the
     * dot is kept as well.
     */
    private void logGameLeave(String msg) {
        int index = msg.lastIndexOf(".");
        if (index != 0) {
            msg = msg.substring(index + 1);
        }
        Logger.debug("GameWebViewLeave_H5", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / " + msg);
    }

    private void logGameExit(String msg) {
        Logger.debug("GameWebViewExit_H5", "GameID: " + gameId +
                " ,GroupID: " + groupId +
                " ,MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
                " ,Msg: " + msg);
    }


    /**
     * Clearing the field makes showActivityDialog build a new dialog the next time it is called.
     */
    public void closeGameDescriptionDialog() {
        if (activityDialog != null) {
            activityDialog.dismiss();
            activityDialog = null;
        }
    }

    /**
     * A public entry for other screens to report a credit change. Nothing is sent until the page
     * has received its init data, and the call is moved to the UI thread because WebView methods
     * must run there.
     */
    public void notifyCreditIfReady() {
        if (webReady) {
            runOnUiThread(this::notifyCreditUpdate);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request codes 4001 and 4002 are handled; any other result returns right after the
        // superclass call.
        if (requestCode != 4002 && requestCode != 4001) {
            return;
        }
        if (data != null) {
            AppUtils.getInstance();
            throw null;
        }
    }


    // 判斷是否可以截圖
    private boolean canUploadScreenshot(GameScreenshot gameScreenshot) {
        int minBet = ModelHelper.getInt(GlobalModel.Screenshot.MIN_BET);
        int minWinRate = ModelHelper.getInt(GlobalModel.Screenshot.MIN_WIN_RATE);
        GameSession session = gameSession;
        boolean allowedGroup = session.groupId != 22;
        boolean allowedGame = GameIconMapping.getOrder(session.gameId) == 1;
        return minBet != -1 && minWinRate != -1
                && gameScreenshot.bet >= minBet
                && gameScreenshot.winRate >= minWinRate
                && allowedGroup && allowedGame;
    }

    /**
     * A non-empty errorMessage makes the dialog's confirm button finish the activity.
     */
    private void showMaintenanceError() {
        errorMessage = "H5GameMaintain";
        showErrorDialog(getString(R.string.game_maintain));
        String log = "H5GameWebViewActivity MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
                " GameID: " + gameId +
                " GroupID: " + groupId;
        Logger.debug("GameMaintain", log);
    }

    @SuppressLint("CheckResult")
    private void uploadCelebrityPicture(GameScreenshot gameScreenshot, String dataUrl) {
        // Eligibility emits TRUE or an error. The first flatMap decodes the data URL into a saved
        // file and emits its path, and the second uploads that file. An error at any step skips
        // the rest and goes to logScreenshotError. There is no subscribeOn, so the check and the
        // decode run on the calling thread; observeOn(io) only moves result delivery. The
        // Disposable is discarded.
        Observable.create(emitter -> checkScreenshotEmitter(gameScreenshot, emitter))
                .flatMap(result -> createScreenshotUpload(dataUrl, (Boolean) result))
                .flatMap(path -> uploadHallOfFameLog(gameScreenshot, (String) path))
                .observeOn(Schedulers.io())
                .doOnSubscribe(H5GameWebViewActivity::logScreenshotStart)
                .subscribe(H5GameWebViewActivity::logScreenshotResult, H5GameWebViewActivity::logScreenshotError);
    }

    /**
     * A no-op result callback for notifyJavascript; the page's return values are not used.
     */
    private static void ignoreResult(String result) {
    }

    // 將反斜線與單引號跳脫，避免內容跳出 javascript 的字串參數
    private static String escapeForJs(Object value) {
        // Backslashes must be doubled before quotes are escaped. In that order, it's becomes
        // it\'s. With the order reversed, the backslash just added would be doubled too, giving
        // it\\'s, which ends the JS string early. String.valueOf turns a JSONObject into its JSON
        // text and null into "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not close the activity; it asks the page to leave. The actual exit happens
        // when the page replies with Game08ToLobbyLeaveGame, which calls returnToLobby.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            runOnUiThread(this::notifyLeaveGame);
            // 覆盖返回鍵
            return true;
        }
        // 交给系统去处理
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing when the facade is not available; a RemoteException from registration is
     * printed and the observer stays unregistered.
     */
    private void addJpInfoObserver() {
        try {
            WebsiteFacade facade = WebsiteFacade.getInstance();
            if (facade != null) {
                facade.addObserver(jpInfoObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void addMarqueeObserver() {
        try {
            WebsiteFacade facade = WebsiteFacade.getInstance();
            if (facade != null) {
                facade.addObserver(marqueeObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void addNativeObserver(NativeObserver obs) {
        try {
            WebsiteFacade facade = WebsiteFacade.getInstance();
            if (facade != null && obs != null) {
                facade.addObserver(obs);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void removeNativeObserver(NativeObserver obs) {
        try {
            WebsiteFacade facade = WebsiteFacade.getInstance();
            if (facade != null) {
                facade.removeObserver(obs);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the jackpot and marquee observers, and only those that were created; onCleanup
     * nulls both afterwards.
     */
    private void removeAllObservers() {
        try {
            WebsiteFacade facade = WebsiteFacade.getInstance();
            if (facade != null) {
                if (jpInfoObserver != null) {
                    facade.removeObserver(jpInfoObserver);
                }

                if (marqueeObserver != null) {
                    facade.removeObserver(marqueeObserver);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Glide loads the image, and the runnable runs only when the drawable arrives. The drawable
     * itself is discarded. Nothing here handles a failed load, so in that case the runnable never
     * runs.
     */
    private void loadImageThen(String url, Runnable runnable) {
        Glide.with(this)
                .load(url)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                        runnable.run();
                    }
                });
    }

    // 遊戲啟動
    private void initWebView() {
        // 是否需要強制橫向
        if (getIntent().getBooleanExtra("landSpace", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // 浮動圖標
        chargeIconHelper = new ChargeIconHelper(this, chargeIconListener);

        // 遊戲
        webGameHelper = new WebGameHelper(this);
        webGameHelper.setStatusListener(statusListener);
        webGameHelper.setCommandListener(commandListener);


        // JavaScript must be enabled for the "MobileApp" bridge and for sendNotifyToSdk; DOM
        // storage lets the page use localStorage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // Lets an HTTPS page load HTTP sub-resources; the setting exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Methods marked @JavascriptInterface are called on a WebView background thread, not the
        // UI thread, so the bridge moves WebView and dialog work to the UI thread with
        // runOnUiThread or mainHandler.
        webView.addJavascriptInterface(new JsBridge(activeInstance), "MobileApp"); // android用來獲取js的function

        webView.setWebViewClient(new GameWebViewClient(this));
        webView.setWebChromeClient(new GameChromeClient());
        webView.setVerticalScrollBarEnabled(false); // 垂直捲軸
        webView.setHorizontalScrollBarEnabled(false); // 水平捲軸
        webView.getSettings().setDefaultFontSize(16); // 設置默認文字大小為16
        webView.getSettings().setTextZoom(100); // 固定文字大小
        // The page address comes from the launch extra; the H5 URL returned by the group request
        // is only passed to the page inside the init data. A null or empty extra leaves the
        // WebView blank.
        currentUrl = getIntent().getStringExtra("url");  //  遊戲網址
        if (currentUrl != null && currentUrl.length() > 0) {
            webView.loadUrl(currentUrl);
        }
    }

    //預留給sdk發送的內容
    static class GameSession {
        int gameId;
        int groupId;
        int groupKind;
        int vipLevel = -1;
        int status = -1;
        String host = "";
        int port = -1;
        String loginKey = "";
        String triDesKey = "";
        String triDesId = "";
        String h5GameUrl = "";
        int joinType;
        int seatNumber;
    }

    // js callback
    private class JsBridge {
        private H5GameWebViewActivity activity = null;

        public JsBridge(H5GameWebViewActivity activity) {
            this.activity = activity;
        }

        /**
         * On result code 1 the list is rebuilt from items with status 1 and sent as
         * LobbyToGame08VirtualTreasureList. Code 0 and any other code are only logged, with
         * different messages.
         */
        private MemberVTList2Request.MemberVTList2Listener treasureCallback = new MemberVTList2Request.MemberVTList2Listener() {
            @Override
            public void onError(String reason) {
                Logger.error("receive get treasure card response Error:\n" + reason);
                Logger.debug("receive get treasure card response Error(H5Game)", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "resultCode: " + 4 + "resultMessage: " + "onError -> " + reason);
            }

            @Override
            public void onSuccess(MemberVTList2Data.MemberVTList2Result result) {
                if (result.resultCode == 1) {
                    treasureCards.clear();
                    for (MemberVTList2Data.TreasureItem element : result.items) {
                        if (element.status == 1) {
                            treasureCards.add(element);
                        }
                    }

                    // The list is turned into text through String.valueOf, so its format depends
                    // on the item type's toString.
                    String notifyCode = String.format("javascript:window.sendNotifyToSdk('%s','%s')", "LobbyToGame08VirtualTreasureList", escapeForJs(treasureCards));
                    webView.evaluateJavascript(notifyCode, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                } else {
                    String msg = "";
                    if (result.resultCode == 0) {
                        msg = "查詢失敗，發生錯誤";
                    } else {
                        msg = "查詢成功，但是沒有資料";
                    }
                    Logger.debug("receive get treasure card response Error(H5Game)", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "resultCode: " + result.resultCode + "resultMessage: " + msg);
                }
            }
        };

        /**
         * Receives command-108 seat pushes that pass matches, takes the "SendBuffer" string, and
         * forwards it to the page as {"data": ...} under LobbyToGame08SeatState.
         */
        private PushCallback pushCallback = new PushCallback() {
            @Override
            public boolean onPush(int receivedCmd, byte[] data) {
                try {
                    String dataString = JsonCodec.decode(data).getString("SendBuffer");
                    JSONObject sendData = new JSONObject();
                    sendData.put("data", dataString);

                    String notifyCode = String.format("javascript:window.sendNotifyToSdk('%s','%s')", "LobbyToGame08SeatState", escapeForJs(sendData));
                    webView.evaluateJavascript(notifyCode, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Returns true even when parsing failed, so a matched push counts as handled
                // either way.
                return true;
            }

            @Override
            public void onError(String reason) {
            }

            @Override
            public boolean matches(int cmd, byte[] data) {
                try {
                    JSONObject received = new JSONObject(new String(data));
                    return cmd == 108 &&
                            received.getInt("GameID") == gameId &&
                            received.getInt("GroupID") == groupId;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return false;
            }
        };

        @JavascriptInterface
        public void GetVirtualTreasureInfo() {
        }

        @JavascriptInterface
        public void Game08ToLobby(String jsonString) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String jsonType = jsonObject.getString("type");

                switch (jsonType) {
                    case "Game08ToLobbyGetInitData": {
                        // Init data is queued first and the item-change message second, so the
                        // page receives its session before any item instruction.
                        sendInitDataOnUi();
                        notifyItemChangeOnUi();
                    }
                    break;
                    case "Game08ToLobbyLeaveGame": {
                        JSONObject data = jsonObject.getJSONObject("data");
                        leaveType = data.getInt("Code"); //0:正常狀況退出/1:斷線
                        // returnToLobby treats code 1 as FAIL and 2 as RELOGIN; any other code
                        // returns to the lobby without a dialog.
                        returnToLobby();
                    }
                    break;
                    case "Game08ToLobbyGetSeatState": {
                        requestSeatStateOnUi(jsonObject);
                    }
                    break;
                    case "Game08ToLobbyToLog": {
                        handleLog(jsonObject);
                    }
                    break;
                    case "Game08ToLobbyGameInfo": {
                        handleGameInfo(jsonObject);
                    }
                    break;
                    case "Game08ToLobbyGameState": {
                        handleGameState(jsonObject);
                    }
                    break;
                    case "Game08ToLobbyOpenPage": {
                        handleOpenPage(jsonObject);
                    }
                    break;
                    case "Game08ToLobbyGoogleAnalysis": {
                        handleGoogleAnalysis(jsonObject);
                    }
                    break;
                    case "Game08ToLobbyGetAPI": {
                        handleGetApi(jsonObject);
                    }
                    break;
                    case "Game08ToLobbyGameShowInfo":
                        break;
                    // If the page accepts (Result true), pending-change flags are set and the
                    // player leaves for the lobby. If it declines, the stored item-change fields
                    // are cleared, so notifyItemChange finds GAME_ID 0 and sends nothing on the
                    // next resume.
                    case "Game08ToLobbyChangeGameByItemId": {
                        JSONObject data = jsonObject.getJSONObject("data");
                        boolean result = data.getBoolean("Result");
                        // getString throws when "ItemID" is missing, which skips the whole case
                        // through the catch.
                        data.getString("ItemID");
                        if (result) {
                            ModelHelper.setBoolean(GlobalModel.ItemChange.CHANGE_BY_ITEM, true);
                            ModelHelper.setBoolean(GlobalModel.ItemChange.PENDING_CHANGE, true);
                            logGameLeave("CHANGEGAMEBYITEMID  data = " + data.toString());
                            returnToLobby();
                        } else {
                            //重設 fcm changeByItem 資料
                            ModelHelper.setString(GlobalModel.ItemFields.ITEM_ID, "");
                            ModelHelper.setInt(GlobalModel.ItemFields.ITEM_TYPE, 0);
                            ModelHelper.setString(GlobalModel.ItemChange.ITEM_TYPE_NAME, "");
                            ModelHelper.setInt(GlobalModel.ItemChange.GAME_ID, 0);
                            ModelHelper.setInt(GlobalModel.ItemChange.GROUP_ID, 0);
                        }
                    }
                    break;
                    case "Game08ToLobbyCrashlytics": {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String message = data.getString("Message");
                        reportCrash(message);
                    }
                    break;
                    case "Game08ToLobbyShowProgress": {
                        JSONObject data = jsonObject.getJSONObject("data");
                        boolean enable = data.getBoolean("Enable");
                        if (enable) {
                            showProgress(getString(R.string.progress_message_loading));
                        } else {
                            dismissProgress();
                        }
                    }
                    break;
                    // Combines the page's "data" with the member and session ids into a
                    // GameScreenshot; "Pic" is the base64 data URL that decodeAndSaveScreenshot
                    // splits at its first comma.
                    case "Game08ToLobbyCelebrityList": {
                        JSONObject data = jsonObject.getJSONObject("data");
                        GameScreenshot gameScreenshot = new GameScreenshot(
                                ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID),
                                gameSession.gameId,
                                gameSession.groupId,
                                data.getInt("SeatID"),
                                data.getInt("Bet"),
                                data.getInt("WinLose"),
                                data.getInt("WinRate"));
                        uploadCelebrityPicture(gameScreenshot, data.getString("Pic"));
                    }
                    break;
                    case "Game08ToLobbyForceLeaveGameResult": {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // optInt gives 0 for a missing "Result", which leaves the selection
                        // unchanged; any non-zero result clears it.
                        int result = data.optInt("Result");
                        if (result != 0) {
                            GameSelection selection = GameSelection.INSTANCE;
                            selection.setGameId(0);
                            selection.setGroupId(0);
                        }
                    }
                    break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends the session collected by the two group callbacks as LobbyToGame08InitData. A
         * JSONException mid-build is only printed, so whatever fields were already added are still
         * sent. Afterwards webReady is set and the marquee observer is registered.
         */
        private void sendInitData() {
            JSONObject jsonData = new JSONObject();
            try {
                int sceneIndex = ModelHelper.getInt(GlobalModel.GameFields.ENVIRONMENT);
                String[] strings = GlobalModel.ENVIRONMENTS[sceneIndex];

                jsonData.put("GameID", gameSession.gameId);
                jsonData.put("GroupID", gameSession.groupId);
                jsonData.put("MemberID", ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
                jsonData.put("VipLevel", ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL));
                jsonData.put("GameStatus", gameSession.status);
                jsonData.put("Host", gameSession.host);
                jsonData.put("Port", gameSession.port);
                jsonData.put("LoginKey", gameSession.loginKey);
                jsonData.put("TriDesKey", gameSession.triDesKey);
                jsonData.put("TriDesID", gameSession.triDesId);
                jsonData.put("H5GameUrl", gameSession.h5GameUrl);
                jsonData.put("JoinType", gameSession.joinType);
                jsonData.put("SeatNumber", gameSession.seatNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String notifyCode = String.format("javascript:window.sendNotifyToSdk('%s','%s')", "LobbyToGame08InitData", escapeForJs(jsonData));
            webView.evaluateJavascript(notifyCode, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });

            webReady = true;
            addMarqueeObserver();
        }

        /**
         * Builds a command-108 request from the GameID and GroupID in the page's message and
         * registers pushCallback for command 108. Replies pass pushCallback.matches only when they
         * carry this activity's own game and group.
         */
        private void requestSeatState(JSONObject jsonObject) {
            try {
                int[] commands = {108};
                JSONObject data = jsonObject.getJSONObject("data");
                String request = JsonCodec.buildSeatRequest(data.getInt("GameID"), data.getInt("GroupID"));
                RequestQueueManager.getInstance().request(
                        108,
                        request.getBytes(),
                        commands,
                        pushCallback
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The stored requirement depends on the game's icon order: 1 takes "Requirement", 3 or 4
         * take "Rate", and any other order stores "". For example, order 3 with Rate "1:10" stores
         * "1:10". The local ids shadow the static fields, which stay unchanged.
         */
        private void handleGameInfo(JSONObject jsonObject) {
            try {
                JSONObject data = jsonObject.getJSONObject("data");
                int gameId = data.getInt("GameID");
                int groupId = data.getInt("GroupID");
                String requirement = data.getString("Requirement");
                String rate = data.getString("Rate");
                int order = GameIconMapping.getOrder(gameId);
                String gameRequirement =
                        order == 1 ? requirement :
                                order == 3 || order == 4 ? rate : "";

                ModelHelper.setInt(GlobalModel.MemberFields.GAME_ID, gameId);
                ModelHelper.setInt(GlobalModel.MemberFields.GROUP_ID, groupId);
                ModelHelper.setString(GlobalModel.ItemChange.REQUIREMENT, gameRequirement);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * State "1" switches the join type to NORMAL. While no float button exists and the join
         * type is NORMAL, each call posts pollRunnable, which then repeats every 30 seconds.
         */
        private void handleGameState(JSONObject jsonObject) {
            try {
                JSONObject data = jsonObject.getJSONObject("data");
                String state = data.getString("State");
                if (state.equals("1")) {
                    gameSession.joinType = GameActivity.JoinType.NORMAL.ordinal();
                }

                if (floatButton == null && gameSession.joinType == GameActivity.JoinType.NORMAL.ordinal()) {
                    uiHandler.post(pollRunnable);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * PageIndex 0 opens the bank tab, 1 the bag box tab and 2 the bag card tab, each marking
         * FROM_GAME. Index 3 and 4 open the activity dialog tabs, 5 runs a recharge check, and 6
         * shows the op dialog. Any other index simply brings the lobby forward.
         */
        private void handleOpenPage(JSONObject jsonObject) throws JSONException {
            JSONObject data = jsonObject.getJSONObject("data");
            int pageIndex = data.getInt("PageIndex");

            Intent intent = new Intent(H5GameWebViewActivity.this, NewMainActivity.class);
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing NewMainActivity forward instead
            // of starting another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            switch (pageIndex) {
                case 0: {
                    ModelHelper.setBoolean(GlobalModel.BankFields.FROM_GAME, true);
                    intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    intent.putExtra("sub_page_index", 0);
                }
                break;
                case 1:
                    ModelHelper.setBoolean(GlobalModel.BankFields.FROM_GAME, true);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.BOX.ordinal());
                    break;
                case 2:
                    ModelHelper.setBoolean(GlobalModel.BankFields.FROM_GAME, true);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.CARD.ordinal());
                    break;
                case 3:
                    showActivityDialogAsync(0);
                    return;
                case 4:
                    showActivityDialogAsync(1);
                    return;
                case 5:
                    // The reply goes to rechargeCallback, which stores recharge data and may show
                    // the bust dialog once.
                    new CheckRechargeRequest(rechargeCallback).send();
                    return;
                case 6: {
                    if (opDialog == null) {
                        opDialog = new WebRechargeDialogFragment();
                    }
                    showOpDialog();
                }
                return;
                default:
                    break;
            }
            startActivity(intent);
        }

        /**
         * The page picks the log tag through "LogLevel" and passes its text as "Message".
         */
        private void handleLog(JSONObject jsonObject) {
            try {
                JSONObject data = jsonObject.getJSONObject("data");
                String logLevel = data.getString("LogLevel");
                String message = data.getString("Message");
                Logger.debug(logLevel, message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void handleGoogleAnalysis(JSONObject jsonObject) {
            try {
                JSONObject data = jsonObject.getJSONObject("data");
                // The whole "data" object is handed to the analytics helper unchanged.
                FirebaseAnalyticsHelper.logEventObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * EventName selects the request. GetJPInfo registers a jackpot observer, the two ExtraGift
         * events send one-off requests, and any other name is ignored.
         */
        private void handleGetApi(JSONObject jsonObject) {
            try {
                JSONObject data = jsonObject.getJSONObject("data");
                String eventName = data.getString("EventName");
                switch (eventName) {
                    case "GetJPInfo":
                        // The observer is created and registered only once; later GetJPInfo
                        // requests do nothing, because the same observer keeps delivering updates
                        // until onCleanup removes it.
                        if (jpInfoObserver == null) {
                            jpInfoObserver = new JpInfoObserver(2, new JpInfoObserver.Listener() {
                                @Override
                                public void onSuccess(List<GetJpInfo.ResponseData> responseData) {
                                    // Each update is sent as
                                    // {"EventName":"GetJPInfo","data":[{"GameID","Data"}...]}
                                    // under LobbyToGame08OnGetAPI.
                                    JSONObject eventData = new JSONObject();
                                    try {
                                        JSONArray jsonArray = new JSONArray();
                                        for (GetJpInfo.ResponseData responseDatum : responseData) {
                                            JSONObject datum = new JSONObject();
                                            datum.put("GameID", responseDatum.gameID);
                                            datum.put("Data", responseDatum.data);
                                            jsonArray.put(datum);
                                        }
                                        eventData.put("EventName", "GetJPInfo");
                                        eventData.put("data", jsonArray);

                                        String notifyCode = String.format(
                                                "javascript:window.sendNotifyToSdk('%s','%s')",
                                                "LobbyToGame08OnGetAPI",
                                                escapeForJs(eventData));
                                        webView.evaluateJavascript(notifyCode, new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                            }
                                        });
                                    } catch (JSONException err) {
                                        err.printStackTrace();
                                    }
                                }
                            });
                            addJpInfoObserver();
                        }
                        break;
                    case "ExtraGiftByEvent": {
                        // The game and group come from "Parameters" in the message, not from the
                        // activity's own ids.
                        JSONObject parameters = data.getJSONObject("Parameters");
                        int gameId = parameters.getInt("GameID");
                        int groupId = parameters.getInt("GroupID");
                        GetExtraGiftByEvent api = new GetExtraGiftByEvent(extraGiftByEventCallback);
                        api.setParameter(gameId, groupId);
                        api.send();
                    }
                    break;
                    case "ExtraGiftLog": {
                        JSONObject parameters = data.getJSONObject("Parameters");
                        int gameId = parameters.getInt("GameID");
                        int groupId = parameters.getInt("GroupID");
                        int seatNo = parameters.getInt("SeatNo");
                        int topRows = parameters.getInt("TopRows");
                        GetExtraGiftLog api = new GetExtraGiftLog(extraGiftLogCallback);
                        api.setParameter(gameId, groupId, seatNo, topRows);
                        api.send();
                    }
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Replies to ExtraGiftByEvent as an array of GameID, GroupID, EventID, PresentValue and
         * CountNo. onError is empty, so on failure the page gets no reply.
         */
        private GetExtraGiftByEvent.Callback extraGiftByEventCallback = new GetExtraGiftByEvent.Callback() {
            @Override
            public void onSuccess(ArrayList<ExtraGift.GetExtraGiftByEvent.Data> data) {
                JSONObject eventData = new JSONObject();

                try {
                    JSONArray jsonArray = new JSONArray();
                    for (ExtraGift.GetExtraGiftByEvent.Data element : data) {
                        JSONObject ele = new JSONObject();
                        ele.put("GameID", element.GameID);
                        ele.put("GroupID", element.GroupID);
                        ele.put("EventID", element.EventID);
                        ele.put("PresentValue", element.PresentValue);
                        ele.put("CountNo", element.CountNo);
                        jsonArray.put(ele);
                    }
                    eventData.put("EventName", "ExtraGiftByEvent");
                    eventData.put("data", jsonArray);

                    String notifyCode = String.format("javascript:window.sendNotifyToSdk('%s','%s')", "LobbyToGame08OnGetAPI", escapeForJs(eventData));
                    webView.evaluateJavascript(notifyCode, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {

            }
        };

        /**
         * Replies to ExtraGiftLog with one object per log row. As with ExtraGiftByEvent, failures
         * send nothing back.
         */
        private GetExtraGiftLog.Callback extraGiftLogCallback = new GetExtraGiftLog.Callback() {
            @Override
            public void onSuccess(ArrayList<ExtraGift.GetExtraGiftLog.Data> data) {
                JSONObject eventData = new JSONObject();
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (ExtraGift.GetExtraGiftLog.Data vd : data) {
                        JSONObject ele = new JSONObject();
                        ele.put("GameID", vd.GameID);
                        ele.put("GroupID", vd.GroupID);
                        ele.put("SeatNo", vd.SeatNo);
                        ele.put("MemberID", vd.MemberID);
                        ele.put("NickName", vd.NickName);
                        ele.put("CreateDate", vd.CreateDate);
                        ele.put("Winlose", vd.Winlose);
                        ele.put("EventValue", vd.EventValue);
                        ele.put("YearMonth", vd.YearMonth);
                        ele.put("EventID", vd.EventID);
                        jsonArray.put(ele);
                    }
                    eventData.put("EventName", "ExtraGiftLog");
                    eventData.put("data", jsonArray);

                    String notifyCode = String.format("javascript:window.sendNotifyToSdk('%s','%s')", "LobbyToGame08OnGetAPI", escapeForJs(eventData));
                    webView.evaluateJavascript(notifyCode, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
            }
        };

        /**
         * These wrappers exist because bridge methods run on a WebView background thread, and
         * evaluateJavascript must be called on the UI thread.
         */
        private void sendInitDataOnUi() {
            runOnUiThread(this::sendInitData);
        }

        private void requestSeatStateOnUi(JSONObject jsonObject) {
            runOnUiThread(() -> requestSeatState(jsonObject));
        }
    }

    /**
     * The dialog is created once and reused. Tab 0 builds its page from the site URL at index 0
     * plus a fixed path, and tab 1 loads a fixed page. Any other index shows the dialog without
     * loading a new page.
     */
    private void showActivityDialog(int tabIndex) {
        if (activityDialog == null) {
            activityDialog = new ActivityDialog(this, ActivityDialog.Style.WEB_VIEW_WINDOWS, ScreenScale.getScale());
            activityDialog.setListener(activityListener);
        }
        String baseUrl = WebsiteFacade.getInstance().getUrl(0);
        switch (tabIndex) {
            case 0:
                String page = baseUrl + "/MVC/DynamicPages/MobileApp/Novice/NoviceEgg";
                activityDialog.showWebPage(getString(R.string.transferInfo_noviceEgg), page);
                break;
            case 1:
                activityDialog.showWebPage(getString(R.string.transferInfo_cardWelfare),
                        "https://static.game-portal.example/mobile/Explanation/CardWelfare.html?plat=app&page=2");
                break;
        }
        activityDialog.show();
    }

    private void showActivityDialogAsync(int tabIndex) {
        runOnUiThread(() -> showActivityDialog(tabIndex));
    }

    /**
     * Logs an in-game store success with the current ids, then sends an empty JSON object as
     * LobbyToGame08OnCreditUpdate. If the WebView is already gone, it records a diagnostic key and
     * a Crashlytics exception instead.
     */
    private void notifyCreditUpdate() {
        Map<String, String> params = new HashMap<>();
        params.put("GameID", String.valueOf(gameId));
        params.put("GroupID", String.valueOf(groupId));
        FirebaseAnalyticsHelper.logEventWithParams("sgt.o8app.ui.game.GameMenuFragment", "InGameStoreSuccess", params);

        JSONObject data = new JSONObject();
        String notifyCode = String.format("javascript:window.sendNotifyToSdk('%s','%s')", "LobbyToGame08OnCreditUpdate", data);
        if (webView != null) {
            webView.evaluateJavascript(notifyCode, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        } else {
            Diagnostics.logKeyValue("isH5WebViewNull", true);
            FirebaseCrashlytics.getInstance().recordException(new Exception("updatePoint mWebView null"));
        }
    }

    private void notifyJavascriptOnUi(String type, JSONObject data) {
        runOnUiThread(() -> notifyJavascript(type, data));
    }

    /**
     * Produces javascript:window.sendNotifyToSdk('type','json'). For example, type "X" with data
     * {"a":"it's"} becomes ...('X','{"a":"it\'s"}'). Nothing is sent once onCleanup has nulled the
     * WebView.
     */
    private void notifyJavascript(String type, JSONObject data) {
        String callbackCode = String.format("javascript:window.sendNotifyToSdk('%s','%s')", type, escapeForJs(data));
        if (webView != null) {
            webView.evaluateJavascript(callbackCode, value -> ignoreResult(value));
        }
    }

    private void notifyLeaveGame() {
        if (webView != null) {
            // Unlike the other messages, this one passes only the type, with no data argument.
            String notifyCode = String.format("javascript:window.sendNotifyToSdk('%s')", "LobbyToGame08NoticeLeaveGame");
            webView.evaluateJavascript(notifyCode, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        } else {
            Exception exception = new Exception("H5GameWebViewActivity 1533 埋點觀察");
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    private void notifyItemChangeOnUi() {
        runOnUiThread(this::notifyItemChange);
    }

    /**
     * GAME_ID 0 means no item change is pending. If the pending item targets another game or
     * group, the page is told to switch (LobbyToGame08ChangeGameByItemId), and the stored fields
     * are kept for the page's reply. If it targets this game and group,
     * LobbyToGame08UseVirtualTreasure is sent and the fields are cleared. For example, pending 5/2
     * while in game 5 group 3 takes the first branch.
     */
    private void notifyItemChange() {
        if (ModelHelper.getInt(GlobalModel.ItemChange.GAME_ID) != 0 &&
                (ModelHelper.getInt(GlobalModel.ItemChange.GAME_ID) != gameId ||
                        ModelHelper.getInt(GlobalModel.ItemChange.GROUP_ID) != groupId)) {
            JSONObject data = new JSONObject();
            try {
                data.put("ItemID", ModelHelper.getString(GlobalModel.ItemFields.ITEM_ID));
                data.put("ItemType", ModelHelper.getInt(GlobalModel.ItemFields.ITEM_TYPE));
                data.put("ItemTypeName", ModelHelper.getString(GlobalModel.ItemChange.ITEM_TYPE_NAME));
                data.put("Requirement", ModelHelper.getString(GlobalModel.ItemChange.REQUIREMENT));

                String notifyCode = String.format("javascript:window.sendNotifyToSdk('%s','%s')", "LobbyToGame08ChangeGameByItemId", escapeForJs(data));
                // This path does not check the WebView for null; it runs only from onResumed and
                // the GetInitData message, which both require a loaded page.
                webView.evaluateJavascript(notifyCode, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        if (ModelHelper.getInt(GlobalModel.ItemChange.GAME_ID) != 0 &&
                ModelHelper.getInt(GlobalModel.ItemChange.GAME_ID) == gameId &&
                ModelHelper.getInt(GlobalModel.ItemChange.GROUP_ID) == groupId) {
            JSONObject data = new JSONObject();
            try {
                data.put("ItemID", ModelHelper.getString(GlobalModel.ItemFields.ITEM_ID));
                data.put("ItemType", ModelHelper.getInt(GlobalModel.ItemFields.ITEM_TYPE));
                data.put("ItemTypeName", ModelHelper.getString(GlobalModel.ItemChange.ITEM_TYPE_NAME));
                data.put("Requirement", ModelHelper.getString(GlobalModel.ItemChange.REQUIREMENT));

                String notifyCode = String.format("javascript:window.sendNotifyToSdk('%s','%s')", "LobbyToGame08UseVirtualTreasure", escapeForJs(data));
                webView.evaluateJavascript(notifyCode, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Cleared after sending, so a later onResumed does not apply the same item again.
            ModelHelper.setString(GlobalModel.ItemFields.ITEM_ID, "");
            ModelHelper.setInt(GlobalModel.ItemFields.ITEM_TYPE, 0);
            ModelHelper.setString(GlobalModel.ItemChange.ITEM_TYPE_NAME, "");
            ModelHelper.setInt(GlobalModel.ItemChange.GAME_ID, 0);
            ModelHelper.setInt(GlobalModel.ItemChange.GROUP_ID, 0);
        }
    }

    /**
     * Passes the page's message to crash reporting as a RuntimeException, with no extra keys.
     */
    private void reportCrash(String message) {
        RuntimeException exception = new RuntimeException(message);
        Diagnostics.recordExceptionWithKeys(exception, null);
    }

    // Web chrome client
    private class GameChromeClient extends WebChromeClient {
        /**
         * Two independent checks: a console message containing "referenceerror" (any case) returns
         * to the lobby. A message containing "loseContext" (exact case) also records an exception
         * and broadcasts webViewGameLoseContextAction first. A message matching both runs both.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {        // 動態訊息
            String message = consoleMessage.message();

            if (message.toLowerCase(Locale.getDefault()).contains("referenceerror")) {
                logGameExit("isBackCorrect: false");
                returnToLobby();
            }

            if (message.contains("loseContext")) {
                logGameExit("loseContext");
                Diagnostics.recordExceptionWithKeys(new RuntimeException(consoleMessage.message() + " gameID: " + gameId), null);
                sendBroadcast(new Intent(BroadcastActions.webViewGameLoseContextAction));
                returnToLobby();
            }

            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Posted to mainHandler so it can be called from the bridge thread. The lobby opens on its
     * game tab with a dialog title chosen by leaveType, and this activity finishes.
     */
    private void returnToLobby() {
        // 回到Lobby
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(H5GameWebViewActivity.this, NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
                if (leaveType == leaveGameType.FAIL.ordinal()) {
                    // The FAIL title is the network-error string formatted with the leave code.
                    String title = String.format(getString(R.string.network_error_499x_fds_connection_error), leaveType);
                    intent.putExtra("dialog_title", title);
                    logGameLeave(title);
                } else if (leaveType == leaveGameType.RELOGIN.ordinal()) {
                    Diagnostics.recordExceptionWithKeys(new TrackException("08H5GameLoadingError"), null);
                    intent.putExtra("dialog_title", getString(R.string.network_reconnecting));
                    // RELOGIN also sets the global relogin flag for the lobby to act on.
                    ModelHelper.setBoolean(GlobalModel.Common.RELOGIN, true);
                    logGameLeave(getString(R.string.network_reconnecting));
                }

                // 廣告開啟遊戲 -> Lobby點選Tab.GAME開啟遊戲
                GameSelection selection = GameSelection.INSTANCE;
                // Both ids must be above 0 for them to be passed as "gameid" and "groupid", which
                // the lobby uses to open that game.
                if (selection.getGameId() > 0 &&
                        selection.getGroupId() > 0) {
                    intent.putExtra("gameid", selection.getGameId());
                    intent.putExtra("groupid", selection.getGroupId());
                    logGameLeave("廣告開啟遊戲 gameid = " + selection.getGameId());
                }

                startActivity(intent);
                finish();
            }
        });
    }

    private class GameWebViewClient extends WebViewClient {
        private Context context;

        public GameWebViewClient(Context context) {
            this.context = context;
        }

        /**
         * Runs when GameTimeoutTimer fires before onPageFinished. It resets H5_GAME_ID, then opens
         * the lobby game tab with a network-error title and an empty message.
         */
        private void notifyLoadTimeout() {
            // 加載網頁逾時
            Logger.debug("H5遊戲載入逾時", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " + gameId);
            ModelHelper.setInt(GlobalModel.Member.H5_GAME_ID, 0);
            Intent intent = new Intent(H5GameWebViewActivity.this, NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
            intent.putExtra("dialog_title", getResources().getString(R.string.network_error));
            intent.putExtra("dialog_message", "");
            startActivity(intent);
            finish();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgress();
            logGameLeave("onPageFinished()");
            // Cancelling here is what stops notifyLoadTimeout from firing after a successful load.
            GameTimeoutTimer.getInstance().cancel(); //H5遊戲頁面加載完畢，所以取消H5遊戲逾時操作
            super.onPageFinished(view, url);
        }

        // 加載網頁
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // No progress dialog or timer is started once the activity is finishing.
            if (isFinishing()) {
                logGameLeave("isFinishing()");
                return;
            }

            showProgress(getString(R.string.progress_message_loading));

            // Each page start restarts the timeout, including the reloads that onReceivedError
            // schedules.
            GameTimeoutTimer.getInstance().startTimeout(this::notifyLoadTimeout); //啟動h5遊戲逾時倒數，如果逾時未完成則會執行上面的報錯動作
            super.onPageStarted(view, url, favicon);
        }

        // 網頁錯誤
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showProgress(getString(R.string.progress_message_loading));
            GameTimeoutTimer.getInstance().cancel(); //取消H5遊戲逾時判定
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) {
                        return;
                    }
                    webView.loadUrl(currentUrl);
                    logGameLeave("重載整個網頁");
                }
            }, 3000);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient cancels the load on an SSL error. Cancelling the timer as
            // well means no timeout redirect follows, so the page stays blank.
            super.onReceivedSslError(view, handler, error);
            logGameExit("onReceivedSslError = " + error.toString());
            GameTimeoutTimer.getInstance().cancel();
        }

        // 重寫連結
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded inside this WebView, and returning true stops the system from
            // handling it.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Always closes the dialog; the activity also finishes only when errorMessage is set, as it is
     * for maintenance and group-fetch errors.
     */
    private CommonDialog.NoOpButtonListener dialogButtonListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick() {
            dismissDialog();
            if (!errorMessage.isEmpty()) {
                logGameLeave(errorMessage);
                finish();
            }
        }
    };

    /**
     * Skipped while finishing, since a dialog could not be shown on an activity that is closing.
     */
    public void showErrorDialog(String message) {
        if (isFinishing()) {
            logGameLeave("isFinishing()");
            return;
        }

        CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
        dialog.setTitleHtml(message);
        dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
        dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
        dialog.setListener(dialogButtonListener);
        dialog.show();
    }

    /**
     * The ordinals 0, 1 and 2 are compared directly with the leave code sent by the page.
     */
    private enum leaveGameType {SUCCESS, FAIL, RELOGIN}

    @Override
    protected void onUnhandledAction(String action) {
        // Every unhandled action is logged; because logGameLeave keeps only the text after the
        // last dot, a dotted action name logs just its final part.
        logGameLeave(action.trim());

        // Server maintenance, login on another device and logout finish the activity at once. A
        // closed connection or connection error resets H5_GAME_ID and returns to the lobby with a
        // network-error title. Any other action is only logged.
        if (action.equals(BroadcastActions.serverMaintainAction)
                || action.equals(BroadcastActions.otherDeviceLogInAction)
                || action.equals(BroadcastActions.loggedOutAction)) {
            finish();
        } else if (action.equals(BroadcastActions.connectionClosedAction)
                || action.equals(BroadcastActions.connectionErrorAction)) {
            ModelHelper.setInt(GlobalModel.Member.H5_GAME_ID, 0);
            Intent intent = new Intent(this, NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
            intent.putExtra("dialog_title", getResources().getString(R.string.network_error));
            intent.putExtra("dialog_message", "");
            startActivity(intent);
            finish();
        }
    }

    /**
     * bustDialog must already be set, which rechargeCallback does just before calling this. A copy
     * still attached is removed, then the dialog is shown again. A state-loss
     * IllegalStateException is swallowed, and any other is rethrown.
     */
    public void showBustWebviewDialog() {
        String dialogName = BustWebviewDialog.class.getSimpleName();
        if (bustDialog.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(bustDialog).commit();
        }

        try {
            bustDialog.show(getSupportFragmentManager(), dialogName);
        } catch (IllegalStateException e) {
            if (!e.getMessage().contains("Can not perform this action after onSaveInstanceState")) {
                throw e;
            }
        }
    }

    /**
     * Only the close button does anything: it dismisses the dialog and clears the field so the
     * next open rebuilds it.
     */
    private ActivityDialog.ActivityListener activityListener = new ActivityDialog.ActivityListener() {
        @Override
        public void onCloseClicked() { //关闭对话框
            closeGameDescriptionDialog();
        }

        @Override
        public void onTabSelected(int index) {

        }

        @Override
        public void onCheckClicked() {

        }

        @Override
        public void onPicClicked() {

        }
    };

    /**
     * Stores the recharge code, URL, tag and note globally; showOpDialog later reads the code to
     * name its trace. A non-empty bust URL shows the bust dialog if it has not been shown yet.
     */
    private CheckRechargeRequest.RechargeCallback rechargeCallback = new CheckRechargeRequest.RechargeCallback() {
        @Override
        public void onSuccess(int code, String message, String url, String tag, String note, String bustUrl) {
            ModelHelper.setInt(GlobalModel.GameFields.RECHARGE_CODE, code);
            ModelHelper.setString(GlobalModel.Common.RECHARGE_URL, url);
            ModelHelper.setString(GlobalModel.Common.RECHARGE_TAG, tag);
            ModelHelper.setString(GlobalModel.GameFields.RECHARGE_NOTE, note);

            if (!bustUrl.isEmpty() && !bustDialogShown) {
                bustDialogShown = true;
                bustDialog = new BustWebviewDialog(bustUrl);
                bustDialog.setDismissListener(dismissListener);
                showBustWebviewDialog();
            }
        }

        @Override
        public void onError(String reason) {
            Logger.error("CheckRechargeRequest response Error:\n" + reason);
        }
    };

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    /**
     * Resumes the WebView, and once init data has been sent, re-checks pending item changes. It
     * marks this class as the pending notification target, so gameReceiver handles
     * opNotifyBoxAction, and registers the seat observer.
     */
    @Override
    protected void onResumed() {
        FirebaseAnalyticsHelper.logScreenView("game_page");

        if (webView != null) {
            webView.onResume();
            if (webReady) {
                notifyItemChangeOnUi();
            }
        }


        String localName = this.getLocalClassName();
        NotificationQueue.setPendingId(localName);
        addNativeObserver(nativeObserver);
    }


    /**
     * Pauses the WebView and stops seat-reservation updates until the next resume; activeInstance
     * still points at this activity while it is paused.
     */
    @Override
    protected void onPaused() {
        if (webView != null) {
            webView.onPause();
        }
        removeNativeObserver(nativeObserver);
        activeInstance = this;
    }

    /**
     * Copies the dialog's result into bustDialogShown, so a false result lets the next recharge
     * check show the dialog again.
     */
    private BustWebviewDialog.DismissListener dismissListener = new BustWebviewDialog.DismissListener() {
        @Override
        public void onResult(boolean result) {
            bustDialogShown = result;
        }
    };

    // 浮動圖標點擊(充值點數)
    ChargeIconHelper.Listener chargeIconListener = new ChargeIconHelper.Listener() {
        @Override
        public void onIconClick() {
            // Forwards a charge-icon tap to WebGameHelper as a numeric code.
            webGameHelper.sendCode(1013);
        }
    };

    private WebGameHelper.StatusListener statusListener = new WebGameHelper.StatusListener() {

        @Override
        public void onStatusChanged() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    private WebGameHelper.CommandListener commandListener = new WebGameHelper.CommandListener() {
        @Override
        public void onMessage(String title, boolean dynamic) {

        }

        // A non-empty command is sent to the page as {"command": ...} under
        // LobbyToGame08DebugCommand; an empty one is ignored.
        @Override
        public void onCommand(String command) {
            JSONObject data = new JSONObject();
            try {
                if (command.length() > 0) {
                    data.put("command", command);
                    String notifyCode = String.format("javascript:window.sendNotifyToSdk('%s','%s')", "LobbyToGame08DebugCommand", escapeForJs(data));
                    webView.evaluateJavascript(notifyCode, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts a trace named after the stored recharge code, then removes the fragment if it is
     * already attached before showing it again. A state-loss IllegalStateException is logged and
     * swallowed; any other is logged and rethrown. With no dialog, only a log entry is written.
     */
    public void showOpDialog() {
        if (opDialog != null) {
            String traceName = PerformanceTracer.getRechargeTraceName(ModelHelper.getInt(GlobalModel.GameFields.RECHARGE_CODE));
            PerformanceTracer.startTrace(traceName);
            String dialogName = WebRechargeDialogFragment.class.getSimpleName();
            if (opDialog.isAdded()) {
                getSupportFragmentManager().beginTransaction().remove(opDialog).commit();
            }

            try {
                opDialog.show(getSupportFragmentManager(), dialogName);
            } catch (IllegalStateException e) {
                Logger.debug("OpDialogShowError inGame", "MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " msg: IllegalStateException: " + e);
                if (!e.getMessage().contains("Can not perform this action after onSaveInstanceState")) {
                    throw e;
                }
            }
        } else {
            Logger.debug("OpDialogShowError", "MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                    + " msg: mOpChargeIconWebview null or tab is not Tab.Game");
        }
    }

    /**
     * Posted 1500 ms after a group request fails. An empty errorMessage finishes at once;
     * otherwise the message is logged and shown in a dialog, whose button then finishes.
     */
    private Runnable showErrorRunnable = new Runnable() {
        @Override
        public void run() {
            dismissProgress();

            if (errorMessage.isEmpty()) {
                logGameLeave("顯示錯誤提示 isEmpty()");
                finish();
            } else {
                logGameLeave(errorMessage);
                showErrorDialog(errorMessage);
            }
        }
    };

    private CompositeMarqueeObserver.MarqueeListener marqueeCallback = new CompositeMarqueeObserver.MarqueeListener() {
        @Override
        public void onMarquee(MarqueeManager.MarqueePlayData data) {
            // Serializes marquee callbacks on the activity. The page message is sent on the UI
            // thread, but markPlayedOver runs right here. If this callback is already on the UI
            // thread, runOnUiThread runs immediately and the send comes first; otherwise the mark
            // may happen before the send.
            synchronized (H5GameWebViewActivity.this) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonData = new JSONObject();
                        try {
                            jsonData.put("content", data.contentString);
                            jsonData.put("type", data.type);
                            jsonData.put("color", data.color);

                            String jsonString = "LobbyToGame08MarqueeData";
                            String javascript = String.format(
                                    "javascript:window.sendNotifyToSdk('%s','%s')",
                                    jsonString,
                                    escapeForJs(jsonData)
                            );
                            if (webView != null) {
                                webView.evaluateJavascript(
                                        javascript,
                                        new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String value) {
                                            }
                                        }
                                );
                            } else {
                                Exception exception = new Exception("H5GameWebViewActivity 313 埋點觀察");
                                FirebaseCrashlytics.getInstance().recordException(exception);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (data.marqueeInstance != null) {
                    MarqueeManager.markPlayedOver(data.marqueeInstance);
                }
            }
        }
    };

    /**
     * Handles maintenance changes, time pings and op notification boxes. Each maintenance case
     * recomputes the end time as start plus countdown times 1000 and restarts the countdown from
     * the stored website time stamp.
     */
    private BroadcastReceiver gameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On a maintenance-end update, the first entry that is system-wide or matches this
            // game is applied, and entries for other games are skipped. If no entry matches, the
            // countdown is left unchanged. An empty list ends the countdown.
            if (action.equals(BroadcastActions.maintainNotificationEndAction)) {
                List<MaintainGame> maintainGameList = MaintainNotificationManager.getMaintainList();
                if (maintainGameList.size() > 0) {
                    for (MaintainGame maintainGame : maintainGameList) {
                        if (maintainGame.gameId == 0 && maintainGame.groupId == 0) {
                            seatTimerHelper.setMaintainType(0);
                            seatTimerHelper.setListener(null);
                        } else if (maintainGame.gameId == gameId && maintainGame.groupId == groupId) {
                            seatTimerHelper.setMaintainType(1);
                            seatTimerHelper.setListener(null);
                            seatTimerHelper.setListener(() -> this.onMaintainStarted());
                        } else {
                            continue;
                        }

                        long timeStamp = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
                        long endTime = maintainGame.gameCountDown * 1000 + maintainGame.gameStartTime;
                        seatTimerHelper.initTimes(timeStamp, endTime);
                        seatTimerHelper.refreshCountdown();
                        break;
                    }
                } else {
                    seatTimerHelper.onCountdownEnd();
                }
            } else if (action.equals(BroadcastActions.maintainNotificationGameAction)) {
                // While system-wide maintenance (type 0) is active, updates for a single game are
                // ignored.
                if (seatTimerHelper.getMaintainType() == 0) {
                    return;
                }

                for (MaintainGame maintainGame : MaintainNotificationManager.getMaintainList()) {
                    if (maintainGame.gameId == gameId && maintainGame.groupId == groupId) {
                        long timeStamp = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
                        long endTime = maintainGame.gameCountDown * 1000 + maintainGame.gameStartTime;
                        seatTimerHelper.setMaintainType(1);
                        seatTimerHelper.initTimes(timeStamp, endTime);
                        seatTimerHelper.setListener(null);
                        seatTimerHelper.setListener(() -> this.onMaintainUpdate());
                        seatTimerHelper.refreshCountdown();
                        break;
                    }
                }
            } else if (action.equals(BroadcastActions.maintainNotificationSystemAction)) {
                // System maintenance always takes the first entry of the list, with type 0 and no
                // listener, so the countdown runs without forcing an exit.
                MaintainGame maintainGame = MaintainNotificationManager.getMaintainList().get(0);
                long timeStamp = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
                long endTime = maintainGame.gameCountDown * 1000 + maintainGame.gameStartTime;
                seatTimerHelper.setMaintainType(0);
                seatTimerHelper.initTimes(timeStamp, endTime);
                seatTimerHelper.setListener(null);
                seatTimerHelper.refreshCountdown();
            } else if (action.equals(BroadcastActions.pingTimingNotificationAction)) {
                String timeStampString = ModelHelper.getString(GlobalModel.Website.TIME_STAMP);
                // The stored time stamp is parsed only when it is non-empty and the countdown
                // helper exists.
                if (timeStampString != null && timeStampString.length() > 0) {
                    if (seatTimerHelper != null) {
                        long timeStamp = Long.parseLong(timeStampString);
                        seatTimerHelper.updateTime(timeStamp);
                    }
                }
            } else if (action.equals(BroadcastActions.opNotifyBoxAction)) {
                // The notification box is shown only while this class is the pending target, which
                // onResumed sets.
                if (NotificationQueue.getPendingId().equals(getLocalClassName())) {
                    String pictureUrl = intent.getStringExtra("picture_url");
                    String text = intent.getStringExtra("text");
                    screenshotHelper.setContent(pictureUrl, text);
                    screenshotHelper.start();
                }
            }
        }

        // Inside these lambdas "this" is the receiver, so the listener calls these private
        // helpers; both mirror showMaintenanceError and set errorMessage so the dialog closes the
        // activity.
        private void onMaintainStarted() {
            errorMessage = "H5GameMaintain";
            showErrorDialog(getString(R.string.game_maintain));
            String log = "H5GameWebViewActivity MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
                    " GameID: " + gameId +
                    " GroupID: " + groupId;
            Logger.debug("GameMaintain", log);
        }

        private void onMaintainUpdate() {
            errorMessage = "H5GameMaintain";
            showErrorDialog(getString(R.string.game_maintain));
            String log = "H5GameWebViewActivity MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
                    " GameID: " + gameId +
                    " GroupID: " + groupId;
            Logger.debug("GameMaintain", log);
        }
    };
    /**
     * The second request stage: the returned URL is stored for the init data, and the WebView is
     * then set up. A failure shows the same group-info error as the first stage.
     */
    private GetH5GroupRequest.H5GroupInfoCallback h5GroupCallback = new GetH5GroupRequest.H5GroupInfoCallback() {

        @Override
        public void onError(String reason) {
            Logger.error("receive get group info Error:\n" + reason);
            errorMessage = getString(R.string.join_game_fail_702_get_group_info_fail);
            mainHandler.postDelayed(showErrorRunnable, 1500);
        }

        @Override
        public void onResponse(String url) {
            gameSession.h5GameUrl = url;
            initWebView();
        }
    };
    /**
     * The first request stage stores the connection data, the time-based keys and the VIP level
     * into the session, then sends the H5 group request. onCancel does nothing, so a cancelled
     * request leaves the page unloaded and no error shown.
     */
    private GetGroupRequest.GroupInfoCallback groupInfoCallback = new GetGroupRequest.GroupInfoCallback() {
        @Override
        public void onCancel(String message) {

        }

        @Override
        public void onError(String reason) {
            Logger.error("receive get group info Error:\n" + reason);
            errorMessage = getString(R.string.join_game_fail_702_get_group_info_fail);
            mainHandler.postDelayed(showErrorRunnable, 1500);
        }

        @Override
        public void onResponse(String loginKey, int groupKind, String triDesId, String triDesKey, String host, int port) {
            gameSession.loginKey = loginKey;
            gameSession.groupKind = groupKind;
            gameSession.triDesId = triDesId;
            gameSession.triDesKey = triDesKey;
            gameSession.host = host;
            gameSession.port = port;
            gameSession.vipLevel = ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL);
            GetH5GroupRequest h5GroupRequest = new GetH5GroupRequest(h5GroupCallback);
            h5GroupRequest.setParameter(gameSession.gameId, gameSession.groupId);
            h5GroupRequest.send();
        }
    };


    //處理H5時開啟遊戲時計時器判斷
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                logGameLeave("H5GameWebViewActivity_this_isFinishing()");
                uiHandler.removeCallbacks(pollRunnable);
                return;
            }

            GetFloatButtonInfoRequest request = new GetFloatButtonInfoRequest(floatButtonInfoListener);
            request.setParameter(String.valueOf(gameId), String.valueOf(groupId));
            request.send();

            uiHandler.postDelayed(pollRunnable, 30 * 1000);
        }
    };

    /**
     * Acts only when a selection above 0 exists. If the selection is this same game and group, an
     * already-in-game dialog is shown and the selection is cleared. Otherwise the page is asked to
     * leave without force, and its Game08ToLobbyForceLeaveGameResult reply decides whether the
     * selection is cleared.
     */
    GameFloatButton.FloatButtonListener floatButtonListener = new GameFloatButton.FloatButtonListener() {
        @Override
        public void onClick() {
            GameSelection selection = GameSelection.INSTANCE;
            if (selection.getGameId() > 0) {
                if (selection.getGameId() == gameId &&
                        selection.getGroupId() == groupId) {
                    showErrorDialog(getString(R.string.op_live_already_in_game));
                    selection.setGameId(0);
                    selection.setGroupId(0);
                } else {
                    forceLeaveGame("", false);
                }
            }
        }
    };

    private GetFloatButtonInfoRequest.FloatButtonInfoListener floatButtonInfoListener = new GetFloatButtonInfoRequest.FloatButtonInfoListener() {

        // The two hide helpers are identical; both are run through runOnUiThread by the callbacks
        // below.
        private void onHide() {
            floatButton.remove();
            floatButton = null;
        }

        private void onHideAsync() {
            floatButton.remove();
            floatButton = null;
        }

        // The button is built once, sized for this game, and wired to floatButtonListener; later
        // results only replace its items before it is shown.
        private void onShow(FloatButtonInfoParser.FloatButtonData data) {
            if (floatButton == null) {
                Pair<Integer, Integer> size = FloatButtonSizes.getSize(gameId, 0);
                floatButton = new GameFloatButton.FloatButtonBuilder()
                        .setGameId(gameId)
                        .setItems(data.buttons)
                        .setSize(size.first, size.second)
                        .build(H5GameWebViewActivity.this);
                floatButton.setListener(floatButtonListener);
            } else {
                floatButton.updateItems(data.buttons);
            }
            floatButton.show();
        }

        private void onShowAsync(FloatButtonInfoParser.FloatButtonData data) {
            runOnUiThread(() -> onShow(data));
        }

        @Override
        public void onError(String s) {
            if (floatButton != null) {
                runOnUiThread(() -> onHide());
            }
        }

        @Override
        public void onResult(FloatButtonInfoParser.FloatButtonData data) {
            // Result code 1 with at least one button preloads the first button's image and then
            // shows the button on the UI thread. Any other result hides an existing button.
            if (data.resultCode == 1 && !data.buttons.isEmpty()) {
                loadImageThen(data.buttons.get(0).imageUrl, () -> onShowAsync(data));
            } else if (floatButton != null) {
                runOnUiThread(() -> onHideAsync());
            }
        }
    };

    /**
     * Decodes the part after the first comma. For example, "data:image/png;base64,AAAA" yields
     * "AAAA". With no comma, split leaves one element and indexing [1] throws; Observable.create
     * turns that into onError. The file is named memberId_millis.jpg under "ScreenShot", and an
     * empty path also ends in onError.
     */
    private static void decodeAndSaveScreenshot(String dataUrl, ObservableEmitter<Object> emitter) throws Exception {
        String base64Encoded = dataUrl.split(",")[1];
        byte[] decodedString = Base64Codec.decode(base64Encoded);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        String path = BitmapUtils.saveBitmap(decodedByte, "ScreenShot",
                ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "_" + System.currentTimeMillis() + ".jpg");
        if (TextUtils.isEmpty(path)) {
            Logger.debug("UploadGameScreenError", "memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + ", path is null or empty");
            emitter.onError(new Throwable("path is null or empty"));
            return;
        }

        Objects.requireNonNull(path);
        emitter.onNext(path);
    }

    /**
     * The end of every failed upload chain, whether eligibility was refused, the save failed or
     * the upload threw; it only logs.
     */
    private static void logScreenshotError(Throwable error) throws Exception {
        Logger.debug("UploadGameScreenError", "memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                + ", doScreenshot throwable: " + error.getMessage());
    }


    /**
     * Emits TRUE when canUploadScreenshot allows the upload. Otherwise it logs and emits an error
     * carrying the screenshot's text, which ends the chain before any decoding.
     */
    private void checkScreenshotEmitter(GameScreenshot gameScreenshot, ObservableEmitter<Object> emitter) throws Exception {
        if (canUploadScreenshot(gameScreenshot)) {
            emitter.onNext(Boolean.TRUE);
        } else {
            Logger.debug("UploadGameScreenError", "memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
                    ", isDoScreenShot false: " + gameScreenshot.toString());
            emitter.onError(new Throwable("isDoScreenShot false\n" + gameScreenshot.toString()));
        }
    }

    /**
     * The Boolean is always TRUE here, because a refused check ends the chain with onError.
     */
    private static ObservableSource<Object> createScreenshotUpload(String dataUrl, Boolean result) throws Exception {
        return Observable.create(emitter -> decodeAndSaveScreenshot(dataUrl, emitter));
    }

    /**
     * Posts the saved file, with the screenshot's fields as parameters, to the upload handler
     * under the site URL at index 1.
     */
    private static ObservableSource<ImageUploader.UploadResult> uploadHallOfFameLog(GameScreenshot gameScreenshot, String path) throws Exception {
        String url = WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/UploadHallOfFameLog.ashx";
        return ImageUploader.upload(url, path, gameScreenshot.toParams());
    }

    private static void logScreenshotStart(Disposable disposable) throws Exception {
        Logger.debug("doScreenshot start");
    }

    /**
     * Only a successful upload is logged; an upload result that is not a success ends silently.
     */
    private static void logScreenshotResult(ImageUploader.UploadResult result) throws Exception {
        if (result.isSuccess()) {
            Logger.debug("doScreenshot : success");
        }
    }

    /**
     * Returns null after onCleanup, and before the first onAfterCreate.
     */
    public static H5GameWebViewActivity getInstance() {
        return activeInstance;
    }

    /**
     * These return the static ids, so any instance reports the ids of the most recently created
     * game.
     */
    public int getGameId() {
        return gameId;
    }

    public int getGroupId() {
        return groupId;
    }


}
