/*
 * Runs a Cocos2d-x game screen and connects the native game to the rest of the app. The game sends
 * JSON messages into gameToSystem, which dispatches on a numeric message id. Replies are built
 * with MessageBuilder and handed to the native systemToGame, usually through runOnGLThread.
 * Network requests for seat status, rankings, titles, float buttons, treasure and recharge report
 * back through listener fields, which forward their results to the game the same way. Several
 * Handlers run pollers that reschedule themselves until a game message or onGameDestroy removes
 * them. A broadcast receiver feeds maintenance countdowns, battery level, sub-game start and end,
 * and chat state into the game. The lifecycle hooks add and remove website observers, create and
 * release the voice player, and clear pending-item fields kept in ModelHelper.
 */
package sgt.o8app.ui.game;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.more.laozi.MyApp;
import com.sgt.apk.R;

import data.ExpressionCreditData;
import api.FloatButtonInfoParser;
import data.MobileGameInfo;
import data.ReserveSeatInfo;
import protocol.SeatStatusData;
import parser.SmallGameRankData;
import parser.TreasureData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import app.util.ScreenScale;
import app.debug.Diagnostics;
import media.UploadBodyParser;
import upload.ImageUploader;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import com.bumptech.glide.request.target.CustomTarget;
import sgt.o8app.ui.op.floatBtn.FloatButtonSizes;
import game.GameSelection;

import sgt.o8app.entity.GameScreenshot;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.BitmapUtils;
import sgt.o8app.main.CardInfoProvider;
import sgt.o8app.main.ChatPictureSender;
import sgt.o8app.main.RemoteConfig;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.GameTipManager;
import sgt.o8app.main.MaintainNotificationManager;
import sgt.o8app.main.MessageBuilder;
import sgt.o8app.main.NotificationQueue;
import sgt.o8app.main.PerformanceTracer;
import sgt.o8app.main.FavoriteGameManager;
import sgt.o8app.main.ReserveSeat.AlarmScheduler;
import sgt.o8app.message.ChatMessage;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.chat.VoiceRecorder;
import sgt.o8app.ui.common.ActivityDialog;
import sgt.o8app.ui.common.BattleSubGameRewardView;
import sgt.o8app.ui.common.BustWebviewDialog;
import sgt.o8app.ui.common.CaptureActivity;
import sgt.o8app.ui.common.ChatPageHelper;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.FloatDialog;
import sgt.o8app.ui.common.MaintenanceCountdown;
import sgt.o8app.ui.common.LoadingDialogFragment;
import sgt.o8app.ui.common.RewardToast;
import sgt.o8app.ui.common.TiroDialog;
import sgt.o8app.ui.game.fishLobby.FishKingLobbyActivity;
import sgt.o8app.ui.game.fishLobby.FishLobbyDataManager;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.o8app.ui.op.floatBtn.GameFloatButton;
import sgt.o8app.ui.tools.TrackException;
import sgt.utils.loader.GameLoader;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.DataEntry;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.MaintainGame;
import sgt.utils.website.model.MarqueeManager;
import sgt.utils.website.model.UserInfo;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.observer.CompositeMarqueeObserver;
import sgt.utils.website.observer.NativeObserver;
import sgt.utils.website.observer.PlayerPointsObserver;
import sgt.utils.website.observer.ReserveSeatObserver;
import sgt.utils.website.request.CheckRechargeRequest;
import sgt.utils.website.request.ExpressionCreditRequest;
import sgt.utils.website.request.GameInfoRequest;
import sgt.utils.website.request.GameSmallRankRequest;
import sgt.utils.website.request.GetFloatButtonInfoRequest;
import sgt.utils.website.request.GetSeatStatusRequest;
import sgt.utils.website.request.GetTreasureDataRequest;
import sgt.utils.website.request.SearchMemberDataRequest;
import sgt.utils.website.request.TitleDataRequest;

/**
 * The lifecycle work is done in the Cocos2dxActivity hooks (onGameCreate, onGameResume,
 * onGamePause, onGameStop, onGameDestroy) rather than in the plain Activity callbacks. Most
 * members are listener or Runnable fields built once per instance so that handlers and requests
 * can be given the same object and later removed by reference.
 */
public class GameActivity extends Cocos2dxActivity {
    /**
     * This is set by onGameCreate() and cleared by a runnable posted from onGameDestroy(). getGameActivity() returns null
     * outside that window.
     */
    private static GameActivity activityInstance;

    /**
     * Selects both the button layout that showGameDialog builds and the action that
     * commonDialogListener runs on the right button. MESSAGE and GAME_MAINTAIN get a single
     * confirm button. The other three get cancel and authorize buttons, and the right button then
     * does the type's follow-up work.
     */
    public enum DialogType {
        MESSAGE,
        BANK_MESSAGE,
        SHOW_RATIONALE,
        ALWAYS_DENIED,
        GAME_MAINTAIN
    }

    public enum JoinType {
        RANDOM_SEAT,
        BAKC_TO_RESERVED,
        NORMAL
    }

    /**
     * Rebuilt by each showWebDialog call, which dismisses the previous one first.
     * onConfigurationChanged rebuilds it when it is showing, so the page is laid out for the new
     * orientation.
     */
    private TiroDialog webDialog;
    /**
     * Set in onGameCreate from GameIconMapping. In startActivity it makes tab targets between the
     * BAG and BANK ordinals skip the NewMainActivity route and fall through to the lower branch,
     * where a bank target still goes to gotoStoredValue.
     */
    private boolean bankDisabled;
    /**
     * Non-null while the loading dialog driven by getDialogResponse is on screen. PROGRESS_OPEN
     * either updates its text or creates it, and PROGRESS_CLOSE and dismissProgressDialogs null it
     * after dismissing it.
     */
    private LoadingDialogFragment progressFragment = null;
    /**
     * Kept apart from progressFragment so that page loads in the help web dialog do not interfere
     * with the game's own loading dialog. showSystemProgress reuses it when it already exists.
     */
    private LoadingDialogFragment systemProgressFragment = null;
    /**
     * Holds whichever dialog showGameDialog or showServerDialog built last. Each call replaces the
     * reference, so the listeners always dismiss the most recent dialog.
     */
    private CommonDialog commonDialog = null;
    private FloatDialog floatDialog = null;
    private OrientationHelper orientationHelper = null;
    /**
     * Maintenance countdown shown over the game. Maintain type 0 marks lobby-wide maintenance and
     * type 1 marks maintenance of this game. The receiver uses the type to keep a game-level
     * notice from overriding a lobby-wide one.
     */
    private MaintenanceCountdown playTimer = null;
    private RewardToast shareHelper = null;
    private GameFloatButton floatButton = null;
    private BattleSubGameRewardView rankPopup = null;
    /**
     * Built on the main thread because the system constructs activities there, so work posted to
     * it runs on the UI thread. Game messages that touch views use it to leave the GL thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * This stays -1 until onGameCreate() reads "game_id" from the intent. A value of 0 or below makes onGameCreate()
     * leave the game at once.
     */
    private int gameId = -1;
    /**
     * The GAME_ID held in the model before onGameCreate overwrote it with this game. It is
     * reported to Crashlytics next to the new id.
     */
    private int lastGameId = 0;
    /**
     * Starts from the intent's "group_id", but game messages 13 and 1018 can replace it during
     * play. Seat polling, rankings and navigation extras all read the current value.
     */
    private int groupId = -1;
    /**
     * GameIconMapping type of this game. The menu listener opens the bank confirmation dialog only
     * for menu item 4 in type-4 games.
     */
    private int gameType = 0;
    /**
     * Once forceFinish sets it, startActivity and gotoStoredValue stop starting new screens. It is
     * volatile so that a write on one thread is seen by the runnables and callbacks running on
     * others.
     */
    private volatile boolean exiting = false;
    private ChatPageHelper bgmController = null;
    /**
     * Filled by showMessageWhenLeave. startActivity and gotoStoredValue pass this field and
     * dialogMessage as "dialog_title" and "dialog_message" extras when the game is being left with
     * an error.
     */
    private String dialogTitle = "";
    private String dialogMessage = "";
    /**
     * The seat description taken from game message 4. It is sent with every GetSeatStatusRequest
     * until the next message 4 replaces it.
     */
    private String seatInfo = "";
    /**
     * This holds the requested orientation set by initOrientation(), one of the ActivityInfo screen-orientation
     * constants.
     */
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Package-private so that the static BatteryReportTask can read it. Updated from the "level"
     * extra of each battery broadcast and 0 until the first one arrives.
     */
    int batteryLevel = 0;
    /**
     * Runs BatteryReportTask after game message 1000. onGameDestroy cancels it, and a cancelled
     * java.util.Timer cannot schedule again.
     */
    private final Timer sessionTimer = new Timer();
    /**
     * Dedicated to rankPoller so that removeCallbacks on it cannot touch the other pollers.
     */
    private final Handler rankHandler = new Handler();
    /**
     * Carries both smallRankPoller and titlePoller, so onGameDestroy and message 1003 remove each
     * of them from here by reference.
     */
    private final Handler smallRankHandler = new Handler();
    /**
     * Carries only floatButtonPoller.
     */
    private final Handler floatPollHandler = new Handler();

    /**
     * The table values here and the fields below stay -1 unless game message 1002 arrives with an
     * "entry_point" extra in the intent. They are then copied from the intent and sent to the game
     * as table info.
     */
    private int bigBlinds = -1;
    private int smallBlinds = -1;
    private int entryPoint = -1;
    private int fee = -1;
    /**
     * The ranking activity id from the intent. A SUB_GAME_START broadcast for this game resets it
     * to 0, and message 1018 in fish games replaces it with the id stored in FishLobbyDataManager.
     * The pollers use it when it is positive.
     */
    private int activityId = -1;
    /**
     * Taken from every SUB_GAME_START broadcast, before the game and group check, and -1 when the
     * extra is missing. The pollers fall back to it when activityId is not positive.
     */
    private int subGameActivityId = 0;
    /**
     * This is set while the game has the sub-game ranking open, until message 1003 reports
     * OpenState 0 or the activity is destroyed. The ranking callbacks reschedule their pollers only while it is true.
     */
    private boolean subGameOpen = false;
    /**
     * These hold the result of postDelayed, so true means a poll is queued. Message 1018 and onGameDestroy()
     * clear them when they remove the pollers.
     */
    private boolean rankPending = false;
    private boolean smallRankPending = false;
    /**
     * Set by SUB_GAME_END and cleared by SUB_GAME_START for this game and group. Message 1002
     * checks it before telling the game that an intent-supplied ranking activity is open.
     */
    private boolean subGameEnded = false;
    /**
     * Makes addPlayerPointsObserver register the points observer at most once per activity
     * instance. Nothing in this class sets it back to true.
     */
    private boolean needsObserverRegister = true;
    // true once the marquee observer has been registered, so it is re-registered on resume
    private boolean inForeground = false;

    private BackController backController = null;
    private CompositeMarqueeObserver marqueeObserver = null;
    private BustWebviewDialog bustDialog = null;
    private boolean bustShowing = false;
    private ActivityDialog activityDialog = null;
    private RequestExecutor permissionRequest = null;
    private ReserveSeatObserver reserveObserver = null;
    private DialogType dialogType = DialogType.MESSAGE;
    /**
     * The item index and target seat from the latest message 1006. They are echoed in the 1008
     * reply, so a second 1006 sent before the first reply overwrites them.
     */
    private int itemIndex = 0;
    private int targetSeat = 0;
    private PlayerPointsObserver pointsObserver = null;
    /**
     * Accumulates the pipe- and comma-joined ranking text in smallRankCallback. It is emptied
     * after each 1004 send so that the next reply starts fresh.
     */
    private String rankingData = "";
    /**
     * Set by gotoStoredValue when it leaves for top-up without a popup. isNeedAskPoint consumes it
     * on resume and sends message 5 asking the game to refresh credit, and onGamePause clears it.
     */
    public boolean askPointPending = false;
    // true between resume and pause/stop/destroy
    private boolean resumed = false;
    /**
     * Loading watchdog created by PROGRESS_OPEN once the title contains "100%". PROGRESS_CLOSE
     * cancels it but leaves the reference, so the null check stops a second watchdog from being
     * created for this instance.
     */
    private CountDownTimer loadingTimer = null;

    /**
     * Registered in onGameCreate() and unregistered in onGameDestroy(). No handler is given at registration, so onReceive
     * runs on the main thread.
     */
    private BroadcastReceiver gameReceiver = new BroadcastReceiver() {
        // Looks up the rewarded activity with game and group 0. The reply goes to an
        // IntentRankingCallback that keeps the broadcast intent, so the reward popup can use the
        // rank, reward and point type extras from the broadcast together with the result URL from
        // the server.
        private void sendRankRequest(Intent intent, int activityId) {
            IntentRankingCallback callback = new IntentRankingCallback(intent);
            GameInfoRequest rankRequest = new GameInfoRequest(callback);
            rankRequest.setParameter(activityId, 0, 0);
            rankRequest.send();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Turning the screen off stops the native auto-play, so bets are not placed while the
            // screen is dark.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // stop bet.
                stopAutoPlay();
            } else if (action.equals(AppConstants.BroadcastActions.maintainNotificationEndAction)) {
                // While the maintenance list still has entries, the first entry that is lobby-wide
                // or concerns this game restarts the countdown. An empty list ends the countdown.
                List<MaintainGame> maintainGames = MaintainNotificationManager.getMaintainList();
                if (maintainGames.size() > 0) {
                    Iterator<MaintainGame> it = maintainGames.iterator();
                    MaintainGame maintainGame = null;
                    while (it.hasNext()) {
                        MaintainGame candidate = it.next();
                        // Each entry is checked for lobby-wide maintenance (game 0, group 0)
                        // before the per-game checks, and the first match of either kind ends the
                        // scan.
                        if (isLobbyGame(candidate)) {
                            playTimer.setMaintainType(0);
                            playTimer.setListener(null);
                            maintainGame = candidate;
                            break;
                        }
                        if (isCurrentGame(candidate) || isSubGameEligible(candidate)) {
                            playTimer.setMaintainType(1);
                            playTimer.setListener(null);
                            maintainGame = candidate;
                            break;
                        }
                    }

                    if (maintainGame != null) {
                        // The end of the countdown is gameCountDown converted from seconds to
                        // milliseconds plus gameStartTime. For example, gameCountDown 300 and
                        // gameStartTime 5000 give 305000. TIME_STAMP supplies the current server
                        // time.
                        long endTimeStamp = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
                        long duration = maintainGame.gameCountDown * 1000L + maintainGame.gameStartTime;
                        playTimer.initTimes(endTimeStamp, duration);
                        playTimer.refreshCountdown();
                    }
                    // Returns even when no entry matched, which leaves the current countdown
                    // untouched rather than ending it.
                    return;
                }
                playTimer.onCountdownEnd();
            } else if (action.equals(AppConstants.BroadcastActions.maintainNotificationGameAction)) {
                // Maintain type 0 means lobby-wide maintenance is already counting down, so a
                // game-level notice is ignored.
                if (playTimer.getMaintainType() == 0)
                    return;
                for (MaintainGame maintainGame : MaintainNotificationManager.getMaintainList()) {
                    if (isCurrentGame(maintainGame) || isSubGameEligible(maintainGame)) {
                        updatePlayTimer(maintainGame, 1);
                        return;
                    }
                }
            } else if (action.equals(AppConstants.BroadcastActions.maintainNotificationSystemAction)) {
                // System maintenance takes the first list entry and applies it as lobby-wide
                // maintenance (type 0).
                MaintainGame maintainGame = MaintainNotificationManager.getMaintainList().get(0);
                updatePlayTimer(maintainGame, 0);
            } else if (action.equals(AppConstants.BroadcastActions.pingTimingNotificationAction)) {
                // Each ping broadcast moves the countdown onto the latest server time. An empty or
                // missing stamp, or a countdown that was never built, is skipped.
                String mLaoziTimeStamp = ModelHelper.getString(GlobalModel.Website.TIME_STAMP);
                if (mLaoziTimeStamp != null && mLaoziTimeStamp.length() > 0 && playTimer != null) {
                    long laoziTimeStamp = Long.parseLong(mLaoziTimeStamp);
                    playTimer.updateTime(laoziTimeStamp);
                }
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                batteryLevel = intent.getIntExtra("level", 0);
            } else if (action.equals("android.intent.action.CHAT_STATE")) {
                // Sends the same chat-state payload, message 1006 with IsCsVoiceRevoke, that the
                // reply to game message 1004 uses.
                final JSONObject chatStatus = new JSONObject();
                try {
                    chatStatus.put("IsCsVoiceRevoke", ModelHelper.getInt(GlobalModel.MemberFields.CS_VOICE_REVOKE));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.systemToGame(MessageBuilder.build(1006, chatStatus));
                    }
                });
            } else if (action.equals("android.intent.action.SUB_GAME_START")) {
                subGameActivityId = intent.getIntExtra("ACTIVITY_ID", -1);
                int tmpGameId = intent.getIntExtra("GAME_ID", -1);
                int tmpGroupId = intent.getIntExtra("GROUP_ID", -1);
                // Only a start broadcast for this exact game and group changes the ranking state;
                // other broadcasts only leave their activity id in subGameActivityId.
                if (tmpGameId == gameId && tmpGroupId == groupId) {
                    final JSONObject rankingStatus = new JSONObject();
                    try {
                        rankingStatus.put("OpenState", 1);
                        if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
                            // Fish games keep their activity id per game and group in
                            // FishLobbyDataManager, and the ranking requests below read it back
                            // from there rather than from the broadcast.
                            FishLobbyDataManager.getInstance().setActivityId(gameId, groupId, subGameActivityId);
                        }

                        // Clearing activityId makes the pollers fall back to subGameActivityId.
                        activityId = 0;
                        // A positive id opens the ranking display and fires both ranking requests.
                        // Their callbacks then keep polling every 30 s while subGameOpen stays
                        // true.
                        if (subGameActivityId > 0) {
                            Logger.debug("GameToSystemEvent1003", "\u5ee3\u64ad\u67e5# : " + subGameActivityId);
                            subGameOpen = true;
                            int tmpActivityId = subGameActivityId;
                            if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
                                tmpActivityId = FishLobbyDataManager.getInstance().getActivityId(gameId, groupId);
                            }
                            requestRankingInfo(tmpActivityId);
                            requestSmallGameRank(tmpActivityId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The game is told OpenState 1 even when the broadcast carried no positive
                    // activity id.
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GameActivity.this.systemToGame(MessageBuilder.build(1005, rankingStatus));
                        }
                    });
                    subGameEnded = false;
                }
            } else if (action.equals("android.intent.action.SUB_GAME_END")) {
                int tmpGameId = intent.getIntExtra("GAME_ID", -1);
                int tmpGroupId = intent.getIntExtra("GROUP_ID", -1);
                // Only this game and group is affected. subGameOpen is left as it is, so the
                // pollers stop only on message 1003 with OpenState 0 or in onGameDestroy.
                if (tmpGameId == gameId && tmpGroupId == groupId) {
                    final JSONObject rankingStatus = new JSONObject();
                    try {
                        rankingStatus.put("OpenState", 0);
                        if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
                            // Storing -1 in FishLobbyDataManager marks the fish group as having no
                            // active sub-game.
                            FishLobbyDataManager.getInstance().setActivityId(gameId, groupId, -1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GameActivity.this.systemToGame(MessageBuilder.build(1005, rankingStatus));
                        }
                    });

                    subGameEnded = true;
                }
            } else if (action.equals(AppConstants.BroadcastActions.subGameRewardAction)) {
                // The reward lookup runs 500 ms after the broadcast, on a Handler created here on
                // the receiver's main thread.
                int activityId = intent.getIntExtra("activity_id", 0);
                new Handler().postDelayed(() -> sendRankRequest(intent, activityId), 500L);
            } else if (action.equals(AppConstants.BroadcastActions.opNotifyBoxAction)
                    && NotificationQueue.getCurrentPage().equals(GameActivity.this.getLocalClassName())) {
                Logger.debug("Kestrel", "Game\u52d5\u756b");
                // Reached only when NotificationQueue's current page is this activity, which
                // onGameResume sets. The picture and text are shown through the RewardToast.
                String pictureUrl = intent.getStringExtra("picture_url");
                String text = intent.getStringExtra("text");
                shareHelper.setContent(pictureUrl, text);
                shareHelper.start();
            }
        }
    };

    /**
     * Menu id 4 in type-4 games asks for confirmation before leaving for the bank, and id 99
     * reopens the back menu as if message 1013 had arrived. Any other id navigates with
     * startActivity without leaving the game.
     */
    private OrientationHelper.MenuListener menuListener = new OrientationHelper.MenuListener() {
        @Override
        public void onMenuSelected(int selectedId) {
            if (selectedId == 4 && gameType == 4)
                showGameDialog(getString(R.string.bank_stop_auto_title), DialogType.BANK_MESSAGE);
            else if (selectedId == 99) backController.show(1013);
            else startActivity(selectedId, -1, false);
        }

        @Override
        public void onCancel() {
        }
    };

    private BackController.ChatListener chatListener = new BackController.ChatListener() {
        @Override
        public void onSend(String content, boolean sendAll) {
            // the message is sent to the game as comma separated hex bytes
            char[] chars = "0123456789ABCDEF".toCharArray();
            // Each byte becomes two hex digits followed by a comma. getBytes uses the default
            // charset, which is UTF-8 on Android. For example, "AB" gives "41,42," and the last
            // comma is removed below, leaving "41,42".
            StringBuilder sb = new StringBuilder("");
            byte[] bs = content.getBytes();
            int bit;
            for (int i = 0; i < bs.length; i++) {
                bit = (bs[i] & 0x0f0) >> 4;
                sb.append(chars[bit]);
                bit = bs[i] & 0x0f;
                sb.append(chars[bit]);
                sb.append(',');
            }
            final JSONObject chatData = new JSONObject();
            try {
                // Empty content leaves out PlayerTalk but still sends ReqType 1.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    chatData.put("PlayerTalk", String.valueOf(sb).trim());
                }
                chatData.put("ReqType", 1);
                // ExtraFlag is 1 when the message goes to all players and 0 otherwise.
                chatData.put("ExtraFlag", (sendAll) ? 1 : 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GameActivity.this.systemToGame(MessageBuilder.build(1009, chatData));
                }
            });
        }

        @Override
        public void onCommand(String tag) {
            // An empty tag sends nothing to the game.
            final JSONObject commandInfo = new JSONObject();
            try {
                if (tag.length() > 0) {
                    commandInfo.put("CommandText", tag);
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GameActivity.this.systemToGame(MessageBuilder.build(1015, commandInfo));
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private BackController.MenuCloseListener menuCloseListener = new BackController.MenuCloseListener() {
        @Override
        public void onClose() {
            // Posted so that stopRecordingCleanup runs on the main thread, where the recording
            // tasks live on mainHandler.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This goes through the static instance, which is null once onGameDestroy()'s posted
                    // cleanup has run.
                    activityInstance.stopRecordingCleanup();
                }
            });
        }
    };

    /**
     * Both the home key and the recent-apps key stop native auto-play, so no bets continue after
     * the user leaves the screen.
     */
    private ChatPageHelper.PageCallback homeKeyListener = new ChatPageHelper.PageCallback() {
        @Override
        public void onHomeKeyPressed() {
            stopAutoPlay();
        }

        @Override
        public void onRecentAppsPressed() {
            stopAutoPlay();
        }
    };

    /**
     * Serves the dialogs from showGameDialog. The single and left buttons only dismiss, and the
     * right button's action depends on dialogType.
     */
    private CommonDialog.NoOpButtonListener commonDialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick() {
            if (commonDialog != null) {
                commonDialog.dismiss();
            }
        }

        @Override
        public void onLeftClick() {
            if (commonDialog != null) {
                commonDialog.dismiss();
            }
        }

        @Override
        public void onRightClick() {
            if (commonDialog != null) {
                // The bank branch does nothing once exiting is set. Otherwise it marks
                // BACK_TO_GAME so the bank screen can return here, then opens top-up without a
                // popup.
                if (dialogType == DialogType.BANK_MESSAGE) {
                    if (!exiting)
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ModelHelper.setBoolean(GlobalModel.BankFields.BACK_TO_GAME, true);
                                gotoStoredValue(true, false);
                            }
                        });
                } else if (dialogType == DialogType.SHOW_RATIONALE) {
                    // Resumes the permission request whose executor the rationale callback stored.
                    permissionRequest.execute();
                } else if (dialogType == DialogType.ALWAYS_DENIED) {
                    // Opens the system settings page with request code 1. onActivityResult checks
                    // the permission again when the user returns.
                    AndPermission.with(GameActivity.this).runtime().setting().start(1);
                }
                commonDialog.dismiss();
            }
        }
    };

    private ActivityDialog.ActivityListener activityDialogListener = new ActivityDialog.ActivityListener() {
        @Override
        public void onCloseClicked() {
            // Only the close button acts; the dialog is dismissed and dropped, so the next
            // showActivityPage builds a new one.
            closeGameDescriptionDialog();
        }

        @Override
        public void onCheckClicked() {
        }

        @Override
        public void onTabSelected(int index) {
        }

        @Override
        public void onPicClicked() {
        }
    };

    /**
     * Counts consecutive seat-status errors. onSuccess and message 4 reset it.
     */
    private int seatStatusRetryCount = 0;

    private GetSeatStatusRequest.GetSeatStatusListener seatStatusListener = new GetSeatStatusRequest.GetSeatStatusListener() {
        @Override
        public void onError(String errorString) {
            Logger.warn("GetSeatStatusRequest get error: " + errorString);
            seatStatusRetryCount++;
            // Retries after 3 s on the first two consecutive errors. The third error (count 3)
            // stops polling until message 4 restarts it.
            if (seatStatusRetryCount < 3) {
                mainHandler.postDelayed(seatStatusPoller, 3000L);
            }
        }

        @Override
        public void onSuccess(SeatStatusData.SeatStatusResult seatStatus) {
            try {
                final JSONObject seatData = new JSONObject();
                // Forwards the server's seat state to the game as message 3.
                seatData.put("SeatState", seatStatus.seatState);
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.systemToGame(MessageBuilder.build(3, seatData));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            seatStatusRetryCount = 0;
            // After a success, the status is polled again every 10 s until message 5 with
            // StopEvent 4, or onGameDestroy(), removes the poller.
            mainHandler.postDelayed(seatStatusPoller, 10000L);
        }
    };

    private Runnable seatStatusPoller = new Runnable() {
        @Override
        public void run() {
            // Each run sends one request with the current game, group and seatInfo. The listener
            // reschedules it: 10 s after a success, 3 s after a retryable error.
            GetSeatStatusRequest request = new GetSeatStatusRequest(seatStatusListener);
            request.setParameter(gameId, groupId, seatInfo);
            request.send();
        }
    };

    /**
     * Stores the recharge texts in the model for other screens. With a bust URL it shows the bust
     * web dialog. Without one, non-fish games open the bank tab through startActivity without
     * leaving the game.
     */
    private CheckRechargeRequest.RechargeCallback checkRechargeListener = new CheckRechargeRequest.RechargeCallback() {
        @Override
        public void onSuccess(int rechargeType, String message, String title, String content, String button, String bustUrl) {
            ModelHelper.setInt(GlobalModel.GameFields.RECHARGE_TYPE, rechargeType);
            ModelHelper.setString(GlobalModel.GameFields.RECHARGE_TITLE, title);
            ModelHelper.setString(GlobalModel.GameFields.RECHARGE_MESSAGE, content);
            ModelHelper.setString(GlobalModel.GameFields.RECHARGE_BUTTON, button);
            if (!bustUrl.isEmpty()) {
                // bustShowing stops a second bust dialog from opening while one is up. The
                // dialog's dismiss listener clears the flag.
                if (!bustShowing) {
                    bustShowing = true;
                    bustDialog = new BustWebviewDialog(bustUrl);
                    bustDialog.setDismissListener(bustCloseListener);
                    showBustWebviewDialog();
                }
            } else if (!FishLobbyDataManager.getInstance().isFishGame(getGameId())) {
                startActivity(NewMainActivity.Tab.BANK.ordinal(), -1, false);
            }
        }

        @Override
        public void onError(String errorString) {
            Logger.error("CheckRechargeRequest response Error:\n" + errorString);
        }
    };

    private BustWebviewDialog.DismissListener bustCloseListener = new BustWebviewDialog.DismissListener() {
        @Override
        public void onResult(boolean isShowing) {
            bustShowing = isShowing;
        }
    };

    private ExpressionCreditRequest.Listener expressionCreditListener = new ExpressionCreditRequest.Listener() {
        @Override
        public void onSuccess(ExpressionCreditData.ExpressionCreditResult result) {
            try {
                final JSONObject expressionResult = new JSONObject();
                // Forwards the credit result together with the index and seat saved from the
                // message 1006 that caused this request.
                expressionResult.put("ResultCode", result.code);
                expressionResult.put("ResultMsg", result.message);
                expressionResult.put("Index", itemIndex);
                expressionResult.put("TargetSeat", targetSeat);
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.systemToGame(MessageBuilder.build(1008, expressionResult));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String errorString) {
            Logger.warn("ExpressionCreditRequest get error: " + errorString);
        }
    };

    private SearchMemberDataRequest.SearchMemberDataListener searchMemberListener = new SearchMemberDataRequest.SearchMemberDataListener() {
        @Override
        public void onResult(List<UserInfo> members) {
            // An empty result sends nothing to the game.
            if (members.size() > 0) {
                final JSONArray memberArray = new JSONArray();
                for (int i = 0; i < members.size(); i++) {
                    UserInfo member = members.get(i);
                    try {
                        JSONObject memberInfo = new JSONObject();
                        memberInfo.put("MemberKey", String.valueOf(member.memberId));
                        memberInfo.put("PlayerName", member.nickname);
                        String imageUrl = member.avatarUrl;
                        // Avatar URLs without a .gif, .png or .jpg part lose their first six
                        // characters. For example, "123456avatar" is sent as "avatar".
                        if (!imageUrl.contains(".gif") && !imageUrl.contains(".png") && !imageUrl.contains(".jpg")) {
                            memberInfo.put("PlayerImgUrl", imageUrl.substring(6));
                        } else {
                            memberInfo.put("PlayerImgUrl", imageUrl);
                        }
                        memberInfo.put("PlayerCard", member.vipLevel);
                        memberInfo.put("PlayerLevel", member.level);
                        // SystemImgUrl is the uploads path under the site URL at index 2.
                        memberInfo.put("SystemImgUrl", WebsiteFacade.getInstance().getUrl(2) + "/Html/UploadFiles/");
                        memberInfo.put("PlayerTitle", member.title);
                        memberArray.put(memberInfo);
                    } catch (JSONException e) {
                        // A member whose fields fail to serialize is skipped, and the others are
                        // still sent.
                        Logger.error("\u73a9\u5bb6\u8cc7\u6599\u7570\u5e38\u8a0a\u606f:" + e);
                        e.printStackTrace();
                    }
                }
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.systemToGame(MessageBuilder.buildArray(1007, memberArray));
                    }
                });
            }
        }

        @Override
        public void onError(String errorString) {
            Logger.warn("SearchMemberDataRequest error:\n" + errorString);
        }
    };

    private final GameInfoRequest.GameInfoCallback rankingCallback = new GameInfoRequest.GameInfoCallback() {
        @Override
        public void onSuccess(final int gameResultCode, String message, List<MobileGameInfo.GameInfoData> gameInfoDatalist, int gamePoint, int gameMask) {
            // Only result code 1 with a list is forwarded. Any other result, and any error, leaves
            // rankPoller unscheduled, which stops this polling chain.
            if (gameResultCode == 1 && gameInfoDatalist != null) {
                // Joins the first entry's fields with "|". Reward type 0 adds requirement,
                // minBet/maxBet and a fixed text. Other types add rewardName, minScore/maxScore
                // and rewardPoint. For example, code 7, title "T", joinCount 12, type 1, "R",
                // 10/50 and 300 give "7|T|12|R|10/50|300".
                String sharecodeType = String.valueOf(gameInfoDatalist.get(0).code) + "|";
                sharecodeType = sharecodeType + gameInfoDatalist.get(0).title + "|";
                sharecodeType += String.valueOf(gameInfoDatalist.get(0).joinCount) + "|";
                if (gameInfoDatalist.get(0).rewardType == 0) {
                    sharecodeType += gameInfoDatalist.get(0).requirement + "|";
                    sharecodeType += gameInfoDatalist.get(0).minBet + "/" + gameInfoDatalist.get(0).maxBet + "|";
                    sharecodeType += "\u7121";
                } else {
                    sharecodeType += gameInfoDatalist.get(0).rewardName + "|";
                    sharecodeType += gameInfoDatalist.get(0).minScore + "/" + gameInfoDatalist.get(0).maxScore + "|";
                    sharecodeType += String.valueOf(gameInfoDatalist.get(0).rewardPoint);
                }
                // SystemTime is the device time minus TIME_OFFSET milliseconds, formatted for
                // GMT+8. For example, an offset of 2000 reports a time two seconds before the
                // device clock.
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                sdf1.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                Long timeStamp = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_OFFSET));
                Date date = new Date();
                final String getTime = sdf1.format(date.getTime() - timeStamp);
                final JSONObject rankingInfo = new JSONObject();
                try {
                    rankingInfo.put("ResultCode", gameResultCode);
                    rankingInfo.put("RankingInfo", sharecodeType);
                    rankingInfo.put("SystemTime", getTime);
                    if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
                        rankingInfo.put("GroupID", groupId);
                    }
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GameActivity.this.systemToGame(MessageBuilder.build(1003, rankingInfo));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
                    if (rankPending) {
                    }
                }
                // Polls again in 30 s only while the ranking is open. The Handler's return value
                // is stored so that message 1018 and onGameDestroy know a poll is queued.
                if (subGameOpen) {
                    rankPending = rankHandler.postDelayed(rankPoller, 30000L);
                }
            }
        }

        @Override
        public void onError(String errorString) {
            Logger.error("GetSmallGameInfoRequest response Error:\n" + errorString);
        }
    };

    private final GameSmallRankRequest.SmallRankCallback smallRankCallback = new GameSmallRankRequest.SmallRankCallback() {
        @Override
        public void onError(String errorString) {
            // In fish games an error while a poll is already queued returns at once, without
            // adding a second poll and without logging.
            if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
                if (smallRankPending) {
                    return;
                }
            }
            // Other errors retry after 3 s while the ranking is open.
            if (subGameOpen) {
                smallRankPending = smallRankHandler.postDelayed(smallRankPoller, 3000L);
            }
            Logger.error("GetSmallGameRankRequest response Error:\n" + errorString);
        }

        @Override
        public void onSuccess(int gameResultCode, String alertString, List<SmallGameRankData.SmallGameRankItem> rankingDatalist) {
            // Builds "rank|name|score|reward|updateTime|memberKey" entries joined by commas and
            // drops the trailing comma. For example, two rows give
            // "1|A|500|10|t1|11,2|B|400|5|t2|22".
            if (gameResultCode == 1 && rankingDatalist != null) {
                if (rankingDatalist.size() > 0) {
                    int length = rankingDatalist.size();
                    for (int i = 0; i < length; i++) {
                        rankingData += String.valueOf(rankingDatalist.get(i).rank) + "|";
                        rankingData += rankingDatalist.get(i).playerName + "|";
                        rankingData += String.valueOf(rankingDatalist.get(i).score) + "|";
                        rankingData += String.valueOf(rankingDatalist.get(i).reward) + "|";
                        rankingData += rankingDatalist.get(i).updateTime + "|";
                        rankingData += String.valueOf(rankingDatalist.get(i).memberKey);
                        rankingData += ",";
                    }
                    rankingData = rankingData.substring(0, rankingData.length() - 1);
                }
                if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
                    if (smallRankPending) {
                    }
                }
                // The next poll is queued before this reply is sent, 30 s out, and only while the
                // ranking is open.
                if (subGameOpen) {
                    smallRankPending = smallRankHandler.postDelayed(smallRankPoller, 30000L);
                }
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                sdf1.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                Long timeStamp = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_OFFSET));
                Date date = new Date();
                final String getTime = sdf1.format(date.getTime() - timeStamp);

                final JSONObject rankingInfo = new JSONObject();
                try {
                    rankingInfo.put("ResultCode", gameResultCode);
                    rankingInfo.put("RankingData", rankingData);
                    rankingInfo.put("SystemTime", getTime);
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GameActivity.this.systemToGame(MessageBuilder.build(1004, rankingInfo));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleared after sending because rankingData is a field that the next reply appends
                // to.
                rankingData = "";
            }
        }
    };

    private final PlayerPointsObserver.Listener pointsListener = new PlayerPointsObserver.Listener() {
        @Override
        public void onPlayerPoints(double point, double levelUpBank, double sixBank, double developmentBank, double directorBank) {
            // Stores the new credit, then sends it as PointType 2 rounded to two decimals.
            // Locale.US keeps a dot as the decimal mark so that parseDouble can read it back. For
            // example, 1234.567 becomes 1234.57.
            DataEntry valueCredit = GlobalModel.MemberFields.CREDIT;
            ModelHelper.setDouble(valueCredit, point);
            final JSONObject gamePoint = new JSONObject();
            try {
                gamePoint.put("PointType", 2);
                gamePoint.put("PointNum", Double.parseDouble(String.format(Locale.US, "%.02f", ModelHelper.getDouble(valueCredit))));
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.systemToGame(MessageBuilder.build(1001, gamePoint));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private final TitleDataRequest.TitleCallback titleCallback = new TitleDataRequest.TitleCallback() {
        @Override
        public void onError(String errorString) {
            // Retries every 3 s, with no limit, on error or on an empty array. onGameDestroy() removes
            // titlePoller from smallRankHandler.
            smallRankHandler.postDelayed(titlePoller, 3000L);
            Logger.error("GetTitleDataRequest response Error:\n" + errorString);
        }

        @Override
        public void onSuccess(final JSONArray resultArray) {
            // A non-empty array is forwarded as message 1013. An empty one retries in 3 s, like an
            // error does.
            if (resultArray.length() != 0) {
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.systemToGame(MessageBuilder.buildArray(1013, resultArray));
                    }
                });
            } else {
                smallRankHandler.postDelayed(titlePoller, 3000L);
                Logger.error("GetTitleDataRequest response length = 0");
            }
        }
    };

    private final CompositeMarqueeObserver.MarqueeListener marqueeListener = new CompositeMarqueeObserver.MarqueeListener() {
        @Override
        public void onMarquee(MarqueeManager.MarqueePlayData marqueePlayData) {
            // Synchronized on the activity, so marquee callbacks are handled one at a time.
            // Entries flagged as a finished battle game, or of type 3, are dropped.
            synchronized (GameActivity.this) {
                if (marqueePlayData.isBattleGamePlayedOver || marqueePlayData.type == 3)
                    return;
                final JSONObject marqueeInfo = new JSONObject();
                try {
                    marqueeInfo.put("MarqueesMsg", marqueePlayData.contentString);
                    marqueeInfo.put("MarqueesType", marqueePlayData.type);
                    marqueeInfo.put("MarqueesColor", marqueePlayData.color);
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GameActivity.this.systemToGame(MessageBuilder.build(1014, marqueeInfo));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Once the text has been sent to the game, the entry is marked played over through
                // MarqueeManager.
                MarqueeManager.IMarquee instance = marqueePlayData.marqueeInstance;
                if (instance != null) {
                    MarqueeManager.markPlayedOver(instance);
                }
            }
        }
    };

    private Runnable rankPoller = new Runnable() {
        @Override
        public void run() {
            // Uses the intent's activityId when it is positive and subGameActivityId otherwise,
            // and fish games replace both with the stored per-group id. For example, activityId 0
            // and subGameActivityId 55 request 55.
            int tmpActivityId = (activityId > 0) ? activityId : subGameActivityId;
            if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
                tmpActivityId = FishLobbyDataManager.getInstance().getActivityId(gameId, groupId);
            }
            requestRankingInfo(tmpActivityId);
        }
    };

    private Runnable smallRankPoller = new Runnable() {
        @Override
        public void run() {
            int tmpActivityId = (activityId > 0) ? activityId : subGameActivityId;
            if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
                tmpActivityId = FishLobbyDataManager.getInstance().getActivityId(gameId, groupId);
            }
            requestSmallGameRank(tmpActivityId);
        }
    };

    private Runnable titlePoller = new Runnable() {
        @Override
        public void run() {
            // Posted on smallRankHandler, which is where onGameDestroy() removes it.
            TitleDataRequest titleDataRequest = new TitleDataRequest(titleCallback);
            titleDataRequest.setParameter(gameId);
            titleDataRequest.send();
        }
    };

    /**
     * Created in onGameResume and released and nulled in onGamePause, so it exists only while the
     * game is resumed.
     */
    private MediaPlayer voicePlayer = null;
    private VoiceRecorder chatRecorder = null;
    /**
     * True from startVoiceRecording until stopRecordingCleanup or a time-limited finish clears it.
     * startVoiceRecording does nothing while it is set.
     */
    private boolean isRecording = false;
    /**
     * Set when stopRecordTask stops an active recording, and cleared by the finish callback and
     * cancelRecordTask.
     */
    private boolean recordingLimitHit = false;
    private AudioManager audioManager = null;

    private TiroDialog.TiroDialogListener webDialogListener = new TiroDialog.TiroDialogListener() {
        @Override
        public void onPageStarted() {
            // Skips showing the loading dialog once the activity is finishing.
            if (isFinishing()) return;
            showSystemProgress(getString(R.string.progress_message_loading), null);
        }

        @Override
        public void onClose() {
            webDialog.dismiss();
        }

        @Override
        public void onPageFinished() {
            hideSystemProgress();
        }
    };

    private Action<List<String>> permissionGrantListener = new Action<List<String>>() {
        // Granting takes no further action here.
        @Override
        public void onAction(List<String> permissions) {
        }
    };

    private Action<List<String>> permissionDeniedListener = new Action<List<String>>() {
        @Override
        public void onAction(List<String> permissions) {
            // Only a permanent denial shows the dialog whose right button opens the app settings;
            // a plain denial does nothing.
            if (AndPermission.hasAlwaysDeniedPermission(GameActivity.this, permissions))
                showGameDialog(getString(R.string.permission_dialog_audio), DialogType.ALWAYS_DENIED);
        }
    };

    private Runnable stopRecordTask = new Runnable() {
        @Override
        public void run() {
            // Removes any other queued copy of itself before acting, so it runs once.
            mainHandler.removeCallbacks(stopRecordTask);
            if (isRecording) {
                recordingLimitHit = true;
                // The recorder may throw IllegalStateException when stopped in the wrong state.
                // The exception is logged and the flags stay as they are.
                try {
                    chatRecorder.stopRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Runnable cancelRecordTask = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(cancelRecordTask);
            // Cancels the recorder and clears the limit flag, so the next recording starts from a
            // clean state.
            chatRecorder.cancelRecording();
            if (recordingLimitHit)
                recordingLimitHit = false;
        }
    };

    private VoiceRecorder.VoiceRecordListener recordListener = new VoiceRecorder.VoiceRecordListener() {
        @Override
        public void onRecordCancelled() {
            // A cancelled recording is reported to the game as an empty voice result with code 0.
            final JSONObject errorData = MessageBuilder.voiceResult("", 0, 0);
            GameActivity.this.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GameActivity.this.systemToGame(MessageBuilder.build(1011, errorData));
                }
            });
        }

        @Override
        public void onRecordFinished(boolean abort) {
            recordingLimitHit = false;
            // Abort marks a finish caused by the time limit. Only then is isRecording cleared
            // here; a normal finish leaves it for stopRecordingCleanup.
            if (abort) {
                Logger.info("audio recorder - time limit.");
                isRecording = false;
            }

            // The file path and duration are read on the callback's thread, and the upload is
            // posted to the main thread.
            File voiceFile = chatRecorder.getRecordedFile();
            if (voiceFile != null) {
                final String currFile = voiceFile.getPath();
                try {
                    final String sDuration = VoiceRecorder.readDuration(voiceFile);
                    if (currFile.length() > 0) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                long duration;
                                if (sDuration != null) {
                                    // The recorded duration is in milliseconds and becomes whole
                                    // seconds. Zero or unknown becomes 1, so "2500" gives 2 and
                                    // "800" gives 1.
                                    duration = Long.parseLong(sDuration) / 1000L;
                                    Logger.info("recorder time: " + duration);
                                } else {
                                    duration = 0L;
                                }
                                long recordDuration = duration <= 0L ? 1L : duration;
                                ChatMessage.ChatStyle style = ChatMessage.ChatStyle.VOICE;
                                UploadBodyParser.Info currIcon = new UploadBodyParser.Info();
                                currIcon.localPath = currFile;
                                currIcon.duration = recordDuration;
                                currIcon.styleName = style.toString();
                                sendChatMessage(currIcon, style);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onRecordStart() {
        }
    };

    private ChatPictureSender.ChatPictureListener chatSendListener = new ChatPictureSender.ChatPictureListener() {
        @Override
        public void onComplete(ChatMessage.ChatStyle style, String imagePath, String url, String thumbUrl, long duration) {
            // The upload info parsed from imagePath names the local files, which are deleted once
            // the upload is done. The full URL and duration then go to the game as code 1.
            UploadBodyParser.Info currIcon = UploadBodyParser.parse(imagePath);

            CaptureActivity.removeFile(currIcon.localPath);
            CaptureActivity.removeFile(currIcon.thumbLocalPath);

            final JSONObject voiceData = MessageBuilder.voiceResult(WebsiteFacade.getInstance().getUrl(2) + url, 1, (int) currIcon.duration);
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GameActivity.this.systemToGame(MessageBuilder.build(1011, voiceData));
                }
            });
        }

        @Override
        public void onError(ChatMessage.ChatStyle index, String imagePath, int errorId, String errorMessage) {
            // Any upload error is reported to the game as an empty voice result with code 2.
            final JSONObject errorData = MessageBuilder.voiceResult("", 2, 0);
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GameActivity.this.systemToGame(MessageBuilder.build(1011, errorData));
                }
            });
        }

        @Override
        public void onProgress(ChatMessage.ChatStyle style, String imagePath, int progressValue) {
        }
    };

    private GetTreasureDataRequest.TreasureCallback treasureListener = new GetTreasureDataRequest.TreasureCallback() {
        @Override
        public void onError(String errorString) {
            Logger.report("receive get treasure data error",
                    "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "Error:" + errorString);
        }

        @Override
        public void onSuccess(TreasureData.Result result) {
            // Only result code 1 is forwarded, keeping items with state 1 that belong to this
            // game. An empty array is still sent as message 6.
            if (result.resultCode == 1) {
                final JSONArray treasureArray = new JSONArray();
                for (TreasureData.Item item : result.items) {
                    if (item.state == 1 && item.gameId == getGameId()) {
                        treasureArray.put(item.toJson());
                    }
                }
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.systemToGame(MessageBuilder.buildArray(6, treasureArray));
                    }
                });
            }
        }
    };

    private GetFloatButtonInfoRequest.FloatButtonInfoListener floatButtonCallback = new GetFloatButtonInfoRequest.FloatButtonInfoListener() {
        private void clearFloatButton() {
            floatButton.remove();
            floatButton = null;
        }

        private void showFloatButton(FloatButtonInfoParser.FloatButtonData floatButtonData) {
            // The first result builds the button with the per-game size from FloatButtonSizes.
            // Later results only swap its items, and both paths show it.
            if (floatButton == null) {
                Pair pair = FloatButtonSizes.getSize(gameId, 0);
                floatButton = new GameFloatButton.FloatButtonBuilder().setGameId(gameId).setItems(floatButtonData.buttons)
                        .setSize((Integer) pair.first, (Integer) pair.second).build(GameActivity.this);
                floatButton.setListener(floatButtonListener);
            } else {
                floatButton.updateItems(floatButtonData.buttons);
            }
            floatButton.show();
        }

        private void removeFloatButton() {
            floatButton.remove();
            floatButton = null;
        }

        private void onImageLoaded(FloatButtonInfoParser.FloatButtonData floatButtonData) {
            runOnUiThread(() -> showFloatButton(floatButtonData));
        }

        @Override
        public void onError(String errorstr) {
            // An error removes an existing button on the UI thread, and does nothing when no
            // button exists.
            if (floatButton != null) {
                runOnUiThread(() -> clearFloatButton());
            }
        }

        @Override
        public void onResult(FloatButtonInfoParser.FloatButtonData floatButtonData) {
            // A result of 1 with buttons waits until Glide has loaded the first button's image
            // before showing. Any other result removes an existing button.
            if (floatButtonData.resultCode == 1 && !floatButtonData.buttons.isEmpty()) {
                loadImageThen(floatButtonData.buttons.get(0).imageUrl, () -> onImageLoaded(floatButtonData));
            } else if (floatButton != null) {
                runOnUiThread(() -> removeFloatButton());
            }
        }
    };

    GameFloatButton.FloatButtonListener floatButtonListener = new GameFloatButton.FloatButtonListener() {
        @Override
        public void onClick() {
            // A positive pending selection for this same game and group shows an already-in-game
            // message and clears the selection. A different game sends message 10, an exit
            // request, to the game and keeps the selection so that startActivity can pass it on as
            // extras.
            GameSelection selection = GameSelection.INSTANCE;
            if (selection.getGameId() > 0) {
                if (selection.getGameId() == gameId && selection.getGroupId() == groupId) {
                    showGameDialog(getString(R.string.op_live_already_in_game), DialogType.MESSAGE);
                    selection.setGameId(0);
                    selection.setGroupId(0);
                } else {
                    final JSONObject exitData = MessageBuilder.exitData("", false);
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GameActivity.this.systemToGame(MessageBuilder.build(10, exitData));
                        }
                    });
                }
            }
        }
    };

    FloatDialog.FloatDialogListener bustDialogListener = new FloatDialog.FloatDialogListener() {
        @Override
        public void onClick() {
            // A tap on the float dialog opens the back menu with id 1013.
            backController.show(1013);
        }
    };

    public Runnable floatButtonPoller = new Runnable() {
        @Override
        public void run() {
            // Stops the loop once the activity is finishing; otherwise it re-posts itself every 30
            // s. onGameDestroy() removes it as well.
            if (isFinishing()) {
                floatPollHandler.removeCallbacks(floatButtonPoller);
                return;
            }
            // Each run asks for the button info of the current game and group, then queues the
            // next run 30 s later. Message 1017 starts the loop when no button exists.
            GetFloatButtonInfoRequest floatButtonInfoRequest = new GetFloatButtonInfoRequest(floatButtonCallback);
            floatButtonInfoRequest.setParameter(String.valueOf(gameId), String.valueOf(groupId));
            floatButtonInfoRequest.send();
            floatPollHandler.postDelayed(floatButtonPoller, 30000L);
        }
    };

    private void addMarqueeObserver() {
        // This is set before the facade check, so onGameResume() re-adds the observer even if this call found
        // no facade.
        inForeground = true;
        try {
            // Registers with WebsiteFacade only when the facade exists, and a RemoteException is
            // logged and ignored.
            WebsiteFacade instance = WebsiteFacade.getInstance();
            if (instance != null) {
                instance.addObserver(marqueeObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void addNativeObserver(NativeObserver observer) {
        try {
            WebsiteFacade instance = WebsiteFacade.getInstance();
            // A missing facade or a null observer is skipped.
            if (instance != null && observer != null) {
                instance.addObserver(observer);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void addPlayerPointsObserver() {
        try {
            WebsiteFacade instance = WebsiteFacade.getInstance();
            // Registers only the first time, so repeated 1001 messages from the game do not add
            // the points observer again.
            if (instance != null && needsObserverRegister) {
                instance.addObserver(pointsObserver);
                needsObserverRegister = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void requestRankingInfo(int activityId) {
        // The reply goes to rankingCallback, which forwards message 1003 and keeps the 30 s
        // polling alive.
        GameInfoRequest rankRequest = new GameInfoRequest(rankingCallback);
        rankRequest.setParameter(activityId, gameId, groupId);
        rankRequest.send();
    }

    private void requestSmallGameRank(int activityId) {
        // The reply goes to smallRankCallback, which forwards message 1004 and keeps polling.
        GameSmallRankRequest rankRequest = new GameSmallRankRequest(smallRankCallback);
        rankRequest.setParameter(activityId);
        rankRequest.send();
    }

    private void setSpeakerMode(boolean isSpeaker) {
        // true selects normal mode with the speakerphone on, and false selects in-call mode with
        // it off. Every caller here passes true.
        if (isSpeaker)
            audioManager.setMode(AudioManager.MODE_NORMAL);
        else
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(isSpeaker);
    }

    private void showConnectingProgress() {
        try {
            // Goes through getDialogResponse with id -1, so it shares the main-thread path of game
            // dialog requests: it updates the text of an open loading dialog or opens a new one.
            JSONObject message = new JSONObject();
            message.put("title", getString(R.string.progress_message_connecting));
            getDialogResponse(DialogAction.PROGRESS_OPEN, -1, message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog(DialogInfo dialogInfo) {
        // Dismisses any previous loading dialog before adding a new one, so at most one is
        // attached under the "progressFragment" tag.
        if (progressFragment != null) {
            progressFragment.dismissAllowingStateLoss();
            progressFragment = null;
        }
        progressFragment = LoadingDialogFragment.newInstance(dialogInfo.title, ScreenScale.getScale());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(progressFragment, "progressFragment");
        transaction.commit();
    }

    @SuppressLint({"CheckResult"})
    private void uploadScreenshot(GameScreenshot gameScreenshot) {
        // Captures the GL frame, saves it as a JPEG on the io scheduler, uploads it to the
        // hall-of-fame endpoint and logs the result. A null bitmap, a failed save or a failed
        // upload ends in logUploadError.
        Observable.create(emitter -> captureScreen(emitter)).subscribeOn(Schedulers.io()).map(bitmap -> saveScreenshotFile((Bitmap) bitmap))
                .flatMap(path -> uploadHallOfFame(gameScreenshot, path)).observeOn(Schedulers.io())
                .doOnSubscribe(disposable -> logScreenshotStart(disposable))
                .subscribe(result -> logScreenshotResult(result), error -> logUploadError(error));
    }

    private void sendChatMessage(UploadBodyParser.Info currIcon, ChatMessage.ChatStyle index) {
        ChatPictureSender sender = new ChatPictureSender(currIcon, index);
        sender.setListener(chatSendListener);
        sender.send();
    }

    private void exitGame() {
        // Logs the exit event, clears IN_GAME, stops the native game and finishes with a fade
        // transition.
        FirebaseAnalyticsHelper.logGameEvent("\u96e2\u958b\u904a\u6232", gameId, groupId, "Game_Exit");
        // IN_GAME is cleared here as well as in onGameDestroy().
        ModelHelper.setBoolean(GlobalModel.GameFields.IN_GAME, false);
        stopGame();
        finish();
        overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
    }

    private int getLoadingTimeout() {
        // Reads "08GameLoadingTime" in milliseconds from the "rd_parameter" remote config JSON. A
        // missing, invalid or incomplete config falls back to 15000. For example,
        // {"08GameLoadingTime":20000} gives 20000.
        String rdParameterString = RemoteConfig.getString("rd_parameter", "");
        try {
            return new JSONObject(rdParameterString).getInt("08GameLoadingTime");
        } catch (JSONException e) {
            e.printStackTrace();
            // default 15 seconds.
            return 15 * 1000;
        }
    }

    // Loads the image first and runs the action once it is ready.
    private void loadImageThen(String url, Runnable onLoaded) {
        // Loads into a CustomTarget, so the drawable is not shown anywhere; the load only warms
        // the image before the button appears. Only onResourceReady runs the action, so a failed
        // load leaves the button unchanged.
        Glide.with(this).load(url).into(new CustomTarget<Drawable>() {
            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            @Override
            public void onResourceReady(@NonNull Drawable drawable, Transition<? super Drawable> transition) {
                onLoaded.run();
            }
        });
    }

    private void initChatView() {
        // An empty RelativeLayout is added to the first child of the content view as the host for
        // the recorder's views, then the AudioManager used by setSpeakerMode is fetched.
        RelativeLayout chatView = new RelativeLayout(this);
        ((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0)).addView(chatView);
        chatRecorder = new VoiceRecorder(this, chatView, ScreenScale.getScale(), 2);
        chatRecorder.setListener(recordListener);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private boolean isLoadingCheckEnabled() {
        String rdParameterString = RemoteConfig.getString("rd_parameter", "");
        try {
            // A missing or invalid config leaves the loading watchdog enabled.
            return new JSONObject(rdParameterString).getBoolean("is08GameLoadingCheck");
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
    }

    private boolean shouldTakeScreenshot(GameScreenshot gameScreenshot) {
        // Uploads only while resumed, when both thresholds are set (not -1), the bet and win rate
        // reach them, the group is not 22 and the game is of type 1. For example, thresholds 100
        // and 50 with bet 200, win rate 60 and group 5 in a type-1 game pass.
        int uploadBet = ModelHelper.getInt(GlobalModel.ScreenshotFields.UPLOAD_BET);
        int uploadWinRate = ModelHelper.getInt(GlobalModel.ScreenshotFields.UPLOAD_WIN_RATE);
        boolean notRandomGroup = groupId != 22;
        boolean slotGame = GameIconMapping.getType(gameId) == 1;
        return resumed && uploadBet != -1 && uploadWinRate != -1 &&
                gameScreenshot.bet >= uploadBet && gameScreenshot.winRate >= uploadWinRate &&
                notRandomGroup && slotGame;
    }

    private boolean isScreenshotEnabled() {
        String rdParameterString = RemoteConfig.getString("rd_parameter", "");
        try {
            // A missing or invalid config leaves screenshots enabled.
            return new JSONObject(rdParameterString).getBoolean("isScreenshotEnable");
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
    }

    private static void emitCapturedBitmap(ObservableEmitter<Object> emitter, Bitmap bitmap) {
        // A captured bitmap is emitted and the stream completed. A null bitmap is reported and
        // turns into an error, which ends the upload chain.
        if (bitmap != null) {
            emitter.onNext(bitmap);
            emitter.onComplete();
        } else {
            Logger.report("UploadGameScreenError", "memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + ", captureGlSurfaceView bitmap is null");
            emitter.onError(new Throwable("captureGlSurfaceView bitmap is null"));
        }
    }

    private static String saveScreenshotFile(Bitmap bitmap) throws Exception {
        DataEntry memberId = GlobalModel.MemberFields.MEMBER_ID;
        // Saves into "ScreenShot" under a name of the member id, an underscore and the current
        // milliseconds, so repeated shots do not share a name.
        String path = BitmapUtils.saveBitmap(bitmap, "ScreenShot", ModelHelper.getInt(memberId) + "_" + System.currentTimeMillis() + ".jpg");
        if (path == null) {
            Logger.report("UploadGameScreenError", "memberid: " + ModelHelper.getInt(memberId) + ", path is null");
            throw new Exception("path is null");
        }
        return path;
    }

    private static ObservableSource<ImageUploader.UploadResult> uploadHallOfFame(GameScreenshot gameScreenshot, String path) throws Exception {
        // Posts the saved file with the screenshot fields to the hall-of-fame log endpoint under
        // the site URL at index 1.
        return ImageUploader.upload(WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/UploadHallOfFameLog.ashx", path, gameScreenshot.toParams());
    }

    private static void logScreenshotStart(Disposable disposable) throws Exception {
        Logger.debug("doScreenshot start");
    }

    private static void logScreenshotResult(ImageUploader.UploadResult result) throws Exception {
        if (result.isSuccess()) {
            Logger.debug("doScreenshot : success");
        }
    }

    private void handleScreenshotRequest(String json) {
        // seatID, bet, winlose and winRate are all required. A missing key throws JSONException
        // before any upload starts.
        JSONObject jsonData = MessageBuilder.parse(json);
        try {
            GameScreenshot gameScreenshot = new GameScreenshot(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID), gameId, groupId,
                    jsonData.getInt("seatID"), jsonData.getInt("bet"), jsonData.getInt("winlose"), jsonData.getInt("winRate"));
            boolean isDoScreenShot = shouldTakeScreenshot(gameScreenshot);
            Logger.debug("isDoScreenShot :" + isDoScreenShot);
            if (isDoScreenShot)
                uploadScreenshot(gameScreenshot);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void playVoiceFile(final String data) {
        // MediaPlayer accepts a new data source only after reset. The player exists only between
        // onGameResume() and onGamePause().
        voicePlayer.reset();
        setSpeakerMode(true);
        BitmapUtils.downloadFile(data, new Response.Listener<File>() {
            @Override
            public void onResponse(File response) {
                FileInputStream stream = null;
                try {
                    FileInputStream fis = new FileInputStream(response.getPath());
                    stream = fis;
                    // Playback start is reported as state 0 and completion as state 1. On
                    // completion the player is reset and the stream closed.
                    voicePlayer.setDataSource(fis.getFD());
                    voicePlayer.prepare();
                    voicePlayer.start();
                    final JSONObject startPlay = MessageBuilder.playState(0);
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GameActivity.this.systemToGame(MessageBuilder.build(1012, startPlay));
                        }
                    });
                    voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            final JSONObject endPlay = MessageBuilder.playState(1);
                            runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    GameActivity.this.systemToGame(MessageBuilder.build(1012, endPlay));
                                }
                            });
                            voicePlayer.reset();
                            setSpeakerMode(true);
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.warn("Voice Play Error! - \n" + e.toString());
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    final JSONObject endPlay = MessageBuilder.playState(1);
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GameActivity.this.systemToGame(MessageBuilder.build(1012, endPlay));
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed download also reports state 1 to the game.
                Logger.error("FileRequest got an error with url: " + data);
                final JSONObject endPlay = MessageBuilder.playState(1);
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.systemToGame(MessageBuilder.build(1012, endPlay));
                    }
                });
            }
        });
    }

    private void dismissProgressDialogs() {
        // Dismisses both the loading dialog and the current common dialog, in response to
        // DIALOG_DISMISS.
        if (progressFragment != null) {
            progressFragment.dismissAllowingStateLoss();
            progressFragment = null;
        }
        if (commonDialog != null)
            commonDialog.dismiss();
    }

    private void removeMarqueeObserver() {
        try {
            WebsiteFacade instance = WebsiteFacade.getInstance();
            // A missing facade skips removal, and a RemoteException is logged.
            if (instance != null) {
                instance.removeObserver(marqueeObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void removeNativeObserver(NativeObserver observer) {
        try {
            WebsiteFacade instance = WebsiteFacade.getInstance();
            if (instance != null) {
                instance.removeObserver(observer);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void removePlayerPointsObserver() {
        try {
            WebsiteFacade instance = WebsiteFacade.getInstance();
            if (instance != null) {
                instance.removeObserver(pointsObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void requestRecordPermission() {
        // Before Android M runtime permissions do not exist, so recording starts at once. From M
        // on, a granted permission also starts recording.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != 0) {
                // Without the permission the game is first told that recording did not start (code
                // 0), then the request is made. A rationale callback stores the executor so that
                // the dialog's right button can resume the request.
                final JSONObject errorData = MessageBuilder.voiceResult("", 0, 0);
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.systemToGame(MessageBuilder.build(1011, errorData));
                    }
                });

                AndPermission.with(this).runtime().permission("android.permission.RECORD_AUDIO")
                        .rationale(new Rationale<List<String>>() {
                            @Override
                            public void showRationale(Context context, List<String> permissions, RequestExecutor executor) {
                                permissionRequest = executor;
                                showGameDialog(getString(R.string.permission_dialog_audio), DialogType.SHOW_RATIONALE);
                            }
                        })
                        .onGranted(permissionGrantListener)
                        .onDenied(permissionDeniedListener)
                        .start();
            } else {
                startVoiceRecording();
            }
        } else {
            startVoiceRecording();
        }
    }

    private void showGameDialog(String message, DialogType type) {
        // dialogType is stored before the dialog is built, because commonDialogListener reads it
        // when a button is pressed.
        dialogType = type;
        commonDialog = new CommonDialog(this, CommonDialog.Style.SINGLE, ScreenScale.getScale());
        commonDialog.setTitleHtml(message);
        switch (dialogType) {
            case MESSAGE:
            case GAME_MAINTAIN:
                commonDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                commonDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                break;
            case BANK_MESSAGE:
            case SHOW_RATIONALE:
            case ALWAYS_DENIED:
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_authorized, R.drawable.common_btn_yell);
                break;
            default:
                break;
        }
        commonDialog.setListener(commonDialogListener);
        commonDialog.show();
    }

    // type 0: novice egg page, type 1: card welfare page
    private void showActivityPage(int type) {
        // Built once and reused until closeGameDescriptionDialog drops it.
        if (activityDialog == null) {
            activityDialog = new ActivityDialog(this, ActivityDialog.Style.WEB_VIEW_WINDOWS, ScreenScale.getScale());
            activityDialog.setListener(activityDialogListener);
        }
        String baseUrl = WebsiteFacade.getInstance().getUrl(0);
        // Only types 0 and 1 load a page; any other type shows the dialog with whatever it held
        // before.
        if (type != 0) {
            if (type == 1) {
                activityDialog.setTitleText(getString(R.string.transferInfo_cardWelfare));
                activityDialog.loadInfoUrl("https://static.gamesite.example/mobile/Explanation/CardWelfare.html?plat=app&page=2");
            }
        } else {
            String url = baseUrl + "/MVC/DynamicPages/MobileApp/Novice/NoviceEgg";
            activityDialog.setTitleText(getString(R.string.transferInfo_noviceEgg));
            activityDialog.loadInfoUrl(url);
        }
        activityDialog.show();
    }

    private void updatePlayTimer(MaintainGame maintainGame, int type) {
        // Same countdown arithmetic as the maintenance-end branch of the receiver: gameCountDown
        // seconds times 1000 plus gameStartTime, measured against the TIME_STAMP server time.
        long endTimeStamp = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
        long duration = maintainGame.gameCountDown * 1000 + maintainGame.gameStartTime;
        playTimer.setMaintainType(type);
        playTimer.initTimes(endTimeStamp, duration);
        playTimer.setListener(null);
        playTimer.refreshCountdown();
    }

    private void showWebDialog() {
        // The dialog gets orientation 2 in landscape and 1 otherwise, and loads the teaching page
        // for this game id.
        int orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
        String url = "https://static.gamesite.example/Teaching/MicroGame/" + gameId + "/App.html";
        if (webDialog != null) {
            webDialog.dismiss();
        }
        webDialog = new TiroDialog(this, ScreenScale.getScale(), R.style.WebViewDialogStyle, orientation);
        webDialog.setTitleText(getString(R.string.battle_subgame_directions_title));
        webDialog.loadUrl(url);
        webDialog.setListener(webDialogListener);
        webDialog.show();
        webDialog.setCanceledOnTouchOutside(true);
    }

    private void startVoiceRecording() {
        // Playback is stopped before recording. The flag is set, any queued stopRecordTask is
        // removed, and one new copy is posted.
        if (!isRecording) {
            stopVoicePlayback();
            isRecording = true;
            mainHandler.removeCallbacks(stopRecordTask);
            mainHandler.post(stopRecordTask);
        }
    }

    private void stopVoicePlayback() {
        // Resets the player and reports state 1, so the game shows playback as stopped even when
        // nothing was playing.
        voicePlayer.reset();
        final JSONObject playResult = MessageBuilder.playState(1);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GameActivity.this.systemToGame(MessageBuilder.build(1012, playResult));
            }
        });
        setSpeakerMode(true);
    }

    private void stopRecordingCleanup() {
        // Clears the recording flag, drops both queued recording tasks, and posts one cancel so
        // that it runs on the main thread.
        isRecording = false;
        mainHandler.removeCallbacks(stopRecordTask);
        mainHandler.removeCallbacks(cancelRecordTask);
        mainHandler.post(cancelRecordTask);
    }

    // Stores the value reported by the game for the games that keep their own setting.
    @Override
    protected void onGameValue(int value) {
        super.onGameValue(value);
        // Game 1202 writes its value into both its own field and the 1210 field; the other listed
        // games write only their own.
        switch (gameId) {
            case 1009:
                ModelHelper.setInt(GlobalModel.MemberFields.GAME_1009_VALUE, value);
                break;
            case 1013:
                ModelHelper.setInt(GlobalModel.MemberFields.GAME_1013_VALUE, value);
                break;
            case 1193:
                ModelHelper.setInt(GlobalModel.MemberFields.GAME_1193_VALUE, value);
                break;
            case 1202:
                ModelHelper.setInt(GlobalModel.MemberFields.GAME_1202_VALUE, value);
                ModelHelper.setInt(GlobalModel.MemberFields.GAME_1210_VALUE, value);
                break;
            case 1210:
                ModelHelper.setInt(GlobalModel.MemberFields.GAME_1210_VALUE, value);
                break;
            case 1234:
                ModelHelper.setInt(GlobalModel.MemberFields.GAME_1234_VALUE, value);
                break;
            default:
                break;
        }
    }

    public void closeGameDescriptionDialog() {
        // Drops the reference after dismissing, so showActivityPage builds a new dialog next time.
        if (activityDialog != null) {
            activityDialog.dismiss();
            activityDialog = null;
        }
    }

    public void forceFinish() {
        // Setting exiting before finishGame blocks any navigation that arrives while the game
        // shuts down.
        exiting = true;
        finishGame();
    }

    // Handles the messages sent by the game.
    public void gameToSystem(final String message) {
        // The id selects the handler. Handlers that touch views post to mainHandler, and replies
        // to the game go through runOnGLThread; case 7 calls systemToGame directly.
        int messageId = MessageBuilder.getMessageId(message);
        switch (messageId) {
            case 1: {
                JSONObject pageIndex = MessageBuilder.parse(message);
                if (pageIndex != null) {
                    try {
                        // PageIndex 0, 2 to 6, 8 and 10 reach startActivity with sub page 0 and
                        // the ExitGame flag. 7 opens card welfare or novice egg, 9 with PageType 2
                        // opens the help page, and 11 passes its PageType as the sub page. Other
                        // values are ignored.
                        int currentPage = pageIndex.getInt("PageIndex");
                        if (currentPage != 0) {
                            switch (currentPage) {
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 8:
                                case 10:
                                    break;
                                case 7: {
                                    // PageType 0 opens the novice egg page and 1 the card welfare
                                    // page; any other type does nothing.
                                    int pageType = pageIndex.getInt("PageType");
                                    if (pageType != 0) {
                                        if (pageType != 1) {
                                            return;
                                        }
                                        mainHandler.post(() -> showCardWelfare());
                                        return;
                                    }
                                    mainHandler.post(() -> showNoviceEgg());
                                    return;
                                }
                                case 9: {
                                    if (pageIndex.getInt("PageType") != 2) {
                                        return;
                                    }
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showWebDialog();
                                        }
                                    });
                                    return;
                                }
                                case 11: {
                                    boolean closeActivity = pageIndex.getBoolean("ExitGame");
                                    startActivity(currentPage, pageIndex.getInt("PageType"), closeActivity);
                                    return;
                                }
                                default:
                                    return;
                            }
                        }
                        startActivity(currentPage, 0, pageIndex.getBoolean("ExitGame"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 3: {
                final JSONObject gameFlagInfo = new JSONObject();
                try {
                    int gameFlag = 0;
                    // Reads the game flag of the menu item for this game and group, defaulting to
                    // 0. The flag and the two features derived from it are sent back as message 2.
                    GameMenuItem item = GameMenuManager.getInstance().getItem(gameId, groupId);
                    if (item != null) {
                        gameFlag = item.gameFlag;
                    }
                    gameFlagInfo.put("NormalExtraGift", GameFlagHelper.hasNormalExtraGift(gameFlag));
                    gameFlagInfo.put("CollectSystem", GameFlagHelper.hasCollectSystem(gameFlag));
                    gameFlagInfo.put("GameFlag", gameFlag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.systemToGame(MessageBuilder.build(2, gameFlagInfo));
                    }
                });
                break;
            }
            case 4: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        // A new seat description restarts polling at once: queued polls are
                        // removed, the retry count is reset and a poll is posted.
                        seatInfo = object.getString("SeatInfo");
                        mainHandler.removeCallbacks(seatStatusPoller);
                        seatStatusRetryCount = 0;
                        mainHandler.post(seatStatusPoller);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 5: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        // Only StopEvent 4 stops seat polling; other events leave it running.
                        if (object.getInt("StopEvent") != 4) {
                            break;
                        }
                        mainHandler.removeCallbacks(seatStatusPoller);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 6: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        // A non-empty game log is reported together with the member id.
                        String gameLog = object.getString("GameLog");
                        if (gameLog != null && gameLog.length() > 0) {
                            Logger.report("GameLog",
                                    "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " Log: " + gameLog);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 7: {
                JSONObject cardInfo = new JSONObject();
                try {
                    int cardGameId = CardInfoProvider.getInstance().gameId;
                    int cardGroupId = CardInfoProvider.getInstance().groupId;
                    String cardName = CardInfoProvider.getInstance().cardName;
                    int cardPrice = CardInfoProvider.getInstance().cardPrice;
                    String cardExterior = CardInfoProvider.getInstance().cardExterior;
                    String cardBackground = CardInfoProvider.getInstance().cardBackground;
                    String cardDescription = CardInfoProvider.getInstance().cardInfo;
                    String cardMatchGuide = CardInfoProvider.getInstance().cardMatchGuide;
                    String webCardExterior = CardInfoProvider.getInstance().webCardExterior;
                    String webCardBackground = CardInfoProvider.getInstance().webCardBackground;
                    cardInfo.put("GameId", cardGameId);
                    cardInfo.put("GroupId", cardGroupId);
                    cardInfo.put("CardName", cardName);
                    cardInfo.put("CardPrice", cardPrice);
                    cardInfo.put("CardExterior", cardExterior);
                    cardInfo.put("CardBackground", cardBackground);
                    cardInfo.put("CardInfo", cardDescription);
                    cardInfo.put("CardMatchGuide", cardMatchGuide);
                    cardInfo.put("WebCardExterior", webCardExterior);
                    cardInfo.put("WebCardBackground", webCardBackground);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent straight from the calling thread, unlike the replies that go through
                // runOnGLThread.
                systemToGame(MessageBuilder.build(4, cardInfo));
                break;
            }
            case 8:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The recharge check is sent from the main thread.
                        new CheckRechargeRequest(checkRechargeListener).send();
                    }
                });
                break;
            case 10: {
                JSONObject object = MessageBuilder.parse(message);
                try {
                    // Both keys are required. The page opens with exitGame true, so the game
                    // closes. FROM_GM_PAGE stops onGameResume() from delivering a pending item.
                    int gmConnectFail = object.getInt("GMConnectFail");
                    int pageIndex = object.getInt("PageIndex");
                    ModelHelper.setInt(GlobalModel.MemberFields.GM_CONNECT_FAIL, gmConnectFail);
                    ModelHelper.setBoolean(GlobalModel.ItemFields.FROM_GM_PAGE, true);
                    // Opens the page and exits the game.
                    startActivity(pageIndex, -1, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 11:
                // The treasure reply goes to treasureListener, which sends message 6.
                new GetTreasureDataRequest(treasureListener).send();
                break;
            case 13: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        String bet = "";
                        int itemGameId = object.getInt("GameID");
                        // Records the pending item's game and group and overwrites this activity's
                        // groupId. The bet is Requirement for type-1 games, Rate for types 3 and
                        // 4, and empty for any other type.
                        groupId = object.getInt("GroupID");
                        String requirement = object.getString("Requirement");
                        String rate = object.getString("Rate");
                        int type = GameIconMapping.getType(itemGameId);
                        if (type == 1) {
                            bet = requirement;
                        } else if (type == 3 || type == 4) {
                            bet = rate;
                        }
                        ModelHelper.setInt(GlobalModel.MemberFields.GAME_ID, itemGameId);
                        ModelHelper.setInt(GlobalModel.MemberFields.GROUP_ID, groupId);
                        ModelHelper.setString(GlobalModel.ItemFields.ITEM_BET, bet);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 14: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        boolean resultCode = object.getBoolean("resultCode");
                        // ItemId must be present even though its value is unused, because a
                        // missing key throws and leaves the item fields untouched.
                        object.getString("ItemId");
                        // Success marks the item used. Failure clears every pending-item field, so
                        // onGameResume and loadFin do not deliver it again.
                        if (resultCode) {
                            ModelHelper.setBoolean(GlobalModel.ItemFields.ITEM_USED, true);
                        } else {
                            ModelHelper.setString(GlobalModel.ItemFields.ITEM_ID, "");
                            ModelHelper.setInt(GlobalModel.ItemFields.ITEM_TYPE, 0);
                            ModelHelper.setString(GlobalModel.ItemFields.ITEM_NAME, "");
                            ModelHelper.setInt(GlobalModel.ItemFields.ITEM_GAME_ID, 0);
                            ModelHelper.setInt(GlobalModel.ItemFields.ITEM_GROUP_ID, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 15: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    FirebaseAnalyticsHelper.logEventObject(object);
                }
                break;
            }
            case 16:
                if (isScreenshotEnabled()) {
                    // Runs on the UI thread and only while the remote config allows screenshots.
                    runOnUiThread(() -> handleScreenshotRequest(message));
                }
                break;
            case 17: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        // Any non-zero Result clears the pending game selection.
                        if (object.getInt("Result") != 0) {
                            GameSelection selection = GameSelection.INSTANCE;
                            selection.setGameId(0);
                            selection.setGroupId(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1000: {
                JSONObject reportData = new JSONObject();
                // Each message 1000 schedules another repeating battery report, the first at once
                // and then every 30 s.
                sessionTimer.schedule(new BatteryReportTask(this, reportData), 0L, 30000L);
                break;
            }
            case 1001: {
                final JSONObject credit = MessageBuilder.parse(message);
                if (credit != null) {
                    try {
                        // Only PointType "2" is answered. The model's credit is sent rounded to
                        // two decimals, and the points observer is registered so that later
                        // changes are pushed.
                        if (credit.getString("PointType").equals("2")) {
                            credit.put("PointType", 2);
                            credit.put("PointNum", Double.parseDouble(String.format(Locale.US, "%.02f",
                                    ModelHelper.getDouble(GlobalModel.MemberFields.CREDIT))));
                            runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    GameActivity.this.systemToGame(MessageBuilder.build(1001, credit));
                                }
                            });
                            addPlayerPointsObserver();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1002:
                // Table info is sent only when the intent carries "entry_point". ContinuePoint is
                // always -1 and BeanExchangeRate 100.
                if (getIntent().getIntExtra("entry_point", -1) != -1) {
                    bigBlinds = getIntent().getIntExtra("big_blinds", -1);
                    smallBlinds = getIntent().getIntExtra("small_blinds", -1);
                    entryPoint = getIntent().getIntExtra("entry_point", -1);
                    fee = getIntent().getIntExtra("fee", -1);
                    activityId = getIntent().getIntExtra("activity_id", -1);
                    final JSONObject tableInfo = new JSONObject();
                    try {
                        tableInfo.put("Bet", smallBlinds + "/" + bigBlinds);
                        tableInfo.put("BringPoint", entryPoint);
                        tableInfo.put("Service", fee);
                        tableInfo.put("ContinuePoint", -1);
                        tableInfo.put("BeanExchangeRate", 100);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GameActivity.this.systemToGame(MessageBuilder.build(1002, tableInfo));
                        }
                    });
                    // The && binds first, so OpenState 1 is sent when the intent's activity is
                    // positive and not ended, or when any sub-game id is positive. For example,
                    // activityId 0 with subGameActivityId 12 sends it even after SUB_GAME_END.
                    if (activityId > 0 && !subGameEnded || subGameActivityId > 0) {
                        final JSONObject rankingStatus = new JSONObject();
                        try {
                            rankingStatus.put("OpenState", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                GameActivity.this.systemToGame(MessageBuilder.build(1005, rankingStatus));
                            }
                        });
                    }
                }
                // Games 1009, 1013 and 1210 start fetching title data, which retries every 3 s
                // until a non-empty array arrives.
                if (isTitleGame(gameId)) {
                    smallRankHandler.post(titlePoller);
                }
                break;
            case 1003: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        // OpenState 1 starts both ranking requests with the intent's activity id
                        // when it is positive, and otherwise with the sub-game id. OpenState 0
                        // clears subGameOpen and removes the queued pollers, which ends the
                        // polling chains.
                        if (object.getInt("OpenState") == 1) {
                            if (activityId > 0) {
                                Logger.debug("GameToSystemEvent1003", "intent\u67e5# : " + activityId);
                                subGameOpen = true;
                                requestRankingInfo(activityId);
                                requestSmallGameRank(activityId);
                            } else {
                                int tmpActivityId = subGameActivityId;
                                if (tmpActivityId > 0) {
                                    subGameOpen = true;
                                    if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
                                        tmpActivityId = FishLobbyDataManager.getInstance().getActivityId(gameId, groupId);
                                    }
                                    requestRankingInfo(tmpActivityId);
                                    requestSmallGameRank(tmpActivityId);
                                }
                            }
                        } else if (object.getInt("OpenState") == 0) {
                            subGameOpen = false;
                            rankHandler.removeCallbacks(rankPoller);
                            smallRankHandler.removeCallbacks(smallRankPoller);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1004: {
                final JSONObject chatStatus = new JSONObject();
                try {
                    chatStatus.put("IsCsVoiceRevoke", ModelHelper.getInt(GlobalModel.MemberFields.CS_VOICE_REVOKE));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.systemToGame(MessageBuilder.build(1006, chatStatus));
                    }
                });
                break;
            }
            case 1005: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        // MemberKey is a comma-separated list; "11,22" becomes the keys "11" and
                        // "22", searched with type 1 for this game.
                        String memberKeys = object.getString("MemberKey");
                        String[] keys = new String[memberKeys.split(",").length];
                        String[] parts = memberKeys.split(",");
                        int length = parts.length;
                        int index = 0;
                        for (int i = 0; i < length; i++) {
                            keys[index] = parts[i];
                            index++;
                        }
                        SearchMemberDataRequest request = new SearchMemberDataRequest(searchMemberListener);
                        request.setParameter(1, keys, gameId);
                        request.send();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1006: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        // The index and seat are kept in fields so that the 1008 reply can echo
                        // them.
                        int itemId = object.getInt("ItemID");
                        itemIndex = object.getInt("Index");
                        targetSeat = object.getInt("TargetSeat");
                        ExpressionCreditRequest request = new ExpressionCreditRequest(expressionCreditListener);
                        request.setParameter(itemId);
                        request.send();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1007: {
                JSONObject object = MessageBuilder.parse(message);
                Logger.debug("??", "emoji_data" + object.toString());
                try {
                    int reqType = object.getInt("ReqType");
                    if (reqType == 0) {
                        // ReqType 0 opens the back menu with id 1007.
                        backController.show(messageId);
                        break;
                    }
                    if (reqType == 1) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 1009: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        String uniqueId = object.getString("UniqueID");
                        DataEntry entry = GlobalModel.GameFields.UNIQUE_ID;
                        // Stores the game's UniqueID in the model.
                        ModelHelper.setString(entry, uniqueId);
                        Logger.debug("??", "y\u65b7\u7dda\u552f\u4e00\u8b58\u5225\u78bc" + ModelHelper.getString(entry));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1010: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        int openState = object.getInt("OpenState");
                        // OpenState 0 cancels recording, and 1 starts the permission check and
                        // recording on the main thread.
                        if (openState == 0) {
                            stopRecordingCleanup();
                        } else if (openState == 1) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestRecordPermission();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1011: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        int state = object.getInt("State");
                        // State 1 downloads and plays the URL in VoiceData; state 0 stops
                        // playback.
                        if (state == 1) {
                            playVoiceFile(object.getString("VoiceData"));
                        } else if (state == 0) {
                            stopVoicePlayback();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1012:
                // Sets inForeground, so onGameResume() adds the observer again on later resumes.
                addMarqueeObserver();
                break;
            case 1013:
                // Message 1013 toggles the back menu, hiding it when shown and showing it
                // otherwise.
                if (backController.isShowing()) {
                    backController.hide();
                    break;
                }
                backController.show(messageId);
                break;
            case 1014: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        int type = object.getInt("Type");
                        // Content is optional here, because optString gives "" when it is missing.
                        // Type 0 shows the tip and 1 hides it.
                        String content = object.optString("Content");
                        if (type == 0) {
                            GameTipManager.show(content);
                        } else if (type == 1) {
                            GameTipManager.hide();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1015: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        int actionGameId = object.getInt("GameID");
                        String action = object.getString("Action");
                        // GameID, Action and Note are all required for the analytics event.
                        FirebaseAnalyticsHelper.logNoteEvent(object.getString("Note"), action, actionGameId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1016:
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Lists every menu group of the requested game, with Activity true
                                // when its rank flag is positive. The list is sent back as message
                                // 1016 from the GL thread; an unparsable request sends an empty
                                // array.
                                JSONArray groupArray = new JSONArray();
                                JSONObject request = MessageBuilder.parse(message);
                                if (request != null) {
                                    try {
                                        int requestGameId = request.getInt("GameID");
                                        List<GameMenuItem> list = GameMenuManager.getInstance().getItemsByGame(requestGameId);
                                        for (int i = 0; i < list.size(); i++) {
                                            JSONObject groupInfo = new JSONObject();
                                            groupInfo.put("GroupID", list.get(i).groupId);
                                            groupInfo.put("Activity", list.get(i).gameRankFlag > 0);
                                            groupArray.put(groupInfo);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                GameActivity.this.systemToGame(MessageBuilder.buildArray(1016, groupArray));
                            }
                        });
                    }
                });
                break;
            case 1017: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        // InMachine must be present, but its value is not used. Polling starts
                        // only when no float button exists yet.
                        object.getBoolean("InMachine");
                        if (floatButton == null) {
                            floatPollHandler.post(floatButtonPoller);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1018: {
                JSONObject object = MessageBuilder.parse(message);
                if (object != null) {
                    try {
                        // A group change in a fish game re-reads that group's activity id and
                        // removes queued ranking polls, so the next request uses the new id.
                        groupId = object.getInt("GroupID");
                        if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
                            activityId = FishLobbyDataManager.getInstance().getActivityId(gameId, groupId);
                            if (rankPending) {
                                rankHandler.removeCallbacks(rankPoller);
                                rankPending = false;
                            }
                            if (smallRankPending) {
                                smallRankHandler.removeCallbacks(smallRankPoller);
                                smallRankPending = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public void getDialogResponse(final int dialogAction, int dialogId, String dialogMessage) {
        // dialogAction is one of the DialogAction codes, and dialogMessage is the JSON that
        // DialogInfo parses. All UI work is posted to the main thread.
        Logger.info("getDialogResponse - type: " + dialogAction + ", id: " + dialogId
                + ", body: " + dialogMessage);

        final DialogInfo dialogInfo = new DialogInfo(dialogId, dialogMessage);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (dialogAction) {
                    case DialogAction.DIALOG_DISMISS:
                        dismissProgressDialogs();
                        break;
                    case DialogAction.PROGRESS_OPEN:
                        if (progressFragment != null) {
                            Logger.info("DialogAction.PROGRESS_OPEN: " + dialogInfo.title);
                            progressFragment.setMessage(dialogInfo.title);
                            // When the loading text reaches "100%", a watchdog starts once per
                            // instance. After the configured timeout it reports the error, returns
                            // to the game tab with a loading-error title, sets LOADING_ERROR and
                            // sends exit message 10 to the game.
                            if (dialogInfo.title.contains("100%") && loadingTimer == null &&
                                    isLoadingCheckEnabled()) {
                                loadingTimer = new CountDownTimer(getLoadingTimeout(), getLoadingTimeout()) {
                                    @Override
                                    public void onFinish() {
                                        final JSONObject errorInfo = MessageBuilder.exitData("", true);
                                        runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Diagnostics.recordExceptionWithKeys(new TrackException("08GameLoadingError"), null);
                                                Intent intent = new Intent(GameActivity.this, NewMainActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
                                                intent.putExtra("dialog_title", getString(R.string.network_game_loading_error));
                                                ModelHelper.setBoolean(GlobalModel.GameFields.LOADING_ERROR, true);
                                                GameActivity.this.startActivity(intent);
                                                GameActivity.this.systemToGame(MessageBuilder.build(10, errorInfo));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }
                                };
                                loadingTimer.start();
                            }
                        } else {
                            Logger.info("DialogAction.PROGRESS_OPEN: " + dialogInfo.title);
                            showProgressDialog(dialogInfo);
                        }
                        // The trace starts on every PROGRESS_OPEN and stops only when
                        // PROGRESS_CLOSE finds an open loading dialog.
                        PerformanceTracer.startTrace("NativeGameLoading");
                        break;
                    case DialogAction.DIALOG_OPEN:
                        // Any previous common dialog is dismissed before the server dialog is
                        // shown.
                        if (commonDialog != null)
                            commonDialog.dismiss();
                        showServerDialog(dialogInfo);
                        break;
                    case DialogAction.PROGRESS_CLOSE:
                        if (progressFragment != null) {
                            progressFragment.dismissAllowingStateLoss();
                            progressFragment = null;
                            PerformanceTracer.stopTrace("NativeGameLoading");
                            // Cancels the loading watchdog.
                            if (loadingTimer != null) {
                                loadingTimer.cancel();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void gotoStoredValue(Boolean needPopup, Boolean isGameOver) {
        // Both branches stop auto-play, open the bank top-up tab and pause the game. The popup
        // branch passes the game id as "bankrupt" and, for a game over, the leave texts. The other
        // branch sets askPointPending so that the next resume asks the game to refresh credit.
        if (!exiting) {
            bgmController.setListener(null);
            bgmController.unregister();
            stopAutoPlay();
            if (needPopup) {
                Intent intent = new Intent(this, NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                intent.putExtra("bankrupt", gameId);
                if (isGameOver) {
                    intent.putExtra("dialog_title", dialogTitle);
                    intent.putExtra("dialog_message", dialogMessage);
                }
                startActivity(intent);
                pauseGame();
            } else {
                bgmController.setListener(null);
                bgmController.unregister();
                Intent intent = new Intent(this, NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                startActivity(intent);
                askPointPending = true;
                pauseGame();
            }
        }
    }

    public void hideSystemProgress() {
        if (systemProgressFragment != null) {
            systemProgressFragment.dismiss();
            systemProgressFragment = null;
        }
    }

    public void isNeedAskPoint() {
        // One-shot: the flag is cleared before message 5 asks the game for all credit.
        if (askPointPending) {
            askPointPending = false;
            final JSONObject pointRequest = new JSONObject();
            try {
                pointRequest.put("AskCredit", "ALL");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GameActivity.this.systemToGame(MessageBuilder.build(5, pointRequest));
                }
            });
        }
    }

    public void loadFin() {
        // onGameDestroy() reads and resets this flag; if it is false there, onGameDestroy() discards the pending item.
        ModelHelper.setBoolean(GlobalModel.ItemFields.LOAD_FINISHED, true);
        // A pending item is sent as message 8, its fields are cleared so that it is not delivered
        // twice, and the connecting progress is shown.
        if (ModelHelper.getInt(GlobalModel.ItemFields.ITEM_GAME_ID) != 0) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject data1 = new JSONObject();
                    try {
                        data1.put("ItemId", ModelHelper.getString(GlobalModel.ItemFields.ITEM_ID));
                        data1.put("ItemType", ModelHelper.getInt(GlobalModel.ItemFields.ITEM_TYPE));
                        data1.put("ItemName", ModelHelper.getString(GlobalModel.ItemFields.ITEM_NAME));
                        data1.put("Bet", ModelHelper.getString(GlobalModel.ItemFields.ITEM_BET));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GameActivity.this.systemToGame(MessageBuilder.build(8, data1));
                    ModelHelper.setString(GlobalModel.ItemFields.ITEM_ID, "");
                    ModelHelper.setInt(GlobalModel.ItemFields.ITEM_TYPE, 0);
                    ModelHelper.setString(GlobalModel.ItemFields.ITEM_NAME, "");
                    ModelHelper.setInt(GlobalModel.ItemFields.ITEM_GAME_ID, 0);
                    ModelHelper.setInt(GlobalModel.ItemFields.ITEM_GROUP_ID, 0);
                    showConnectingProgress();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 comes back from the settings page. Without the permission, the
        // always-denied dialog is shown again.
        if (requestCode == 1) {
            if (!AndPermission.hasPermissions(this, "android.permission.RECORD_AUDIO")) {
                showGameDialog(getString(R.string.permission_dialog_audio), DialogType.ALWAYS_DENIED);
            }
        } else if (requestCode == 4002 || requestCode == 4001) {
            // The billing client answers through AppUtils' purchase listener, not here.
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // The helper is rebuilt for the new orientation. An open help dialog is rebuilt too, so
        // that its page matches the new layout.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationHelper = new LandscapeHelper(this);
            Logger.debug("screen landscape");
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationHelper = new PortraitHelper(this);
            Logger.debug("screen portrait");
        }

        if (webDialog != null && webDialog.isShowing()) {
            webDialog.dismiss();
            showWebDialog();
        }
    }

    @Override
    protected void onGameCreate() {
        Diagnostics.logKeyValue("isRecycle", isRecycleNeeded());
        ScreenScale.update(this);
        // When the app's current activity name already equals this class, the whole process is
        // killed rather than run a second instance.
        boolean recreated = MyApp.getCurrentActivityName().equals(getClass().getName());
        Integer resetValue = 0;
        if (recreated) {
            Diagnostics.recordExceptionWithKeys(new Exception(MyApp.getCurrentActivityName() + "Class ReCreated "), null);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        MyApp.setCurrentActivityName(getClass().getName());
        mFrameLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        // The static instance is set before the intent is read, so getGameActivity works from here
        // on.
        activityInstance = this;
        // screenOrientation comes from initOrientation().
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            orientationHelper = new LandscapeHelper(this);
        } else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            orientationHelper = new PortraitHelper(this);
        }
        ModelHelper.setBoolean(GlobalModel.GameFields.IN_GAME, true);
        pointsObserver = new PlayerPointsObserver(pointsListener);
        marqueeObserver = new CompositeMarqueeObserver(marqueeListener, mainHandler);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        gameId = getIntent().getIntExtra("game_id", -1);
        groupId = getIntent().getIntExtra("group_id", -1);
        DataEntry currentGameId = GlobalModel.MemberFields.GAME_ID;
        // The previous GAME_ID is kept before the model is overwritten with this game and group.
        lastGameId = ModelHelper.getInt(currentGameId);
        ModelHelper.setInt(currentGameId, gameId);
        ModelHelper.setInt(GlobalModel.MemberFields.GROUP_ID, groupId);
        gameType = GameIconMapping.getType(gameId);
        bankDisabled = GameIconMapping.isBankDisabled(gameId);
        FavoriteGameManager.addFavorite(gameId, groupId);
        showConnectingProgress();
        backController = new BackController(this);
        backController.setMenuCloseListener(menuCloseListener);
        backController.setChatListener(chatListener);
        playTimer = new MaintenanceCountdown(this, 1);
        shareHelper = new RewardToast(this, 1);
        rankPopup = new BattleSubGameRewardView(this, 1);
        floatDialog = new FloatDialog(this, bustDialogListener);
        // Every action handled by gameReceiver is registered here. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(AppConstants.BroadcastActions.maintainNotificationEndAction);
        filter.addAction(AppConstants.BroadcastActions.maintainNotificationSystemAction);
        filter.addAction(AppConstants.BroadcastActions.maintainNotificationGameAction);
        filter.addAction(AppConstants.BroadcastActions.pingTimingNotificationAction);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("android.intent.action.SUB_GAME_START");
        filter.addAction("android.intent.action.SUB_GAME_END");
        filter.addAction(AppConstants.BroadcastActions.subGameRewardAction);
        filter.addAction(AppConstants.BroadcastActions.opNotifyBoxAction);
        filter.addAction("android.intent.action.CHAT_STATE");
        ContextCompat.registerReceiver(this, gameReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The first lobby-wide or matching game entry starts the countdown, using the same order
        // as the receiver.
        for (MaintainGame maintainGame : MaintainNotificationManager.getMaintainList()) {
            if (isLobbyGame(maintainGame)) {
                updatePlayTimer(maintainGame, 0);
                break;
            }
            if (isCurrentGame(maintainGame) || isSubGameEligible(maintainGame)) {
                updatePlayTimer(maintainGame, 1);
                break;
            }
        }
        bgmController = new ChatPageHelper(this);
        initChatView();
        FirebaseCrashlytics.getInstance().setCustomKey("LastGameID", lastGameId);
        FirebaseCrashlytics.getInstance().setCustomKey("GameID", gameId);
        resumed = false;
        // A missing or non-positive game id exits at once. The rest of this method still runs
        // afterward.
        if (gameId <= 0) {
            ModelHelper.setBoolean(GlobalModel.BankFields.BACK_TO_GAME, false);
            exitGame();
        }
        reserveObserver = new ReserveSeatObserver(new ReserveSeatObserver.Listener() {
            @Override
            public void onReserveSeats(List<ReserveSeatInfo.ReserveSeatItem> list) {
                AlarmScheduler.getInstance().cancelAlarm();
                if (AlarmScheduler.getInstance().isNotificationEnabled()) {
                    AlarmScheduler.getInstance().onSeatsUpdated(list, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
                }
            }
        });
        // Clears any pending game selection, so floatButtonListener and startActivity start from
        // 0.
        GameSelection selection = GameSelection.INSTANCE;
        selection.setGameId(resetValue);
        selection.setGroupId(resetValue);
    }

    @Override
    protected void onGameDestroy() {
        // Teardown stops the background bits: seat polling, the receiver, the battery timer, the
        // points observer, the title and float pollers, and the ranking pollers.
        resumed = false;
        if (bgmController != null) {
            bgmController.setListener(null);
            bgmController.unregister();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacks(seatStatusPoller);
        }
        ModelHelper.setBoolean(GlobalModel.GameFields.IN_GAME, false);
        if (playTimer != null) {
            playTimer.onCountdownEnd();
        }
        if (rankPopup != null) {
            rankPopup.removeViews();
        }
        try {
            unregisterReceiver(gameReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }
        removePlayerPointsObserver();
        smallRankHandler.removeCallbacks(titlePoller);
        floatPollHandler.removeCallbacks(floatButtonPoller);
        // Posted, so it runs after tasks already queued on mainHandler. Until then getGameActivity
        // still returns this instance.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GameLoader.unload();
                GameActivity.activityInstance = null;
            }
        });
        DataEntry loadFinished = GlobalModel.ItemFields.LOAD_FINISHED;
        // A game that never reported load finish discards the pending item. Otherwise the flag is
        // reset for the next game.
        if (!ModelHelper.getBoolean(loadFinished)) {
            ModelHelper.setString(GlobalModel.ItemFields.ITEM_ID, "");
            ModelHelper.setInt(GlobalModel.ItemFields.ITEM_TYPE, 0);
            ModelHelper.setString(GlobalModel.ItemFields.ITEM_NAME, "");
            ModelHelper.setInt(GlobalModel.ItemFields.ITEM_GAME_ID, 0);
            ModelHelper.setInt(GlobalModel.ItemFields.ITEM_GROUP_ID, 0);
        } else {
            ModelHelper.setBoolean(loadFinished, false);
        }
        if (GameIconMapping.gameList != null && FishLobbyDataManager.getInstance().isFishGame(gameId)) {
            if (rankPending) {
                rankHandler.removeCallbacks(rankPoller);
                rankPending = false;
            }
            if (smallRankPending) {
                smallRankHandler.removeCallbacks(smallRankPoller);
                smallRankPending = false;
            }
        }
        // Ranking pollers are removed for every game, after the fish-specific branch has cleared
        // the pending flags.
        subGameOpen = false;
        rankHandler.removeCallbacks(rankPoller);
        smallRankHandler.removeCallbacks(smallRankPoller);
    }

    @Override
    protected void onGamePause() {
        // The marquee observer is added back on resume only when inForeground is set, while the
        // reserve observer is always added back.
        resumed = false;
        // The player is released here and created again in onGameResume().
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
        removeNativeObserver(reserveObserver);
        removeMarqueeObserver();
        askPointPending = false;
    }

    @Override
    protected void initOrientation() {
        // Stores and applies the intent's "screen_orientation", defaulting to portrait.
        setRequestedOrientation(screenOrientation = getIntent().getIntExtra("screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    }

    public void showBustWebviewDialog() {
        String simpleName = BustWebviewDialog.class.getSimpleName();
        // A dialog that is still attached is removed first, because a fragment cannot be shown
        // twice.
        if (bustDialog.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(bustDialog).commit();
        }
        try {
            bustDialog.show(getSupportFragmentManager(), simpleName, gameId);
        } catch (IllegalStateException ise) {
            // Only the state-loss exception from showing after onSaveInstanceState is swallowed;
            // any other IllegalStateException is rethrown.
            if (!ise.getMessage().contains("Can not perform this action after onSaveInstanceState")) throw ise;
        }
    }

    public void showInfo(String info, String credit, String lmCredit, String winScore) {
        Logger.info("showInfo..." + "sInfo:" + info + ",sCredit:" + credit + ",sLMCredit:" + lmCredit + ",sWinScore:" + winScore);
        // Stores the game's info, win score and credit, then broadcasts the auto-play mode action
        // so that other screens can read them.
        ModelHelper.setString(GlobalModel.BankFields.GAME_INFO, info);
        ModelHelper.setString(GlobalModel.BankFields.WIN_SCORE, winScore);
        ModelHelper.setString(GlobalModel.BankFields.CREDIT, credit);
        sendBroadcast(new Intent(AppConstants.BroadcastActions.autoPlayModeAction));
    }

    public void showMessageWhenLeave(String msg) {
        // msg is dialog JSON. Titles containing either resource-failure text are replaced by a
        // third text, and the game id is recorded as RESOURCE_FAIL_GAME.
        DialogInfo dialogInfo = new DialogInfo(-1, msg);
        dialogTitle = dialogInfo.title;
        Logger.report("GameError", "Memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " Title: " + dialogInfo.title + " Message: " + dialogInfo.message);
        if (dialogTitle.lastIndexOf(getString(R.string.join_game_fail_001_resources_fail)) != -1
                || dialogTitle.lastIndexOf(getString(R.string.join_game_fail_002_resources_fail)) != -1) {
            ModelHelper.setInt(GlobalModel.MemberFields.RESOURCE_FAIL_GAME, gameId);
            dialogTitle = getString(R.string.join_game_fail_003_resources_fail);
        }
        dialogMessage = dialogInfo.message;
    }

    public void showSystemProgress(String message, DialogInterface.OnShowListener onShowListener) {
        // Reuses an open dialog by changing its text, so repeated page starts do not stack
        // dialogs.
        if (systemProgressFragment == null) {
            systemProgressFragment = LoadingDialogFragment.newInstance(message,
                    ScreenScale.getScale(), onShowListener);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(systemProgressFragment, "progressFragment");
            transaction.commit();
        } else {
            systemProgressFragment.setMessage(message);
        }
    }

    public void startActivity(final int pageIndex, final int subPageIndex, final boolean exitGame) {
        Logger.info("PageIndex : " + pageIndex + " Do Exit : " + exitGame);
        // Navigation is posted to the main thread, and nothing is posted once exiting is set.
        // exitGame below does not wait for the posted navigation, which still runs later.
        if (!exiting) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DataEntry backToGame = GlobalModel.BankFields.BACK_TO_GAME;
                    // BACK_TO_GAME records whether the destination should return here, which is
                    // the reverse of exitGame.
                    ModelHelper.setBoolean(backToGame, !exitGame);
                    int targetIndex;
                    // Page 0 broadcasts logout, 2 maps to CHAT, 3 to GAME, 4 to BANK and 11 to
                    // BAG, and 6, 8, 10 and 12 keep their own numbers. Any other page becomes -1.
                    switch (pageIndex) {
                        case 0:
                            sendBroadcast(new Intent(AppConstants.BroadcastActions.exitAndLogoutAction));
                            targetIndex = -1;
                            break;
                        case 6:
                            targetIndex = 6;
                            break;
                        case 8:
                            targetIndex = 8;
                            break;
                        case 2:
                            targetIndex = NewMainActivity.Tab.CHAT.ordinal();
                            break;
                        case 3:
                            targetIndex = NewMainActivity.Tab.GAME.ordinal();
                            break;
                        case 4:
                            targetIndex = NewMainActivity.Tab.BANK.ordinal();
                            break;
                        case 10:
                            targetIndex = 10;
                            break;
                        case 11:
                            targetIndex = NewMainActivity.Tab.BAG.ordinal();
                            break;
                        case 12:
                            targetIndex = 12;
                            break;
                        default:
                            targetIndex = -1;
                            break;
                    }
                    NewMainActivity.Tab bagTab = NewMainActivity.Tab.BAG;
                    // Targets between the BAG and BANK ordinals go to NewMainActivity, unless
                    // exiting or the bank is disabled. The bank target itself goes to top-up.
                    if (targetIndex >= bagTab.ordinal()) {
                        NewMainActivity.Tab bankTab = NewMainActivity.Tab.BANK;
                        if (targetIndex <= bankTab.ordinal() && !exiting && !bankDisabled) {
                            if (targetIndex == bankTab.ordinal()) {
                                gotoStoredValue(false, exitGame);
                                return;
                            }
                            bgmController.setListener(null);
                            bgmController.unregister();
                            Intent intent = new Intent(GameActivity.this, NewMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("page_index", targetIndex);
                            intent.putExtra("sub_page_index", subPageIndex);
                            if (exitGame) {
                                intent.putExtra("dialog_title", dialogTitle);
                                intent.putExtra("dialog_message", dialogMessage);
                            }
                            GameSelection selection = GameSelection.INSTANCE;
                            if (selection.getGameId() > 0 && selection.getGroupId() > 0) {
                                intent.putExtra("gameid", selection.getGameId());
                                intent.putExtra("groupid", selection.getGroupId());
                            }
                            GameActivity.this.startActivity(intent);
                            // When NewMainActivity has no live instance, the game is
                            // force-finished with BACK_TO_GAME false rather than paused.
                            if (NewMainActivity.getInstance() == null) {
                                ModelHelper.setBoolean(backToGame, false);
                                forceFinish();
                                return;
                            }
                            pauseGame();
                            return;
                        }
                    }
                    bgmController.setListener(null);
                    bgmController.unregister();
                    NewMainActivity.Tab bankTab = NewMainActivity.Tab.BANK;
                    if (targetIndex == bankTab.ordinal() && bankDisabled) {
                        gotoStoredValue(false, exitGame);
                    } else {
                        Intent intent = new Intent();
                        // Page 10 opens ScratchCardActivity; without a login it also asks for the
                        // game tab.
                        if (targetIndex == 10) {
                            boolean isLogin = ModelHelper.isLoggedIn();
                            if (isLogin) {
                                intent.setClass(GameActivity.this, ScratchCardActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            } else {
                                intent.setClass(GameActivity.this, ScratchCardActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
                            }
                        } else {
                            // Page 12 opens the fish king lobby for this group and exits only when
                            // exitGame is set.
                            if (targetIndex == 12) {
                                FishKingLobbyActivity.start(GameActivity.this, groupId);
                                if (exitGame) {
                                    exitGame();
                                }
                                return;
                            }
                            // Every other target, including -1 from logout and unknown pages,
                            // opens BattleNewHallActivity with this game id.
                            intent.setClass(GameActivity.this, BattleNewHallActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("game_id", gameId);
                        }
                        if (targetIndex >= bagTab.ordinal() && targetIndex <= bankTab.ordinal()) {
                            intent.putExtra("page_index", targetIndex);
                        }
                        if (exitGame) {
                            intent.putExtra("dialog_title", dialogTitle);
                            intent.putExtra("dialog_message", dialogMessage);
                        }
                        GameActivity.this.startActivity(intent);
                    }
                }
            });
        }
        if (exitGame) {
            exitGame();
        }
    }

    @Override
    protected void onGameResume() {
        resumed = true;
        FirebaseAnalyticsHelper.logScreenView("game_page");
        NotificationQueue.setCurrentPage(getLocalClassName());
        ScreenScale.update(this);
        MyApp.setCurrentActivityName(getClass().getName());
        // A new player is created on every resume because onGamePause released the last one.
        voicePlayer = new MediaPlayer();
        bgmController.setListener(homeKeyListener);
        bgmController.register();
        if (inForeground) {
            addMarqueeObserver();
        }
        isNeedAskPoint();
        DataEntry itemGameId = GlobalModel.ItemFields.ITEM_GAME_ID;
        // A pending item not set by the GM page is sent as message 8 and cleared when it belongs
        // to this game and group. Any other item only sends its id as message 9 and stays pending.
        if (ModelHelper.getInt(itemGameId) != 0 && !ModelHelper.getBoolean(GlobalModel.ItemFields.FROM_GM_PAGE)) {
            DataEntry itemGroupId = GlobalModel.ItemFields.ITEM_GROUP_ID;
            if (ModelHelper.getInt(itemGameId) == gameId && ModelHelper.getInt(itemGroupId) == groupId) {
                if (ModelHelper.getInt(itemGameId) == gameId && ModelHelper.getInt(itemGroupId) == groupId) {
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject itemData = new JSONObject();
                            try {
                                itemData.put("ItemId", ModelHelper.getString(GlobalModel.ItemFields.ITEM_ID));
                                itemData.put("ItemType", ModelHelper.getInt(GlobalModel.ItemFields.ITEM_TYPE));
                                itemData.put("ItemName", ModelHelper.getString(GlobalModel.ItemFields.ITEM_NAME));
                                itemData.put("Bet", ModelHelper.getString(GlobalModel.ItemFields.ITEM_BET));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            GameActivity.this.systemToGame(MessageBuilder.build(8, itemData));
                            ModelHelper.setString(GlobalModel.ItemFields.ITEM_ID, "");
                            ModelHelper.setInt(GlobalModel.ItemFields.ITEM_TYPE, 0);
                            ModelHelper.setString(GlobalModel.ItemFields.ITEM_NAME, "");
                            ModelHelper.setInt(GlobalModel.ItemFields.ITEM_GAME_ID, 0);
                            ModelHelper.setInt(GlobalModel.ItemFields.ITEM_GROUP_ID, 0);
                        }
                    });
                }
            } else {
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject itemData = new JSONObject();
                        try {
                            itemData.put("ItemId", ModelHelper.getString(GlobalModel.ItemFields.ITEM_ID));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        GameActivity.this.systemToGame(MessageBuilder.build(9, itemData));
                    }
                });
            }
        }
        // The reserve-seat observer is added on every resume, because onGamePause removes it.
        addNativeObserver(reserveObserver);
    }

    @Override
    protected void onGameStop() {
        super.onGameStop();
        // Clears resumed, so no screenshot is taken while the game is stopped.
        resumed = false;
    }

    private void showServerDialog(final DialogInfo dialogInfo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String title = dialogInfo.title;
                // A non-empty title builds a NORMAL dialog with title and message. Otherwise the
                // message alone becomes the title of a SINGLE dialog.
                if (title != null && !title.isEmpty()) {
                    commonDialog = new CommonDialog(GameActivity.this, CommonDialog.Style.NORMAL, ScreenScale.getScale());
                    commonDialog.setTitleHtml(dialogInfo.title);
                    commonDialog.setMessage(dialogInfo.message);
                } else {
                    commonDialog = new CommonDialog(GameActivity.this, CommonDialog.Style.SINGLE, ScreenScale.getScale());
                    commonDialog.setTitleText(dialogInfo.message);
                }
                commonDialog.setCancelable(false);
                // One button gives confirm only, two or more give cancel and confirm, and none
                // gives no buttons. The dialog cannot be cancelled, so a button is the only way
                // out.
                if (dialogInfo.buttons.size() == 1) {
                    commonDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                    commonDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                } else if (dialogInfo.buttons.size() >= 2) {
                    commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                    commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                    commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                } else {
                    commonDialog.setButtonMode(CommonDialog.ButtonMode.NONE);
                }
                commonDialog.setListener(new ButtonListenerImpl(dialogInfo.id));
                commonDialog.show();
            }
        });
    }

    private boolean isSubGameEligible(MaintainGame gameInfo) {
        // A fish-game maintenance entry for this game counts when its group is 6 or 4 and the
        // current group is not 22.
        if (FishLobbyDataManager.getInstance().isFishGame(gameInfo.gameId) && gameInfo.gameId == gameId) {
            int maintainGroupId = gameInfo.groupId;
            if ((maintainGroupId == 6 || maintainGroupId == 4) && groupId != 22) {
                return true;
            }
        }
        return false;
    }

    private boolean isCurrentGame(MaintainGame gameInfo) {
        // True only for the same game and group.
        return gameInfo.gameId == gameId && gameInfo.groupId == groupId;
    }

    // games that request title data from the server
    private boolean isTitleGame(int gameId) {
        // Only games 1009, 1013 and 1210 fetch title data.
        return gameId == 1009 || gameId == 1013 || gameId == 1210;
    }

    private boolean isLobbyGame(MaintainGame gameInfo) {
        // Game 0 with group 0 marks lobby-wide maintenance.
        return gameInfo.gameId == 0 && gameInfo.groupId == 0;
    }

    private void captureScreen(ObservableEmitter<Object> emitter) throws Exception {
        // Hands the captured frame to emitCapturedBitmap, which completes or fails the emitter.
        captureFrame(bitmap -> emitCapturedBitmap(emitter, bitmap));
    }

    public static GameActivity getGameActivity() {
        // Null before onGameCreate and after onGameDestroy's posted cleanup has run.
        return activityInstance;
    }

    private static void logUploadError(Throwable throwable) throws Exception {
        Logger.report("UploadGameScreenError", "memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + ", uploadProgress throwable: " + throwable.getMessage());
    }

    private void showCardWelfare() {
        showActivityPage(1);
    }

    private void showNoviceEgg() {
        showActivityPage(0);
    }

    protected boolean isRecycleNeeded() {
        // True when the model is not initialized or the website facade is missing. onGameCreate
        // only logs it.
        return !ModelHelper.isInitialized() || WebsiteFacade.getInstance() == null;
    }

    public native void finishGame();

    public int getGameId() {
        return gameId;
    }

    public int getGameType() {
        return gameType;
    }

    public int getGroupId() {
        return groupId;
    }

    @Override
    public void onBackPressed() {
        backController.hide();
    }

    /**
     * Reports which button the user pressed for a server dialog: 0 for single or left, 1 for
     * right.
     */
    public native void setDialogResponse(int dialogId, int buttonIndex);

    public native void stopAutoPlay();

    /**
     * Delivers a JSON message built by MessageBuilder to the native game.
     */
    public native void systemToGame(String message);

    @Override
    protected boolean isAppReady() {
        // The activity is ready once the model is initialized.
        return ModelHelper.isInitialized();
    }

    private static class DialogAction {
        /**
         * Codes understood by getDialogResponse; any other value is ignored.
         */
        public static final int DIALOG_DISMISS = 0;
        public static final int PROGRESS_OPEN = 1;
        public static final int DIALOG_OPEN = 2;
        public static final int PROGRESS_CLOSE = 4;
    }

    // Periodically reports the battery level to the game.
    private static class BatteryReportTask extends TimerTask {
        private final GameActivity activity;
        private final JSONObject data;

        BatteryReportTask(GameActivity activity, JSONObject data) {
            this.activity = activity;
            this.data = data;
        }

        /**
         * Runs on the Timer's thread. Each run writes the latest battery level into the same
         * JSONObject and sends it as message 1000 through the GL thread.
         */
        @Override
        public void run() {
            try {
                data.put("BatteryLevel", activity.batteryLevel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    activity.systemToGame(MessageBuilder.build(1000, data));
                }
            });
        }
    }

    private class IntentRankingCallback implements GameInfoRequest.GameInfoCallback {
        private Intent intent;

        IntentRankingCallback(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onSuccess(final int gameResultCode, String message,
                              List<MobileGameInfo.GameInfoData> gameInfoDatalist, int gamePoint, int gameMask) {
            // A failed result or an empty list shows nothing.
            if (gameResultCode != 1 || gameInfoDatalist.isEmpty()) {
                return;
            }
            String finishUrl = gameInfoDatalist.get(0).resultUrl;
            // The popup uses the broadcast's game id, rank (default 1), reward (default 0) and
            // point type (default 2), together with the result URL from the server, then starts
            // its countdown.
            rankPopup.setResult(intent.getIntExtra("game_id", 0),
                    intent.getIntExtra("rank", 1),
                    intent.getIntExtra("reward", 0),
                    intent.getIntExtra("point_type", 2), finishUrl);
            rankPopup.startCountdown();
        }

        @Override
        public void onError(String errorString) {
            Logger.error("GetSmallGameInfoRequest response Error:\n" + errorString);
        }
    }

    private class DialogInfo {
        public int id;
        public String title;
        public String message;
        public ArrayList<String> buttons;

        public DialogInfo(int id, String buttonString) {
            this.id = id;
            // Parses title, message and button_text_array. Empty input, or JSON that fails while
            // the buttons are read, leaves empty texts and no buttons.
            if (buttonString != "" && !buttonString.isEmpty()) {
                try {
                    JSONObject dialogInfo = new JSONObject(buttonString);
                    title = dialogInfo.optString("title");
                    message = dialogInfo.optString("message");
                    buttons = new ArrayList<String>();
                    JSONArray button = dialogInfo.optJSONArray("button_text_array");
                    if (button != null) {
                        for (int i = 0; i < button.length(); i++) {
                            buttons.add(button.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    title = "";
                    message = "";
                    buttons = new ArrayList<String>();
                }
                return;
            }
            title = "";
            message = "";
            buttons = new ArrayList<String>();
        }
    }

    private class ButtonListenerImpl implements CommonDialog.ButtonListener {
        private final int id;

        public ButtonListenerImpl(int id) {
            this.id = id;
        }

        @Override
        public void onSingleClick() {
            // Every button dismisses the current dialog and reports the dialog id with 0 for
            // single or left and 1 for right.
            commonDialog.dismiss();
            setDialogResponse(id, 0);
        }

        @Override
        public void onLeftClick() {
            commonDialog.dismiss();
            setDialogResponse(id, 0);
        }

        @Override
        public void onRightClick() {
            commonDialog.dismiss();
            setDialogResponse(id, 1);
        }
    }

    /**
     * Serializable holder for one chat line's text, its colors and the speaker id.
     */
    public static class ChatData implements Serializable {
        String Message;
        String MessageColor;
        String SpeakerColor;
        String SpeakerId;
    }
}
