/*
 * Hosts a web-based game in a WebView and links it to the native lobby in both directions. The
 * static launch helpers put the URL and game ids into the intent. onAfterCreate reads them, sets
 * up the WebView, registers the maintenance and lobby broadcasts, and prepares the float-button
 * refresh loop. The page calls the "MobileApp" bridge with JSON events, and the activity answers
 * through sendToWeb, which always moves to the UI thread and calls window.sendNotifyToSdk. gameId,
 * groupId, gameReady and the static seatMode are shared by the bridge, the receivers and the
 * lifecycle callbacks, and most exits go through finishLater so resetAndReturnToMain runs on the
 * main looper before finish.
 */
package sgt.o8app.ui.game;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sgt.apk.R;

import app.debug.Diagnostics;
import sgt.o8app.ui.op.floatBtn.FloatButtonSizes;
import app.util2.AppUtils;
import listener.ClickListenerAdapter;
import response.AgApiConfig;
import api.FloatButtonInfoParser;
import response.GameMappingData;
import protocol.MemberVTList2Data;
import response.NotifyPointInfo;
import response.OpApiConfig;
import data.ReserveSeatInfo;
import screen.ScreenUtil;
import game.GameSelection;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sgt.o8app.dialog.NewCommonDialog;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.RemoteConfig;
import sgt.o8app.main.NotificationQueue;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.GameTimeoutTimer;
import sgt.o8app.main.MaintainNotificationManager;
import sgt.o8app.main.OpPageManager;
import sgt.o8app.main.PerformanceTracer;
import sgt.o8app.main.PopupController;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bag.BagFragment;
import sgt.o8app.ui.common.ActivityDialog;
import sgt.o8app.ui.common.BustWebviewDialog;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.MaintenanceCountdown;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.RewardToast;
import sgt.o8app.ui.common.WebRechargeDialogFragment;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.o8app.ui.game.seriesHall.SeriesHallWebViewActivity;
import sgt.o8app.ui.op.PurchaseDialog;
import sgt.o8app.ui.op.floatBtn.GameFloatButton;
import sgt.o8app.ui.settings.OptionActivity;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.MaintainGame;
import sgt.utils.website.model.MarqueeManager;
import sgt.utils.website.observer.CompositeMarqueeObserver;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.observer.NativeObserver;
import sgt.utils.website.observer.ReserveSeatObserver;
import sgt.utils.website.request.CheckRechargeRequest;
import sgt.utils.website.request.CloseApiRequest;
import sgt.utils.website.request.CommonRequest;
import sgt.utils.website.request.GetFloatButtonInfoRequest;
import sgt.utils.website.request.MemberVTList2Request;
import sgt.utils.website.request.NotifyPointRequest;

public class GameWebViewActivity extends MainActivityBase {
    /**
     * Set in initWebView from the "url" extra and reused by the delayed reload in onReceivedError.
     * Because it is static, the newest instance's URL replaces any earlier one.
     */
    private static String gameUrl = "";
    /**
     * Set in onAfterCreate and cleared in onCleanup. updateFloatLayout and getVolumeRatio reach
     * resources and system services through it, so they are only valid while this activity is
     * alive.
     */
    private static GameWebViewActivity instance;
    private WebView webView = null;
    private Button evoBackButton = null;
    private ImageView evoBankMask = null;
    // The request holds its listener weakly: the listener in flight is held here.
    private MemberVTList2Request.MemberVTList2Listener virtualTreasureListener;
    /**
     * Selects both the button layout in showCommonDialog and the action dialogListener takes when
     * a button is pressed. BANK_MESSAGE has no case in that switch, so it gets no button setup
     * there.
     */
    public enum DialogType {
        MESSAGE,                // 只有 OK 按鈕
        BANK_MESSAGE,
        SHOW_RATIONALE,
        ALWAYS_DENIED,
        LIVE_CHANGE_GAME,
        GAME_MAINTAIN,
        EVOBACKTOLOBBY
    }

    /**
     * Built on the main looper in onAfterCreate. finishLater and the three-second reload after a
     * page error post to it, so that work always lands on the UI thread even when it is triggered
     * from the JavaScript bridge thread.
     */
    private Handler mainHandler = null;
    private CompositeMarqueeObserver marqueeObserver = null;
    private BustWebviewDialog bustDialog = null;
    /**
     * Set before a bust dialog is created and cleared through bustCallback when it closes, so a
     * second recharge check cannot stack a second dialog while one is showing.
     */
    private boolean bustDialogShowing = false;
    private WebRechargeDialogFragment commonDialogHolder = null;
    private ActivityDialog descriptionDialog = null;
    private GameFloatButton floatButton = null;
    /**
     * Records the last visibility that SlotSdkToLobbyShowLimitMission asked for. A float button
     * that showFloatButton builds later starts with this value, so a hide request sent before any
     * button existed is still honoured.
     */
    private boolean floatButtonVisible = true;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. It drives refreshRunnable, and removeCallbacksAndMessages(null) on it stops
     * the float-button polling before a rebuild.
     */
    private Handler refreshHandler = new Handler();
    private MaintenanceCountdown countdownView = null;
    private RewardToast infoPopup = null;
    /**
     * Becomes true when the page reports that its handlers are ready (UI handler, top bar, fish
     * init or any EVO message). notifyStoreUpdate and seat-mode back presses do nothing until
     * then, and resetAndReturnToMain sets it back to false.
     */
    private boolean gameReady = false;

    private RequestExecutor permissionRequest = null;
    /**
     * Holds the type of the most recently shown common dialog. dialogListener reads it on every
     * button press, so showing a new dialog changes what the buttons of the old one do.
     */
    private DialogType dialogType = DialogType.SHOW_RATIONALE;

    /**
     * Cancelled in onCleanup. Only the first SdkToLobby08LiveShowLottery message schedules on it,
     * because lotteryScheduled is set at the same time.
     */
    private final Timer timer = new Timer();
    private boolean lotteryScheduled = false;
    /**
     * Static because the launch helpers set it before the activity exists. onAfterCreate,
     * onKeyDown and onCleanup read it, and resetAndReturnToMain clears it.
     */
    private static boolean seatMode = false;
    private ReserveSeatObserver seatObserver = null;
    /**
     * gameId can be replaced while the page runs (applyGameState, EvoPostMessage), but
     * launchGameId keeps the id from the intent. checkGameSwitch and the LIVE_CHANGE_GAME action
     * compare against launchGameId. Both stay -1 until onAfterCreate, and gameId is set back to -1
     * on reset.
     */
    private int gameId = -1;
    private int launchGameId = -1;
    private int groupId = -1;
    private int seatId = -1;
    private int roomType = -1;
    /**
     * Shared retry state for requestApi. Together with lastEventName it counts consecutive
     * failures of the same event name, and it is reset when a different event fails or after the
     * third failure.
     */
    private int retryCount = 0;
    private String lastEventName = null;
    private CommonRequest currentRequest = null;
    /**
     * Set when a lobby page is opened from the game, and also through setRedirect. The next
     * onResumed then sends the chosen item to the game through sendItemUse and clears the flag.
     */
    private boolean openedBagPage = false;
    /**
     * Raised whenever item state is cleared or an item changes the game. handleBackToHaotian
     * passes it to SeriesHallWebViewActivity as EXTRA_NEED_RESET.
     */
    private boolean needResetItem = false;

    /**
     * Cached icon type of the launch game. onStoreSuccess reads it to pick the point-refresh path,
     * and onCleanup sets it to 0.
     */
    private int gameType = 0;
    /**
     * Cleared in onPaused and set in onResumed. A connection error only triggers the visible
     * recovery (closing the session popup or going back to the lobby with an error) while the
     * activity is in the foreground.
     */
    private boolean isResumed = true;
    private List<MemberVTList2Data.TreasureItem> virtualTreasureList = new ArrayList<>();
    /**
     * True from the moment OptionActivity is launched until onOptionResult runs. While it is set,
     * onPaused leaves the WebView running.
     */
    private boolean launchingOption = false;
    private PurchaseDialog purchaseDialog = null;
    private PopupController gameSession = null;

    private ActivityResultLauncher<Intent> optionLauncher;

    /**
     * Last applicationType reported by an EVO:APPLICATION_READY message, and "lobby" after
     * EVO:SESSION_INVALID. The back button and the back key use it: on "lobby" they ask before
     * leaving, and otherwise they step back in the WebView history first.
     */
    String applicationType = "lobby";

    /**
     * Closes any open purchase dialog before creating a new one, so at most one is tracked in
     * purchaseDialog. purchaseListener clears it again on close and rechecks for a pending game
     * switch.
     */
    public void showPurchaseDialog(String url) {
        dismissPurchaseDialog();
        purchaseDialog = new PurchaseDialog("", url, GameIconMapping.isType19Only(gameId), gameId);
        purchaseDialog.setCloseListener(purchaseListener);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        purchaseDialog.show(ft, "OpGameDialog");
    }

    public void notifyStoreUpdate() {
        // Ignored until the page has reported that it is ready. Otherwise the refresh is run on
        // the UI thread, because onStoreSuccess may end in sendToWeb or a network request.
        if (!gameReady) return;
        runOnUiThread(() -> onStoreSuccess());
    }

    // Tells the running game to refresh the player's points after a store purchase.
    private void onStoreSuccess() {
        Map<String, String> map = new HashMap<>();
        map.put("GameID", String.valueOf(gameId));
        map.put("GroupID", String.valueOf(groupId));
        FirebaseAnalyticsHelper.logEventWithParams("sgt.o8app.ui.game.GameMenuFragment", "InGameStoreSuccess", map);

        // Icon type 20 gets a fish-specific update event. A cached gameType of 22 asks the server
        // to notify the game through NotifyPointRequest. Every other game receives the generic
        // update event with an empty JSON body.
        if (GameIconMapping.getType(gameId) == 20) {
            sendToWeb("LobbyTo08FishSdkUpdatePoint", new JSONObject());
        } else if (gameType == 22) {
            new NotifyPointRequest(pointListener).send();
        } else {
            sendToWeb("LobbyToSdkUpdatePoint", new JSONObject());
        }
    }

    /**
     * Sets the static seatMode before starting, so that onAfterCreate also reads the "seatID" and
     * "roomType" extras. It also creates the RewardToast used for notify boxes and skips the
     * marquee request.
     */
    public static void launchWithSeat(Activity activity, String url, boolean landscape, int gameId, int groupId, int seatId, int roomType) {
        seatMode = true;
        Intent intent = new Intent(activity, GameWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("landSpace", landscape);
        intent.putExtra("gameId", gameId);
        intent.putExtra("groupId", groupId);
        intent.putExtra("seatID", seatId);
        intent.putExtra("roomType", roomType);
        activity.startActivity(intent);
    }

    /**
     * Clears seatMode so that no seat or room data is read. The back key then follows the
     * order/type rules in onKeyDown, and the close request is sent without a game id.
     */
    public static void launchGame(Context context, String url, boolean landscape, int gameId, int groupId) {
        seatMode = false;
        Intent intent = new Intent(context, GameWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("landSpace", landscape);
        intent.putExtra("gameId", gameId);
        intent.putExtra("groupId", groupId);
        context.startActivity(intent);
    }

    /**
     * Registered in registerEventReceiver and unregistered in onCleanup. It keeps countdownView in
     * line with the maintenance list, forwards ping time, notify boxes and red-tip updates to the
     * UI or the page, and leaves the game when the group-change broadcast arrives.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        // Called when a game-specific countdown set by the end branch runs out. It shows the
        // GAME_MAINTAIN dialog, whose OK button clears the item state and leaves the game.
        private void onMaintainNotice() {
            showCommonDialog(getString(R.string.game_maintain), DialogType.GAME_MAINTAIN);
            Logger.info("GameMaintain", "GameWebViewActivity MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " GameID: " + gameId + " GroupID: " + groupId);
        }

        private void onMaintainNoticeAlt() {
            showCommonDialog(getString(R.string.game_maintain), DialogType.GAME_MAINTAIN);
            Logger.info("GameMaintain", "GameWebViewActivity MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " GameID: " + gameId + " GroupID: " + groupId);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An empty list ends the countdown. Otherwise the first entry that is either the
            // global (0,0) entry or this exact game and group wins, and the order of the list
            // decides which one that is.
            if (action.equals(AppConstants.BroadcastActions.maintainNotificationEndAction)) {
                List<MaintainGame> maintainList = MaintainNotificationManager.getMaintainList();
                if (maintainList.size() <= 0) {
                    countdownView.onCountdownEnd();
                    return;
                }
                MaintainGame maintainGame = null;
                for (MaintainGame candidate : maintainList) {
                    // A global entry sets maintain type 0 with no end listener, so its countdown
                    // runs out without opening the dialog. Only a match on this game and group
                    // (type 1) gets onMaintainNotice as its listener.
                    if (candidate.gameId == 0 && candidate.groupId == 0) {
                        maintainGame = candidate;
                        countdownView.setMaintainType(0);
                        // The listener is cleared before being set again, so a listener from an
                        // earlier countdown cannot fire for this one.
                        countdownView.setListener(null);
                        break;
                    } else if (candidate.gameId == gameId && candidate.groupId == groupId) {
                        maintainGame = candidate;
                        countdownView.setMaintainType(1);
                        countdownView.setListener(null);
                        countdownView.setListener(() -> this.onMaintainNotice());
                        break;
                    }
                }
                if (maintainGame != null) {
                    // The countdown in seconds becomes an end time in milliseconds. For example,
                    // gameCountDown 120 with gameStartTime T gives T + 120000. timeInMillis is the
                    // local clock minus serverTime, and it is passed to initTimes together with
                    // that end time.
                    long countdownMillis = maintainGame.gameCountDown * 1000;
                    long timeInMillis = Calendar.getInstance(Locale.TAIWAN).getTimeInMillis() - Long.parseLong(ModelHelper.getString(GlobalModel.Website.serverTime));
                    long endTime = countdownMillis + maintainGame.gameStartTime;
                    countdownView.initTimes(timeInMillis, endTime);
                    countdownView.refreshCountdown();
                }
            } else if (action.equals(AppConstants.BroadcastActions.maintainNotificationGameAction)) {
                // While a system-wide countdown (type 0) is running, game-level notices are
                // ignored, so they cannot replace it.
                if (countdownView.getMaintainType() == 0) {
                    return;
                }
                for (MaintainGame next : MaintainNotificationManager.getMaintainList()) {
                    if (next.gameId == gameId && next.groupId == groupId) {
                        long countdownMillis = next.gameCountDown * 1000;
                        long timeInMillis = Calendar.getInstance(Locale.TAIWAN).getTimeInMillis() - Long.parseLong(ModelHelper.getString(GlobalModel.Website.serverTime));
                        countdownView.setMaintainType(1);
                        countdownView.initTimes(timeInMillis, countdownMillis + next.gameStartTime);
                        countdownView.setListener(null);
                        countdownView.setListener(() -> this.onMaintainNoticeAlt());
                        countdownView.refreshCountdown();
                        return;
                    }
                }
            } else if (action.equals(AppConstants.BroadcastActions.maintainNotificationSystemAction)) {
                // A system notice always takes the first list entry and runs as type 0 without an
                // end listener.
                MaintainGame maintainGame = MaintainNotificationManager.getMaintainList().get(0);
                long countdownMillis = maintainGame.gameCountDown * 1000;
                long timeInMillis = Calendar.getInstance(Locale.TAIWAN).getTimeInMillis() - Long.parseLong(ModelHelper.getString(GlobalModel.Website.serverTime));
                countdownView.setMaintainType(0);
                countdownView.initTimes(timeInMillis, countdownMillis + maintainGame.gameStartTime);
                countdownView.setListener(null);
                countdownView.refreshCountdown();
            } else if (action.equals(AppConstants.BroadcastActions.pingTimingNotificationAction)) {
                // A ping with a non-empty timestamp is passed on as a long, so the countdown can
                // re-sync. A null or empty stamp is skipped, and so is the case of no countdown
                // view.
                String string = ModelHelper.getString(GlobalModel.Website.TIME_STAMP);
                if (string != null && string.length() > 0 && countdownView != null) {
                    countdownView.updateTime(Long.parseLong(string));
                }
            } else if (action.equals(AppConstants.BroadcastActions.opNotifyBoxAction) && NotificationQueue.getCurrentPage().equals(getLocalClassName())) {
                if (infoPopup != null) {
                    String pictureUrl = intent.getStringExtra("picture_url");
                    String text = intent.getStringExtra("text");
                    infoPopup.setContent(pictureUrl, text);
                    infoPopup.start();
                }
            } else if (action.equals(AppConstants.BroadcastActions.changeLaozinightGroupAction)) {
                // Selects group 4 for the same game so that the lobby reopens it there, then
                // leaves. This action is registered only for isType19Only games in group 22.
                GameSelection gameSelection = GameSelection.INSTANCE;
                gameSelection.setGameId(gameId);
                gameSelection.setGroupId(4);
                logLeaveEvent(action.trim());
                finishLater();
            } else {
                // A virtual-treasure change reloads the list, which ends in a red-tip update. A
                // bag hint only resends the red tips.
                if (action.equals(AppConstants.BroadcastActions.virtualTreasureUpdateAction)) {
                    loadVirtualTreasureList();
                } else if (action.equals(AppConstants.BroadcastActions.bagItemHintAction)) {
                    sendRedTipUpdate();
                }
            }
        }
    };

    /**
     * ClickGuard drops rapid repeat taps. The goto button leaves at once, the evo back button asks
     * first or steps back in the WebView history, and the evo bank mask opens the top-up confirm
     * dialog. Any other id is ignored.
     */
    private View.OnClickListener clickListener = new ClickListenerAdapter() {
        @Override
        public void onViewClick(View view) {
            if (ClickGuard.isFastClick()) {
                return;
            }
            int id = view.getId();
            if (id != R.id.goto_game_btn) {
                if (id != R.id.evo_backToLobby_btn) {
                    if (id == R.id.evo_goToBank_mask) {
                        openPointBuy();
                    }
                    return;
                }

                // In the evo lobby the back button always asks for confirmation. Inside a table it
                // goes back in the WebView history when it can, and only asks when there is no
                // history left.
                if (applicationType.equals("lobby")) {
                    showCommonDialog("是否確認要離開遊戲", DialogType.EVOBACKTOLOBBY);
                } else {
                    if(webView.canGoBack()){
                        webView.goBack();
                    }else{
                        showCommonDialog("是否確認要離開遊戲", DialogType.EVOBACKTOLOBBY);
                    }
                }

                return;
            }
            logLeaveEvent("goto_game_btn");
            finishLater();
        }
    };

    /**
     * Nothing is needed on grant: the WebView's own capture requests are granted in
     * GameWebChromeClient.
     */
    private Action<List<String>> noopPermissionCallback = new Action<List<String>>() {
        @Override
        public void onAction(List<String> list) {
        }
    };

    /**
     * Only a permanent denial opens the ALWAYS_DENIED dialog, whose right button leads to the
     * system settings. A plain denial is left silent.
     */
    private Action<List<String>> deniedCallback = new Action<List<String>>() {
        @Override
        public void onAction(List<String> list) {
            if (AndPermission.hasAlwaysDeniedPermission(GameWebViewActivity.this, list)) {
                showCommonDialog(getString(R.string.permission_dialog_table_game), DialogType.ALWAYS_DENIED);
            }
        }
    };

    /**
     * One listener serves every common dialog. Each button first dismisses, then acts on
     * dialogType, the type of the dialog shown last.
     */
    private CommonDialog.ButtonListener dialogListener = new CommonDialog.ButtonListener() {
        @Override
        public void onSingleClick() {
            dismissDialog();
            // The maintenance OK clears all five item fields in the shared model and marks
            // needResetItem, so that no item is carried into another game before leaving.
            if (dialogType == DialogType.GAME_MAINTAIN) {
                logLeaveEvent("KeyEvent_GAMEMAINTAIN");
                ModelHelper.setString(GlobalModel.ItemFields.userItemId, "");
                ModelHelper.setInt(GlobalModel.ItemFields.ITEM_TYPE, 0);
                ModelHelper.setString(GlobalModel.ItemFields.ITEM_NAME, "");
                ModelHelper.setInt(GlobalModel.ItemFields.itemTargetGameId, 0);
                ModelHelper.setInt(GlobalModel.ItemFields.itemTargetGroupId, 0);
                needResetItem = true;
                logLeaveEvent("GameMaintain");
                finishLater();
            }
        }

        @Override
        public void onLeftClick() {
            dismissDialog();
            // Cancel on the rationale stops the pending runtime request. Cancel on a live game
            // change drops the selected game so that a later float-button tap does not repeat the
            // prompt.
            if (dialogType == DialogType.SHOW_RATIONALE) {
                // Cancel request permission.
                permissionRequest.cancel();
            } else if (dialogType == DialogType.LIVE_CHANGE_GAME) {
                GameSelection gameSelection = GameSelection.INSTANCE;
                gameSelection.setGameId(0);
                gameSelection.setGroupId(0);
            }
        }

        @Override
        public void onRightClick() {
            dismissDialog();
            // Continue on the rationale resumes the request that showRationale stored in
            // permissionRequest.
            if (dialogType == DialogType.SHOW_RATIONALE) {
                // Continue request permission.
                permissionRequest.execute();
            } else {
                // Opens the app's system settings with request code 1. onActivityResult checks
                // camera and microphone again when the user returns.
                if (dialogType == DialogType.ALWAYS_DENIED) {
                    // Go to Settings page.
                    AndPermission.with(GameWebViewActivity.this).runtime().setting()
                            .start(1);
                } else if (dialogType == DialogType.LIVE_CHANGE_GAME) {
                    // Games whose launch type is not 22 or 23 are asked to force-leave, and the
                    // page's result event decides whether the activity closes. Types 22 and 23
                    // close directly.
                    if (GameIconMapping.getType(launchGameId) != 22 && GameIconMapping.getType(launchGameId) != 23) {
                        sendForceLeave("", false);
                    } else {
                        finishLater();
                    }
                    logExitEvent(getString(R.string.evo_fire_base_event_value03));
                } else if (dialogType == DialogType.EVOBACKTOLOBBY) {
                    logExitEvent(getString(R.string.evo_fire_base_event_value01));
                    finishLater();
                }
            }
        }
    };

    /**
     * Sends {"Message": message, "Force": force} to the page. The type-9 group uses the slot event
     * name. The page answers with a ForceLeaveGameResult event, handled in the bridge.
     */
    private void sendForceLeave(String message, boolean force) {
        JSONObject data = new JSONObject();
        try {
            data.put("Message", message);
            data.put("Force", force);
        } catch (JSONException e) { e.printStackTrace(); }
        sendToWeb(GameIconMapping.isType9Group(gameId) ? "LobbyToSlotSdkForceLeaveGame" : "LobbyToSdkForceLeaveGame", data);
    }

    /**
     * Only the close button does anything: it dismisses the shared description dialog and drops
     * the reference, so that showInfoDialog builds a new one next time.
     */
    private ActivityDialog.ActivityListener descriptionListener = new ActivityDialog.ActivityListener() {
        @Override
        public void onCheckClicked() {
        }

        @Override
        public void onCloseClicked() {
            closeGameDescriptionDialog();
        }

        @Override
        public void onPicClicked() {
        }

        @Override
        public void onTabSelected(int i) {
        }
    };

    /**
     * Keeps bustDialogShowing in step with the dialog's own show and dismiss reports.
     */
    private final BustWebviewDialog.DismissListener bustCallback = isShow -> {
        setBustShown(isShow);
    };

    public void closeGameDescriptionDialog() {
        if (descriptionDialog != null) {
            descriptionDialog.dismiss();
            descriptionDialog = null;
        }
    }

    /**
     * Stores the bust code, title, message and link in the shared model on every success. A dialog
     * is created only when str5 is not empty and none is showing yet.
     */
    private final CheckRechargeRequest.RechargeCallback bustListener = new CheckRechargeRequest.RechargeCallback() {
        @Override
        public void onError(String str) {
            Logger.error("CheckRechargeRequest response Error:\n" + str);
        }

        @Override
        public void onSuccess(int i, String str, String str2, String str3, String str4, String str5) {
            ModelHelper.setInt(GlobalModel.GameFields.bustCode, i);
            ModelHelper.setString(GlobalModel.GameFields.bustTitle, str2);
            ModelHelper.setString(GlobalModel.GameFields.bustMessage, str3);
            ModelHelper.setString(GlobalModel.GameFields.bustLink, str4);
            if (!str5.isEmpty() && !bustDialogShowing) {
                bustDialogShowing = true;
                bustDialog = new BustWebviewDialog(str5);
                bustDialog.setDismissListener(bustCallback);
                showBustWebviewDialog();
            }
        }
    };

    /**
     * Every unhandled action is logged as an exit. Logout, sign-in on another device and forced
     * kick finish at once, without the reset and lobby routing of finishLater.
     */
    @Override
    protected void onUnhandledAction(String action) {
        logExitEvent(getString(R.string.evo_fire_base_event_value02));
        if (action.equals(AppConstants.BroadcastActions.loggedOutAction)
            || action.equals(AppConstants.BroadcastActions.otherDeviceLogInAction)
            || action.equals(AppConstants.BroadcastActions.forceKickAction)) {
            logLeaveEvent(action.trim());
            finish();
        }

        // A closed or failed connection clears closeFlag. In the foreground, the type-9 group only
        // closes its session popup, while other games go back to the lobby's game tab with a
        // network-error dialog title and finish.
        if (action.equals(AppConstants.BroadcastActions.connectionClosedAction) || action.equals(AppConstants.BroadcastActions.connectionErrorAction)) {
            ModelHelper.setInt(GlobalModel.MemberFields.closeFlag, 0);
            logLeaveEvent(action.trim());
            if (isResumed) {
                if (GameIconMapping.isType9Group(gameId)) {
                    if (gameSession != null) {
                        gameSession.dismiss();
                    }
                } else {
                    Intent intent = new Intent(this, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
                    intent.putExtra("dialog_title", getResources().getString(R.string.network_error));
                    intent.putExtra("dialog_message", "");
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (isServiceUnavailable()) {
            return;
        }
        // Request code 1 comes back from the settings screen opened by the ALWAYS_DENIED dialog.
        // If camera or microphone is still missing, the same dialog is shown again.
        if (requestCode == 1) {
            // Check the permission again.
            if (!AndPermission.hasPermissions(this, "android.permission.CAMERA", "android.permission.RECORD_AUDIO")) {
                showCommonDialog(getString(R.string.permission_dialog_contact), DialogType.ALWAYS_DENIED);
            }
        } else if (requestCode == 4002 || requestCode == 4001) {
            if (intent != null) {
                AppUtils.getInstance();
                throw null;
            }
        }
    }

    /**
     * The back key is always consumed. In seat mode it only asks the page to close once the page
     * is ready. Otherwise the game's order and type pick between a confirm dialog, a page-side
     * script or leave event, a history step, or leaving.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (seatMode) {
                if (gameReady) {
                    sendBackToLobby();
                }
            } else {
                // Order 2 with type 22 or 23 follows the same rules as the evo back button. Other
                // order-2 games hand the back press to the page's own script.
                if (GameIconMapping.getOrder(gameId) == 2) {
                    if (GameIconMapping.getType(gameId) == 22 || GameIconMapping.getType(gameId) == 23) {
                        if(applicationType.equals("lobby")){
                            showCommonDialog("是否確認要離開遊戲", DialogType.EVOBACKTOLOBBY);
                        }else{
                            if(webView.canGoBack()){
                                webView.goBack();
                            }else{
                                showCommonDialog("是否確認要離開遊戲", DialogType.EVOBACKTOLOBBY);
                            }
                        }
                    } else {
                        runOnUiThread(() -> casinoBackScript());
                    }
                } else {
                    // Order 5 and icon type 20 tell the page to leave through their own events, so
                    // the page decides when the activity closes. Every other game steps back in
                    // the history first and only leaves when there is none.
                    if (GameIconMapping.getOrder(gameId) == 5) {
                        runOnUiThread(() -> sendLeaveElectric());
                    } else {
                        if(GameIconMapping.getType(gameId) == 20){
                            runOnUiThread(() -> sendLeaveFish());
                        }else{
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                logExitEvent(getString(R.string.evo_fire_base_event_value01));
                                logLeaveEvent("KeyEvent_KEYCODE_BACK");
                                finishLater();
                            }
                        }
                    }
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static GameWebViewActivity getInstance() {
        return instance;
    }

    /**
     * Missing values fall back to the sentinels "default" and -1.0, and a field is only written to
     * the bank model when it differs from its sentinel. The autoPlayMode broadcast is sent even
     * when no field changed. A genuine score of -1.0 therefore cannot be stored.
     */
    private void handleGameInfo(JSONObject jSONObject) {
        try {
            JSONObject data = jSONObject.getJSONObject("data");
            String message = data.optString("message", "default");
            double score = data.optDouble("score", -1.0);
            double money = data.optDouble("money", -1.0);

            if (!message.equals("default")) {
                ModelHelper.setString(GlobalModel.BankFields.messageText, message);
            }
            if (score != -1.0) {
                ModelHelper.setString(GlobalModel.BankFields.scoreText, String.valueOf(score));
            }
            if (money != -1.0) {
                ModelHelper.setString(GlobalModel.BankFields.moneyText, String.valueOf(money));
            }

            sendBroadcast(new Intent(AppConstants.BroadcastActions.autoPlayModeAction));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the existing main activity to the front instead of stacking a new one. Only a bag-tab
     * target sets openedBagPage, so only a return from the bag sends the item in use again.
     */
    private void openMainPage(int pageIndex, int subPageIndex) {
        openedBagPage = pageIndex == NewMainActivity.Tab.BAG.ordinal();
        if (openedBagPage) logLeaveEvent("OpenedBagPage");
        Intent intent = new Intent(this, NewMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("page_index", pageIndex);
        intent.putExtra("sub_page_index", subPageIndex);
        GameSelection gameSelection = GameSelection.INSTANCE;
        // A game picked in the lobby while this one ran is passed on, but only when both ids are
        // positive.
        if (gameSelection.getGameId() > 0 && gameSelection.getGroupId() > 0) {
            intent.putExtra("gameid", gameSelection.getGameId());
            intent.putExtra("groupid", gameSelection.getGroupId());
        }
        startActivity(intent);
    }

    /** The bag changed while this game waited behind the lobby: on resume it sends the item in use again. */
    public void setRedirect(boolean redirect) {
        openedBagPage = redirect;
    }

    /**
     * Used for the close request in seat mode. It returns the current gameId, which the page may
     * have changed since launch.
     */
    public int getGameIdForClose() {
        return gameId;
    }

    public int getGameId() {
        return gameId;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Adding is skipped when there is no facade or no observer. Removal in unregisterObserver only
     * checks the facade. A RemoteException is printed and not rethrown.
     */
    private void registerObserver(NativeObserver observer) {
        try {
            WebsiteFacade instance = WebsiteFacade.getInstance();
            if (instance != null && observer != null) {
                instance.addObserver(observer);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void unregisterObserver(NativeObserver observer) {
        try {
            WebsiteFacade instance = WebsiteFacade.getInstance();
            if (instance != null) {
                instance.removeObserver(observer);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the type before building the dialog, so dialogListener acts on the newest dialog.
     * MESSAGE and GAME_MAINTAIN get one confirm button. The permission types get cancel and
     * authorise buttons. LIVE_CHANGE_GAME and EVOBACKTOLOBBY get cancel and confirm buttons.
     */
    private void showCommonDialog(String title, DialogType dialogType) {
        this.dialogType = dialogType;
        CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
        dialog.setTitleHtml(title);
        switch (dialogType) {
            case MESSAGE:
            case GAME_MAINTAIN:
                dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                break;
            case SHOW_RATIONALE:
            case ALWAYS_DENIED:
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_authorized, R.drawable.common_btn_yell);
                break;
            case LIVE_CHANGE_GAME:
            case EVOBACKTOLOBBY:
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                break;
            default:
                break;
        }
        dialog.setListener(dialogListener);
        dialog.show();
    }

    /**
     * Nothing happens unless a game was picked elsewhere (id > 0). Another game or group either
     * prompts (launch types 11, 13, 22, 23) or asks the page to force-leave. Picking the running
     * game again shows a notice and clears the selection.
     */
    private void checkGameSwitch() {
        GameSelection gameSelection = GameSelection.INSTANCE;
        if (gameSelection.getGameId() > 0) {
            if (gameSelection.getGameId() != launchGameId || gameSelection.getGroupId() != groupId) {
                if (GameIconMapping.getType(launchGameId) == 11
                    || GameIconMapping.getType(launchGameId) == 13
                    || GameIconMapping.getType(launchGameId) == 22
                    || GameIconMapping.getType(launchGameId) == 23) {
                    showCommonDialog(getString(R.string.op_live_change_game), DialogType.LIVE_CHANGE_GAME);
                } else {
                    sendForceLeave("", false);
                }
            } else {
                showCommonDialog(getString(R.string.op_live_already_in_game), DialogType.MESSAGE);
                gameSelection.setGameId(0);
                gameSelection.setGroupId(0);
            }
        }
    }

    /**
     * Run once after the receiver is registered. The first entry that is either global (type 0) or
     * this game (type 1) starts the countdown, and the order of the list decides which one that
     * is.
     */
    private void checkPendingTables() {
        for (MaintainGame maintainGame : MaintainNotificationManager.getMaintainList()) {
            if (isDefaultSlot(maintainGame)) {
                startCountdown(maintainGame, 0);
                return;
            } else if (matchesCurrentGame(maintainGame)) {
                startCountdown(maintainGame, 1);
                return;
            }
        }
    }

    private boolean isDefaultSlot(MaintainGame maintainGame) {
        return maintainGame.gameId == 0 && maintainGame.groupId == 0;
    }

    private boolean matchesCurrentGame(MaintainGame maintainGame) {
        return maintainGame.gameId == gameId && maintainGame.groupId == groupId;
    }

    /**
     * True when any loaded treasure item with status 1 belongs to the current gameId. It feeds the
     * "VirtualTreasure" red tip.
     */
    private boolean hasVirtualTreasure() {
        for (MemberVTList2Data.TreasureItem item : virtualTreasureList) {
            if (item.gameId == gameId) return true;
        }
        return false;
    }

    /**
     * Same arithmetic as the receiver: gameCountDown seconds times 1000 plus gameStartTime gives
     * the end time. Unlike the receiver's global branch, both maintain types here get
     * showMaintainDialog as their end listener.
     */
    private void startCountdown(MaintainGame maintainGame, int maintainType) {
        long timeInMillis = Calendar.getInstance(Locale.TAIWAN).getTimeInMillis() - Long.parseLong(ModelHelper.getString(GlobalModel.Website.serverTime));
        long endTime = (maintainGame.gameCountDown * 1000) + maintainGame.gameStartTime;
        countdownView.setMaintainType(maintainType);
        countdownView.initTimes(timeInMillis, endTime);
        countdownView.setListener(null);
        countdownView.setListener(() -> this.showMaintainDialog());
        countdownView.refreshCountdown();
    }

    private void showMaintainDialog() {
        showCommonDialog(getString(R.string.game_maintain), DialogType.GAME_MAINTAIN);
        Logger.info("GameMaintain", "GameWebViewActivity MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " GameID: " + gameId + " GroupID: " + groupId);
    }

    /**
     * A target game id of 0 means that no item is pending, and nothing is sent. A target equal to
     * the current game and group is used in place and then cleared. Any other target asks the page
     * to change game with that item.
     */
    private void sendItemUse() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userItemId", ModelHelper.getString(GlobalModel.ItemFields.userItemId));
        } catch (JSONException e) {
            Logger.error("JSONException = " + e);
            e.printStackTrace();
        }
        int targetGameId = ModelHelper.getInt(GlobalModel.ItemFields.itemTargetGameId);
        int targetGroupId = ModelHelper.getInt(GlobalModel.ItemFields.itemTargetGroupId);
        if (targetGameId != 0) {
            if (targetGameId == gameId && targetGroupId == groupId) {
                sendUseItem(jsonObject);
            } else {
                sendChangeGameByItem(jsonObject);
            }
        }
    }

    /**
     * Logs an "ExitGame" analytics event tagged with the current ids and the reason string.
     */
    private void logExitEvent(String value) {
        Map<String, String> map = new HashMap<>();
        map.put("GameID", String.valueOf(gameId));
        map.put("GroupID", String.valueOf(groupId));
        map.put("Value", value);
        FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "ExitGame", map);
    }

    private void logGameExit(String message) {
        Logger.info("GameWebViewExit", "GameID: " + gameId + " ,GroupID: " + groupId + " ,MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,Msg: " + message);
    }


    /**
     * Keeps only the text after the last dot. For example, "a.b.LOGOUT" becomes "LOGOUT". Text
     * without a dot (-1) gives substring(0), the whole string, and a single leading dot at index 0
     * is kept as it is.
     */
    private void logLeaveEvent(String event) {
        int lastIndexOf = event.lastIndexOf(".");
        if (lastIndexOf != 0) {
            event = event.substring(lastIndexOf + 1);
        }
        Logger.info("GameWebViewLeave", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / " + event);
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after the activity has saved its state.
     * The reference is then dropped so that showPurchaseDialog starts from nothing.
     */
    public void dismissPurchaseDialog() {
        if (purchaseDialog != null) {
            purchaseDialog.dismissAllowingStateLoss();
            purchaseDialog = null;
        }
    }

    @Override
    protected void onAfterCreate() {
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mainHandler = new Handler(getMainLooper());
        // gameId and launchGameId start equal and default to 0 when the extra is missing. gameType
        // is taken from the launch id before anything can change gameId.
        this.gameId = getIntent().getIntExtra("gameId", 0);
        this.launchGameId = getIntent().getIntExtra("gameId", 0);
        this.groupId = getIntent().getIntExtra("groupId", 0);
        this.gameType = GameIconMapping.getType(gameId);
        // initWebView starts loading before the receiver is registered, and it needs gameId
        // already read to decide on the evo controls and the load-timeout callback.
        initWebView();
        ModelHelper.setInt(GlobalModel.MemberFields.lastGameId, gameId);
        ModelHelper.setInt(GlobalModel.MemberFields.lastGroupId, groupId);
        // This also creates countdownView, which the receiver and checkPendingTables use, so it
        // has to run before any maintenance broadcast can arrive.
        registerEventReceiver();
        if (seatMode) {
            infoPopup = new RewardToast(this, 1);
            seatId = getIntent().getIntExtra("seatID", 0);
            roomType = getIntent().getIntExtra("roomType", 0);
        } else {
            requestMarquee("LobbyToSdkMarqueeData");
        }

        // Mode 3 follows the sensor and, once the decor view has laid out, sizes the float button
        // and evo back button for the current screen mode. isModeTwo games are fixed to landscape.
        if (GameIconMapping.getMode(gameId) == 3) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            getWindow().getDecorView().post(() -> updateFloatLayout(ScreenUtil.getScreenMode(this)));
        } else if (GameIconMapping.isModeTwo(gameId)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Only when remote config asks for it and the game's icon type is 12 are camera and
        // microphone requested at start.
        if (needRequestPermission() && GameIconMapping.getType(gameId) == 12) {
            requestMediaPermissions();
        }

        Logger.info("GameInfo", "GameID: " + gameId + " ,GroupID: " + groupId
                + " ,MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                + " ,VIPLevel: " + ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL)
                + " ,MemberKind: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_KIND)
                + " ,RoomType: " + roomType + " ,SeatNo: " + seatId);

        // Each reserve-seat update cancels the pending alarm and, if notifications are on,
        // reschedules from the new list. The observer is only attached between onResumed and
        // onPaused.
        seatObserver = new ReserveSeatObserver(new ReserveSeatObserver.Listener() {
            @Override
            public void onReserveSeats(List<ReserveSeatInfo.ReserveSeatItem> list) {
                sgt.o8app.main.ReserveSeat.AlarmScheduler.getInstance().cancelAlarm();
                if (sgt.o8app.main.ReserveSeat.AlarmScheduler.getInstance().isNotificationEnabled()) {
                    sgt.o8app.main.ReserveSeat.AlarmScheduler.getInstance().onSeatsUpdated(list, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
                }
            }
        });

        // The session popup is bound to the launch ids. The shared selection is then cleared, so
        // that checkGameSwitch only reacts to games picked after this one opened.
        gameSession = new PopupController(this, gameId, groupId);
        GameSelection gameSelection = GameSelection.INSTANCE;
        gameSelection.setGameId(0);
        gameSelection.setGroupId(0);

        // Icon type 20 starts polling the float-button info at once. Other games start it when the
        // page reports ready or when the game state changes.
        if (GameIconMapping.getType(gameId) == 20) {
            startRefreshLoop();
        }

        // registerForActivityResult has to be called before the activity is started, so this
        // registration belongs in creation-time setup. Option results only clear launchingOption.
        optionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                onOptionResult(result);
            });

        // For types 22 and 23, the stored seriesIdMapping JSON array is turned into evoGameList
        // items. A parse error is logged and the entries read before it are kept.
        if (GameIconMapping.getType(gameId) == 22 || GameIconMapping.getType(gameId) == 23) {
            Map<String, String> map = new HashMap<>();
            map.put("GameID", String.valueOf(gameId));
            map.put("GroupID", String.valueOf(groupId));
            FirebaseAnalyticsHelper.logEventWithParams("sgt.o8app.ui.game.seriesHall.SeriesHallWebViewActivity", "SlotGroupToLobbyGetInitData", map);
            // 從資料夾中拿出ITGameID與GameID的mapping 再用ITGameID來接收正確的gameID
            evoGameList = new ArrayList<>();
            String strData = ModelHelper.getString(GlobalModel.GameFields.seriesIdMapping);
            try {
                JSONArray eventArray = new JSONArray(strData);
                for (int i = 0; i < eventArray.length(); i++) {
                    JSONObject eventsObj = eventArray.getJSONObject(i);
                    GameMappingData.GameMappingItem data = new GameMappingData.GameMappingItem();
                    data.gameId = eventsObj.getString("GameID");
                    data.itGameId = eventsObj.getString("ITGameID");
                    data.gameType = eventsObj.getInt("GameType");
                    evoGameList.add(data);
                }
            } catch (JSONException e) {
                Logger.info("GetEvoIDMappingListRequest 資料解析錯誤", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,msg: " + e);
            }
        }
    }

    /**
     * Built only for icon types 22 and 23 in onAfterCreate, and cleared in onCleanup.
     * EvoPostMessage looks up ITGameID values in it to find the matching numeric gameId.
     */
    ArrayList<GameMappingData.GameMappingItem> evoGameList;

    /**
     * Creates the countdown view and subscribes to maintenance, ping, treasure, bag-hint and
     * notify-box actions. It then checks the current maintenance list at once, so that a notice
     * issued before launch still shows.
     */
    private void registerEventReceiver() {
        countdownView = new MaintenanceCountdown(this, 1);
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.BroadcastActions.maintainNotificationEndAction);
        filter.addAction(AppConstants.BroadcastActions.maintainNotificationSystemAction);
        filter.addAction(AppConstants.BroadcastActions.maintainNotificationGameAction);
        filter.addAction(AppConstants.BroadcastActions.pingTimingNotificationAction);
        filter.addAction(AppConstants.BroadcastActions.virtualTreasureUpdateAction);
        filter.addAction(AppConstants.BroadcastActions.bagItemHintAction);
        // The group-change action is only of interest to isType19Only games running in group 22.
        if (GameIconMapping.isType19Only(gameId) && groupId == 22) {
            filter.addAction(AppConstants.BroadcastActions.changeLaozinightGroupAction);
        }
        filter.addAction(AppConstants.BroadcastActions.opNotifyBoxAction);
        registerReceiver(eventReceiver, filter);
        checkPendingTables();
    }

    /**
     * Always clears launchingOption first, so that the next onPaused pauses the WebView again
     * whatever the option screen returned.
     */
    private void onOptionResult(ActivityResult activityResult) {
        launchingOption = false;
        if (activityResult.getData() == null || activityResult.getResultCode() != Activity.RESULT_OK) return;
    }

    /**
     * Runtime permissions exist from API 23 on. Earlier versions skip the request entirely.
     */
    private void requestMediaPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            AndPermission.with(this)
                    .runtime()
                    .permission("android.permission.RECORD_AUDIO", "android.permission.CAMERA")
                    .rationale(new Rationale<List<String>>() {
                        @Override
                        public void showRationale(Context context, List<String> list, RequestExecutor rationaleRequest) {
                            // The executor is stored so that the rationale dialog's buttons can
                            // later execute or cancel this same request.
                            permissionRequest = rationaleRequest;
                            showCommonDialog(getString(R.string.permission_dialog_table_game), DialogType.SHOW_RATIONALE);
                        }
                    })
                    .onGranted(noopPermissionCallback)
                    .onDenied(deniedCallback)
                    .start();
        }
    }

    /**
     * Reads EventName, URL, Parameters and isEnc from the page's "data" object and sends a
     * CommonRequest to the AG or OP environment. The success result goes back to the page under
     * the matching event name, and a failure retries the same JSON.
     */
    private void requestApi(CommonRequest.Env env, JSONObject jSONObject) {
        try {
            JSONObject data = jSONObject.getJSONObject("data");
            final String eventName = data.optString("EventName");
            String url = data.optString("URL");
            JSONObject parameters = data.optJSONObject("Parameters");
            currentRequest = new CommonRequest(env,data.optBoolean("isEnc",false), new CommonRequest.RequestListener() {
                @Override
                public void onError(String str) {

                    // Consecutive failures of one event count up. Trace: the first send sets
                    // lastEventName to E, and failures 1 and 2 give counts 1 and 2 and resend.
                    // Failure 3 gives a count of 3, so there are no more retries and the state
                    // resets.
                    if (lastEventName == null || eventName.equals(lastEventName)) {
                        retryCount++;
                    } else {
                        retryCount = 0;
                    }

                    if (retryCount < 3) {
                        requestApi(env, jSONObject);
                    } else {
                        lastEventName = null;
                        retryCount = 0;
                    }
                }

                @Override
                public void onSuccess(JSONObject jSONObject) {
                    if (env == CommonRequest.Env.AG) {
                        sendGetApiResult(jSONObject);
                    } else if (env == CommonRequest.Env.OP) {
                        sendOpApiResult(jSONObject);
                    }
                }
            });

            // The URL is written into the shared static config of the environment before sending,
            // so each call replaces the URL of the previous request in that environment.
            if (env == CommonRequest.Env.AG) {
                AgApiConfig.url = url;
            } else if (env == CommonRequest.Env.OP) {
                OpApiConfig.url = url;
            }
            this.currentRequest.setParameter(eventName, parameters);
            this.currentRequest.send();
            // lastEventName is recorded after the send so that the error callback can tell whether
            // the same event failed again.
            this.lastEventName = eventName;
        } catch (JSONException e) {
            Logger.error("JSONException = " + e);
            e.printStackTrace();
        }
    }

    private void sendGetApiResult(JSONObject jSONObject) {
        sendToWeb(GameIconMapping.isType9Group(gameId) ? "LobbyToSlotSdkPostOnGetApi" : "LobbyToSdkOnGetApi", jSONObject);
    }

    private void sendOpApiResult(JSONObject jSONObject) {
        sendToWeb("LobbyToSlotSdkPostOnGetOpApi", jSONObject);
    }

    /**
     * Same red-tip payload as sendRedTipUpdate, except that the caller supplies the "BackPack"
     * flag instead of reading OpPageManager.
     */
    public void sendRedTipWithBackPack(boolean hasBagHint) {
        try {
            JSONObject object = new JSONObject();
            object.put("VirtualTreasure", hasVirtualTreasure());
            object.put("BackPack", hasBagHint);
            NewMainActivity.getInstance();
            object.put("Chat", NewMainActivity.hasUnreadChat);
            sendToWeb("LobbyToSlotSdkUpdateRedTip", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads is_need_request_permission from the "rd_parameter" JSON in remote config. An empty,
     * malformed or incomplete value gives false.
     */
    private boolean needRequestPermission() {
        RemoteConfig.init(this);
        String readString = RemoteConfig.getString("rd_parameter", "");
        try {
            return new JSONObject(readString).getBoolean("is_need_request_permission");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the system share sheet with the page's RoomInfo as plain text. ClickGuard drops
     * repeated calls that come in quick succession.
     */
    private void shareRoomInfo(JSONObject jSONObject) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        try {
            String roomInfo = jSONObject.getJSONObject("data").optString("RoomInfo");
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", roomInfo);
            intent.setType("text/plain");
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down in a fixed order: marquee observer, close request (with the game id only in seat
     * mode), WebView, static instance, receiver, countdown, float button and polling, session
     * popup, timers, and the mapping list.
     */
    @Override
    protected void onCleanup() {
        removeMarqueeObserver();
        CloseApiRequest closeRequest = new CloseApiRequest(new CloseApiRequest.CloseApiListener() {
            @Override
            public void onError(String str) {
                Logger.warn("Close API Request error\n" + str);
            }

            @Override
            public void onSuccess(int code, String str) {
                if (code != 1) {
                    Logger.warn("Close API Request error\n" + str);
                }
            }
        });
        if (seatMode) {
            closeRequest.setParameter(getGameIdForClose());
        }
        closeRequest.send();

        // Loading a blank page before destroy stops the game's scripts and media. The view is
        // detached from its parent before destroy and the field is nulled, so later sendToWeb
        // calls find no WebView and skip.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        instance = null;

        // Unregistering is wrapped because it throws if the receiver is not registered.
        try {
            unregisterReceiver(eventReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (countdownView != null) countdownView.onCountdownEnd();
        if (floatButton != null) {
            floatButton.remove();
            floatButton = null;
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        if (gameSession != null) {
            gameSession.dismiss();
        }

        if (commonDialogHolder != null) {
            commonDialogHolder = null;
        }
        if (timer != null) timer.cancel();

        GameTimeoutTimer.getInstance().cancel();

        if (evoGameList != null) {
            evoGameList.clear();
            evoGameList = null;
        }

        gameType = 0;
    }

    /**
     * While OptionActivity is launched from the game, the WebView keeps running. The seat observer
     * is always detached here and attached again in onResumed.
     */
    @Override
    protected void onPaused() {
        if (!launchingOption){
            webView.onPause();
        }
        isResumed = false;
        unregisterObserver(seatObserver);
    }

    /**
     * A fragment that is still added is removed first so that show can add it again. An
     * IllegalStateException raised after state saving is swallowed and any other one is rethrown,
     * so the dialog is lost rather than the app crashing when the activity is stopping.
     */
    public void showBustWebviewDialog() {
        String simpleName = BustWebviewDialog.class.getSimpleName();
        if (bustDialog.isAdded()) getSupportFragmentManager().beginTransaction().remove(bustDialog).commit();
        try {
            bustDialog.show(getSupportFragmentManager(), simpleName,gameId);
        } catch (IllegalStateException e) {
            if (!e.getMessage().contains("Can not perform this action after onSaveInstanceState")) {
                throw e;
            }
        }
    }


    /**
     * Marks this class as the current notification page, which the notify-box branch of the
     * receiver checks. After a return from the bag it sends the pending item, and every resume
     * tells the page it is back in front.
     */
    @Override
    protected void onResumed() {
        FirebaseAnalyticsHelper.logScreenView("game_page");
        webView.onResume();

        isResumed = true;
        NotificationQueue.setCurrentPage(getLocalClassName());

        if (openedBagPage) {
            sendItemUse();
            openedBagPage = false;
        }

        registerObserver(seatObserver);

        sendBackToGame();
    }

    /**
     * Refreshes the session popup and sets the float button's mode and size from FloatButtonSizes
     * for the new screen mode.
     */
    private void updateFloatLayout(int screenMode) {
        if (gameSession != null) gameSession.refresh();
        if (floatButton != null) {
            Pair<Integer,Integer> sizes = floatButton.getSizes();
            Pair<Integer,Integer> nextSizes = FloatButtonSizes.getSize(gameId, screenMode);
            floatButton.setSizeMode(screenMode);
            floatButton.setSize(nextSizes.first, nextSizes.second);
            floatButton.setDraggable(false);
        }
        if(evoBackButton!=null){
            // Width and height start as match-parent (-1) and are then set to the
            // common_margin_wide dimension.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams    (  -1, -1 );
            float rate = getInstance().getResources().getDisplayMetrics().density;
            int margin = 0;
            // Top margin in dp scaled by density: mode 1 gives 40, mode 2 gives 10, and any other
            // mode gives 0. For example, density 3.0 in mode 1 gives a margin of 120 px.
            if(screenMode == 1){
                margin = (int) (40 * rate);
            }else if(screenMode == 2 ){
                margin = (int) (10 * rate);
            }
            params.setMargins(0, margin, 0, 0);
            params.height = (int) getResources().getDimension(R.dimen.common_margin_wide);
            params.width = (int) getResources().getDimension(R.dimen.common_margin_wide);
            evoBackButton.setLayoutParams(params);
        }
    }

    /**
     * Every message to the page goes through here, so callers on the bridge thread or a network
     * callback thread reach the WebView only on the UI thread.
     */
    private void sendToWeb(String event, JSONObject data) {
        runOnUiThread(() -> dispatchToWeb(event, data));
    }

    private static void noop(String result) {
    }

    private void sendBackToGame() {
        sendToWeb("LobbyToSlotSdkBackToGame", null);
    }

    /**
     * Sets both item-change flags in the model and needResetItem before asking the page to switch
     * games with the given userItemId.
     */
    private void sendChangeGameByItem(JSONObject jSONObject) {
        ModelHelper.setBoolean(GlobalModel.ItemFields.itemChangeFlag, true);
        ModelHelper.setBoolean(GlobalModel.ItemFields.itemChangePending, true);
        needResetItem = true;
        sendToWeb("LobbyToSlotSdkPostChangeGameByItemId", jSONObject);
    }

    /**
     * After the page is told to use the item, all five item fields are cleared so that the next
     * resume does not send it again.
     */
    private void sendUseItem(JSONObject jSONObject) {
        sendToWeb("LobbyToSlotSdkPostUseItem", jSONObject);

        ModelHelper.setString(GlobalModel.ItemFields.userItemId, "");
        ModelHelper.setInt(GlobalModel.ItemFields.ITEM_TYPE, 0);
        ModelHelper.setString(GlobalModel.ItemFields.ITEM_NAME, "");
        ModelHelper.setInt(GlobalModel.ItemFields.itemTargetGameId, 0);
        ModelHelper.setInt(GlobalModel.ItemFields.itemTargetGroupId, 0);
    }

    private void sendBackToLobby() {
        sendPostClose();
    }

    private void sendPostClose() {
        sendToWeb("LobbyToSlotSdkPostClose", null);
    }

    private void sendLeaveElectric() {
        sendToWeb("LobbyToSdkLeaveElectric",null);
    }

    private void sendLeaveFish() {
        sendToWeb("LobbyTo08FishSdkLeaveFish",null);
    }

    /**
     * Runs the page's own back handler directly instead of going through window.sendNotifyToSdk.
     */
    private void casinoBackScript() {
        webView.evaluateJavascript("javascript:window.audereLiveCasinoBack()", null);
    }

    private void sendMarqueeData() {
        requestMarquee("LobbyToSlotSdkPostMarqueeData");
    }

    /** Marquee pushes are handed to the game under the given event name until cleanup. */
    private void requestMarquee(String eventName) {
        // Any previous observer is removed first, so that only one observer forwards marquee
        // pushes, always under the latest event name.
        removeMarqueeObserver();
        marqueeObserver = new CompositeMarqueeObserver(data -> {
            sendMarqueeEvent(eventName, data);
            // Each forwarded marquee is marked as played, so that the manager does not offer the
            // same instance again.
            if (data.marqueeInstance != null) {
                MarqueeManager.markPlayedOver(data.marqueeInstance);
            }
        }, new Handler());
        try {
            WebsiteFacade.getInstance().addObserver(marqueeObserver);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void removeMarqueeObserver() {
        if (marqueeObserver == null) return;
        try {
            WebsiteFacade.getInstance().removeObserver(marqueeObserver);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        marqueeObserver = null;
    }

    private void sendMarqueeEvent(String eventName, MarqueeManager.MarqueePlayData marqueePlayData) {
        try {
            JSONObject object = new JSONObject();
            object.put("content", marqueePlayData.contentString);
            object.put("type", marqueePlayData.type);
            object.put("color", marqueePlayData.color);
            sendToWeb(eventName, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports three red-tip flags to the page: treasure for this game, the bag state from
     * OpPageManager, and unread chat from NewMainActivity.
     */
    private void sendRedTipUpdate() {
        try {
            JSONObject object = new JSONObject();
            object.put("VirtualTreasure", hasVirtualTreasure());
            object.put("BackPack", OpPageManager.getInstance().getEnabled());
            NewMainActivity.getInstance();
            object.put("Chat", NewMainActivity.hasUnreadChat);
            sendToWeb("LobbyToSlotSdkUpdateRedTip", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is cleared before the request, so hasVirtualTreasure is false until the response
     * arrives. Only status-1 items are kept and forwarded, and red tips are resent after every
     * successful response.
     */
    private void loadVirtualTreasureList() {
        virtualTreasureList.clear();
        final MemberVTList2Request request = new MemberVTList2Request(virtualTreasureListener = new MemberVTList2Request.MemberVTList2Listener() {
            @Override
            public void onError(String str) {
            }

            @Override
            public void onSuccess(MemberVTList2Data.MemberVTList2Result result) {
                if (result.resultCode == 1) {
                    JSONArray vtData = new JSONArray();
                    for (MemberVTList2Data.TreasureItem item : result.items) {
                        if (item.status == 1) {
                            virtualTreasureList.add(item);
                            vtData.put(item.toJson());
                        }
                    }
                    // isNull(0) is true for an empty array, so the list is only sent when at least
                    // one status-1 item was found.
                    if (!vtData.isNull(0)) {
                        sendVirtualTreasureList(vtData);
                    }

                    sendRedTipUpdate();
                }
            }
        });
        request.send();
    }

    private void sendVirtualTreasureList(JSONArray vtData) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("VTData", vtData);
            sendToWeb("LobbyToSlotSdkPostVirtualTreasureList", jSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class JsBridge {
        /**
         * Sends the member id, the environment domain in upper case, the activity flag and whether
         * this game is in the menu list. ClickGuard drops repeated requests that come in quick
         * succession.
         */
        private void sendWebInitData() {
            if (ClickGuard.isFastClick()) {
                return;
            }

            JSONObject jSONObject = new JSONObject();
            try {
                int environment = ModelHelper.getInt(GlobalModel.GameFields.ENVIRONMENT);
                String[] environmentInfo = GlobalModel.ENVIRONMENTS[environment];
                jSONObject.put("memberID", ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
                jSONObject.put("domain", environmentInfo[0].toUpperCase());
                jSONObject.put("activityFlag", ModelHelper.getLong(GlobalModel.MemberFields.activityFlag));
                // isVIPRoom is true when GameMenuManager lists the current gameId, and indexOfGame
                // returning -1 means it is not listed.
                jSONObject.put("isVIPRoom", GameMenuManager.getInstance().indexOfGame(gameId) != -1);
            } catch (JSONException e) {
                Logger.error("JSONException = " + e);
                e.printStackTrace();
            }
            sendToWeb("LobbyToSdkInitData", jSONObject);
        }

        private void sendFishInitData() {
            if (ClickGuard.isFastClick()) {
                return;
            }

            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("gameID", gameId);
                jSONObject.put("groupID",groupId);
                jSONObject.put("gameName", getGameName());
                jSONObject.put("isVIPRoom", GameMenuManager.getInstance().indexOfGame(gameId) != -1);
                jSONObject.put("domain", getDomain());
                jSONObject.put("memberID", ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
            } catch (JSONException e) {
                Logger.error("JSONException = " + e);
                e.printStackTrace();
            }
            sendToWeb("LobbyTo08FishSdkInitData", jSONObject);
        }

        private void openInfoDialog(int infoType) {
            runOnUiThread(() -> showInfoDialog(infoType));
        }

        /**
         * Reads the page code at data.data. Codes 1, 2, 8 and 9 mark the bank as visited and open
         * a lobby tab. 3, 4, 10 and 11 open an info dialog. 0 opens the top-up confirm. 5 runs a
         * recharge check. 6 and 12 open the purchase dialog. 7 opens options. Unknown codes are
         * ignored.
         */
        private void handleOpenPage(JSONObject jSONObject) {
            if (ClickGuard.isFastClick()) {
                return;
            }

            try {
                JSONObject data = jSONObject.getJSONObject("data");
                switch (data.getInt("data")) {
                    case 0: {
                        openPointBuy();
                        break;
                    }
                    case 1: {
                        markBagOpened();
                        openMainPage(NewMainActivity.Tab.BAG.ordinal(), BagFragment.Tab.BOX.ordinal());
                        break;
                    }
                    case 2: {
                        markBagOpened();
                        openMainPage(NewMainActivity.Tab.BAG.ordinal(), BagFragment.Tab.CARD.ordinal());
                        break;
                    }
                    case 3: {
                        openInfoDialog(0);
                        break;
                    }
                    case 4: {
                        openInfoDialog(1);
                        break;
                    }
                    case 5: {
                        // Only the type-9 group logs this analytics event, but every game runs the
                        // recharge check that may show the bust dialog.
                        if (GameIconMapping.isType9Group(gameId)) {
                            Map<String, String> map = new HashMap<>();
                            map.put("GameID", String.valueOf(gameId));
                            map.put("GroupID", String.valueOf(groupId));
                            FirebaseAnalyticsHelper.logEventWithParams(GameWebViewActivity.this.getClass().getName(), "SlotSdkToLobbyOpenPage_BustWebView", map);
                        }
                        new CheckRechargeRequest(bustListener).send();
                        break;
                    }
                    case 6: {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPurchaseDialog(OpPageManager.getInstance().buildChargeUrl());
                            }
                        });
                        break;
                    }
                    case 7: {
                        FirebaseAnalyticsHelper.logEventWithValue(
                            "sgt.o8app.ui.settings.SettingsDialogActivity",
                            "settings_option",
                            "ingame");
                        // The flag is set before launching, so the onPaused that follows leaves
                        // the WebView running. The zero transition removes the opening animation.
                        launchingOption = true;
                        Intent optionIntent = new Intent(GameWebViewActivity.this, OptionActivity.class);
                        optionLauncher.launch(optionIntent);
                        overridePendingTransition(0, 0);
                        break;
                    }
                    case 8: {
                        markBagOpened();
                        openMainPage(NewMainActivity.Tab.BONUSES.ordinal(), 0);
                        break;
                    }
                    case 9: {
                        markBagOpened();
                        openMainPage(NewMainActivity.Tab.CHAT.ordinal(), 0);
                        break;
                    }
                    case 10: {
                        openInfoDialog(3);
                        break;
                    }
                    case 11: {
                        openInfoDialog(4);
                        break;
                    }
                    case 12: {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPurchaseDialog(OpPageManager.getInstance().getTitle());
                            }
                        });
                        break;
                    }
                    default:
                        break;
                }
            } catch (JSONException e) {
                Logger.error("JSONException = " + e);
                e.printStackTrace();
            }
        }

        private void applyOrientation(JSONObject jSONObject) {
            try {
                String orientation = jSONObject.getJSONObject("data").getString("Orientation");
                if (orientation.equals("landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Entry point for the "electric" page family. Events are routed by the "event" string, and
         * an empty or missing event, as well as malformed JSON, is dropped.
         */
        @JavascriptInterface
        public void ElectricSdkToLobby(String json) {
            try {
                JSONObject jSONObject = new JSONObject(json);
                String event = jSONObject.optString("event", "");

                if (TextUtils.isEmpty(event)) return;

                switch (event) {
                    case "SdkToLobbyInitData": {
                        sendWebInitData();
                        break;
                    }
                    case "SdkToLobbyGameOrientation": {
                        applyOrientation(jSONObject);
                        break;
                    }
                    case "SdkToLobbyOpenBroken": {
                        SdkToLobbyOpenBroken();
                        break;
                    }
                    case "SdkToLobbyOpenMenuPage": {
                        markBagOpened();
                        openMainPage(NewMainActivity.Tab.BAG.ordinal(), 0);
                        break;
                    }
                    case "SdkToLobbyOpenCardWelfare": {
                        showTipView();
                        break;
                    }
                    case "SdkToLobbyNotifyGameInfo": {
                        handleGameInfo(jSONObject);
                        break;
                    }
                    case "SdkToLobbySetUIEventHandlerCompleted": {
                        // 遊戲初始化完成
                        gameReady = true;
                        // Order-5 and isType19Only games also treat this ready message as game
                        // state, which can change gameId and rebuild the float button.
                        if (GameIconMapping.getOrder(gameId) == 5 || GameIconMapping.isType19Only(gameId)) {
                            handleReserveSeatJson(jSONObject);
                        }
                        break;
                    }
                    case "SdkToLobbyGameState": {
                        handleReserveSeatJson(jSONObject);
                        break;
                    }
                    case "SdkToLobbyOpenPointBuy": {
                        SdkToLobbyOpenPointBuy();
                        break;
                    }
                    case "SdkToLobby08LiveShowLottery": {
                        // Only isType19Only games in group 22 schedule, and lotteryScheduled makes
                        // sure that only one repeating task is scheduled, with both delay and
                        // period at 300000 ms.
                        if (!lotteryScheduled && GameIconMapping.isType19Only(gameId) && groupId == 22) {
                            lotteryScheduled = true;
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {

                                }
                            }, 5 * 60 * 1000, 5 * 60 * 1000);
                        }
                        break;
                    }
                    // Result 0 means that the page agreed to leave, so the activity closes. Any
                    // other result clears the selection so that the game switch can be requested
                    // again.
                    case "SdkToLobbyForceLeaveGameResult": {
                        int result = jSONObject.optInt("Result");
                        if (result == 0) {  // Success
                            logLeaveEvent("SdkToLobbyForceLeaveGameResult");
                            finishLater();
                        } else {
                            GameSelection gameSelection = GameSelection.INSTANCE;
                            gameSelection.setGameId(0);
                            gameSelection.setGroupId(0);
                        }
                        break;
                    }
                    case "SdkToLobbyGetApi":
                        requestApi(CommonRequest.Env.AG, jSONObject);
                        break;
                    case "SdkToLobbyRoomCardShareSocialPlatform":
                        shareRoomInfo(jSONObject);
                        break;
                    case "BackToLobby":
                        BackToLobby();
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void SdkToLobbyOpenPointBuy() {
            if (ClickGuard.isFastClick()) {
                return;
            }

            openPointBuy();
        }

        @JavascriptInterface
        public void SdkToLobbyOpenBroken() {
            if (ClickGuard.isFastClick()) {
                return;
            }

            new CheckRechargeRequest(bustListener).send();
        }

        private void showTipView() {
            runOnUiThread(() -> showCardWelfare());
        }

        /**
         * Entry point for the slot page family. It routes by "event", and a JSONException from any
         * branch is printed and the message dropped.
         */
        @JavascriptInterface
        public void SlotSdkToLobby(String json) {
            try {
                JSONObject payload = new JSONObject(json);
                String event = payload.optString("event", "");
                if (TextUtils.isEmpty(event)) return;

                switch (event) {
                    case "SlotSdkToLobbyOpenPage":
                        handleOpenPage(payload);
                        break;
                    case "SlotSdkToLobbySetTopBarEventHandlerCompleted":
                        Map<String, String> map = new HashMap<>();
                        map.put("GameID", String.valueOf(gameId));
                        map.put("GroupID", String.valueOf(groupId));
                        FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "SlotSdkToLobbySetTopBarEventHandlerCompleted", map);
                        // 遊戲初始化完成
                        onSetupComplete();
                        break;
                    case "SlotSdkToLobbyGameBackToLobby":
                        handleBackToHaotian(payload);
                        break;
                    case "SlotSdkToLobbyGameShowMessage":
                        if (gameSession != null) {
                            gameSession.dismiss();
                        }
                        // The session popup closes whenever the page shows its own message. The
                        // boolean in "data" is only logged.
                        boolean isGameInitialed = payload.getBoolean("data");
                        Logger.info("SlotSdkToLobbyGameShowMessage", "GameID: " + gameId + " ,GroupID: " + groupId + " ,MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,isGameInitialed: " + isGameInitialed);
                        break;
                    case "SlotSdkToLobbyShowLimitMission":
                        runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // This runs later on the UI thread, so a JSONException cannot
                                    // reach the outer catch and is rethrown as a RuntimeException
                                    // instead.
                                    try {
                                        final boolean show = payload.getJSONObject("data").getBoolean("isShow");
                                        floatButtonVisible = show;
                                        if (floatButton != null) {
                                            floatButton.setShowable(show);
                                            if (show) floatButton.show();
                                        }
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                        break;
                    case "SlotSdkToLobbyGetApi":
                        requestApi(CommonRequest.Env.AG,payload);
                        break;
                    case "SlotSdkToLobbyGetOpApi":
                        requestApi(CommonRequest.Env.OP,payload);
                        break;
                    case "SlotSdkToLobbyForceLeaveGameResult":
                        int result = payload.optInt("Result");
                        if (result == 0) {  // Success
                            logLeaveEvent("SlotSdkToLobbyForceLeaveGameResult");
                            finishLater();
                        } else {
                            GameSelection gameSelection = GameSelection.INSTANCE;
                            gameSelection.setGameId(0);
                            gameSelection.setGroupId(0);
                        }
                        break;
                    case "SlotSdkToLobbySendToFirebase":
                        JSONObject jSONObject = payload.getJSONObject("data");
                        FirebaseAnalyticsHelper.logEventObject(jSONObject);
                        break;
                    case "SlotSdkToLobbyVirtualTreasureUpdate":
                        loadVirtualTreasureList();
                        break;
                    case "SlotSdkToLobbyGetInitData":
                        Map<String, String> getData = new HashMap<>();
                        getData.put("GameID", String.valueOf(gameId));
                        getData.put("GroupID", String.valueOf(groupId));
                        FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "SlotSdkToLobbyGetInitData", getData);
                        // A request for initial data is answered with init data, marquee data and
                        // a fresh treasure list. The loading trace started in onPageStarted ends
                        // here.
                        refreshAll();
                        PerformanceTracer.stopTrace("HowTanGameLoading");
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Entry point for the fish page family, with the same event routing and force-leave result
         * handling as the other two families.
         */
        @JavascriptInterface
        public void FishSDKToLobby(String json) {
            try {
                JSONObject payload = new JSONObject(json);
                String event = payload.optString("event", "");
                if (TextUtils.isEmpty(event)) return;

                switch (event) {
                    case "08FishSdkToLobbyGetInitData":
                        sendFishInitData();
                        break;
                    case "SdkToLobbyForceLeaveGameResult":
                        int result = payload.optInt("Result");
                        if (result == 0) {  // Success
                            logLeaveEvent("SdkToLobbyForceLeaveGameResult");
                            finishLater();
                        } else {
                            GameSelection gameSelection = GameSelection.INSTANCE;
                            gameSelection.setGameId(0);
                            gameSelection.setGroupId(0);
                        }
                        break;
                    case "08FishSdkToLobbyLeaveGame":

                        logExitEvent(getString(R.string.evo_fire_base_event_value01));
                        BackToLobby();
                        break;
                    case "08FishSdkToLobbyOpenPage":
                        handleOpenPage(payload);
                        break;
                    case "08FishSdkToLobbyInitComplete":
                        // 遊戲初始化完成
                        onSetupComplete();
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The slot page's own exit: it logs, clears all five item fields, marks needResetItem, and
         * leaves through finishLater.
         */
        @JavascriptInterface
        public void SlotBackToLobby() {
            logExitEvent(getString(R.string.evo_fire_base_event_value01));
            logLeaveEvent("SlotBackToLobby");
            ModelHelper.setString(GlobalModel.ItemFields.userItemId, "");
            ModelHelper.setInt(GlobalModel.ItemFields.ITEM_TYPE, 0);
            ModelHelper.setString(GlobalModel.ItemFields.ITEM_NAME, "");
            ModelHelper.setInt(GlobalModel.ItemFields.itemTargetGameId, 0);
            ModelHelper.setInt(GlobalModel.ItemFields.itemTargetGroupId, 0);
            needResetItem = true;
            finishLater();
        }

        /**
         * Plain exit without clearing item state, and also reached from the Electric "BackToLobby"
         * event and the fish leave event.
         */
        @JavascriptInterface
        public void BackToLobby() {
            logLeaveEvent("BackToLobby");
            finishLater();
        }

        /**
         * Receives the message events that the listener injected in onPageStarted passes on. Any
         * call, even one with an unknown event, marks the game as ready.
         */
        @android.webkit.JavascriptInterface
        public void EvoPostMessage(String json){
            try {
                gameReady = true;
                JSONObject message = new JSONObject(json);

                String event = message.optString("event");

                switch (event) {
                    case "EVO:APPLICATION_READY":
                        applicationType = message.optString("applicationType");

                        // In the evo lobby, gameId becomes the mapping whose ITGameID is
                        // "EvolutionGaming". Inside a table it becomes the mapping for that
                        // tableId. A failed match keeps the previous gameId.
                        if (applicationType.equals("lobby")) {
                            for(GameMappingData.GameMappingItem item : evoGameList){
                                if(item.itGameId.equals("EvolutionGaming")){
                                    gameId = Integer.parseInt(item.gameId);
                                    Map<String, String> map = new HashMap<>();
                                    map.put("GameID", String.valueOf(gameId));
                                    map.put("GroupID", String.valueOf(groupId));
                                    FirebaseAnalyticsHelper.logEventWithParams("sgt.o8app.ui.game.GameWebViewActivity", "EvoEnterLobby", map);
                                }
                            }

                        } else if (applicationType.equals("game")) {
                            String tableId = message.optString("tableId");
                            for(GameMappingData.GameMappingItem item : evoGameList){
                                if(item.itGameId.equals(tableId)){
                                    gameId = Integer.parseInt(item.gameId);
                                    Map<String, String> map = new HashMap<>();
                                    map.put("GameID", String.valueOf(gameId));
                                    map.put("GroupID", String.valueOf(groupId));
                                    FirebaseAnalyticsHelper.logEventWithParams("sgt.o8app.ui.game.GameWebViewActivity", "SlotSdkToLobbySetTopBarEventHandlerCompleted", map);
                                }
                            }
                        }

                        // The float button is built for a specific gameId, so polling is stopped,
                        // the old button is removed, and polling restarts against the new id.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshHandler.removeCallbacksAndMessages(null);
                                if (floatButton != null) {
                                    floatButton.remove();
                                    floatButton = null;
                                }
                                startRefreshLoop();
                            }
                        });
                        break;
                    case "EVO:SHOW_DEPOSIT":
                        openPointBuy();
                        break;
                    case "EVO:SESSION_INVALID":
                        applicationType = "lobby";
                        logExitEvent(getString(R.string.evo_fire_base_event_value04));
                        break;
                    default:
                        break;
                }

            }catch (JSONException ex){
                Logger.error("JSONException = " + ex);
            }
        }

    }

    private void setBustShown(boolean isShow) {
        bustDialogShowing = isShow;
    }

    /**
     * Both arguments go through JSONObject.quote, so the page receives two JavaScript string
     * literals. For example, event "E" with {"a":1} becomes sendNotifyToSdk("E","{\"a\":1}"), and
     * null data becomes the string "null".
     */
    private void dispatchToWeb(final String event, JSONObject data) {
        String format = String.format("javascript:window.sendNotifyToSdk(%s,%s)", JSONObject.quote(event), JSONObject.quote(String.valueOf(data)));
        if (webView != null) {
            webView.evaluateJavascript(format, result -> noop(result));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    /**
     * Binds the goto button, and for icon types 22 and 23 also the evo back button and bank mask.
     * It then sets up JavaScript, DOM storage, the bridge and both clients, and starts loading the
     * intent URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        final CustomButton gotoGameBtn = findViewById(R.id.goto_game_btn);
        gotoGameBtn.setOnClickListener(clickListener);
        webView = findViewById(R.id.webview_wv_view);

        if(GameIconMapping.getType(gameId) == 22 || GameIconMapping.getType(gameId) == 23){
            evoBackButton = findViewById(R.id.evo_backToLobby_btn);
            evoBackButton.setOnClickListener(clickListener);
            evoBankMask = findViewById(R.id.evo_goToBank_mask);
            evoBankMask.setOnClickListener(clickListener);

            evoBackButton.setVisibility(View.VISIBLE);
            evoBankMask.setVisibility(View.VISIBLE);
        }


        webView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 on, mixed content is allowed, so an HTTPS page can load HTTP resources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.addJavascriptInterface(new GameWebViewActivity.JsBridge(), "MobileApp");
        webView.setWebViewClient(new GameWebViewActivity.GameWebViewClient(this));
        webView.setWebChromeClient(new GameWebViewActivity.GameWebChromeClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setDefaultFontSize(16);
        webView.getSettings().setTextZoom(100);

        // With no URL, nothing loads and no load timeout is started.
        gameUrl = getIntent().getStringExtra("url");
        if (gameUrl != null && gameUrl.length() > 0) {
            webView.loadUrl(gameUrl);

            // If the page does not finish loading in time, the user is sent back to the lobby with
            // a network-error title. onPageStarted starts a timeout of its own and onPageFinished
            // cancels it.
            GameTimeoutTimer.getInstance().startTimeout(() -> showNetworkErrorAndExit());

        }
    }

    /**
     * Bridge calls arrive off the main thread, so the state change, which can touch the float
     * button, is moved to the UI thread.
     */
    private void handleReserveSeatJson(JSONObject jSONObject) {
        runOnUiThread(() -> applyGameState(jSONObject));
    }

    private void applyGameState(JSONObject jSONObject) {
        try {
            JSONObject data = jSONObject.getJSONObject("data");
            String state = data.optString("State");
            int gid = data.optInt("GameID");
            // A non-empty State adopts data.GameID, which is 0 when missing. For an empty State
            // the current gameId is kept.
            if (!state.isEmpty()) {
                gameId = gid;
            }
            // Game id 0 only resizes the existing button to the mode-0 size. A game with a
            // non-zero order stops polling, drops the button and restarts polling for the new id.
            if (gameId == 0) {
                if (floatButton != null) {
                    Pair<Integer, Integer> sizes = FloatButtonSizes.getSize(gameId, 0);
                    floatButton.applySize(gameId, sizes.first, sizes.second);
                }
            } else if (GameIconMapping.getOrder(gameId) != 0) {
                refreshHandler.removeCallbacksAndMessages(null);
                if (floatButton != null) {
                    floatButton.remove();
                    floatButton = null;
                }
                startRefreshLoop();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the float-button info for the current ids and schedules itself again every 30000 ms.
     * It stops once the activity is finishing, and onCleanup also removes it.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                refreshHandler.removeCallbacks(refreshRunnable);
                return;
            }
            final GetFloatButtonInfoRequest req = new GetFloatButtonInfoRequest(floatRequestListener);
            req.setParameter(String.valueOf(gameId), String.valueOf(groupId));
            req.send();
            refreshHandler.postDelayed(refreshRunnable, 30 * 1000);
        }
    };

    private void startRefreshLoop() {
        refreshHandler.post(refreshRunnable);
    }

    private GetFloatButtonInfoRequest.FloatButtonInfoListener floatRequestListener =
            new GetFloatButtonInfoRequest.FloatButtonInfoListener() {
                @Override
                public void onResult(FloatButtonInfoParser.FloatButtonData data) {
                    if (data.status == 1 && !data.buttons.isEmpty()) {
                        String url = data.buttons.get(0).imageUrl;
                        // Status 1 with at least one button preloads the first button's image, and
                        // the button is only built or updated after that image is ready. Any other
                        // result removes an existing button.
                        loadImageThen(url, () -> runOnUiThread(() -> showFloatButton(data)));
                    } else if (floatButton != null) {
                        runOnUiThread(() -> hideFloatButton());
                    }
                }

                @Override
                public void onError(String message) {
                    if (floatButton != null) {
                        runOnUiThread(() -> removeFloatButton());
                    }
                }
            };

    /**
     * Runs the callback only when Glide delivers the drawable. If the load fails, the callback
     * never runs and the button is not shown for that poll.
     */
    private void loadImageThen(String url, final Runnable onLoaded) {
        Glide.with(this)
                .load(url)
                .into(new CustomTarget<Drawable>() {
            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                onLoaded.run();
            }
        });
    }

    /**
     * The first successful poll builds the button with the current gameId, screen-mode size,
     * remembered visibility and click listener. Later polls only replace its items.
     */
    private void showFloatButton(FloatButtonInfoParser.FloatButtonData data) {
        if (floatButton == null) {
            Pair<Integer, Integer> sizes = FloatButtonSizes.getSize(gameId, ScreenUtil.getScreenMode(this));
            floatButton = new GameFloatButton.FloatButtonBuilder()
                    .setGameId(gameId)
                    .setItems(data.buttons)
                    .setSize(sizes.first, sizes.second)
                    .build(this);
            floatButton.setShowable(floatButtonVisible);
            floatButton.setListener(floatClickListener);
        } else {
            floatButton.updateItems(data.buttons);
        }
        floatButton.show();
    }

    private void hideFloatButton() {
        floatButton.remove();
        floatButton = null;
    }

    private void removeFloatButton() {
        floatButton.remove();
        floatButton = null;
    }

    /**
     * A float-button tap checks whether a game was selected elsewhere and starts the switch flow.
     */
    GameFloatButton.FloatButtonListener floatClickListener =
            new GameFloatButton.FloatButtonListener() {
                @Override
                public void onClick() {
                    checkGameSwitch();
                }
            };

    /**
     * Closing the purchase dialog also runs checkGameSwitch, so a game picked during the purchase
     * is acted on at once.
     */
    private PurchaseDialog.OnCloseListener purchaseListener = new PurchaseDialog.OnCloseListener() {
        @Override
        public void onClose() {
            dismissPurchaseDialog();
            checkGameSwitch();
        }
    };

    /**
     * Only failures are logged. A result code of 1 is treated as success and nothing else happens.
     */
    private NotifyPointRequest.NotifyPointListener pointListener = new NotifyPointRequest.NotifyPointListener() {
        @Override
        public void onResponse(NotifyPointInfo.NotifyPointResult result) {
            if (result.resultCode != 1) {
                Logger.info("NotifyUpdatePointForInterfaceGameRequest onResponse",
                        "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,resultMessage: " + result.resultMessage
                        + " ,resultCode: " + result.resultCode);
            }
        }

        @Override
        public void onError(String str) {
            Logger.info("NotifyUpdatePointForInterfaceGameRequest onError",
                    "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,msg: " + str);
        }
    };

    private void showCardWelfare() {
        ActivityDialog dialog = new ActivityDialog(this, ActivityDialog.Style.WEB_VIEW_WINDOWS, ScreenScale.getScale());
        dialog.showWebPage(getString(R.string.transferInfo_cardWelfare), "https://static.gameportal.example/mobile/Explanation/CardWelfare.html?plat=app&page=2");
        dialog.show();
    }

    /**
     * The answer to SlotSdkToLobbyGetInitData, sent as three separate events in this order.
     */
    private void refreshAll() {
        sendInitData();
        sendMarqueeData();
        loadVirtualTreasureList();
    }

    /**
     * Shared ready path for the slot and fish families: it marks the page ready, starts
     * float-button polling, sends any pending item, and shows the session popup.
     */
    private void onSetupComplete() {
        gameReady = true;
        startRefreshLoop();
        sendItemUse();
        if (gameSession != null) gameSession.show();
    }

    /**
     * Loads every navigation inside this WebView and logs page events. A load that stays
     * unfinished, a connection reset or an SSL error are turned into lobby returns, retries or a
     * cancelled timeout.
     */
    private class GameWebViewClient extends WebViewClient {
        private Context context;

        public  GameWebViewClient(Context context) {
            this.context = context;
        }
        /**
         * Returning true after loading the URL in the same view keeps all navigation inside the
         * game WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("url: " + url);
            if (view != null) {
                view.loadUrl(url);
            } else {
                Diagnostics.recordExceptionWithKeys(
                        new NullPointerException("webview is null"), null);
            }
            return true;
        }

        /**
         * Page starts are ignored once the activity is finishing. Otherwise this shows progress,
         * starts the loading trace for the type-9 group, and starts a timeout that returns to the
         * lobby if the page never finishes.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isFinishing()) {
                logLeaveEvent("isFinishing()");
                return;
            }
            showProgress(getString(R.string.progress_message_loading));
            Logger.debug("url: " + url);
            if (GameIconMapping.isType9Group(gameId)) {
                PerformanceTracer.startTrace("HowTanGameLoading");
            }
            GameTimeoutTimer.getInstance().startTimeout(() -> this.launchNewMainPage());

            // Forwards the page's postMessage events to the native EvoPostMessage bridge.
            if (GameIconMapping.getType(gameId) == 22 || GameIconMapping.getType(gameId) == 23) {
                String script = "window.addEventListener(\"message\", function(message) {\n" +
                        "\tif (message.data) {\n" +
                        "\t\tif(message.data.event){\n" +
                        "\t\t\twindow.MobileApp.EvoPostMessage(JSON.stringify(message.data));\n" +
                        "\t\t}\n" +
                        "\t}\n" +
                        "});";
                webView.evaluateJavascript(script, null);

            }

            super.onPageStarted(view, url, favicon);
        }

        /**
         * Hides progress and cancels the load timeout, for each finished page including redirects.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgress();
            logLeaveEvent("onPageFinished()");
            GameTimeoutTimer.getInstance().cancel();
            super.onPageFinished(view, url);
        }

        /**
         * Any description containing ERR_CONNECTION_RESET is logged. Only the exact
         * "net::ERR_CONNECTION_RESET" goes to the connection-error path. Every other error cancels
         * the timeout and reloads gameUrl after 3000 ms.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.error("url: " + failingUrl +
                    " error: " + description +
                    " " + errorCode);
            if (description.contains("ERR_CONNECTION_RESET")) {
                logGameExit("ReferenceError1 = " + description);
            }
            if (description.equals("net::ERR_CONNECTION_RESET")) {
                logGameExit("ReferenceError2 = " + description);
                onUnhandledAction(AppConstants.BroadcastActions.connectionErrorAction);
            } else {
                showProgress(getString(R.string.progress_message_loading));
                GameTimeoutTimer.getInstance().cancel();
                // The reload is skipped if the WebView was destroyed during the delay.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null  && webView != null) {
                            webView.loadUrl(gameUrl);
                        }
                    }

                }, 3 * 1000);
            }
        }

        private void launchNewMainPage() {
            Intent intent = new Intent(GameWebViewActivity.this, NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
            intent.putExtra("dialog_title", getResources().getString(R.string.network_error));
            intent.putExtra("dialog_message", "");
            startActivity(intent);
            finish();
        }

        /**
         * The default handling cancels the SSL load, and the load timeout is cancelled so that it
         * does not fire on top of that.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            GameTimeoutTimer.getInstance().cancel();
        }
    }

    /**
     * Grants the page's media capture requests and watches console output for script errors and
     * WebGL context loss.
     */
    private class GameWebChromeClient extends WebChromeClient {

        private void grantMediaRequest(PermissionRequest request) {
            if (Build.VERSION.SDK_INT >= 21) {
                request.grant(new String[]{ "android.webkit.resource.AUDIO_CAPTURE",
                        "android.webkit.resource.VIDEO_CAPTURE" });
            }
        }

        /**
         * The grant runs on the UI thread and includes both audio and video capture. Before API 21
         * nothing is granted.
         */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            runOnUiThread(() -> grantMediaRequest(request));
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = consoleMessage.message();
            if (message.toLowerCase(Locale.getDefault()).contains("ReferenceError")) {
                logGameExit("ReferenceError3 = " + message.toLowerCase(Locale.getDefault()));
                logLeaveEvent(message.toLowerCase(Locale.getDefault()));
                finishLater();
            }
            if (message.contains("ReferenceError")) {
                logGameExit("ReferenceError4 = " + message.toLowerCase(Locale.getDefault()));
            }
            if (message.contains("ERR_CONNECTION_RESET")) {
                logGameExit("ReferenceError5 = " + message.toLowerCase(Locale.getDefault()));
            }
            // A lost rendering context is reported to diagnostics, broadcast to the app, and ends
            // the game through finishLater.
            if (message.contains("loseContext")) {
                Diagnostics.recordExceptionWithKeys(new RuntimeException(consoleMessage.message() + " gameID: " + gameId), null);
                sendBroadcast(new Intent(AppConstants.BroadcastActions.webViewGameLoseContextAction));
                // 讓遊戲跳離Webview
                finishLater();
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Posting rather than calling directly lets the current callback return first, and makes the
     * reset run on the main thread even when it is called from the bridge thread.
     */
    private void finishLater() {
        mainHandler.post(this::resetAndReturnToMain);
    }

    /**
     * Clears the ids, seat mode, retry state and flags so that nothing carries over, then opens
     * the lobby's game tab and finishes.
     */
    private void resetAndReturnToMain() {
        gameId = -1;
        groupId = -1;
        seatId = -1;
        roomType = -1;
        seatMode = false;
        retryCount = 0;
        lastEventName = null;
        currentRequest = null;
        openedBagPage = false;
        needResetItem = false;
        gameReady = false;

        // 回到首頁遊戲分頁
        openMainPage(NewMainActivity.Tab.GAME.ordinal(), 0);
        finish();
    }

    /**
     * Marks the bank as visited in the shared model before a lobby page is opened from the game.
     */
    private void markBagOpened() {
        ModelHelper.setBoolean(GlobalModel.BankFields.bankVisited, true);
    }

    /**
     * The confirm dialog is built on the UI thread, because the call can come from the bridge
     * thread.
     */
    private void openPointBuy() {
        runOnUiThread(() -> showExitConfirm());
    }

    private void showExitConfirm() {
        String title = getString(R.string.bank_top_up_exit_game);
        NewCommonDialog dialog = new NewCommonDialog.Builder(title,
            R.drawable.common_dialog_text_cancel,
            R.drawable.common_dialog_text_comfirm)
            .build(this, (d, w) -> this.onTopUpChoice(d, w));
        dialog.show();
    }

    /**
     * Only the right button acts: it marks the bank as visited and opens the bank tab. The left
     * button just closes the dialog.
     */
    private void onTopUpChoice(NewCommonDialog dialog, NewCommonDialog.WitchBtn which) {
        if (which == NewCommonDialog.WitchBtn.RIGHT) {
            markBagOpened();
            openMainPage(NewMainActivity.Tab.BANK.ordinal(), 0);
        }
    }

    /**
     * Sends the account, VIP level, volume ratio, domain, game name, seat and room (-1 outside
     * seat mode) and the current ids as one init message.
     */
    private void sendInitData() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("memberAccount", ModelHelper.getString(GlobalModel.MemberFields.memberAccount));
            jSONObject.put("memberVipLevel", ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL));
            jSONObject.put("volume", getVolumeRatio());
            jSONObject.put("domain", getDomain());
            jSONObject.put("gameName", getGameName());
            jSONObject.put("seatID", seatId);
            jSONObject.put("roomType", roomType);
            jSONObject.put("gameID", gameId);
            jSONObject.put("groupID",groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendToWeb("LobbyToSlotSdkPostInitData", jSONObject);
    }

    /**
     * The environment index read from the model selects a row of GlobalModel.ENVIRONMENTS, and its
     * first column, in upper case, is the domain.
     */
    private String getDomain() {
        int environment = ModelHelper.getInt(GlobalModel.GameFields.ENVIRONMENT);
        return GlobalModel.ENVIRONMENTS[environment][0].toUpperCase();
    }

    /**
     * Linear search of the menu items for the current gameId. An unlisted game gives the empty
     * string.
     */
    private String getGameName() {
        List<GameMenuItem> items = GameMenuManager.getInstance().getMenuItems();
        String gameName = "";
        for (GameMenuItem item : items) {
            if (item.gameId == this.gameId) {
                gameName = item.gameName;
                break;
            }
        }
        return gameName;
    }

    /**
     * Music-stream volume as a fraction of its maximum. For example, 7 of 15 gives about 0.467.
     */
    private float getVolumeRatio() {
        AudioManager am = (AudioManager) getInstance().getSystemService(Context.AUDIO_SERVICE);
        return (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Load-timeout callback started in initWebView: it logs the member and game, reopens the
     * lobby's game tab with a network-error title, and finishes without the finishLater reset.
     */
    private void showNetworkErrorAndExit() {
        Logger.info("浩天遊戲載入逾時", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " + gameId);
        Intent intent = new Intent(this, NewMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
        intent.putExtra("dialog_title", getResources().getString(R.string.network_error));
        intent.putExtra("dialog_message", "");
        startActivity(intent);
        finish();
    }

    /**
     * A false "data" clears all five item fields and marks needResetItem. In every case the
     * bust-back flag is set, and SeriesHallWebViewActivity is brought to the front with that reset
     * flag before this activity finishes.
     */
    private void handleBackToHaotian(JSONObject jSONObject) {
        try {
            boolean isBackCorrect = jSONObject.getBoolean("data");
            if (!isBackCorrect) {
                ModelHelper.setString(GlobalModel.ItemFields.userItemId, "");
                ModelHelper.setInt(GlobalModel.ItemFields.ITEM_TYPE, 0);
                ModelHelper.setString(GlobalModel.ItemFields.ITEM_NAME, "");
                ModelHelper.setInt(GlobalModel.ItemFields.itemTargetGameId, 0);
                ModelHelper.setInt(GlobalModel.ItemFields.itemTargetGroupId, 0);
                needResetItem = true;
                logGameExit("isBackCorrect = " + isBackCorrect);
            }
            logLeaveEvent("BACK_TO_HAOTIAN_GROUP");
            logExitEvent(getString(R.string.evo_fire_base_event_value01));
            ModelHelper.setBoolean(GlobalModel.GameFields.bustBackFlag, true);


            Intent intent = new Intent(this, SeriesHallWebViewActivity.class);
            intent.putExtra(SeriesHallWebViewActivity.EXTRA_NEED_RESET, needResetItem);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        } catch (JSONException e) {
            Logger.error("JSONException = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Reuses a single description dialog and only builds it when it is absent. Types 0, 1, 3 and 4
     * each load a titled web page, and type 3 adds the current gameId to its URL. Any other type
     * shows the dialog without loading a new page.
     */
    private void showInfoDialog(int infoType) {
        if (descriptionDialog == null) {
            descriptionDialog = new ActivityDialog(this, ActivityDialog.Style.WEB_VIEW_WINDOWS, ScreenScale.getScale());
            descriptionDialog.setListener(descriptionListener);
        }

        String baseUrl = WebsiteFacade.getInstance().getUrl(0);
        String msgUrl;
        switch (infoType){
            case 0:
                msgUrl = baseUrl + "/MVC/DynamicPages/MobileApp/Novice/NoviceEgg";
                descriptionDialog.showWebPage(getString(R.string.transferInfo_noviceEgg), msgUrl);
                break;
            case 1:
                msgUrl = "https://static.gameportal.example/mobile/Explanation/CardWelfare.html?plat=app&page=2";
                descriptionDialog.showWebPage(getString(R.string.transferInfo_cardWelfare), msgUrl);
                break;
            case 3:
                msgUrl = "https://static.gameportal.example/mobile/Views/raiders/AP/raidersPartial.html?map=" + gameId;
                descriptionDialog.showWebPage(getString(R.string.settings_btn_tips), msgUrl);
                break;
            case 4:
                msgUrl = "https://static.gameportal.example/Event/AT/2023/BFPage/";
                descriptionDialog.showWebPage(getString(R.string.settings_btn_special_game), msgUrl);
                break;
            default:
                break;
        }
        descriptionDialog.show();
    }

}
