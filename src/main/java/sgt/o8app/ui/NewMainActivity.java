/*
 * Runs the five-tab lobby (bonuses, bag, games, chat, bank) and the session work around it.
 * onAfterCreate starts the startup requests, creates and registers the website observers and the
 * broadcast receiver, and builds the tab host; onResumed reads intent extras to pick a tab, start
 * a game, show a dialog or follow an app link. Server pushes arrive through observers and
 * broadcasts and mostly end up as GlobalModel values written through ModelHelper, as tab badges,
 * or as dialogs. showDialog records a single DialogType that dialogListener later branches on, and
 * connection loss or forced logouts come in through onUnhandledAction. doLogout is reached only
 * through doLogoutWithIntent, SetMemberIMInfoRequest and ReloginCallback.
 */
package sgt.o8app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import bonus.BonusesFragment;

import app.chat.UnreadCounter;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.more.laozi.AppInitializer;
import com.more.laozi.MyApp;
import com.sgt.apk.R;

import history.ChatHistoryManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import listener.ClickListenerAdapter;

import app.util2.AppUtils;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

import app.payment.PaymentListManager;
import app.payment.ProductPackageFragment;

import push.JpLevelPush;

import app.realtime.RealTimeFragment;

import report.LogoutReason;
import game.GameSelection;

import sgt.utils.website.model.ImageUrls;

import response.ChannelData;
import response.ConnectFdsData;
import response.EvoIdMappingData;
import api.FortuneMoneyInfoParser;
import api.MemberImInfoApi;
import api.ReconnectionParser;
import api.ScratchNameResponse;
import api.SysConfigSettingApi;
import data.MobileGameInfo;
import parsers.GameItemData;
import websitedata.GameRecordData;
import data.FishKingJpLevelData;
import data.ItemRule;
import df.BalanceResponse;
import response.ScratchCardInfoData;
import protocol.SetMemberTalkCountData;
import response.TransferMessageData;
import response.TreasureStatusData;
import response.UnconfirmedTransactionData;


import session.ChatSession;
import session.ChatSessionManager;

import sgt.o8app.dialog.NewCommonDialog;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.AppraisalColorUtil;
import sgt.o8app.main.AppsFlyerHelper;
import sgt.o8app.main.BonusRules;
import sgt.o8app.main.ChannelCache;
import sgt.o8app.main.ConnectivityManager2;
import sgt.o8app.main.DebugLogger;
import sgt.o8app.main.FavoriteGameManager;
import sgt.o8app.main.FcmHelper;
import sgt.o8app.main.FortuneState;
import sgt.o8app.main.FriendManager;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.GameLauncher;
import sgt.o8app.main.GameNameListManager;
import sgt.o8app.main.GiftItemRuleManager;
import sgt.o8app.main.LoginTracker;
import sgt.o8app.main.MaintainNotificationManager;
import sgt.o8app.main.ModuleManager;
import sgt.o8app.main.NotificationQueue;
import sgt.o8app.main.OpPageManager;
import sgt.o8app.main.PerformanceTracer;
import sgt.o8app.main.PingBroadcaster;
import sgt.o8app.main.SdkHelper;
import sgt.o8app.main.ShieldedWordManager;
import sgt.o8app.main.StartupDialogFlow;
import sgt.o8app.main.SysConfigManager;
import sgt.o8app.main.UserInfoCache;
import sgt.o8app.main.VipFlags;
import sgt.o8app.main.WarningWordMonitor;
import sgt.o8app.message.ChatMessage;
import sgt.o8app.receivers.NetworkConnectivityReceiver;
import sgt.o8app.ui.bag.BagFragment;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.bank.TopUpFragment;
import sgt.o8app.ui.chat.ChatActivity;
import sgt.o8app.ui.chat.ChatLobbyFragment;
import sgt.o8app.ui.chat.MucActivity;
import sgt.o8app.ui.common.ActivityDialog;
import sgt.o8app.ui.common.BattleSubGameRewardView;
import sgt.o8app.ui.common.ChatPageHelper;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomFragmentTabHost;
import sgt.o8app.ui.common.MaintenanceCountdown;
import sgt.o8app.ui.common.NewProclamationFragmentDialog;
import sgt.o8app.ui.common.OneLinkHelper;
import sgt.o8app.ui.common.QuestionnaireTypesKt;
import sgt.o8app.ui.common.ResizeLayout;
import sgt.o8app.ui.common.ShareLinkHelper;
import sgt.o8app.ui.common.RewardToast;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.common.WebRechargeDialogFragment;
import sgt.o8app.ui.game.BattleNewHallActivity;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.o8app.ui.game.ScratchCardActivity;
import sgt.o8app.ui.game.fishLobby.FishKingLobbyActivity;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.o8app.ui.game.seriesHall.SeriesHallWebViewActivity;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.ui.teach.VipLevelChangeDialog;
import sgt.o8app.xmpp.XmppManager;
import sgt.o8app.xmpp.chat.Contact;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.command.CommandQueue;
import sgt.utils.website.command.ShutdownCommand;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.DataEntry;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.MaintainGame;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.model.RoomInfo;
import sgt.utils.website.model.UserInfo;
import sgt.utils.website.observer.AppraisalObserver;
import sgt.utils.website.observer.BroadcastObserver;
import sgt.utils.website.observer.GameCodeObserver;
import sgt.utils.website.observer.GameEventObserver;
import sgt.utils.website.observer.MoneyObserver;
import sgt.utils.website.observer.NewsObserver;
import sgt.utils.website.observer.RechargeObserver;
import sgt.utils.website.observer.ReloadObserver;
import sgt.utils.website.observer.ScheduledObserver;
import sgt.utils.website.observer.SubGameRewardObserver;
import sgt.utils.website.observer.TransferRecordObserver;
import sgt.utils.website.request.BonusPointRequest;
import sgt.utils.website.request.ChannelListRequest;
import sgt.utils.website.request.CheckRechargeRequest;
import sgt.utils.website.request.CheckTreasureStatusRequest;
import sgt.utils.website.request.CheckUnconfirmedTransactionRequest;
import sgt.utils.website.request.CloseApiRequest;
import sgt.utils.website.request.ConnectFdsEventRequest;
import sgt.utils.website.request.FishKingJpLevelRequest;
import sgt.utils.website.request.GameInfoRequest;
import sgt.utils.website.request.GetEvoIdMappingRequest;
import sgt.utils.website.request.GetFortuneMoneyInfoRequest;
import sgt.utils.website.request.GetGameListforRecordRequest;
import sgt.utils.website.request.GetNewestNewsIdRequest;
import sgt.utils.website.request.GetRoomInfoRequest;
import sgt.utils.website.request.GetScratchNameForRecordRequest;
import sgt.utils.website.request.GetShieldedWordRequest;
import sgt.utils.website.request.GetTableGameListforRecordRequest;
import sgt.utils.website.request.GetTransferMessageRequest;
import sgt.utils.website.request.ItemListRequest;
import sgt.utils.website.request.LogoutRequest;
import sgt.utils.website.request.MemberImInfoRequest;
import sgt.utils.website.request.PushTokenRequest;
import sgt.utils.website.request.ReconnectionRequest;
import sgt.utils.website.request.ScratchCardInfoRequest;
import sgt.utils.website.request.SearchMemberDataRequest;
import sgt.utils.website.request.SendPurchaseLimitSmsRequest;
import sgt.utils.website.request.SetDeviceVersionLogRequest;
import sgt.utils.website.request.SetMemberIMInfoRequest;
import sgt.utils.website.request.SysConfigSettingRequest;

import app.base.BaseFragment;
import app.debug.Diagnostics;
import app.util.ClickGuard;
import app.util.DeviceInfo;
import app.util.Logger;
import app.util.ScreenScale;

/**
 * The static sInstanceAlive and sInstance keep one live lobby. A second instance created while
 * sInstanceAlive is true marks itself as a duplicate, finishes in onAfterCreate, and skips all
 * cleanup in onCleanup.
 */
public class NewMainActivity extends MainActivityBase {

    /**
     * Set true in onAfterCreate. It is set false by doLogout when needFinish is true, and by
     * onCleanup when no restart was started. While it is true, a new instance refuses to start.
     */
    public static boolean sInstanceAlive;
    /**
     * Assigned in onAfterCreate and cleared in onCleanup, so getInstance returns null before
     * creation and after destruction.
     */
    private static NewMainActivity sInstance;
    public static boolean hasUnreadBag;
    /**
     * Written by updateTabHint for the chat tab only; chatHintChangedAction is broadcast right
     * after each write so listeners can read the new value.
     */
    public static boolean hasUnreadChat;
    /**
     * Set once the recharge dialog has asked for the FDS event (requestFdsEvent), so that is
     * asked only once per process.
     */
    public static boolean isRechargeFlagSet;
    /**
     * Same order as the Tab enum. Each entry is an enum name, which setUpTabs also uses as the
     * fragment tag, so looping over this array finds every tab fragment that has been created.
     */
    private final static String[] tabNames = {
            Tab.BONUSES.toString(),
            Tab.BAG.toString(),
            Tab.GAME.toString(),
            Tab.CHAT.toString(),
            Tab.BANK.toString()
    };

    /**
     * Reports size changes of the main content; resizeListener turns them into keyboard shown or
     * hidden states.
     */
    private ResizeLayout resizeLayout = null;
    private CustomFragmentTabHost tabHost = null;
    // ---------------------------- UI items ----------------------------
    private RelativeLayout toolBarLayout = null;
    private ImageView toolBarBackground = null;
    private RelativeLayout bonusTagLayout = null;
    private LottieAnimationView goldAnimationView = null;
    private LottieAnimationView bonusesAnimationView = null;
    private ImageView bonusNewTagView = null;
    private TextView opClickMeView = null;
    private LottieAnimationView secondaryAnimationView = null;
    /**
     * Drives the maintenance countdown. Receiver branches read getMaintainType, where type 2
     * blocks the end-of-maintenance dialog, and reset it to type 0 for unannounced system
     * maintenance.
     */
    private MaintenanceCountdown countdownController = null;
    /**
     * Shows the sub-game reward; SmallGameInfoCallback fills it once the game name has arrived.
     */
    private BattleSubGameRewardView giftDialogHelper = null;
    /**
     * Shows the picture and text of an opNotifyBoxAction broadcast.
     */
    private RewardToast popupAdDialog = null;
    private ActivityDialog activityDialog = null;
    /**
     * Built in initViews and added over the content at 75% of the screen height;
     * showCountdownToast shows it for three seconds.
     */
    private TextView versionErrorView = null;
    private CommonDialog commonDialog = null;

    //Unread count ,0:bonus ,1:bag ,2:game , 3:chat ,4:bank
    private int[] unreadCounts = {0, 0, 0, 0, 0};
    /**
     * Red-dot sources for the bonuses tab, where 10 means set and 0 means clear. Index 0 follows
     * treasure status 2 and index 2 follows a new scratch card. updateRedDotState folds them into
     * unreadCounts[0].
     */
    private int[] redDotFlags = {0, 0, 0};
    /**
     * Stays -1 until onAfterCreate reads page_index, falling back to the game tab. After that it
     * follows tab changes, so onResumed can tell whether page_index asks for a different tab.
     */
    private int currentTabIndex = -1;
    /**
     * The type of the last dialog showDialog displayed; each dialogListener callback branches on
     * it. Tab changes reset it to NORMAL, except when it is RECYCING.
     */
    private DialogType dialogType = DialogType.NORMAL;
    /**
     * Runs on the main looper. It carries the what == 1 resize messages and every delayed retry
     * posted by the request listeners, so removeCallbacks on it cancels those retries.
     */
    private Handler mainHandler = new MainHandler(Looper.getMainLooper());
    /**
     * Given to doLogoutWithIntent as isRelogin by the NORMAL dialog; its inverse becomes the
     * is_need_logout extra for PreloadActivity.
     */
    protected boolean shouldRelogin = true;
    /**
     * Set by doLogout just before it starts the next activity. onCleanup then leaves the receiver,
     * LogoutRequest and sInstanceAlive to that path.
     */
    protected boolean isRestartingActivity = false;

    /**
     * Guards registerReceivers against a second registration, and unregisterReceiver against an
     * unregistered receiver.
     */
    private boolean isReceiverRegistered = false;
    private RingtoneManager ringtoneManager = null;
    /**
     * Set when a disconnect arrives while an XMPP_DISCONNECT dialog is open. Either button of that
     * dialog then shows disconnectMessage as a NORMAL dialog instead of its usual action.
     */
    private boolean pendingDisconnectAlert = false;
    /**
     * True while a purchase-limit SMS still has to be sent. After a MESSAGE dialog it makes the
     * SEND_SMS dialog reopen with smsMessage.
     */
    private boolean smsRequestPending = false;
    /**
     * Set when an app link opened the lobby before a member was logged in; showDialog then shows
     * nothing.
     */
    private boolean dialogSuppressed = false;
    /**
     * The text for the NORMAL dialog that ends the session after maintenance, a forced logout or
     * an abnormal state. onUnhandledAction compares it to the maintenance text to ignore a later
     * forceKickAction.
     */
    private String disconnectMessage = null;
    /**
     * Read from storage in onAfterCreate, or set by fcmListener; it is uploaded with
     * PushTokenRequest.
     */
    private String fcmRegistrationId = null;

    /**
     * Registered with bonusCallback in onResumed and unregistered in onPaused, so its home and
     * recent-apps key callbacks only fire while the lobby is resumed.
     */
    private ChatPageHelper backgroundWatcher = null;
    /**
     * The chat target from the launching intent; openChatFromIntent and userDataListener read it.
     */
    private String fromJid = null;
    private String toJid = null;
    /**
     * Time of the last ringtone played. playNotificationFeedback skips sounds that come within 300
     * ms of it.
     */
    private long lastRingtoneTime = 0L;
    /**
     * True until onResumed has finished drawing the badges, and set again in onPaused.
     * TabClickListener ignores taps while it is true.
     */
    private boolean isInitializing = true;
    /**
     * No shown code sets it back to false, so openChatFromIntent acts at most once per instance.
     */
    private volatile boolean isChatOpening = false;

    /**
     * Tracks whether PingBroadcaster's observer is registered, so markPendingWork and
     * clearPendingWork each act once.
     */
    private boolean isPendingShown = false;
    /**
     * The reconnection list from the last successful ReconnectCallback; getBonusList returns it
     * and it may be null.
     */
    private List<ReconnectionParser.ReconnectionInfo> bonusList = null;
    /**
     * The last SEND_SMS message, kept so the dialog can be reopened with the same text.
     */
    private String smsMessage = "";

    // ---------------------------- Observers ----------------------------
    private AppraisalObserver appraisalObserver = null;
    /**
     * Each of these observer fields is created in onAfterCreate and added or removed as a group by
     * registerObservers and unregisterObservers. lobbyObserver is left out of that group and
     * removes itself.
     */
    private BroadcastObserver connectionObserver = null;
    private SubGameRewardObserver subGameRewardObserver = null;
    private GameEventObserver gameStateObserver = null;
    private GameCodeObserver jackpotObserver = null;
    private ScheduledObserver lobbyObserver = null;
    private NewsObserver msgIdObserver = null;
    private TransferRecordObserver transferObserver = null;
    private ReloadObserver renewObserver = null;
    private MoneyObserver sysConfigObserver = null;
    private RechargeObserver cardUpgradeObserver = null;
    /**
     * The message of the current dialog; the NORMAL logout path writes it into the logout report.
     */
    private String dialogMessage = "";
    private NewProclamationFragmentDialog proclamationDialog = null;
    private WebRechargeDialogFragment opChargeDialog = null;
    /**
     * Steps through the startup dialogs. onAfterCreate starts it at step 1, or at 999 for a
     * questionnaire link, and tab changes to game or chat replay its current step.
     */
    private StartupDialogFlow tabHelper = null;
    /**
     * Decides whether the bag tab shows its hint dot; updateTabHint asks it instead of reading the
     * title.
     */
    private OpPageManager bagHintManager = null;
    /**
     * Started in onAfterCreate and quit in onCleanup. transferListener checks isAlive before
     * posting, so responses that arrive before the start or after the quit are dropped.
     */
    private HandlerThread workerThread =
            new HandlerThread("worker");//做不會卡平台線程的工作
    /**
     * Null until addDisconnectOverlay runs; setDisconnectViewVisible ignores calls made before
     * that.
     */
    private View disconnectOverlay = null;
    /**
     * Counts failed SetDeviceVersionLogRequest attempts; sendDeviceInfoRequest stops once it
     * reaches 3.
     */
    private int deviceInfoRetryCount = 0;
    // The request holds its listener weakly: the listener in flight is held here.
    private ReloginCallback reloginCallback;
    /**
     * Set when this instance finished itself because another lobby was alive; onCleanup then
     * returns at once, so the live instance's shared state is left alone.
     */
    private boolean isDuplicateInstance = false;

    /**
     * Tapping the bonuses animation view goes through updateBonusTabMargin, which selects the
     * bonuses tab and lowers the view.
     */
    private View.OnClickListener bonusesClickListener = new ClickListenerAdapter() {
        @Override
        public void onViewClick(final View v) {
            if (v.getId() == R.id.toolBarBonuses_animation_view) {
                showToastNow("NewMainPage_BONUSES");
                updateBonusTabMargin(Tab.BONUSES.ordinal());
                FirebaseAnalyticsHelper.logEvent(getPageTag(), "Lobby_Click_BottomHot");
            }
        }
    };

    /**
     * Only a change larger than the keyboard height counts as a keyboard event. For example, with
     * a keyboard height of 200 a drop from 1800 to 1200 (600) sets resizeState to 2. A rise of the
     * same size sets it to 1, but only while the toolbar is hidden. Smaller changes return without
     * posting anything.
     */
    private ResizeLayout.OnResizeListener resizeListener = new ResizeLayout.OnResizeListener() {
        @Override
        public void onResize(int width, int height, int oldWidth, int oldHeight) {
            Logger.info("OnResize : " + oldHeight + " " + height);
            // a large height change means the soft keyboard was shown or hidden
            if (height < oldHeight
                    && oldHeight - height > AppConstants.KeyboardDimens.keyboardHeight) {
                resizeState = 2;
            } else if (height > oldHeight
                    && height - oldHeight > AppConstants.KeyboardDimens.keyboardHeight
                    && getToolBarVisibility() == View.GONE) {
                resizeState = 1;
            } else {
                return;
            }

            // The message is handled by MainHandler on the main looper, which shows or hides the
            // toolbar from resizeState.
            Message msg = mainHandler.obtainMessage();
            msg.what = 1;
            mainHandler.sendMessage(msg);
        }
    };

    /**
     * The single and right buttons carry most actions; all three callbacks branch on the
     * dialogType stored by the last showDialog call.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick() {
            dismissProgress();
            dismissDialog();

            // NORMAL ends the session. The report carries the dialog text, and doLogoutWithIntent
            // first uploads the message counts and then runs doLogout, relogging in or not
            // according to shouldRelogin.
            if (dialogType == DialogType.NORMAL) {
                Logger.report("Logout", "Dialog call logout " + "message: " + dialogMessage + " , memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
                Logger.flush();
                Intent intent = new Intent(NewMainActivity.this, PreloadActivity.class);
                intent.putExtra("is_need_logout", !shouldRelogin);
                doLogoutWithIntent(intent, shouldRelogin, true);
            } else if (dialogType == DialogType.RECYCING) {
                // RECYCING records its logout reason and restarts through PreloadActivity with
                // is_need_logout set. It does not run doLogout here.
                LogoutReason.record("04", "\u80cc\u666f\u56de\u6536");

                Intent intent = new Intent(NewMainActivity.this, PreloadActivity.class);
                intent.putExtra("is_need_logout", true);
                NewMainActivity.this.startActivity(intent);
                NewMainActivity.this.finish();
            } else if (dialogType == DialogType.FINISH_TOP_UP) {
                // FINISH_TOP_UP refreshes whatever is on screen. On the bank tab that is the
                // bank's current child page; on the game tab it is a fresh recharge check that
                // stores its result in GlobalModel.
                final int currentTab = tabHost.getCurrentTab();
                final Tab bank = Tab.BANK;

                // Each lookup returns early when the fragment is missing or of another type, so
                // the dialog just closes.
                if (currentTab == bank.ordinal()) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(//
                            bank.toString());

                    if (!(fragment instanceof NewBankFragment)) {
                        return;
                    }

                    Fragment childFragment = ((NewBankFragment) fragment).getCurrentFragment();

                    if (!(childFragment instanceof BaseFragment)) {
                        return;
                    }

                    ((BaseFragment) childFragment).onRefresh();
                } else {
                    final Tab game = Tab.GAME;

                    if (currentTab == game.ordinal()) {
                        GameMenuFragment gameMenuFragment = (GameMenuFragment) getSupportFragmentManager().findFragmentByTag(game.toString());

                        if (gameMenuFragment == null) {
                            return;
                        }

                        // The progress dialog is closed by both callbacks, whatever the outcome.
                        showProgress(getString(R.string.progress_message_connecting));
                        new CheckRechargeRequest(new CheckRechargeRequest.RechargeCallback() {
                            @Override
                            public void onError(String message) {
                                // A failed check is stored as RECHARGE_RESULT 1.
                                ModelHelper.setInt(GlobalModel.GameFields.RECHARGE_RESULT, 1);
                                dismissProgress();
                            }

                            @Override
                            public void onSuccess(int result, String message, String tipTitle, String tipContent, String tipUrl, String tipOp) {
                                ModelHelper.setInt(GlobalModel.GameFields.RECHARGE_RESULT, result);
                                ModelHelper.setString(GlobalModel.GameFields.MEMBER_TIP_TITLE, tipTitle);
                                ModelHelper.setString(GlobalModel.GameFields.MEMBER_TIP_CONTENT, tipContent);
                                dismissProgress();
                            }
                        }).send();
                    }
                }
            } else if (dialogType == DialogType.MESSAGE) {
                // When an SMS is still pending, the send dialog reopens with the earlier text, so
                // a member who typed a bad number gets another try.
                if (smsRequestPending) {
                    showDialog(smsMessage, null, DialogType.SEND_SMS);
                }

                // NEED_RELOGIN turns the acknowledgement into a relogin: is_need_logout is false
                // and the token is kept.
                if (ModelHelper.getBoolean(GlobalModel.GameFields.NEED_RELOGIN)) {
                    Logger.report("\u9ede\u64ca\u904a\u6232\u5361Loading\u91cd\u767b\u5f48\u7a97", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
                    Intent intent = new Intent(NewMainActivity.this, PreloadActivity.class);
                    intent.putExtra("is_need_logout", false);
                    doLogoutWithIntent(intent, true, true);
                }
            } else if (dialogType == DialogType.BANK_TOP_UP_MAINTAIN) {
                final int currentTab = tabHost.getCurrentTab();
                final Tab bank = Tab.BANK;

                if (currentTab == bank.ordinal()) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(bank.toString());

                    if (!(fragment instanceof NewBankFragment)) {
                        return;
                    }

                    ((NewBankFragment) fragment).getCurrentFragment();
                }
            } else if (dialogType == DialogType.INTERNET_ERROR && !NetworkConnectivityReceiver.isNetworkAvailable(NewMainActivity.this)) {
                // INTERNET_ERROR shows itself again as long as the network is down, so the member
                // cannot leave it until a connection exists.
                showDialog(getString(R.string.network_unavailiable), null, DialogType.INTERNET_ERROR);
            }
        }

        // The left button is "go to game" for the disconnect types and "cancel" or "know" for the
        // others.
        @Override
        public void onLeftClick() {
            dismissProgress();
            dismissDialog();

            if (dialogType == DialogType.FREE_PLAY) {
                FirebaseAnalyticsHelper.logEvent(getPageTag(), "phone_gamemenu_alert_btn1");
            }

            // If a disconnect came in while this dialog was open, the deferred logout dialog is
            // shown first. The game tab is then selected in either case.
            if (dialogType == DialogType.XMPP_DISCONNECT || dialogType == DialogType.REALTIME_DISCONNECT) {
                if (pendingDisconnectAlert) {
                    LogoutReason.record("01", "\u4e00\u822c - xmpp \u65b7\u7dda / \u5373\u6642\u52d5\u614b\u65b7\u7dda");

                    showDialog(disconnectMessage, null, DialogType.NORMAL);
                    pendingDisconnectAlert = false;
                }

                // dialogType is forced to NORMAL after the tab change, because the tab listener
                // leaves it alone only for RECYCING.
                tabHost.setCurrentTab(Tab.GAME.ordinal());
                dialogType = DialogType.NORMAL;
            } else if (dialogType == DialogType.AUTH_MOBILE || dialogType == DialogType.SEND_SMS || //
                    dialogType == DialogType.FIRST_RECHARGE_AUTH_MOBILE) {
                // Cancelling the SMS dialog drops the pending send, so a later MESSAGE dialog
                // won't reopen it.
                if (dialogType == DialogType.SEND_SMS) {
                    smsRequestPending = false;
                }

                if (dialogType == DialogType.FIRST_RECHARGE_AUTH_MOBILE) {
                    FirebaseAnalyticsHelper.logEvent(getPageTag(), "phone_first_recharge_alert_btn1");
                }
            }
        }

        // dismissDialog runs before any branch. Each branch decides for itself whether to close
        // the progress dialog, and branches that reconnect open a new one.
        @Override
        public void onRightClick() {
            dismissDialog();
            if (dialogType == DialogType.XMPP_DISCONNECT || dialogType == DialogType.REALTIME_DISCONNECT) {
                dismissProgress();

                // A disconnect that arrived during the dialog wins over the reconnect choice: the
                // logout dialog is shown instead.
                if (pendingDisconnectAlert) {
                    LogoutReason.record("01", "\u4e00\u822c - \u662f\u5426\u5ef6\u9072\u986f\u793a\u65b7\u7dda\u901a\u77e5");
                    showDialog(disconnectMessage, null, DialogType.NORMAL);
                    pendingDisconnectAlert = false;
                } else {
                    // Reconnect XMPP
                    showProgress(getString(R.string.progress_message_connecting));

                    // Reconnecting means a new XMPP connection when there is none; with a live
                    // connection, the real-time chat page rejoins its default channel.
                    if (!XmppManager.getInstance().isConnected()) {
                        XmppManager.getInstance().connect();
                    } else {
                        RealTimeFragment realTimeFragment = (RealTimeFragment) getSupportFragmentManager().findFragmentByTag(Tab.CHAT.toString())//
                                .getChildFragmentManager().findFragmentByTag(ChatLobbyFragment.Tab.REAL.toString());

                        if (realTimeFragment != null) {
                            realTimeFragment.joinDefaultChannel(false);
                        }
                    }
                }

                dialogType = DialogType.NORMAL;
            } else if (dialogType == DialogType.FREE_PLAY || dialogType == DialogType.AUTH_MOBILE || //
                    dialogType == DialogType.FIRST_RECHARGE_AUTH_MOBILE) {
                // FREE_PLAY, AUTH_MOBILE and FIRST_RECHARGE_AUTH_MOBILE all open RegisterActivity
                // on the current account. comeFrom is 0 for FREE_PLAY and 3 for the first-recharge
                // type; AUTH_MOBILE sends none.
                dismissProgress();

                Intent intent = new Intent(NewMainActivity.this, RegisterActivity.class);
                //gamemenu需要預設選試玩帳號用
                if (dialogType == DialogType.FREE_PLAY) {
                    intent.putExtra("comeFrom", 0);
                    FirebaseAnalyticsHelper.logEvent(getPageTag(), "phone_gamemenu_alert_btn2");
                }
                if (dialogType == DialogType.FIRST_RECHARGE_AUTH_MOBILE) {
                    FirebaseAnalyticsHelper.logEvent(getPageTag(), "phone_first_recharge_alert_btn2");
                    intent.putExtra("comeFrom", 3);
                }

                intent.putExtra("is_register", false);
                intent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
                intent.putExtra("account_existed", true);
                intent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));

                NewMainActivity.this.startActivity(intent);
            } else if (dialogType == DialogType.IM_CHECK_PHONE) {
                // IM_CHECK_PHONE opens the same registration page with comeFrom 1, unless a game
                // activity is alive.
                dismissProgress();

                if (GameActivity.getGameActivity() != null) {
                    //不允許在遊戲內做註冊要提示
                    showDialog(getString(R.string.dialog_btn_use_card_bind_phone), null, DialogType.NORMAL);
                } else {
                    Intent intent = new Intent(NewMainActivity.this, RegisterActivity.class);
                    intent.putExtra("is_register", false);
                    intent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
                    intent.putExtra("account_existed", true);
                    intent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
                    intent.putExtra("comeFrom", 1);
                    NewMainActivity.this.startActivity(intent);
                }

            } else if (dialogType == DialogType.BANK_MESSAGE || dialogType == DialogType.BANK_PASSBOOK) {
                // BANK_MESSAGE and BANK_PASSBOOK stop auto play in a regular-type game, bring this
                // activity to the front with the bank sub-page to open, and select the bank tab.
                dismissProgress();

                final GameActivity gameActivity = GameActivity.getGameActivity();

                if (gameActivity != null && GameIconMapping.isRegularType(gameActivity.getGameId())) {
                    gameActivity.stopAutoPlay();
                }

                // SINGLE_TOP with REORDER_TO_FRONT reuses this instance; onNewIntent then stores
                // the intent for onResumed.
                Intent intent = new Intent(NewMainActivity.this, NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("sub_page_index", dialogType == DialogType.BANK_MESSAGE ?//
                        NewBankFragment.Tab.TOP_UP.ordinal() : NewBankFragment.Tab.PASSBOOK.ordinal());
                startActivity(intent);

                tabHost.setCurrentTab(Tab.BANK.ordinal());
            } else if (dialogType == DialogType.SEND_SMS) {
                // bankChild is found only while the bank tab is current, so the refresh after
                // sending touches only a bank page that is showing.
                final int currentTab = tabHost.getCurrentTab();
                final Tab bank = Tab.BANK;
                BaseFragment bankChild = null;

                if (currentTab == bank.ordinal()) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(//
                            bank.toString());

                    if (fragment instanceof NewBankFragment) {
                        Fragment childFragment = ((NewBankFragment) fragment).getCurrentFragment();

                        if (childFragment instanceof BaseFragment) {
                            bankChild = (BaseFragment) childFragment;
                        }
                    }
                }

                // Only a 10-character number is sent. A shorter, non-empty one shows the error
                // text as MESSAGE with the send kept pending, so the SEND_SMS dialog comes back.
                // An empty field does nothing.
                if (commonDialog.getPhoneNumber().length() == 10) {
                    smsRequestPending = false;
                    dismissProgress();

                    SendPurchaseLimitSmsRequest request = new SendPurchaseLimitSmsRequest(sendSmsListener);
                    request.setParameter(commonDialog.getPhoneNumber());
                    request.send();

                    if (bankChild != null) {
                        bankChild.onRefresh();
                    }
                } else if (commonDialog.getPhoneNumber().length() > 0) {
                    // Example: with "09123" typed, length 5 lands here, and after the error
                    // dialog's button onSingleClick reopens the SEND_SMS dialog with smsMessage.
                    smsRequestPending = true;
                    dismissProgress();
                    showDialog(getString(R.string.bank_send_sms_text_4), null, DialogType.MESSAGE);

                    if (bankChild != null) {
                        bankChild.onRefresh();
                    }
                }
            } else if (dialogType == DialogType.UPGRADE_CARD) {
                // UPGRADE_CARD relogs in with is_need_logout true, so the new card takes effect on
                // the next login.
                LogoutReason.record("02", "\u66f4\u65b0\u5361\u5225");

                Intent intent = new Intent(NewMainActivity.this, PreloadActivity.class);
                intent.putExtra("is_need_logout", true);
                doLogoutWithIntent(intent, true, true);

                dismissProgress();
            }
        }
    };

    /**
     * Registered once by registerReceivers. Each action is compared in turn; an action with no
     * branch is ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (action.equals(AppConstants.BroadcastActions.updateHintAction)) {
                // Account type 4 gets no chat badge or sound.
                if (ModelHelper.getInt(GlobalModel.MemberFields.ACCOUNT_TYPE) == 4) {
                    return;
                }

                // The sound or vibration plays only when the total rises. Going from 2 to 3 plays;
                // a repeat at 3 does not. The stored count then drives the chat badge text.
                final int newCount = UnreadCounter.getTotalUnread();
                Logger.debug("update unread message count: " + newCount);

                if (newCount > unreadCounts[3]) {
                    playNotificationFeedback();
                }

                unreadCounts[3] = newCount;
                updateTabBadge(Tab.CHAT.ordinal(), formatBadgeCount(unreadCounts[3]));
            } else if (action.equals(AppConstants.BroadcastActions.updateNewsHintAction)) {
                // A msgid of 0 clears the bag count; any other value is replaced with the stored
                // NEWEST_NEWS_ID rather than the extra.
                final int msgId = intent.getExtras().getInt("msgid");

                if (msgId == 0) {
                    unreadCounts[1] = msgId;
                } else {
                    unreadCounts[1] =//
                            ModelHelper.getInt(GlobalModel.GameFields.NEWEST_NEWS_ID);
                }
            } else if (action.equals(AppConstants.BroadcastActions.autoPlayModeAction)) {
                // The bank location strings must parse as doubles, or parseDouble throws here.
                // Every tab fragment that exists gets the same city and coordinates.
                final String city = ModelHelper.getString(GlobalModel.BankFields.CITY);
                final double longitude = Double.parseDouble(ModelHelper.getString(GlobalModel.BankFields.LONGITUDE));
                final double latitude = Double.parseDouble(ModelHelper.getString(GlobalModel.BankFields.LATITUDE));

                for (String name : tabNames) {
                    BaseFragment page = (BaseFragment) getSupportFragmentManager().findFragmentByTag(name);

                    if (page != null) {
                        page.onLocationSet(city, latitude, longitude);
                    }
                }
            } else if (action.equals(AppConstants.BroadcastActions.exitAndLogoutAction)) {
                // 跳註冊頁面
                LogoutReason.record("03", "\u8a3b\u518a");

                // A logout toward registration: isRelogin false drops the token and logs out on
                // the server, and RegisterActivity opens in register mode.
                Intent intentRegister = new Intent(NewMainActivity.this, RegisterActivity.class);
                intentRegister.putExtra("is_register", true);
                Logger.report("Logout", "Game register call logout " + ", memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
                Logger.flush();

                doLogoutWithIntent(intentRegister, false, true);
            } else if (action.equals(AppConstants.BroadcastActions.maintainNotificationEndAction)) {
                // An empty list means nothing is under maintenance. Unless the countdown is of
                // type 2, it is stopped and the maintenance logout dialog is shown.
                List<MaintainGame> maintainList = MaintainNotificationManager.getMaintainList();

                if (maintainList.size() <= 0) {
                    //沒有在維護的遊戲/系統
                    if (countdownController.getMaintainType() != 2) {
                        countdownController.onCountdownEnd();
                        disconnectMessage = getString(R.string.action_maintain);
                        LogoutReason.record("01", "\u4e00\u822c - \u505c\u6b62\u5012\u6578\u7dad\u8b77");
                        showDialog(disconnectMessage, null, DialogType.NORMAL);
                    }
                } else {
                    MaintainGame maintain = maintainList.get(0);

                    // With a non-empty list, only a first entry with both gameId and groupId
                    // non-zero ends the countdown the same way.
                    if (maintain.gameId != 0 &&//
                            maintain.groupId != 0 && countdownController.getMaintainType() != 2) {
                        countdownController.onCountdownEnd();
                        disconnectMessage = getString(R.string.action_maintain);
                        LogoutReason.record("01", "\u4e00\u822c -" + disconnectMessage);
                        showDialog(disconnectMessage, null, DialogType.NORMAL);
                    }
                }
            } else if (action.equals(AppConstants.BroadcastActions.maintainNotificationGameAction)) {
                // nothing to do
            } else if (action.equals(AppConstants.BroadcastActions.maintainNotificationSystemAction)) {
                //無預告的倒數時間
                MaintainGame maintain = MaintainNotificationManager.getMaintainList().get(0);

                // This branch needs a non-empty maintain list for get(0) and a numeric TIME_STAMP
                // in epoch milliseconds. The end time is the countdown's start plus its seconds:
                // gameCountDown 5000 and gameStartTime 250 give 5,000,250 ms.
                long timeStamp = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
                // gameCountDown is multiplied by 1000L so the product is computed as a long before
                // adding the start time.
                long maintainEnd = maintain.gameCountDown * 1000L + maintain.gameStartTime;

                // Type 0 and a null listener reset any earlier countdown before the new times are
                // applied.
                countdownController.setMaintainType(0);
                countdownController.initTimes(timeStamp, maintainEnd);
                countdownController.setListener(null);
                countdownController.refreshCountdown();
                // Registers PingBroadcaster, whose pingTimingNotificationAction broadcasts then
                // keep updating the countdown clock.
                markPendingWork();
            } else if (action.equals(AppConstants.BroadcastActions.pingTimingNotificationAction)) {
                // An empty or missing server time is skipped instead of passed to parseLong.
                String timeStampStr = ModelHelper.getString(GlobalModel.Website.TIME_STAMP);

                if (timeStampStr != null && timeStampStr.length() > 0) {
                    long timeStamp = Long.parseLong(timeStampStr);
                    countdownController.updateTime(timeStamp);
                }
            } else if (action.equals(AppConstants.BroadcastActions.subGameRewardAction)) {
                // The reward view is shown only after GameInfoRequest returns, because the
                // game name comes from that response. The other values travel in the intent to
                // SmallGameInfoCallback.
                if (!ModelHelper.getBoolean(GlobalModel.GameFields.SUB_GAME_REWARD_DISABLED)) {
                    int activityId = intent.getIntExtra("activity_id", 0);
                    SmallGameInfoCallback callback = new SmallGameInfoCallback(intent);
                    GameInfoRequest request = new GameInfoRequest(callback);
                    request.setParameter(activityId, 0, 0);
                    request.send();
                }
            } else if (action.equals(AppConstants.BroadcastActions.opNotifyBoxAction)
                    && NotificationQueue.getCurrentPage().equals(getLocalClassName())) {
                // The ad box needs this activity to be the queue's current page and no game or
                // fish lobby to be in front; otherwise the broadcast is dropped.
                if (GameActivity.getGameActivity() != null//
                        || FishKingLobbyActivity.getInstance() != null) {
                    return;
                }

                String picUrl = intent.getStringExtra("picture_url");
                String text = intent.getStringExtra("text");
                popupAdDialog.setContent(picUrl, text);
                popupAdDialog.start();
            } else if (action.equals(AppConstants.BroadcastActions.bagItemHintAction)) {
                // For the bag tab, updateTabHint ignores the title and asks bagHintManager whether
                // to show the dot.
                updateTabBadge(Tab.BAG.ordinal(), formatBadgeCount(unreadCounts[1]));
            } else if (action.equals(AppConstants.BroadcastActions.showLaozinightDialogAction)) {
                String message = intent.getStringExtra("message");
                showDialog(message, null, DialogType.LAOZI_NIGHT);
            } else if (action.equals(AppConstants.BroadcastActions.webViewGameLoseContextAction)) {
                showNewCommonDialog(getString(R.string.web_view_error_lost_context));
            } else if (action.equals(AppConstants.BroadcastActions.powerSaveModeChangedAction)) {
                // isPowerSaveMode needs API 21 (LOLLIPOP), hence the version check; the change is
                // only reported, together with the device name.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String devicename = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;

                    if (pm != null && pm.isPowerSaveMode()) {
                        Logger.report("PowerSaveMode", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " \u7701\u96fb\u6a21\u5f0f\u5df2\u958b\u555f \u578b\u865f: " + devicename);
                    } else {
                        Logger.report("PowerSaveMode", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " \u7701\u96fb\u6a21\u5f0f\u5df2\u95dc\u9589 \u578b\u865f: " + devicename);
                    }
                }
            }
        }
    };

    /**
     * While the bank was opened from a game, leaving the app with the home key or the recent-apps
     * key stops that game's auto play.
     */
    private ChatPageHelper.PageCallback bonusCallback = new ChatPageHelper.PageCallback() {
        @Override
        public void onHomeKeyPressed() {
            if (ModelHelper.getBoolean(GlobalModel.BankFields.FROM_GAME)) {
                final GameActivity gameActivity = GameActivity.getGameActivity();

                if (gameActivity != null) {
                    gameActivity.stopAutoPlay();
                }
            }
        }

        @Override
        public void onRecentAppsPressed() {
            if (ModelHelper.getBoolean(GlobalModel.BankFields.FROM_GAME)) {
                final GameActivity gameActivity = GameActivity.getGameActivity();

                if (gameActivity != null) {
                    gameActivity.stopAutoPlay();
                }
            }
        }
    };

    /**
     * Runs after every tab switch, whether it came from TabClickListener, from code, or from the
     * reconnect callback.
     */
    private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // A RECYCING dialog type is kept across tab changes so that its button still restarts
            // through PreloadActivity.
            if (dialogType != DialogType.RECYCING) {
                dismissProgress();

                dialogType = DialogType.NORMAL;
            }

            // FirebaseAnalyticsHelper.isSilent is cleared so the page toast below is sent.
            currentTabIndex = tabHost.getCurrentTab();
            FirebaseAnalyticsHelper.isSilent = false;
            if (currentTabIndex == Tab.GAME.ordinal()) {
                showToastNow("gamemenu_page");
            } else if (currentTabIndex == Tab.BANK.ordinal()) {
                showToastNow("bank_page");
            } else if (currentTabIndex == Tab.BAG.ordinal()) {
                opClickMeView.setVisibility(View.GONE);
            }
            // Passing the new index either lowers the bonuses view (bonuses tab) or lifts it (any
            // other tab).
            updateBonusTabMargin(currentTabIndex);
            // On the game and chat tabs the startup dialog flow replays its current step.
            if ((tabId.equals(Tab.GAME.toString()) || tabId.equals(Tab.CHAT.toString())) && tabHelper != null) {
                tabHelper.setStep(tabHelper.getStep(), true, true);
            }

            // BANK_LEFT is set on every change to a tab other than the bank.
            if (!tabId.equals(Tab.BANK.toString())) {
                ModelHelper.setBoolean(GlobalModel.GameFields.BANK_LEFT,//
                        true);
            }

            // not disconnected, back on the game tab and the bank was opened from a game
            if (ModelHelper.getInt(GlobalModel.GameFields.DISCONNECT_STATE) == 0
                    && currentTabIndex == Tab.GAME.ordinal() && ModelHelper.getBoolean(GlobalModel.BankFields.FROM_GAME)) {
                backToGame();
            }
        }
    };

    /**
     * A toggle that starts checked. Each check click flips it, and the OK state is its opposite:
     * after the first click checked is false and OK is enabled.
     */
    private ActivityDialog.ActivityListener activityDialogListener = new ActivityDialog.ActivityListener() {
        boolean checked = true;

        @Override
        public void onCloseClicked() {
            activityDialog.dismiss();
            activityDialog = null;
        }

        @Override
        public void onCheckClicked() {
            if (checked) {
                checked = false;
            } else {
                checked = true;
            }
            activityDialog.setOkState(!checked);
        }

        @Override
        public void onPicClicked() {
            activityDialog.dismiss();
            activityDialog = null;
            // Tapping the picture closes the dialog and opens the bank tab.
            tabHost.setCurrentTab(Tab.BANK.ordinal());
        }

        @Override
        public void onTabSelected(int tabIndex) {
        }
    };

    /**
     * A new registration id is uploaded right away; a failure schedules another registration
     * attempt after 10 seconds.
     */
    private FcmHelper.RegistrationCallback fcmListener = new FcmHelper.RegistrationCallback() {
        @Override
        public void onRegistered(String regId) {
            Logger.debug("Fcm register ok, registration id: " + regId);
            fcmRegistrationId = regId;

            PushTokenRequest request = new PushTokenRequest(pushTokenListener);
            request.setParameter(MyApp.getClientId(), fcmRegistrationId);
            request.send();
        }

        @Override
        public void onFailed() {
            Logger.error("Fcm register failed !!");

            scheduleFcmRetry();
        }
    };

    /**
     * No retry count is kept: a failed upload repeats every 10 seconds until it succeeds, the
     * activity finishes, or doLogout or onCleanup removes the runnable.
     */
    private PushTokenRequest.Listener pushTokenListener = new PushTokenRequest.Listener() {
        @Override
        public void onError(String error) {
            mainHandler.postDelayed(fcmTokenRetryRunnable, 10 * 1000L);
        }

        @Override
        public void onResponse(boolean success) {
            if (!success) {
                mainHandler.postDelayed(fcmTokenRetryRunnable, 10 * 1000L);
            }
        }
    };

    private int shieldedWordRetryCount = 0;
    /**
     * Up to three retries, 3 seconds apart. The post-increment lets counts 0, 1 and 2 through, so
     * at most four requests go out. onAfterCreate resets the count.
     */
    private GetShieldedWordRequest.Listener shieldedWordListener = new GetShieldedWordRequest.Listener() {
        @Override
        public void onError(String message) {
            Logger.error("receive get shielded word list response error:\n" + message);
            Logger.report("ShieldedWordRequest", "memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "receive response error:\n" + message);

            if (shieldedWordRetryCount++ < 3) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        GetShieldedWordRequest request = new GetShieldedWordRequest(shieldedWordListener);
                        request.send();
                    }
                };
                mainHandler.postDelayed(r, 3000L);
            }
        }

        @Override
        public void onResponse(ArrayList<String> wordList) {
            // An empty list leaves in place the words onAfterCreate restored from SHIELDED_WORDS;
            // a non-empty list replaces them and is stored as its toString form.
            if (wordList.size() > 0) {
                ShieldedWordManager.init(wordList);
                ModelHelper.setString(GlobalModel.GameFields.SHIELDED_WORDS, wordList.toString());
            } else {
                Logger.report("ShieldedWordRequest", "memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "receive no list!");
            }
        }
    };

    private int itemRuleRetryCount = 0;
    /**
     * Same retry rule as the shielded words: at most three retries 3 seconds apart, with the count
     * reset in onAfterCreate.
     */
    private ItemListRequest.ItemRuleListener itemRuleListener = new ItemListRequest.ItemRuleListener() {
        @Override
        public void onError(String message) {
            Logger.error("receive get ItemList rule response Error:\n" + message);

            if (itemRuleRetryCount++ < 3) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        ItemListRequest request = new ItemListRequest(itemRuleListener);
                        request.send();
                    }
                };
                mainHandler.postDelayed(r, 3000L);
            }
        }

        @Override
        public void onSuccess(List<ItemRule.ItemRuleEntry> entryList) {
            GiftItemRuleManager.init(entryList);
        }
    };

    private int imRetryCount = 0;
    /**
     * onError and a non-1 result code share imRetryCount, so together they allow three retries.
     * onAfterCreate and appraisal changes reset the count.
     */
    private MemberImInfoRequest.MemberImInfoListener imInfoListener = new MemberImInfoRequest.MemberImInfoListener() {
        @Override
        public void onError(String message) {
            Logger.error("receive get member im info response Error:\n" + message);
            Logger.report("GetMemberTalkCount", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "ErrorMsg2: " + message);

            if (imRetryCount++ < 3) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MemberImInfoRequest request = new MemberImInfoRequest(imInfoListener);
                        request.send();
                    }
                }, 3000L);
            }
        }

        @Override
        public void onSuccess(MemberImInfoApi.MemberImInfo result) {
            if (result.code == 1) {
                ModelHelper.setInt(GlobalModel.MemberFields.PRIVATE_MAX_COUNT, result.privateMaxCount);
                ModelHelper.setInt(GlobalModel.MemberFields.PRIVATE_SENT_COUNT, result.privateSentCount);
                ModelHelper.setInt(GlobalModel.MemberFields.SUB_MAX_COUNT, result.subMaxCount);
                ModelHelper.setInt(GlobalModel.MemberFields.SUB_SENT_COUNT, result.subSentCount);
                ModelHelper.setInt(GlobalModel.MemberFields.ONE_ON_ONE_MAX_COUNT,//
                        result.oneOnOneMaxCount);
                ModelHelper.setInt(GlobalModel.MemberFields.ONE_ON_ONE_SENT_COUNT,//
                        result.oneOnOneSentCount);
                // updateTime must match "yyyy/MM/dd HH:mm:ss" in the default locale. If it
                // doesn't, TALK_COUNT_TIME keeps its old value and doLogoutWithIntent compares
                // days against that value.
                DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

                try {
                    long timeStamp = format.parse(result.updateTime).getTime();
                    ModelHelper.setLong(GlobalModel.MemberFields.TALK_COUNT_TIME, timeStamp);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Logger.report("GetMemberTalkCount", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "PIsSendCount: " + result.privateSentCount + " ,PMaxCount: " + result.privateMaxCount + " ,SIsSendCount: " + result.subSentCount + " ,SMaxCount: " + result.subMaxCount + " ,OBOIsSendCount: " + result.oneOnOneSentCount + " ,OBOMaxCount: " + result.oneOnOneMaxCount);
            } else if (imRetryCount++ < 3) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        MemberImInfoRequest request = new MemberImInfoRequest(imInfoListener);
                        request.send();
                    }
                };
                mainHandler.postDelayed(r, 3000L);
                Logger.report("GetMemberTalkCount", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ," + "ErrorMsg: " + result.message);
            }
        }
    };

    /**
     * Errors are only reported; a new transfer-record push sends the request again.
     */
    private GetTransferMessageRequest.Listener transferListener = new GetTransferMessageRequest.Listener() {
        @Override
        public void onError(String message) {
            Logger.report("GetMemberTransferMessageRequest", ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " get member transfer message error.\n" + message);
        }

        @Override
        public void onResponse(final TransferMessageData.Result result) {
            // The thread is not started until onAfterCreate and is quit in onCleanup; getLooper on
            // a thread that is not alive would not give a usable looper.
            if (!workerThread.isAlive()) {
                return;//線程還沒起來or結束
            }
            // Posting to the worker looper keeps a long message list off the main thread.
            Handler handler = new Handler(workerThread.getLooper());
            handler.post(new Runnable() {//transfer的訊息可能很多，給工作線程處理
                @Override
                public void run() {
                    handleTransferMessages(result);
                }
            });
        }
    };

    /**
     * The list is turned into chat hints on a background thread by UnconfirmedTransactionTask.
     */
    private CheckUnconfirmedTransactionRequest.Listener unconfirmedTxListener = new CheckUnconfirmedTransactionRequest.Listener() {
        @Override
        public void onResponse(List<UnconfirmedTransactionData.Item> list) {
            // The list is passed as the single vararg element, which doInBackground reads as
            // params[0].
            new UnconfirmedTransactionTask().execute(new List[]{list});
        }

        @Override
        public void onError(String message) {
            Logger.warn("check unconfirmed transaction error.\n" + message);
        }
    };

    private SearchMemberDataRequest.SearchMemberDataListener userDataListener = new SearchMemberDataRequest.SearchMemberDataListener() {
        @Override
        public void onResult(List<UserInfo> list) {
            // Only the first match is used, and it opens a one-on-one chat with fromJid. An empty
            // result does nothing.
            if (list.size() > 0) {
                UserInfo userInfo = list.get(0);
                Intent intent = new Intent(NewMainActivity.this, ChatActivity.class);
                intent.putExtra("jid", fromJid);
                intent.putExtra("subject", userInfo.nickname);
                intent.putExtra("avatar_url", userInfo.avatarUrl);
                startActivity(intent);
            }
        }

        @Override
        public void onError(String message) {
            Logger.warn("receive user data error:\n" + message);
        }
    };

    /**
     * Opens the group chat for fromJid and asks MucActivity to join it.
     */
    private GetRoomInfoRequest.GetRoomInfoListener roomInfoListener = new GetRoomInfoRequest.GetRoomInfoListener() {
        @Override
        public void onSuccess(RoomInfo roomInfo) {
            Intent intent = new Intent(NewMainActivity.this, MucActivity.class);
            intent.putExtra("room_jid", fromJid);
            intent.putExtra("subject", roomInfo.subject);
            intent.putExtra("do_join", true);
            startActivity(intent);
        }

        @Override
        public void onError(String message) {
            Logger.warn("receive room info error:\n" + message);
        }
    };

    private ChannelListRequest.Listener channelListListener = new ChannelListRequest.Listener() {
        @Override
        public void onResponse(int result, List<ChannelData.Item> list) {
            // Only result 1 replaces the cache. The old names are cleared first, so the cache
            // holds exactly this response.
            if (result == 1) {
                List<String> names = new ArrayList<>();
                for (ChannelData.Item item : list) {
                    names.add(item.name);
                }
                ChannelCache.clear();
                ChannelCache.addAll(names);
            }
        }

        @Override
        public void onError(String message) {
            // There is no retry limit: an error resends the request every 3 seconds until one
            // answer arrives.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ChannelListRequest(channelListListener).send();
                }
            }, 3000L);
        }
    };

    /**
     * Retries every 10 seconds on errors and on non-1 result codes. A result code of 1 stops
     * retrying whether or not an item had status 2.
     */
    private CheckTreasureStatusRequest.Listener treasureListener = new CheckTreasureStatusRequest.Listener() {
        @Override
        public void onError(String message) {
            Logger.warn("check treasure status response Error:\n" + message);
            mainHandler.postDelayed(treasureRetryRunnable, 10000L);
        }

        @Override
        public void onResponse(TreasureStatusData.Result result) {
            if (result.resultCode == 1) {
                // The first item with status 2 stores TREASURE_STATUS 2 and raises red dot 0. The
                // bonuses badge itself is redrawn from unreadCounts[0] in onResumed.
                for (TreasureStatusData.Item item : result.items) {
                    if (item.status == 2) {
                        ModelHelper.setInt(GlobalModel.MemberFields.TREASURE_STATUS, 2);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                redDotFlags[0] = 10;
                                updateRedDotState();
                            }
                        });
                        return;
                    }
                }
                return;
            }
            mainHandler.postDelayed(treasureRetryRunnable, 10000L);
        }
    };

    /**
     * Each item published after LAST_SCRATCH_CARD_TIME moves that time forward and raises the
     * scratch-card dot. With a stored 150 and items 100, 300, 200, only 300 is newer; it becomes
     * the stored time, and 200 is then not newer.
     */
    private ScratchCardInfoRequest.Listener scratchCardListener = new ScratchCardInfoRequest.Listener() {
        @Override
        public void onResponse(ScratchCardInfoData.Result result) {
            if (result.resultCode == 1) {
                for (int i = 0; i < result.items.size(); i++) {
                    long publishTime = result.items.get(i).publishTime;
                    DataEntry lastTimeEntry = GlobalModel.MemberFields.LAST_SCRATCH_CARD_TIME;
                    if (publishTime > ModelHelper.getLong(lastTimeEntry)) {
                        ModelHelper.setLong(lastTimeEntry, result.items.get(i).publishTime);
                        ModelHelper.setBoolean(GlobalModel.MemberFields.HAS_NEW_SCRATCH_CARD, true);
                        redDotFlags[2] = 10;
                        updateRedDotState();
                    }
                }
            }
        }

        @Override
        public void onError(String message) {
            Logger.error("receive get scratch card info response Error:\n" + message);
        }
    };

    /**
     * The first of three chained requests: game list, then table game list with parameter 4, then
     * scratch names. Each list gets an "all" entry with id 0 at its head. An error ends the chain,
     * so later lists are not fetched.
     */
    private GetGameListforRecordRequest.GameListForRecordListener gameNameListener = new GetGameListforRecordRequest.GameListForRecordListener() {
        @Override
        public void onResult(List<GameItemData.GameItem> list) {
            List<GameItemData.GameItem> gameTypes = new ArrayList<>();
            GameItemData.GameItem all = new GameItemData.GameItem();
            all.id = 0;
            all.name = getString(R.string.gameType_all);
            all.type = 0;
            gameTypes.add(all);
            gameTypes.addAll(list);
            GameNameListManager.setGameNameList(gameTypes);
            GetTableGameListforRecordRequest request = new GetTableGameListforRecordRequest(tableGameNameListener);
            request.setParameter(4);
            request.send();
        }

        @Override
        public void onError(String message) {
            Logger.error("receive get game name list response Error:\n" + message);
        }
    };

    /**
     * Sent only after gameNameListener succeeds; its success sends the scratch-name request.
     */
    private GetTableGameListforRecordRequest.GetTableGameListforRecordListener tableGameNameListener = new GetTableGameListforRecordRequest.GetTableGameListforRecordListener() {
        @Override
        public void onGameRecordSuccess(List<GameRecordData.GameRecordItem> list) {
            List<GameRecordData.GameRecordItem> gameTypes = new ArrayList<>();
            GameRecordData.GameRecordItem all = new GameRecordData.GameRecordItem();
            all.gameId = 0;
            all.gameName = getString(R.string.gameType_all);
            gameTypes.add(all);
            gameTypes.addAll(list);
            GameNameListManager.setGameTypeList(gameTypes);
            new GetScratchNameForRecordRequest(scratchNameListener).send();
        }

        @Override
        public void onGameRecordError(String message) {
            Logger.error("receive get table game name list response Error:\n" + message);
        }
    };

    /**
     * The last link of the chain; the game-info list it stores starts with the "all" entry.
     */
    GetScratchNameForRecordRequest.GetScratchNameForRecordListener scratchNameListener = new GetScratchNameForRecordRequest.GetScratchNameForRecordListener() {
        @Override
        public void onSuccess(List<ScratchNameResponse.ScratchName> list) {
            List<ScratchNameResponse.ScratchName> names = new ArrayList<>();
            ScratchNameResponse.ScratchName all = new ScratchNameResponse.ScratchName();
            all.id = 0;
            all.name = getString(R.string.gameType_all);
            names.add(all);
            names.addAll(list);
            GameNameListManager.setGameInfoList(names);
        }

        @Override
        public void onError(String message) {
            Logger.error("receive get scratch name list response Error:\n" + message);
        }
    };

    /**
     * Code 1 stores the three jackpot levels; any other code keeps the values already stored or
     * pushed by jackpotObserver.
     */
    private FishKingJpLevelRequest.Listener jpLevelListener = new FishKingJpLevelRequest.Listener() {
        @Override
        public void onSuccess(FishKingJpLevelData.FishKingJpLevelResult result) {
            if (result.code == 1) {
                ModelHelper.setString(GlobalModel.GameFields.JP_LEVEL_1, result.level1);
                ModelHelper.setString(GlobalModel.GameFields.JP_LEVEL_2, result.level2);
                ModelHelper.setString(GlobalModel.GameFields.JP_LEVEL_3, result.level3);
            }
        }

        @Override
        public void onError(String message) {
            Logger.error("receive get jp level response Error:\n" + message);
        }
    };

    /**
     * Handles the BonusPointRequest that onResumed sends with 131072 when the daily-bonus check
     * passes.
     */
    private int bonusPointRetryCount1 = 0;
    private BonusPointRequest.BonusPointListener bonusPointListener1 = new BonusPointRequest.BonusPointListener() {
        @Override
        public void onError(String message) {
            Logger.error("get event bonus point response Error:\n" + message);
            if (bonusPointRetryCount1++ < 3) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BonusPointRequest request = new BonusPointRequest(bonusPointListener1);
                        request.setParameter(131072L);
                        request.send();
                    }
                }, 3000L);
            }
        }

        @Override
        public void onSuccess(BalanceResponse.BalanceResult result) {
            // Code 301 removes the request's value from BONUS_FLAGS: 196608 becomes 65536. Any
            // other code is retried with the same 131072 value, up to three times, sharing the
            // count with onError.
            if (result.code == 301) {
                DataEntry flags = GlobalModel.MemberFields.BONUS_FLAGS;
                ModelHelper.setLong(flags, ModelHelper.getLong(flags) - 131072L);
            } else if (bonusPointRetryCount1++ < 3) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BonusPointRequest request = new BonusPointRequest(bonusPointListener1);
                        request.setParameter(131072L);
                        request.send();
                    }
                }, 3000L);
            }
        }
    };

    /**
     * The same scheme as bonusPointListener1, but with 65536, used by the minute-bonus request in
     * onResumed.
     */
    private int bonusPointRetryCount2 = 0;
    private BonusPointRequest.BonusPointListener bonusPointListener2 = new BonusPointRequest.BonusPointListener() {
        @Override
        public void onError(String message) {
            Logger.error("get event bonus point response Error:\n" + message);
            if (bonusPointRetryCount2++ < 3) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BonusPointRequest request = new BonusPointRequest(bonusPointListener2);
                        request.setParameter(65536L);
                        request.send();
                    }
                }, 3000L);
            }
        }

        @Override
        public void onSuccess(BalanceResponse.BalanceResult result) {
            if (result.code == 301) {
                DataEntry flags = GlobalModel.MemberFields.BONUS_FLAGS;
                ModelHelper.setLong(flags, ModelHelper.getLong(flags) - 65536L);
            } else if (bonusPointRetryCount2++ < 3) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BonusPointRequest request = new BonusPointRequest(bonusPointListener2);
                        request.setParameter(65536L);
                        request.send();
                    }
                }, 3000L);
            }
        }
    };

    /**
     * Ids are compared as strings against the stored int. A different id is stored, the news flag
     * is raised, and updateNewsHintAction is broadcast; broadcastReceiver handles that action.
     */
    private GetNewestNewsIdRequest.Listener newestNewsListener = new GetNewestNewsIdRequest.Listener() {
        @Override
        public void onResponse(int result, String message, String newsId) {
            DataEntry newsIdEntry = GlobalModel.GameFields.NEWEST_NEWS_ID;
            if (!newsId.equals(String.valueOf(ModelHelper.getInt(newsIdEntry)))) {
                // parseInt throws if newsId is not a whole number.
                ModelHelper.setInt(newsIdEntry, Integer.parseInt(newsId));
                ModelHelper.setBoolean(GlobalModel.GameFields.HAS_NEW_NEWS, true);
                Intent intent = new Intent(AppConstants.BroadcastActions.updateNewsHintAction);
                intent.putExtra("msgid", Integer.parseInt(newsId));
                sendBroadcast(intent);
            }
        }

        @Override
        public void onError(String message) {
            Logger.error("GetNewestNewsIDRequest response Error:\n" + message);
        }
    };

    private SendPurchaseLimitSmsRequest.SendPurchaseLimitSmsListener sendSmsListener = new SendPurchaseLimitSmsRequest.SendPurchaseLimitSmsListener() {
        @Override
        public void onError(String message) {
            Logger.error("SendPurchaseLimitSMSRequest response Error:\n" + message);
            dismissProgress();
        }

        @Override
        public void onSuccess(int result) {
            // -1 keeps the send pending and shows the retry text; 0 clears it and confirms. Other
            // results change nothing.
            if (result != -1) {
                if (result == 0) {
                    smsRequestPending = false;
                    showDialog(getString(R.string.bank_send_sms_text_2), null, DialogType.MESSAGE);
                }
            } else {
                smsRequestPending = true;
                showDialog(getString(R.string.bank_send_sms_text_3), null, DialogType.MESSAGE);
            }
        }
    };

    /**
     * Removing its own pending copies before the new attempt means at most one queued retry
     * remains.
     */
    private Runnable fcmRetryRunnable = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(fcmRetryRunnable);
            FcmHelper.requestRegistrationId(NewMainActivity.this, fcmListener);
        }
    };

    /**
     * Checks isFinishing so a retry queued before finish() does not upload a token for a closing
     * lobby.
     */
    private Runnable fcmTokenRetryRunnable = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(fcmTokenRetryRunnable);
            if (isFinishing()) {
                return;
            }
            PushTokenRequest request = new PushTokenRequest(pushTokenListener);
            request.setParameter(MyApp.getClientId(), fcmRegistrationId);
            request.send();
        }
    };

    /**
     * Also posted directly by onAfterCreate when TREASURE_STATUS is 0, which makes the first
     * check.
     */
    private Runnable treasureRetryRunnable = new Runnable() {
        @Override
        public void run() {
            new CheckTreasureStatusRequest(treasureListener).send();
        }
    };

    /**
     * When it is 2, MainHandler hides the toolbar on a grow message; MainHandler sets it back to 1
     * after each resize message it finishes.
     */
    private int connectionFlag = 1;
    //偵測螢幕大小，判斷鍵盤顯示
    private int resizeState = 1;

    /**
     * Sent by sysConfigObserver each time the server reports a system-config change; the settings
     * replace those held by SysConfigManager.
     */
    private SysConfigSettingRequest.SysConfigSettingListener sysConfigListener = new SysConfigSettingRequest.SysConfigSettingListener() {
        @Override
        public void onError(String message) {
            Logger.error("GetSysConfigSetting response Error:\n" + message);
        }

        @Override
        public void onSuccess(SysConfigSettingApi.SysConfigSettingInfo result) {
            SysConfigManager.set(result.settings);
        }
    };

    private final GetFortuneMoneyInfoRequest.FortuneMoneyInfoListener fortuneMoneyListener = new GetFortuneMoneyInfoRequest.FortuneMoneyInfoListener() {
        @Override
        public void onError(String message) {
            Logger.error("GetFortuneMoneyInfoRequest Listener onError: " + message);
        }

        @Override
        public void onResult(FortuneMoneyInfoParser.FortuneMoneyInfo result) {
            FortuneState.getInstance().setFortuneMoneyInfo(result);
        }
    };

    /**
     * Only errors are logged; a response is not used.
     */
    private final ConnectFdsEventRequest.Listener fdsEventListener = new ConnectFdsEventRequest.Listener() {
        @Override
        public void onError(String message) {
            Logger.error("ConnectFDSEventRequest Listener onError: " + message);
        }

        @Override
        public void onResponse(ConnectFdsData.Result result) {
        }
    };

    private int evoIdRetryCount = 0;
    /**
     * Requested with parameter 7. onError and a bad response share evoIdRetryCount, so there are
     * at most three retries 3 seconds apart per instance.
     */
    GetEvoIdMappingRequest.Listener evoIdListener = new GetEvoIdMappingRequest.Listener() {
        @Override
        public void onError(String message) {
            if (evoIdRetryCount++ < 3) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GetEvoIdMappingRequest request = new GetEvoIdMappingRequest(evoIdListener);
                        request.setParameter(7);
                        request.send();
                    }
                }, 3000L);
            }
            Logger.report("GetEvoIDMappingListRequest onError",
                    "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,msg: " + message);
        }

        @Override
        public void onResponse(EvoIdMappingData.Result result) {
            // Only result code 1 with a non-empty mapping is stored; anything else counts as a
            // failure.
            if (result.resultCode == 1 && !result.mapping.isEmpty()) {
                ModelHelper.setString(GlobalModel.GameFields.EVO_ID_MAPPING, result.mapping);
            } else {
                if (evoIdRetryCount++ < 3) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GetEvoIdMappingRequest request = new GetEvoIdMappingRequest(evoIdListener);
                            request.setParameter(7);
                            request.send();
                        }
                    }, 3000L);
                }
                Logger.report("GetEvoIDMappingListRequest onResponse",
                        "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,resultMessage: " + result.resultMessage
                        + " ,resultCode: " + result.resultCode);
            }
        }
    };

    /**
     * The tab change listener calls this again with the new index. When this method selects the
     * bonuses tab, that nested call returns early because bonuses is already current. Margins are
     * the dimension times the screen scale, e.g. 20 px at scale 1.5 gives 30.
     */
    private void updateBonusTabMargin(int tabIndex) {
        // Selecting the bonuses tab while it is already current returns early, leaving the margin
        // as it is.
        if (tabIndex == Tab.BONUSES.ordinal()) {
            if (tabHost.getCurrentTab() == Tab.BONUSES.ordinal()) {
                return;
            }
            tabHost.setCurrentTab(Tab.BONUSES.ordinal());
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bonusesAnimationView.getLayoutParams();
            layoutParams.bottomMargin = (int) ((double) getResources().getDimension(R.dimen.bonuse_margin_bottom_down) * ScreenScale.getScale());
            bonusesAnimationView.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bonusesAnimationView.getLayoutParams();
            layoutParams.bottomMargin = (int) ((double) getResources().getDimension(R.dimen.bonuse_margin_bottom) * ScreenScale.getScale());
            bonusesAnimationView.setLayoutParams(layoutParams);
        }
    }

    private void requestFortuneMoneyInfo() {
        new GetFortuneMoneyInfoRequest(fortuneMoneyListener).send();
    }

    /**
     * Zero or negative counts show "0", which updateTabHint hides. 1 to 9 show the digit, and
     * anything over 9 shows "N": 12 gives "N".
     */
    private String formatBadgeCount(int count) {
        return (count > 0) ? ((count > 9) ? "N" : Integer.toString(count)) : "0";
    }

    /**
     * Builds one tab button scaled to the screen. Only the bank button also shows its animation
     * icon, and the bonuses button keeps the layout's default icon.
     */
    private View createToolBarItem(final Tab type) {
        final View item = LayoutInflater.from(this).inflate(//
                R.layout.common_new_tool_bar_item, null);

        ViewScaler.scaleViewHierarchy(item, ScreenScale.getScale());
        ImageView icon = (ImageView) item.findViewById(R.id.toolBarItem_iv_icon);
        View animationIcon = (LottieAnimationView) item.findViewById(R.id.toolBarItem_lv_icon);
        switch (type) {
            case BAG:
                icon.setImageResource(R.drawable.common_tool_bar_icon_bag);
                break;
            case GAME:
                icon.setImageResource(R.drawable.common_tool_bar_icon_game);
                break;
            case CHAT:
                icon.setImageResource(R.drawable.common_tool_bar_icon_chat);
                break;
            case BANK:
                icon.setImageResource(R.drawable.common_tool_bar_icon_bank);
                animationIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        return item;
    }

    /**
     * Tabs must be added in Tab ordinal order. getChildAt(type.ordinal()), setCurrentTab and every
     * Tab.X.ordinal() check treat the ordinal as the tab's position.
     */
    private void setUpTabs() {
        Tab type = Tab.BONUSES;
        View indicator = createToolBarItem(type);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(type.toString()).setIndicator(indicator);
        tabHost.addTab(tabSpec, BonusesFragment.class, null);
        // TabClickListener replaces the widget's own click handling, so it decides which taps
        // switch tabs.
        tabHost.getTabWidget().getChildAt(type.ordinal()).setOnClickListener(new TabClickListener(type.ordinal()));

        type = Tab.BAG;
        indicator = createToolBarItem(type);
        tabSpec = tabHost.newTabSpec(type.toString()).setIndicator(indicator);
        tabHost.addTab(tabSpec, BagFragment.class, null);
        tabHost.getTabWidget().getChildAt(type.ordinal()).setOnClickListener(new TabClickListener(type.ordinal()));

        type = Tab.GAME;
        indicator = createToolBarItem(type);
        tabSpec = tabHost.newTabSpec(type.toString()).setIndicator(indicator);
        tabHost.addTab(tabSpec, GameMenuFragment.class, null);
        tabHost.getTabWidget().getChildAt(type.ordinal()).setOnClickListener(new TabClickListener(type.ordinal()));

        type = Tab.CHAT;
        indicator = createToolBarItem(type);
        tabSpec = tabHost.newTabSpec(type.toString()).setIndicator(indicator);
        tabHost.addTab(tabSpec, ChatLobbyFragment.class, null);
        tabHost.getTabWidget().getChildAt(type.ordinal()).setOnClickListener(new TabClickListener(type.ordinal()));

        type = Tab.BANK;
        indicator = createToolBarItem(type);
        tabSpec = tabHost.newTabSpec(type.toString()).setIndicator(indicator);
        tabHost.addTab(tabSpec, NewBankFragment.class, null);
        tabHost.getTabWidget().getChildAt(type.ordinal()).setOnClickListener(new TabClickListener(type.ordinal()));

        // The listener is attached before the game tab is selected, so that first selection
        // already passes through tabChangeListener.
        tabHost.setOnTabChangedListener(tabChangeListener);
        tabHost.setCurrentTab(Tab.GAME.ordinal());

        TabWidget tabWidget = tabHost.getTabWidget();
        int tabCount = tabWidget.getChildCount();

        // Starts at 1 because the bonuses button, at index 0, is collapsed below.
        for (int i = 1; i < tabCount; ++i) {
            ViewGroup.LayoutParams layouParams = tabWidget.getChildTabViewAt(i).getLayoutParams();
            layouParams.width = (int) ((double) getResources().getDimension(R.dimen.menu_tag_width) * ScreenScale.getScale());
        }

        // the bonuses tab is reached through its own animation view, so its tab button is collapsed
        tabWidget.getChildTabViewAt(0).getLayoutParams().width = 1;
        tabWidget.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * setup must run before setUpTabs adds tabs, and the fragments go into main_fl_views. The tab
     * host gets the screen width minus the scaled bonuses width: 1080 - 200 × 1.5 = 780 px.
     */
    private void initViews() {
        resizeLayout = (ResizeLayout) findViewById(R.id.main_rl_content);
        resizeLayout.setOnResizeListener(resizeListener);

        tabHost = (CustomFragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(NewMainActivity.this, getSupportFragmentManager(), R.id.main_fl_views);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) tabHost.getLayoutParams();
        layoutParams1.width = (int) (dm.widthPixels - ((double) getResources().getDimension(R.dimen.new_tool_bar_bonuses_width) * ScreenScale.getScale()));
        tabHost.setLayoutParams(layoutParams1);

        bonusTagLayout = (RelativeLayout) findViewById(R.id.main_rl_bonus_tag);
        goldAnimationView = (LottieAnimationView) findViewById(R.id.toolBarBonuses_animation_gold);
        toolBarLayout = (RelativeLayout) findViewById(R.id.main_ll_toolBarBackground);
        toolBarBackground = (ImageView) findViewById(R.id.main_ll_toolBarBg);
        // The tool bar background is loaded by Glide, with the bundled drawable as placeholder and
        // as error image.
        Glide.with(toolBarBackground)
                .load(ImageUrls.INSTANCE.getToolBarBackgroundUrl()).placeholder(getResources().getDrawable(R.drawable.common_tool_bar_background))
                .error(getResources().getDrawable(R.drawable.common_tool_bar_background))
                .into(toolBarBackground);

        bonusesAnimationView = (LottieAnimationView) findViewById(R.id.toolBarBonuses_animation_view);
        bonusNewTagView = (ImageView) findViewById(R.id.toolBarBonuses_iv_new_tag);
        opClickMeView = (TextView) findViewById(R.id.main_iv_op_clickMe);
        setUpTabs();
        bonusesAnimationView.setOnClickListener(bonusesClickListener);
        countdownController = new MaintenanceCountdown(NewMainActivity.this, 0);
        giftDialogHelper = new BattleSubGameRewardView(NewMainActivity.this, 0);
        popupAdDialog = new RewardToast(NewMainActivity.this, 0);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);//以要獲得螢幕大小
        FrameLayout.LayoutParams versionParams = new FrameLayout.LayoutParams((int) this.getResources().getDimension(R.dimen.video_view_width_file_lost), (int) (getResources().getDimension(R.dimen.common_40dp_height)));
        // The version error text sits at 75% of the screen height: 1440 px on a 1920 px screen.
        versionParams.setMargins(0, (int) (metrics.heightPixels * 0.75), 0, 0);
        versionParams.gravity = Gravity.CENTER_HORIZONTAL;
        versionErrorView = new TextView(this);
        versionErrorView.setAlpha(0.75f);
        versionErrorView.setBackgroundColor(this.getResources().getColor(R.color.c2_black_01));
        versionErrorView.setTextColor(this.getResources().getColor(R.color.c1_white_01));
        versionErrorView.setText(this.getString(R.string.game_version_check_file_error));
        versionErrorView.setGravity(Gravity.CENTER);
        versionErrorView.setVisibility(View.GONE);
        this.addContentView(versionErrorView, versionParams);
    }

    /**
     * Looks up the hint dot inside the tab button and returns if it is missing. The bag tab uses
     * bagHintManager; the chat tab also updates hasUnreadChat and broadcasts the change; other
     * tabs hide the dot on an empty or "0" title.
     */
    private void updateTabHint(final int tabIndex, String title) {
        ImageView imgHint = (ImageView) tabHost.getTabWidget().getChildTabViewAt(tabIndex).//
                findViewById(R.id.toolBarItem_iv_hint);

        if (imgHint == null) {
            return;
        }

        if (tabIndex == Tab.BAG.ordinal()) {
            if (bagHintManager.getEnabled()) {
                imgHint.setVisibility(View.VISIBLE);
            } else {
                imgHint.setVisibility(View.GONE);
            }
        } else if (tabIndex == Tab.CHAT.ordinal()) {
            if (TextUtils.isEmpty(title) || title.equals("0")) {
                imgHint.setVisibility(View.GONE);
                hasUnreadChat = false;
            } else {
                imgHint.setVisibility(View.VISIBLE);
                hasUnreadChat = true;
            }

            sendBroadcast(new Intent(AppConstants.BroadcastActions.chatHintChangedAction));
        } else {
            // "N" is not "0", so counts above 9 also show the dot.
            if ((title == null) || (title.length() <= 0) || "0".equals(title)) {
                imgHint.setVisibility(View.GONE);
            } else {
                imgHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only shows the bag dot; it never hides it, and other tab indexes are ignored.
     */
    private void updateBagBadge(int tabIndex, boolean isShow) {
        ImageView imgHint = (ImageView) tabHost.getTabWidget().getChildTabViewAt(tabIndex) //
                .findViewById(R.id.toolBarItem_iv_hint);

        if (imgHint == null) {
            return;
        }
        if (tabIndex == Tab.BAG.ordinal() && isShow) {
            imgHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks every created tab fragment to refresh once the FDS connection is back; tabs never
     * opened have no fragment and are skipped.
     */
    private void notifyFragmentsConnected() {
        for (String tabName : tabNames) {
            final BaseFragment page = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tabName);

            if (page != null) {
                page.onRefresh();
            }
        }
    }

    /**
     * Called from the disconnect path in onUnhandledAction so every created tab fragment runs
     * onReload.
     */
    private void notifyFragmentsPause() {
        for (String tabName : tabNames) {
            final BaseFragment page = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tabName);

            if (page != null) {
                page.onReload();
            }
        }
    }

    /**
     * A recycled or finishing activity logs and returns without sound or vibration. After that,
     * the stored notification switches decide, in turn, whether to play the sound and whether to
     * vibrate.
     */
    private void playNotificationFeedback() {
        if (isServiceUnavailable() || isFinishing()) {
            Logger.report("Recyclered", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / deviceName:" + Build.DEVICE
                    + " / deviceModel:" + Build.MODEL
                    + " / deviceSystemVersion:" + Build.VERSION.RELEASE
                    + " / \u80cc\u666f\u88ab\u56de\u65364"
            );
            return;
        }

        if (!ModelHelper.getBoolean(GlobalModel.GameFields.NOTIFICATION_ENABLED)) {
            return;
        }

        if (ModelHelper.getBoolean(GlobalModel.GameFields.NOTIFICATION_SOUND)) {
            int ringtoneId = ModelHelper.getInt(GlobalModel.GameFields.NOTIFICATION_RINGTONE);
            Ringtone ringtone;

            // Ringtone id 0 means the system default. Any other id is a one-based position in the
            // notification ringtone list, so 3 reads position 2.
            if (ringtoneId == 0) {
                ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            } else {
                // RingtoneManager reads getRingtone positions from the cursor that getCursor
                // opens, so the cursor is loaded first.
                ringtoneManager.getCursor();
                ringtone = ringtoneManager.getRingtone(ringtoneId - 1);
            }

            long currentTime = System.currentTimeMillis();

            if (ringtone != null && (currentTime - lastRingtoneTime) > 300L) {
                lastRingtoneTime = currentTime;
                ringtone.play();
            }
        }

        if (ModelHelper.getBoolean(GlobalModel.GameFields.NOTIFICATION_VIBRATE)) {
            Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
            // Pattern: wait 0 ms, vibrate 150, pause 200, vibrate 150; -1 plays it once without
            // repeating.
            long[] singleVibe = {0L, 150L, 200L, 150L};
            vibrator.vibrate(singleVibe, -1);
        }
    }

    /**
     * Runs once per registration; doLogout and onCleanup clear the flag when they unregister.
     */
    private void registerReceivers() {
        if (!isReceiverRegistered) {
            isReceiverRegistered = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction(AppConstants.BroadcastActions.updateHintAction);
            filter.addAction(AppConstants.BroadcastActions.updateNewsHintAction);
            filter.addAction(AppConstants.BroadcastActions.updateSettingsHintAction);
            filter.addAction(AppConstants.BroadcastActions.autoPlayModeAction);
            filter.addAction(AppConstants.BroadcastActions.exitAndLogoutAction);
            filter.addAction(AppConstants.BroadcastActions.maintainNotificationEndAction);
            filter.addAction(AppConstants.BroadcastActions.maintainNotificationSystemAction);
            filter.addAction(AppConstants.BroadcastActions.maintainNotificationGameAction);
            filter.addAction(AppConstants.BroadcastActions.pingTimingNotificationAction);
            filter.addAction(AppConstants.BroadcastActions.createMucAction);
            filter.addAction(AppConstants.BroadcastActions.finishVideoAction);
            filter.addAction(AppConstants.BroadcastActions.subGameRewardAction);
            filter.addAction(AppConstants.BroadcastActions.opNotifyBoxAction);
            filter.addAction(AppConstants.BroadcastActions.bagItemHintAction);
            filter.addAction(AppConstants.BroadcastActions.showLaozinightDialogAction);
            filter.addAction(AppConstants.BroadcastActions.webViewGameLoseContextAction);
            filter.addAction(AppConstants.BroadcastActions.powerSaveModeChangedAction);

            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Removes the ten observers added by registerObservers; lobbyObserver removes itself when it
     * fires.
     */
    private void unregisterObservers() {
        try {
            WebsiteFacade fade = WebsiteFacade.getInstance();

            if (fade != null) {
                fade.removeObserver(appraisalObserver);
                fade.removeObserver(connectionObserver);
                fade.removeObserver(subGameRewardObserver);
                fade.removeObserver(gameStateObserver);
                fade.removeObserver(jackpotObserver);
                fade.removeObserver(renewObserver);
                fade.removeObserver(cardUpgradeObserver);
                fade.removeObserver(msgIdObserver);
                fade.removeObserver(transferObserver);
                fade.removeObserver(sysConfigObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCleanup. It detaches the top-up page's listener when the bank and top-up
     * fragments exist.
     */
    private void clearBankTopUpListener() {
        final NewBankFragment bankPage = (NewBankFragment) getSupportFragmentManager().findFragmentByTag(Tab.BANK.toString());

        if (bankPage != null) {
            final TopUpFragment topUpFragment = (TopUpFragment) bankPage.getChildFragmentManager().findFragmentByTag(NewBankFragment.Tab.TOP_UP.toString());

            if (topUpFragment != null) {
                topUpFragment.removeListener();
                Logger.debug("topupfragment remove listener", "topUpFragment.removeListener()");
            }
        }
    }

    /**
     * Index 11 marks the give-up case after three failed device-info uploads; a null from
     * DeviceInfo or MyApp is logged with the index only.
     */
    private void logDeviceVersion(int code) {
        try {
            Logger.report("SetDeviceVersionLog", "index = " + code + " / Model = " + DeviceInfo.getInstance().getModel() + " / OSVersion = " + DeviceInfo.getInstance().getOsVersion()//
                    + " / SerialNumber = " + MyApp.getClientId() + " / ChromeName = " + MyApp.getChromeName() + " / ChromeVersion = " + MyApp.getChromeVersion());
        } catch (NullPointerException pe) {
            Logger.report("SetDeviceVersionLog", "nullPointException index = " + code);
        }
    }

    /**
     * Reloads the top-up and product package pages of the bank when those fragments exist;
     * backToGame and game-tab taps call it.
     */
    private void refreshBankFragments() {
        final NewBankFragment bankPage = (NewBankFragment) getSupportFragmentManager().findFragmentByTag(Tab.BANK.toString());

        if (bankPage != null) {// 對TopUpPage 和 ProductPackagePage進行更新
            final TopUpFragment topUpFragment = (TopUpFragment) bankPage.getChildFragmentManager().findFragmentByTag(NewBankFragment.Tab.TOP_UP.toString());

            if (topUpFragment != null) {
                topUpFragment.refresh();
            }

            final ProductPackageFragment productPackageFragment = (ProductPackageFragment) bankPage.getChildFragmentManager().findFragmentByTag(NewBankFragment.Tab.PRODUCT_PACKAGE.toString());

            if (productPackageFragment != null) {
                productPackageFragment.reloadPage();
            }
        }
    }

    /**
     * Any positive flag sets the bonuses count to 10, which formatBadgeCount turns into "N". Flags
     * {0, 0, 10} give 10; all zero give 0.
     */
    private void updateRedDotState() {
        for (int i = 0; i < redDotFlags.length; ++i) {
            if (redDotFlags[i] > 0) {
                unreadCounts[0] = 10;
                return;
            }
        }

        unreadCounts[0] = 0;
    }

    /**
     * Each error adds one to the count and calls this method again. With counts 0, 1 and 2 a
     * request goes out, so at most three requests are sent before the index 11 report.
     */
    private void sendDeviceInfoRequest() {
        //試3次如果沒有回傳則不在試
        if (deviceInfoRetryCount >= 3) {
            logDeviceVersion(11);
            return;
        }
        SetDeviceVersionLogRequest request = new SetDeviceVersionLogRequest(new SetDeviceVersionLogRequest.SetDeviceVersionLogListener() {
            @Override
            public void onError(String message) {
                deviceInfoRetryCount++;
                sendDeviceInfoRequest();
            }

            @Override
            public void onSuccess(JSONObject obj) {
            }
        });
        request.setParams("", MyApp.getChromeName(), MyApp.getChromeVersion());
        request.send();
    }

    /**
     * An empty message shows nothing.
     */
    private void showNewCommonDialog(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        final NewCommonDialog dialog = new NewCommonDialog.Builder(message, R.drawable.common_dialog_text_comfirm)//
                .build(this, null);
        dialog.show();
    }

    /**
     * Shows or hides the blocking overlay; before addDisconnectOverlay has run the overlay is null
     * and nothing happens.
     */
    private void setDisconnectViewVisible(final boolean visible) {
        if (visible) {
            if (disconnectOverlay != null) {
                disconnectOverlay.setVisibility(View.VISIBLE);
            }
        } else {
            if (disconnectOverlay != null) {
                disconnectOverlay.setVisibility(View.GONE);
            }
        }
    }

    private void requestNewestNewsId() {
        GetNewestNewsIdRequest request = new GetNewestNewsIdRequest(newestNewsListener);
        request.send();
    }

    /**
     * Copies the chat unread total into the model at startup.
     */
    private void updateUnreadTotal() {
        ModelHelper.setInt(GlobalModel.GameFields.UNREAD_TOTAL, UnreadCounter.getTotalUnread());
    }

    /**
     * Must run after onAfterCreate has built all ten observers.
     */
    private void registerObservers() {
        try {
            WebsiteFacade fade = WebsiteFacade.getInstance();

            if (fade != null) {
                fade.addObserver(appraisalObserver);
                fade.addObserver(connectionObserver);
                fade.addObserver(subGameRewardObserver);
                fade.addObserver(gameStateObserver);
                fade.addObserver(jackpotObserver);
                fade.addObserver(renewObserver);
                fade.addObserver(cardUpgradeObserver);
                fade.addObserver(msgIdObserver);
                fade.addObserver(transferObserver);
                fade.addObserver(sysConfigObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread. Each transfer becomes a TRANSFER_CONFIRM message in the sender's
     * session, and a missing session is created. Without a session manager the same result is
     * tried again every second with no limit; new Handler() binds to the calling thread, the
     * worker, for that retry.
     */
    private void handleTransferMessages(final TransferMessageData.Result result) {
        // 轉成聊天的相關訊息
        final ChatSessionManager chatSessionManager = ChatHistoryManager.getInstance().getSessionManager();

        if (chatSessionManager != null) {
            for (TransferMessageData.Message record : result.messages) {
                Contact contact = new Contact(record.jid);
                ChatSession session = chatSessionManager.findSession(contact);

                if (session == null) {
                    session = chatSessionManager.createSession(contact);
                }

                ChatMessage message = new ChatMessage(//
                        record.jid, ModelHelper.getSelfJid(), record.content, //
                        ChatMessage.ChatType.COMPOSITE, ChatMessage.ChatStyle.TRANSFER_CONFIRM);
                session.addMessage(message);
            }
        } else {
            // the chat history is not ready yet, try again later
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleTransferMessages(result);
                }
            }, 1000L);
        }
    }

    /**
     * Opens the pending fish king game through the game menu when it exists, then clears the
     * pending flag and sets the id to -1 in any case.
     */
    private void resetGameMenuPending() {
        GameMenuFragment gameMenu = (GameMenuFragment) getSupportFragmentManager().findFragmentByTag(Tab.GAME.toString());
        if (gameMenu != null) {
            gameMenu.openFishKing(ModelHelper.getInt(GlobalModel.GameFields.PENDING_FISH_KING_ID));
        }

        ModelHelper.setBoolean(GlobalModel.GameFields.HAS_PENDING_FISH_KING, false);
        ModelHelper.setInt(GlobalModel.GameFields.PENDING_FISH_KING_ID, -1);
    }

    /**
     * Drops bonus rule entries whose expireTime, in seconds, is before the server time. An empty
     * rules string returns early.
     */
    private void removeExpiredEntries() {
        final DataEntry entry = GlobalModel.MemberFields.BONUS_RULES;
        final String rules = ModelHelper.getString(entry);
        List<BonusRules.Entry> bonusEntries;

        if (rules == null || rules.length() <= 0) {
            return;
        } else {
            bonusEntries = new ArrayList<BonusRules.Entry>();
        }

        bonusEntries = BonusRules.parse(rules);

        if (bonusEntries == null || bonusEntries.size() == 0) {
            ModelHelper.setString(entry, "");
        }

        // TIME_STAMP is in milliseconds, so dividing by 1000 gives seconds: 5,000,250 ms gives
        // 5000. An entry expiring at 4000 is removed and one at 6000 is kept.
        final long timeStamp = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP)) / 1000L;
        // The list is pre-sized with nulls because Collections.copy needs a destination at least
        // as long as the source. Removing from this copy leaves bonusEntries intact for the loop.
        List<BonusRules.Entry> removeList = new ArrayList<BonusRules.Entry>(Arrays.asList(new BonusRules.Entry[bonusEntries.size()]));
        Collections.copy(removeList, bonusEntries);

        for (BonusRules.Entry bonusEntry : bonusEntries) {
            if (timeStamp > bonusEntry.expireTime) {
                removeList.remove(bonusEntry);
            }
        }

        // The kept entries are copied into an ArrayList the same way before being serialized over
        // the stored string.
        ArrayList<BonusRules.Entry> stringList = new ArrayList<BonusRules.Entry>(Arrays.asList(new BonusRules.Entry[removeList.size()]));
        Collections.copy(stringList, removeList);
        //覆寫本地List
        ModelHelper.setString(GlobalModel.MemberFields.BONUS_RULES, BonusRules.serialize(stringList));
    }

    /**
     * Order matters. The game screens are closed, the session and XMPP are dropped, the receiver
     * and observers are removed, the model is reset, the shared managers are released, and only
     * then is the next activity started and this one finished.
     */
    private void doLogout(Intent intent, final boolean isRelogin, final boolean needFinish) {
        final DataEntry entry = GlobalModel.BankFields.FROM_GAME;

        if (ModelHelper.getBoolean(entry)) {
            ModelHelper.setBoolean(entry, false);
        }

        // Game activities are finished through posts, so they close after this call returns.
        final GameActivity gameActivity = GameActivity.getGameActivity();
        final GameWebViewActivity gameWebActivity = GameWebViewActivity.getInstance();
        final H5GameWebViewActivity h5GameWebActivity = H5GameWebViewActivity.getInstance();

        if (gameActivity != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    gameActivity.forceFinish();
                }
            });
        }

        if (gameWebActivity != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    gameWebActivity.finish();
                }
            });
        }

        if (h5GameWebActivity != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    h5GameWebActivity.finish();
                }
            });
        }

        MyApp.clearSession();//清空資料
        XmppManager.getInstance().disconnect();

        // Clearing the flag first lets onCleanup see that the receiver is already unregistered.
        if (isReceiverRegistered && broadcastReceiver != null) {
            isReceiverRegistered = false;
            unregisterReceiver(broadcastReceiver);
        }

        WarningWordMonitor.stop();
        unregisterObservers();
        MaintainNotificationManager.unregisterObserver();

        // keep the disconnect state across the model reset
        final DataEntry checkEntry = GlobalModel.GameFields.DISCONNECT_STATE;
        // DISCONNECT_STATE is read before ModelHelper.reset and written back after it, so it
        // survives the reset.
        int status = ModelHelper.getInt(checkEntry);
        Diagnostics.logKeyValue("ModelReset", "NewMainActivity");
        ModelHelper.reset();
        ModelHelper.setInt(checkEntry, status);

        // A full logout without relogin: the token is cleared, the server and Facebook sessions
        // end, and a guest-like stored account is emptied.
        if (!isRelogin) {
            Logger.info("mDoRelogin" + shouldRelogin);

            ModelHelper.setString(GlobalModel.GameFields.TOKEN, null);

            //登出時把試玩帳號清空
            if (ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT).contains("@guest") ||//
                    (ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID) == 2) || //
                    (ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID) == 4)) {
                ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, "");
            }

            new LogoutRequest().send();

            // 通知 facebook 登出
            LoginManager.getInstance().logOut();
        }

        // Pending FCM retries would otherwise run after the session is gone.
        mainHandler.removeCallbacks(fcmTokenRetryRunnable);
        mainHandler.removeCallbacks(fcmRetryRunnable);

        ConnectivityManager2.release();
        MaintainNotificationManager.release();
        ModuleManager.reset();
        GameMenuManager.getInstance().clear();
        FavoriteGameManager.release();
        FriendManager.clear();
        GameLauncher.reset();
        ChannelCache.clear();
        UserInfoCache.clear();
        ShieldedWordManager.reset();
        GiftItemRuleManager.reset();
        NotificationQueue.release();
        // ShutdownCommand runs and then the command queue is stopped and emptied.
        new ShutdownCommand().execute();
        new CommandQueue().stopAndClear().execute();
        // isRestartingActivity is set before startActivity, so onCleanup skips its own receiver
        // removal and LogoutRequest.
        if (intent != null) {
            isRestartingActivity = true;
            startActivity(intent);
        }

        // With needFinish false this activity keeps running. That case is only recorded with
        // Diagnostics; nothing is thrown.
        if (needFinish) {
            // sInstanceAlive is cleared before finish so the next lobby instance can start.
            sInstanceAlive = false;
            finish();
        } else {
            Diagnostics.recordExceptionWithKeys(//
                    new RuntimeException("NewMainActivity finishDoLogout need_finish is false"), null);
        }
    }

    /**
     * Falls back to PreloadActivity. The second log line is used when reading the member id throws.
     */
    @Override
    protected void exitActivity() {
        // Reading the member id can throw; the fallback report identifies the device instead.
        try {
            Logger.report("onLaunchError", "MemberID:" + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / NewMainActivity");
        } catch (NullPointerException e) {
            Logger.report("onLaunchError", "deviceName:" + Build.DEVICE + " / deviceModel:" + Build.MODEL
                    + " / deviceSystemVersion:" + Build.VERSION.RELEASE + " / NewMainActivity");
        }
        startActivity(new Intent(this, PreloadActivity.class));
        finish();
    }

    /**
     * Undoes markPendingWork once; further calls do nothing until it is marked again.
     */
    public void clearPendingWork() {
        if (isPendingShown) {
            isPendingShown = false;
            PingBroadcaster.unregisterObserver();
        }
    }

    /** Shows the bag tab's hint dot (new items in the back pack). */
    public void showBackPackHint() {
        updateBagBadgeAsync(Tab.BAG.ordinal(), null, true);
    }

    /**
     * Stores the amount as the bank count and redraws the bank badge from it.
     */
    public void updateBankBadge(int amount) {
        unreadCounts[4] = amount;
        updateTabBadge(Tab.BANK.ordinal(), formatBadgeCount(unreadCounts[4]));
    }

    /**
     * The overlay is wrapped in a full-screen ConstraintLayout on top of the content. Its empty
     * click listener consumes taps, so views below can't be pressed while it shows. It starts
     * hidden.
     */
    public void addDisconnectOverlay() {
        final ViewGroup inflateLayout = new ConstraintLayout(this);
        final ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);

        disconnectOverlay = LayoutInflater.from(this).inflate(R.layout.dialog_disconnect, null, false);
        ViewScaler.scaleViewHierarchy(disconnectOverlay, ScreenScale.getScale());
        inflateLayout.addView(disconnectOverlay, 0, params);

        addContentView(inflateLayout, params);
        //添加透明點擊事件將按紐鎖住
        disconnectOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        disconnectOverlay.setVisibility(View.GONE);
    }

    /**
     * Only one CommonDialog reference and one dialogType are kept, and each call replaces both, so
     * dialogListener acts on the last type shown. Nothing is shown while finishing or while
     * dialogSuppressed is true; dialogType then keeps its old value.
     */
    public void showDialog(String message, String message2, DialogType dialogType) {
        // The finishing check and the suppression check return before dialogType changes, so the
        // previous type stays in force.
        if (isFinishing()) {
            return;
        }

        if (dialogSuppressed) {
            return;
        }

        dialogMessage = message;
        this.dialogType = dialogType;

        switch (dialogType) {
            case MESSAGE:
            case NORMAL:
            case RECYCING:
            case FINISH_TOP_UP:
            case BANK_TOP_UP_MAINTAIN:
            case IAB_HELP_SETUP_FAIL:
            case INTERNET_ERROR:
            case LAOZI_NIGHT:
                // These types share one confirm button; what it does depends on the dialogType
                // stored above.
                commonDialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                commonDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                commonDialog.setListener(dialogListener);
                commonDialog.show();
                break;
            case SEND_SMS:
                // The text is kept so onSingleClick can reopen this dialog after an error message.
                smsMessage = message;

                commonDialog = showCommonDialog(this, CommonDialog.Style.SEND_SMS);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                commonDialog.setListener(dialogListener);
                commonDialog.show();
                break;
            // Left means go to the game tab and right means reconnect; the disconnect branches in
            // dialogListener handle both.
            case XMPP_DISCONNECT:
            case REALTIME_DISCONNECT:
                commonDialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_gogame, R.drawable.common_btn_purple);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_reconnect, R.drawable.common_btn_yell);
                commonDialog.setListener(dialogListener);
                commonDialog.show();
                break;
            case BANK_MESSAGE:
            case BANK_PASSBOOK:
                commonDialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                commonDialog.setListener(dialogListener);
                commonDialog.show();
                break;
            case FREE_PLAY:
                commonDialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_goset, R.drawable.common_btn_yell);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_know, R.drawable.common_btn_purple);
                commonDialog.setListener(dialogListener);
                commonDialog.show();
                // For a questionnaire link the right button is pressed at once, opening
                // RegisterActivity without waiting for the member.
                if (OneLinkHelper.INSTANCE.matchesKeyName("questionnaire")) {
                    dialogListener.onRightClick();
                }
                break;
            case AUTH_MOBILE:
            case FIRST_RECHARGE_AUTH_MOBILE:
                commonDialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_goset, R.drawable.common_btn_yell);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_know, R.drawable.common_btn_purple);
                commonDialog.setListener(dialogListener);
                commonDialog.show();

                // This event is logged for AUTH_MOBILE as well as FIRST_RECHARGE_AUTH_MOBILE.
                FirebaseAnalyticsHelper.logEvent(getPageTag(), "phone_first_recharge_alert_click");
                break;
            // The only type that shows message2, as the body under the title.
            case IM_CHECK_PHONE:
                commonDialog = showCommonDialog(this, CommonDialog.Style.NORMAL);
                commonDialog.setTitleHtml(message);
                commonDialog.setMessage(message2);
                commonDialog.setMessageTextSize(16);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_gocheck, R.drawable.common_btn_yell);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_know, R.drawable.common_btn_purple);

                commonDialog.setListener(dialogListener);
                commonDialog.show();
                break;
            // dialogListener has no branch for this type, so its button only closes the dialog.
            case AUTH_MOBILE_FOR_JOIN_GAME:
                commonDialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                commonDialog.setSingleButtonIcon(R.drawable.common_dialog_text_know, R.drawable.common_btn_yell);
                commonDialog.setListener(dialogListener);
                commonDialog.show();
                break;
            case UPGRADE_CARD:
                commonDialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_relogin, R.drawable.common_btn_yell);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                commonDialog.setListener(dialogListener);
                commonDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * A dialog that is already added is removed first, so show does not hit an already-added
     * fragment.
     */
    public void showProclamationDialog() {
        if (proclamationDialog != null) {
            PerformanceTracer.startTrace("ShowAppBulletin");

            String tag = NewProclamationFragmentDialog.class.getSimpleName();

            //將相同fragment移除
            if (proclamationDialog.isAdded()) {
                getSupportFragmentManager().beginTransaction().remove(proclamationDialog).commit();
            }

            FirebaseAnalyticsHelper.logEvent(getPageTag(), "click_webview_bulletin_pop");

            // A show after onSaveInstanceState is dropped quietly; any other IllegalStateException
            // is rethrown.
            try {
                proclamationDialog.show(getSupportFragmentManager(), tag);
            } catch (IllegalStateException ex) {
                if (!ex.getMessage().contains("Can not perform this action after onSaveInstanceState")) {
                    throw ex;
                }
            }
        }
    }

    /**
     * Every resource lookup replaces a non-default font scale with a fresh default Configuration
     * (fontScale 1), so the system font size setting doesn't resize the lobby's text.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();

        if (res.getConfiguration().fontScale != 1.0f) {
            Configuration configuration = new Configuration();
            configuration.setToDefaults();// font size 正常化

            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }

        return res;
    }

    /**
     * Maintenance, other-device login and logged-out actions end the session: game activity
     * closed, tabs reloaded, logout dialog shown. Connection closed or error only shows the
     * overlay and tells open dialogs. Other actions are ignored.
     */
    @Override
    protected void onUnhandledAction(String action) {
        // A recycled activity only logs the late disconnect and does nothing else.
        if (isServiceUnavailable()) {
            Logger.report("Recyclered", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / deviceName:" + Build.DEVICE
                    + " / deviceModel:" + Build.MODEL
                    + " / deviceSystemVersion:" + Build.VERSION.RELEASE
                    + " / \u80cc\u666f\u88ab\u7cfb\u7d71\u56de\u6536\u5f8c\u624d\u6536\u5230\u65b7\u7dda"
            );
            return;
        }

        if (action.equals(AppConstants.BroadcastActions.serverMaintainAction)) {
            disconnectMessage = getString(R.string.action_maintain);
        } else if (action.equals(AppConstants.BroadcastActions.otherDeviceLogInAction)) {
            disconnectMessage = getString(R.string.network_disconnect_303_other_device_login);
        } else if (action.equals(AppConstants.BroadcastActions.loggedOutAction)) {
            disconnectMessage = getString(R.string.network_disconnect_304_other_device_login);
            Logger.report("Recyclered", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / deviceName:" + Build.DEVICE
                    + " / deviceModel:" + Build.MODEL
                    + " / deviceSystemVersion:" + Build.VERSION.RELEASE
                    + " / mDisconnectMessage:" + disconnectMessage
            );
        } else {
            // A forced kick after a maintenance message keeps the maintenance dialog.
            if (disconnectMessage != null && disconnectMessage.equals(getString(R.string.action_maintain)) &&//
                    action.equals(AppConstants.BroadcastActions.forceKickAction)) {
                // 已經被強制踢掉，不需要顯示其他訊息
                return;
            }

            if (action.equals(AppConstants.BroadcastActions.connectionClosedAction)//
                    || action.equals(AppConstants.BroadcastActions.connectionErrorAction)) {
                final Date date = new Date();
                Logger.report("FDS_CONNECTION_CLOSED_ERROR", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " LoaclDate:" + date + " \u986f\u793a\u65b7\u7dda\u63d0\u793a\uff1a\u7db2\u8def\u4e0d\u7a69\u5b9a\uff0c\u91cd\u65b0\u9023\u7dda\u4e2d");
                // CONNECTION_LOST 1 stays until onNormalConnection or onFdsConnected reset it to
                // 0.
                ModelHelper.setInt(GlobalModel.GameFields.CONNECTION_LOST, 1);
                setDisconnectViewVisible(true);

                if (opChargeDialog != null && opChargeDialog.getDialog() != null //
                        && opChargeDialog.getDialog().isShowing()) {
                    opChargeDialog.onRefreshEvent(action);
                }

                if (proclamationDialog != null && proclamationDialog.getDialog() != null //
                        && proclamationDialog.getDialog().isShowing()) {
                    proclamationDialog.onActionBroadcast(action);
                }
            }
            // Every action that reaches this else block stops here; only the three session-ending
            // actions go on below.
            return;
        }

        // FROM_GAME is cleared so later tab changes don't try to return to a game that is being
        // closed.
        ModelHelper.setBoolean(GlobalModel.BankFields.FROM_GAME, false);

        final GameActivity gameActivity = GameActivity.getGameActivity();

        if (gameActivity != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    gameActivity.forceFinish();
                }
            });
        }

        notifyFragmentsPause();

        // An open XMPP disconnect dialog gets the logout message deferred to its buttons instead
        // of stacked over it.
        if (dialogType == DialogType.XMPP_DISCONNECT) {
            pendingDisconnectAlert = true;
        } else {
            dismissProgress();
            LogoutReason.record("01", "\u4e00\u822c - \u7db2\u8def\u65b7\u7dda");

            showDialog(disconnectMessage, null, DialogType.NORMAL);
        }
    }

    /** Holds the lobby in portrait (true), or lets it follow the device again (false). */
    public void setScreenLock(boolean locked) {
        setRequestedOrientation(locked ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** GameFields.ABNORMAL_STATE is set: the member's session can't go on, and the dialog's button logs out. */
    public void handleAbnormalState() {
        disconnectMessage = getString(R.string.abnormal_state);
        showDialog(disconnectMessage, null, DialogType.NORMAL);
    }

    /**
     * Shown only while the game tab is current; otherwise the failure is only reported.
     */
    public void showOpChargeDialog() {
        if (opChargeDialog != null && tabHost.getCurrentTab() == Tab.GAME.ordinal()) {
            PerformanceTracer.startTrace(PerformanceTracer.getRechargeTraceName(ModelHelper.getInt(GlobalModel.GameFields.RECHARGE_RESULT)));

            String tag = WebRechargeDialogFragment.class.getSimpleName();

            // Removing an added copy first lets the same fragment instance be shown again.
            if (opChargeDialog.isAdded()) {
                getSupportFragmentManager().beginTransaction().remove(opChargeDialog).commit();
            }

            try {
                opChargeDialog.show(getSupportFragmentManager(), tag);
            } catch (IllegalStateException ex) {
                Logger.report("OpDialogShowError", "MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " msg: " + "IllegalStateException: " + ex);
                if (!ex.getMessage().contains("Can not perform this action after onSaveInstanceState")) {
                    throw ex;
                }
            }
        } else {
            Logger.report("OpDialogShowError", "MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " msg: " + "mOpChargeIconWebview null or tab is not Tab.Game");
        }
    }

    /**
     * The bonus tag, tool bar and gold animation always change together.
     */
    public void setToolBarVisible(boolean visible) {
        bonusTagLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        toolBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        goldAnimationView.setVisibility(!visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Clears the lost-connection flag, hides the overlay, and tells the server with
     * CloseApiRequest; failures are only reported.
     */
    @Override
    protected void onNormalConnection() {
        ModelHelper.setInt(GlobalModel.GameFields.CONNECTION_LOST, 0);
        setDisconnectViewVisible(false);

        new CloseApiRequest(new CloseApiRequest.CloseApiListener() {
            @Override
            public void onError(String message) {
                Logger.report("Close API Request error\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + ", msg: " + message);
            }

            @Override
            public void onSuccess(int code, String resultMessage) {
                if (code != 1) {
                    Logger.report("Close API Request error\n", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + ", resultMessage: " + resultMessage);
                }
            }
        }).send();
    }

    /**
     * Also matches this activity's own filter, but broadcastReceiver has no branch for it.
     */
    public void sendRefreshBroadcast() {
        sendBroadcast(new Intent(AppConstants.BroadcastActions.updateSettingsHintAction));
    }

    /**
     * Clears the lost flag, hides the overlay, and then, in this order, fetches transfer messages,
     * asks for a room-list update, and refreshes the tab fragments.
     */
    @Override
    protected void onFdsConnected() {
        final DataEntry memberIdEntry = GlobalModel.MemberFields.MEMBER_ID;
        Logger.report("FdsConnected", "MemberID: " + ModelHelper.getInt(memberIdEntry));

        ModelHelper.setInt(GlobalModel.GameFields.CONNECTION_LOST, 0);
        setDisconnectViewVisible(false);

        // With no game open and a saved reconnect token, a ScheduledObserver waits for the
        // server's schedule push and then sends a type 2 reconnection request.
        if (GameActivity.getGameActivity() == null) {
            final DataEntry tokenEntry = GlobalModel.GameFields.RECONNECT_TOKEN;

            if (ModelHelper.getString(tokenEntry).length() > 0) {
                lobbyObserver = new ScheduledObserver(new ScheduledObserver.Listener() {
                    @Override
                    public void onScheduled(int lobbyDuration) {
                        new ReconnectionRequest(new ReconnectCallback(2)).send();

                        try {
                            // The observer removes itself after the first schedule, so it fires
                            // once.
                            WebsiteFacade.getInstance().removeObserver(lobbyObserver);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, ModelHelper.getInt(memberIdEntry), ModelHelper.getString(tokenEntry));

                try {
                    WebsiteFacade.getInstance().addObserver(lobbyObserver);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        new GetTransferMessageRequest(transferListener).send();
        sendBroadcast(new Intent(AppConstants.BroadcastActions.updateRoomListAction));
        notifyFragmentsConnected();
    }

    /**
     * Registers PingBroadcaster once; a second call does nothing until clearPendingWork runs.
     */
    public void markPendingWork() {
        if (!isPendingShown) {
            isPendingShown = true;
            PingBroadcaster.registerObserver();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for codes other than 4001 and 4002 go to the bank fragment. The recycled report
        // is written only if the service is unavailable or the activity is finishing.
        if (requestCode != 4002 && requestCode != 4001) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(Tab.BANK.toString());

            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }

            if (!isServiceUnavailable() && !isFinishing()) {
                return;
            }

            Logger.report("Recyclered", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / deviceName:" + Build.DEVICE
                    + " / deviceModel:" + Build.MODEL
                    + " / deviceSystemVersion:" + Build.VERSION.RELEASE
                    + " / \u80cc\u666f\u88ab\u56de\u65362"
            );
            return;
        }

        if (data != null) {
            AppUtils.getInstance();
            throw null;
        }
    }

    /**
     * Full screen is reapplied on every change, and a landscape orientation is rewritten as
     * portrait before super handles it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setFullScreen(true);

        // stay in portrait
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
            newConfig.setTo(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // A non-null state bundle means the system is rebuilding this activity; that is reported
        // only if the service is still available.
        if (icicle != null && !isServiceUnavailable()) {
            Logger.report("NewMainActivityBeRebuildBySystem", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
        }

        super.onCreate(icicle);
    }

    /**
     * Once the bank tab's fragment exists, every key goes to its top-up page when one exists, and
     * the back-key branch below is never reached. Returning false there leaves the key unconsumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (getSupportFragmentManager().findFragmentByTag(Tab.BANK.toString()) != null) {
            TopUpFragment f = (TopUpFragment) getSupportFragmentManager().findFragmentByTag(Tab.BANK.toString())//
                    .getChildFragmentManager().findFragmentByTag(NewBankFragment.Tab.TOP_UP.toString());

            if (f != null) {
                f.handleKeyDown(keyCode, event);
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // ClickGuard drops rapid repeated back presses.
            if (!ClickGuard.isFastClick()) {
                // A hidden tool bar, the keyboard state, makes back close the chat bottom panel
                // and show the bar again. Otherwise back sends the app to the home screen instead
                // of finishing the lobby.
                if (this.getToolBarVisibility() == View.GONE) {
                    if (getSupportFragmentManager().findFragmentByTag(Tab.CHAT.toString()) != null) {
                        RealTimeFragment f = (RealTimeFragment) getSupportFragmentManager().findFragmentByTag(Tab.CHAT.toString())//
                                .getChildFragmentManager().findFragmentByTag(ChatLobbyFragment.Tab.REAL.toString());

                        if (f != null && f.getBottomPanelVisibility() == View.VISIBLE) {
                            f.clearBottomPanel();
                        }
                    }

                    setToolBarVisible(true);
                } else {
                    final Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
            }

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored so onResumed reads its extras.
        setIntent(intent);

        if (isServiceUnavailable() || isFinishing()) {
            Logger.report("Recyclered", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / deviceName:" + Build.DEVICE
                    + " / deviceModel:" + Build.MODEL
                    + " / deviceSystemVersion:" + Build.VERSION.RELEASE
                    + " / \u80cc\u666f\u88ab\u56de\u65361"
            );
        }
    }

    /**
     * The order is load-bearing. The duplicate check comes first, then shared state and views are
     * built, and observers are created before registerObservers. An FDS queue that is not
     * initialized stops the method midway.
     */
    @Override
    protected void onAfterCreate() {
        // A second instance finishes at once and sets isDuplicateInstance so onCleanup leaves the
        // shared state alone.
        if (sInstanceAlive) {
            Logger.warn("NewMainActivity::doCreate - already existed.");
            isDuplicateInstance = true;
            finish();
            return;
        }

        AppInitializer.init(this);

        // HandlerThread.start throws if called twice, hence the isAlive check.
        if (!workerThread.isAlive()) {
            workerThread.start();
        }

        Glide.with(getApplicationContext()).onStart();
        sInstanceAlive = true;
        sInstance = this;

        // Each lobby session logs its first lobby and bank (transfer) page views again.
        FirebaseAnalyticsHelper.isLogging = true;
        FirebaseAnalyticsHelper.isTracking = true;

        AppUtils.init(this);

        ModuleManager.checkNativeLibState(getApplicationContext());
        updateUnreadTotal();
        // Type 1 means a startup reconnect: a member still seated in a game is sent to the game
        // tab.
        new ReconnectionRequest(new ReconnectCallback(1)).send();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A missing page_index selects the game tab.
        currentTabIndex = getIntent().getIntExtra("page_index", -1);

        if (currentTabIndex == -1) {
            currentTabIndex = Tab.GAME.ordinal();
        }

        // A questionnaire key from PreloadActivity is mapped to its type id, using 0 for unknown
        // keys, and stored in OneLinkHelper. Later code checks it to choose the startup step and
        // the FREE_PLAY behaviour.
        String questionnaireTypeKeyName = getIntent().getStringExtra(PreloadActivity.EXTRA_QUESTIONNAIRE_TYPE);
        String questionnaireLinkTitle = getIntent().getStringExtra(PreloadActivity.EXTRA_QUESTIONNAIRE_TITLE);
        if (questionnaireTypeKeyName != null && !questionnaireTypeKeyName.isEmpty()) {
            Integer questionnaireTypeId = QuestionnaireTypesKt.getTypeIds().get(questionnaireTypeKeyName);
            Integer typeId = questionnaireTypeId != null ? questionnaireTypeId.intValue() : 0;
            OneLinkHelper.INSTANCE.updateLink(questionnaireTypeKeyName, questionnaireLinkTitle, typeId);
        }

        // An app link opened without a logged-in member suppresses every showDialog call for this
        // instance.
        if (getIntent().getBooleanExtra("is_from_app_link", false) && ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) == 0) {
            dialogSuppressed = true;
        }

        XmppManager.getInstance().connect();
        PaymentListManager.init();
        AppraisalColorUtil.init();
        registerReceivers();

        ConnectivityManager2.registerObserver();
        MaintainNotificationManager.init(this);
        MaintainNotificationManager.registerObserver();
        SdkHelper.init();
        // Created before initViews, and bound to the tab host only near the end, after the FDS
        // check.
        tabHelper = StartupDialogFlow.create(this);
        proclamationDialog = new NewProclamationFragmentDialog();
        bagHintManager = OpPageManager.getInstance();
        opChargeDialog = new WebRechargeDialogFragment();
        // initViews builds the tab host before addDisconnectOverlay adds the overlay on top of the
        // content.
        initViews();
        addDisconnectOverlay();

        // Restores the last stored shielded words before the new request, so filtering works while
        // it is in flight.
        String wordSet = ModelHelper.getString(GlobalModel.GameFields.SHIELDED_WORDS);

        if (wordSet != null && !wordSet.isEmpty()) {
            ShieldedWordManager.setShieldedWords(wordSet);
        }

        WarningWordMonitor.start();
        // Retry counters are reset just before each first request.
        shieldedWordRetryCount = 0;
        new GetShieldedWordRequest(shieldedWordListener).send();

        itemRuleRetryCount = 0;
        new ItemListRequest(itemRuleListener).send();

        imRetryCount = 0;
        new MemberImInfoRequest(imInfoListener).send();

        new GetTransferMessageRequest(transferListener).send();

        // An appraisal change resets the IM retry count and fetches the message limits again.
        appraisalObserver = new AppraisalObserver(new AppraisalObserver.Listener() {
            @Override
            public void onAppraisalChange() {
                Logger.debug("onAppraisalChange");
                imRetryCount = 0;
                new MemberImInfoRequest(imInfoListener).send();
            }
        });

        connectionObserver = new BroadcastObserver(new BroadcastObserver.Listener() {
            @Override
            public void onAvatarChanged() {
                Intent intent = new Intent(AppConstants.BroadcastActions.updateChatListAvatarAction);
                sendBroadcast(intent);
            }
        });

        transferObserver = new TransferRecordObserver(new TransferRecordObserver.Listener() {
            @Override
            public void onTransferRecord() {
                new GetTransferMessageRequest(transferListener).send();
            }
        });

        // Reward pushes are turned into subGameRewardAction broadcasts, which broadcastReceiver
        // resolves into the reward view.
        subGameRewardObserver = new SubGameRewardObserver(new SubGameRewardObserver.Listener() {
            @Override
            public void onReward(int gameId, int rank, int reward, int pointType, int activityId) {
                Logger.debug("SubGameRewardObserver", "GameId:" + gameId + " ,Rank:" + rank + " ,Reward:" + reward + " ,pointType:" + pointType + " ,activityId:" + activityId);

                Intent intent = new Intent(AppConstants.BroadcastActions.subGameRewardAction);
                intent.putExtra("game_id", gameId);
                intent.putExtra("rank", rank);
                intent.putExtra("reward", reward);
                intent.putExtra("point_type", pointType);
                intent.putExtra("activity_id", activityId);

                NewMainActivity.this.sendBroadcast(intent);
            }
        });

        // PingBroadcaster is set up here; markPendingWork registers it later.
        PingBroadcaster.init(this);
        gameStateObserver = new GameEventObserver(new GameEventObserver.Listener() {
            @Override
            public void onNotify(String pictureUrl, String text) {
                // Notices are queued only when enabled and when no type 2 web game is open.
                if (ModelHelper.getBoolean(GlobalModel.MemberFields.NOTIFICATION_ENABLED)) {
                    if (GameWebViewActivity.getInstance() != null && GameIconMapping.getType(GameWebViewActivity.getInstance().getGameId()) == 2) {
                        return;
                    }

                    NotificationQueue.enqueue(pictureUrl, text);
                }
            }

            @Override
            public void onBagItemChanged() {
                // The title passed here is not used by updateBagBadge.
                updateBagBadgeAsync(Tab.BAG.ordinal(), formatBadgeCount(unreadCounts[1]), true);

                if (GameWebViewActivity.getInstance() != null) {
                    GameWebViewActivity.getInstance().setRedirect(true);
                }
            }

            @Override
            public void onSettingsChanged() {
                sendRefreshBroadcast();
            }
        });

        jackpotObserver = new GameCodeObserver(new GameCodeObserver.Listener() {
            @Override
            public void onJpLevelChanged(JpLevelPush.Data data) {
                ModelHelper.setString(GlobalModel.GameFields.JP_LEVEL_1, data.level1);
                ModelHelper.setString(GlobalModel.GameFields.JP_LEVEL_2, data.level2);
                ModelHelper.setString(GlobalModel.GameFields.JP_LEVEL_3, data.level3);
            }
        });

        renewObserver = new ReloadObserver(new ReloadObserver.Listener() {
            @Override
            public void onReload() {
                final Intent intent = new Intent(AppConstants.BroadcastActions.updateRoomListAction);
                sendBroadcast(intent);
            }
        });

        sysConfigObserver = new MoneyObserver(new MoneyObserver.Listener() {
            @Override
            public void onSysConfigChanged() {
                new SysConfigSettingRequest(sysConfigListener).send();
            }
        });

        msgIdObserver = new NewsObserver(new NewsObserver.Listener() {
            @Override
            public void onNews(String code, int msgId, String content) {
                // Only codes "4400" and "4404" count as news; they update the news id, the bag
                // count and the hint broadcast.
                if (code.equals("4400") || code.equals("4404")) {
                    ModelHelper.setInt(GlobalModel.GameFields.NEWEST_NEWS_ID, msgId);
                    ModelHelper.setBoolean(GlobalModel.GameFields.HAS_NEW_NEWS, true);
                    unreadCounts[1] = msgId;
                    Intent intent = new Intent(AppConstants.BroadcastActions.updateNewsHintAction);
                    intent.putExtra("msgid", msgId);
                    sendBroadcast(intent);
                }
            }
        });

        cardUpgradeObserver = new RechargeObserver(new RechargeObserver.Listener() {
            @Override
            public void onCardUpgrade(String cardName) {
                // On the game tab the upgrade dialog shows at once; elsewhere the card name is
                // saved as PENDING_UPGRADE_CARD.
                if (tabHost.getCurrentTab() == Tab.GAME.ordinal()) {
                    showDialog(getString(R.string.dialog_upgrade_card, cardName), null, DialogType.UPGRADE_CARD);
                } else {
                    ModelHelper.setString(GlobalModel.GameFields.PENDING_UPGRADE_CARD, cardName);
                }
            }
        });

        requestNewestNewsId();

        // Limits the manager to notification sounds, which playNotificationFeedback indexes by
        // position.
        ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        backgroundWatcher = new ChatPageHelper(this);

        AppsFlyerHelper.logTotalLogin(this);
        //取得目前是fb還是guest登入
        final DataEntry sourceEntry = GlobalModel.MemberFields.SOURCE_ID;
        // The login event logged depends on SOURCE_ID. Values other than 2, 4 and 5 log free_login
        // for "@guest" accounts and login for the rest.
        if (ModelHelper.getInt(sourceEntry) == 2) {//fb
            DebugLogger.log("FBLobby");
            LoginTracker.trackFacebookLogin(this);
            AppsFlyerHelper.logLogin(this, "fb_login");
        } else if (ModelHelper.getInt(sourceEntry) == 4) {//google
            AppsFlyerHelper.logLogin(this, "google_login");
        } else if (ModelHelper.getInt(sourceEntry) == 5) {//line
            AppsFlyerHelper.logLogin(this, "line_login");
        } else {//guest
            DebugLogger.log("Lobby");
            LoginTracker.trackLogin(this);
            AppsFlyerHelper.logLogin(this, //
                    ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT).contains("@guest") ? "free_login" : "login");
        }

        // Unconfirmed transfers become chat hints through unconfirmedTxListener.
        new CheckUnconfirmedTransactionRequest(unconfirmedTxListener).send();
        ChannelCache.clear();
        new ChannelListRequest(channelListListener).send();
        // All ten observers exist at this point, so none is added as null.
        registerObservers();

        fcmRegistrationId = FcmHelper.getStoredRegistrationId(this);

        // An empty stored id requests a new registration; otherwise the stored id is uploaded at
        // once.
        if (fcmRegistrationId.isEmpty()) {
            FcmHelper.requestRegistrationId(this, fcmListener);
        } else {
            Logger.info("Fcm registration id: " + fcmRegistrationId);

            mainHandler.post(fcmTokenRetryRunnable);
        }

        fromJid = getIntent().getStringExtra("from_jid");
        toJid = getIntent().getStringExtra("to_jid");

        // Without an initialized request queue the FDS link is treated as closed and the method
        // stops. The later requests, the VIP dialog, the startup flow and NotificationQueue.init
        // then don't run.
        if (!RequestQueueManager.getInstance().isInitialized()) {
            Logger.warn("fds has already disconnected.");
            onUnhandledAction(AppConstants.BroadcastActions.connectionClosedAction);
            return;
        }

        // Only status 0 triggers the treasure check; a stored 2 is shown by onResumed.
        if (ModelHelper.getInt(GlobalModel.MemberFields.TREASURE_STATUS) == 0) {
            mainHandler.post(treasureRetryRunnable);
        }

        // The game record chain starts here with parameter 0.
        new ScratchCardInfoRequest(scratchCardListener).send();
        GetGameListforRecordRequest getGameListforRecordRequest = new GetGameListforRecordRequest(gameNameListener);
        getGameListforRecordRequest.setParameter(0);
        getGameListforRecordRequest.send();

        new FishKingJpLevelRequest(jpLevelListener).send();

        removeExpiredEntries();

        // A VIP level change in BONUS_FLAGS opens VipLevelChangeDialog.
        if (VipFlags.isVipLevelChanged(ModelHelper.getLong(GlobalModel.MemberFields.BONUS_FLAGS))) {
            startActivity(new Intent(this, VipLevelChangeDialog.class));
        }

        // The startup dialogs start at step 1, or at step 999 for a questionnaire link; a recycled
        // activity only reports.
        if (!isServiceUnavailable()) {
            tabHelper.setTabHost(tabHost);

            if (OneLinkHelper.INSTANCE.matchesKeyName("questionnaire")) {
                tabHelper.setStep(999, true, true);
            } else {
                tabHelper.setStep(1, true, true);
            }
        } else {
            Logger.report("Recyclered", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / deviceName:" + Build.DEVICE
                    + " / deviceModel:" + Build.MODEL
                    + " / deviceSystemVersion:" + Build.VERSION.RELEASE
                    + " / \u80cc\u666f\u88ab\u56de\u65363"
            );
        }

        NotificationQueue.init(this);

        // The device info is uploaded only while DEVICE_INFO_SENT is false.
        if (!ModelHelper.getBoolean(GlobalModel.GameFields.DEVICE_INFO_SENT)) {
            sendDeviceInfoRequest();
        }

        FirebaseAnalyticsHelper.logEvent(getPageTag(), "Lobby_Event_LoadingSuccess");

        GetEvoIdMappingRequest evoIdRequest = new GetEvoIdMappingRequest(evoIdListener);
        evoIdRequest.setParameter(7);
        evoIdRequest.send();
    }

    /**
     * Seat -1 is sent with the NORMAL join type; the reconnect callback passes the saved seat
     * number as userIndex.
     */
    public void openBattleHall(int gameId, int groupId, int userIndex) {
        Intent intent = new Intent(this, BattleNewHallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("game_id", gameId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("join_type", GameActivity.JoinType.NORMAL.ordinal());
        intent.putExtra("user_index", userIndex);
        intent.putExtra("seat_number", -1);

        startActivity(intent);
    }

    @Override
    protected void onCleanup() {
        // A duplicate instance never set up shared state, so it must not tear any down.
        if (isDuplicateInstance) {
            return;
        }
        Logger.debug("scale component NewMainActivity", "NewMainActivity.onDestroy ...");

        // quitSafely lets queued transfer work finish, then stops the worker thread.
        workerThread.quitSafely();
        Glide.with(getApplicationContext()).onStop();

        if (countdownController != null) {
            countdownController.onCountdownEnd();
        }
        if (bonusesAnimationView != null) {
            bonusesAnimationView.cancelAnimation();
        }
        if (secondaryAnimationView != null) {
            secondaryAnimationView.cancelAnimation();
        }
        setDisconnectViewVisible(false);

        clearBankTopUpListener();
        unregisterObservers();
        clearPendingWork();
        MaintainNotificationManager.unregisterObserver();
        MaintainNotificationManager.release();
        SdkHelper.release();
        AppUtils.release();
        GameSelection.INSTANCE.clear();

        tabHelper = null;
        opChargeDialog = null;
        GameIconMapping.reset();
        appraisalObserver = null;
        // Queued retries would otherwise run against a destroyed activity.
        mainHandler.removeCallbacks(treasureRetryRunnable);
        mainHandler.removeCallbacks(fcmTokenRetryRunnable);
        mainHandler.removeCallbacks(fcmRetryRunnable);

        // When no restart was started by doLogout, the receiver is removed here and the server is
        // told about the logout.
        if (!isRestartingActivity) {
            Logger.debug("scale component NewMainActivity", "NewMainActivity.onDestroy do Logout ...");
            if (isReceiverRegistered && broadcastReceiver != null) {
                isReceiverRegistered = false;
                unregisterReceiver(broadcastReceiver);
            }

            new LogoutRequest().send();
            sInstanceAlive = false;
        }

        sInstance = null;
    }

    /**
     * Refreshes the bank pages, clears FROM_GAME, and brings back the first open game screen: the
     * web game, then the H5 game, then the native game. With none open, nothing starts.
     */
    public void backToGame() {
        Intent intent = null;
        refreshBankFragments();
        ModelHelper.setBoolean(GlobalModel.BankFields.FROM_GAME, false);

        if (GameWebViewActivity.getInstance() != null) {
            Logger.report("GameWebViewLeave", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / backToGame");
            intent = new Intent(NewMainActivity.this, GameWebViewActivity.class);
        } else if (H5GameWebViewActivity.getInstance() != null) {
            intent = new Intent(NewMainActivity.this, H5GameWebViewActivity.class);
        } else if (GameActivity.getGameActivity() != null) {
            intent = new Intent(NewMainActivity.this, GameActivity.class);
        }

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    @Override
    protected void onPaused() {
        // The intent is replaced with an empty one so each extra is acted on by one onResumed
        // only.
        setIntent(new Intent());
        // Tab taps are blocked while paused and again until onResumed has drawn the badges.
        isInitializing = true;
        backgroundWatcher.setListener(null);
        backgroundWatcher.unregister();
    }

    /**
     * Applies the intent: tab, game start, dialog and app link. It also redraws all badges,
     * replays unread chat feedback, sends due bonus requests and rechecks the disconnect state.
     */
    @Override
    protected void onResumed() {
        NotificationQueue.setCurrentPage(getLocalClassName());
        // page_index defaults to the current tab, so a missing extra changes nothing.
        int dstIndex = getIntent().getIntExtra("page_index", currentTabIndex);

        if (dstIndex != currentTabIndex) {
            currentTabIndex = dstIndex;
            tabHost.setCurrentTab(dstIndex);
        }

        int gameId = getIntent().getIntExtra("gameid", 0);
        int groupId = getIntent().getIntExtra("groupid", 0);
        GameMenuFragment gameMenuFragment = (GameMenuFragment) getSupportFragmentManager().findFragmentByTag(Tab.GAME.toString());

        // Both gameid and groupid must be positive to start a game from the intent.
        if (gameMenuFragment != null && gameId > 0 && groupId > 0) {
            gameMenuFragment.startGameFlow(gameId, groupId);
        }

        String dialogTitle = getIntent().getStringExtra("dialog_title");
        String dialogText = getIntent().getStringExtra("dialog_message");

        if (dialogTitle != null && !dialogTitle.isEmpty()) {
            showDialog(dialogTitle, dialogText, DialogType.MESSAGE);
        }

        // Red dots come from the stored treasure and scratch-card flags, then fold into the
        // bonuses count.
        if (ModelHelper.getInt(GlobalModel.MemberFields.TREASURE_STATUS) == 2) {
            redDotFlags[0] = 10;
        } else {
            redDotFlags[0] = 0;
        }

        if (ModelHelper.getBoolean(GlobalModel.MemberFields.HAS_NEW_SCRATCH_CARD)) {
            redDotFlags[2] = 10;
        } else {
            redDotFlags[2] = 0;
        }

        updateRedDotState();

        updateTabBadge(Tab.BONUSES.ordinal(), formatBadgeCount(unreadCounts[0]));
        updateTabBadge(Tab.BAG.ordinal(), formatBadgeCount(unreadCounts[1]));
        isInitializing = false;

        // Same rule as the receiver: feedback only plays when the total grew while away.
        final int newCount = UnreadCounter.getTotalUnread();

        if (newCount > unreadCounts[3]) {
            playNotificationFeedback();
        }

        unreadCounts[3] = newCount;
        updateTabBadge(Tab.CHAT.ordinal(), formatBadgeCount(unreadCounts[3]));

        // Index 2 is Tab.GAME.
        if (currentTabIndex == 2) {
            if (getIntent().getBooleanExtra("is_show_hundred_distract", false)) {
                GameMenuFragment menuFragment = (GameMenuFragment) getSupportFragmentManager().findFragmentByTag(Tab.GAME.toString());

                if (menuFragment != null) {
                    menuFragment.selectGameTab(GameMenuFragment.GameMenuTabDefine.One2Hundred);
                }
            }

            if (getIntent().getBooleanExtra("is_show_new_app_dialog", false)) {
                showProclamationDialog();
            }
        }

        backgroundWatcher.setListener(bonusCallback);
        backgroundWatcher.register();

        final DataEntry flagsEntry = GlobalModel.MemberFields.BONUS_FLAGS;
        // The minute bonus is checked on every resume. The daily bonus also needs
        // BONUS_CHECK_ENABLED. Each request has its own listener and retry count.
        if (VipFlags.needsMinuteBonus(ModelHelper.getLong(flagsEntry))) {
            BonusPointRequest request2 = new BonusPointRequest(bonusPointListener2);
            request2.setParameter(65536L);
            request2.send();
        }

        if (ModelHelper.getBoolean(GlobalModel.MemberFields.BONUS_CHECK_ENABLED) && VipFlags.needsDailyBonus(ModelHelper.getLong(flagsEntry))) {
            BonusPointRequest request1 = new BonusPointRequest(bonusPointListener1);
            request1.setParameter(131072L);
            request1.send();
        }

        // A non-zero disconnect state replays the connection-closed handling, which shows the
        // overlay again.
        if (ModelHelper.getInt(GlobalModel.GameFields.DISCONNECT_STATE) != 0) {
            onUnhandledAction(AppConstants.BroadcastActions.connectionClosedAction);
        }

        String intentApplinkGameId = getIntent().getStringExtra("applink_gameid");
        if (!TextUtils.isEmpty(intentApplinkGameId)) {
            String intentApplinkGroupId = getIntent().getStringExtra("applink_groupid");
            String shareLinkParams = getIntent().getStringExtra("shareLinkParamsString");
            ShareLinkHelper appLinkHelper = ShareLinkHelper.INSTANCE;
            // parseInt throws if the game or group id is not a whole number.
            appLinkHelper.setPendingLink(
                    Integer.parseInt(intentApplinkGameId),
                    Integer.parseInt(intentApplinkGroupId),
                    shareLinkParams,
                    true);
            // A pending link with no game screen open starts the game flow; otherwise the member
            // returns to the open game and the link is cleared.
            if (appLinkHelper.getData().isPending() && GameActivity.getGameActivity() == null
                    && GameWebViewActivity.getInstance() == null && H5GameWebViewActivity.getInstance() == null) {
                ((GameMenuFragment) getSupportFragmentManager().findFragmentByTag(Tab.GAME.toString())).startGameFlow(appLinkHelper.getData().getGameId(), appLinkHelper.getData().getGroupId());
            } else {
                backToGame();
                appLinkHelper.clear();
            }
        }

        requestFortuneMoneyInfo();
    }

    /**
     * Runs once per instance and only for a message addressed to this member. A sender on the MUC
     * server opens the group room; any other sender is looked up as a member to open a one-on-one
     * chat.
     */
    public void openChatFromIntent() {
        if (!isChatOpening) {
            isChatOpening = true;

            if (fromJid != null && !fromJid.isEmpty() && toJid != null && toJid.equals(ModelHelper.getSelfJid())) {
                final String serverUrl = ModelHelper.getString(GlobalModel.ProfileKeys.MUC_SERVER);

                if (StringUtils.parseServer(fromJid).equals(serverUrl)) {
                    GetRoomInfoRequest getRoomInfoRequest = new GetRoomInfoRequest(roomInfoListener);
                    getRoomInfoRequest.setParameter(fromJid);
                    getRoomInfoRequest.send();
                } else {//開啟個人(好友)聊天房
                    SearchMemberDataRequest searchMemberDataRequest = new SearchMemberDataRequest(userDataListener);
                    searchMemberDataRequest.setParameter(1, new String[]{fromJid});
                    searchMemberDataRequest.send();
                }
            }
        }
    }

    /**
     * Shows the tip for 5 seconds.
     */
    public void showTipView() {
        if (opClickMeView != null) {
            opClickMeView.setVisibility(View.VISIBLE);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    opClickMeView.setVisibility(View.GONE);
                }
            }, 5000L);
        }
    }

    public void requestFdsEvent() {
        new ConnectFdsEventRequest(fdsEventListener).send();
    }

    /**
     * This is the entry point for every logout in this class. It first pushes the day's
     * sent-message counts with SetMemberIMInfoRequest. ReloginCallback runs doLogout on both
     * success and error, so a failed upload never blocks the logout. isRelogin true keeps the
     * login token; needFinish true finishes this activity.
     */
    public void doLogoutWithIntent(Intent intent, boolean isRelogin, boolean needFinish) {
        Logger.info("mDoRelogin" + shouldRelogin);
        // Days are compared in the default time zone. If TALK_COUNT_TIME falls on another day than
        // the server time, the three sent counts are zeroed and the time moves to now, so the
        // upload sends zeros.
        final DateFormat mSdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        final long longtime = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
        final DataEntry timeEntry = GlobalModel.MemberFields.TALK_COUNT_TIME;
        final long memberTimer = ModelHelper.getLong(timeEntry);

        if (!mSdf.format(new Date(longtime)).equals(mSdf.format(new Date(memberTimer)))) {//目前時間與舊紀錄不同歸零
            ModelHelper.setLong(timeEntry, longtime);
            ModelHelper.setInt(GlobalModel.MemberFields.PRIVATE_SENT_COUNT, 0);
            ModelHelper.setInt(GlobalModel.MemberFields.SUB_SENT_COUNT, 0);
            ModelHelper.setInt(GlobalModel.MemberFields.ONE_ON_ONE_SENT_COUNT, 0);
        }

        // The callback is kept in a field because the request holds it weakly.
        SetMemberIMInfoRequest request = new SetMemberIMInfoRequest(reloginCallback = new ReloginCallback(intent, isRelogin, needFinish));
        request.setParameter(ModelHelper.getInt(GlobalModel.MemberFields.PRIVATE_SENT_COUNT), ModelHelper.getInt(GlobalModel.MemberFields.SUB_SENT_COUNT), ModelHelper.getInt(GlobalModel.MemberFields.ONE_ON_ONE_SENT_COUNT));
        request.send();
    }

    public static NewMainActivity getInstance() {
        return sInstance;
    }

    /**
     * True while a fish king game is pending, so a game-tab tap opens it through
     * resetGameMenuPending.
     */
    private boolean isGameMenuReady() {
        return ModelHelper.getBoolean(GlobalModel.GameFields.HAS_PENDING_FISH_KING);
    }

    private void scheduleFcmRetry() {
        mainHandler.postDelayed(fcmRetryRunnable, 10 * 1000L);
    }

    /**
     * Posts to the UI thread, so network callbacks can call it.
     */
    private void updateTabBadge(final int tabIndex, final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTabHint(tabIndex, title);
            }
        });
    }

    /**
     * The title is passed along but updateBagBadge does not use it.
     */
    private void updateBagBadgeAsync(final int tabIndex, final String title, final boolean isShow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBagBadge(tabIndex, isShow);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_main;
    }

    public List<ReconnectionParser.ReconnectionInfo> getBonusList() {
        return bonusList;
    }

    public StartupDialogFlow getTabHelper() {
        return tabHelper;
    }

    public int getToolBarVisibility() {
        return toolBarLayout.getVisibility();
    }

    /**
     * versionErrorView shows for 3 seconds. The timer's tick interval equals its length, so onTick
     * does nothing and onFinish hides the view.
     */
    public void showCountdownToast() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                versionErrorView.setVisibility(View.VISIBLE);
                new CountDownTimer(3000L, 3000L) {
                    @Override
                    public void onFinish() {
                        versionErrorView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                }.start();
            }
        });
    }

    /**
     * Switches tabs through the host, so tabChangeListener runs as for a tap, but
     * TabClickListener's checks are skipped.
     */
    public void selectTab(final Tab type) {
        tabHost.setCurrentTab(type.ordinal());
    }

    public void selectTabAlt(final Tab type) {
        tabHost.setCurrentTab(type.ordinal());
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    /**
     * Type 1 comes from startup and type 2 from the scheduled observer. Types 0 and 2 reopen the
     * battle hall; type 1 only marks RECONNECTED and shows the game tab.
     */
    private class ReconnectCallback implements ReconnectionRequest.ReconnectionListener {
        private int reconnectType;

        public ReconnectCallback(int reconnectType) {
            this.reconnectType = reconnectType;
        }

        @Override
        public void onResult(int resultCode, String sid, List<ReconnectionParser.ReconnectionInfo> inOutList) {
            // A success with a non-empty list stores it as bonusList, but nothing else happens
            // when the first entry's game id is 1036.
            if (resultCode == 1 && inOutList.size() != 0) {//上次已經在遊戲內
                bonusList = inOutList;
                if (inOutList.get(0).gameId != 1036) {
                    if (reconnectType == 1) {
                        ModelHelper.setBoolean(GlobalModel.GameFields.RECONNECTED, true);

                        if (currentTabIndex != Tab.GAME.ordinal()) {
                            currentTabIndex = Tab.GAME.ordinal();
                            tabHost.setCurrentTab(currentTabIndex);
                        }
                    } else if (reconnectType == 0 || reconnectType == 2) {
                        openBattleHall(inOutList.get(0).gameId, inOutList.get(0).groupId, inOutList.get(0).seatNumber);
                    }
                }
            }
        }

        @Override
        public void onError(String msg) {
            Logger.error("receive reconnection response Error:\n" + msg);
        }
    }

    /**
     * Resize messages: a grow (1) shows the tool bar unless connectionFlag is 2 or an open web
     * game is neither game 1295 (isValentineCard) nor a keyboard game; a shrink hides it. The web
     * game case returns before connectionFlag is reset.
     */
    private class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (resizeState == 1) {
                    if (connectionFlag == 2) {
                        setToolBarVisible(false);
                    } else {
                        if (GameWebViewActivity.getInstance() != null) {
                            int gameId = GameWebViewActivity.getInstance().getGameId();
                            boolean isValentineCard = gameId == 1295;
                            boolean isKeyboardGame = GameIconMapping.isKeyboardGame(gameId);
                            if (!isValentineCard && !isKeyboardGame) {
                                return;
                            }
                        }
                        setToolBarVisible(true);
                    }
                } else {
                    setToolBarVisible(false);
                }

                connectionFlag = 1;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Turns unconfirmed transfers into TRANSFER_HINT chat messages off the main thread. Without a
     * session manager the list is dropped.
     */
    private class UnconfirmedTransactionTask extends AsyncTask<List<UnconfirmedTransactionData.Item>, Void, Void> {
        @Override
        protected Void doInBackground(List<UnconfirmedTransactionData.Item>... params) {
            List<UnconfirmedTransactionData.Item> unconfirmedTxList = params[0];
            // 轉成聊天的相關訊息
            final ChatSessionManager chatSessionManager = ChatHistoryManager.getInstance().getSessionManager();

            if (chatSessionManager != null) {
                for (UnconfirmedTransactionData.Item record : unconfirmedTxList) {
                    Contact contact = new Contact(record.jid);
                    ChatSession session = chatSessionManager.findSession(contact);

                    if (session == null) {
                        session = chatSessionManager.createSession(contact);
                    }

                    ChatMessage message = new ChatMessage(//
                            record.jid, ModelHelper.getSelfJid(), getString(//
                            R.string.chatRoom_transfer_unconfirmed_hint, Integer.valueOf(record.count)), //
                            ChatMessage.ChatType.COMPOSITE, ChatMessage.ChatStyle.TRANSFER_HINT);
                    session.addMessage(message);
                }
            }
            return null;
        }
    }

    /**
     * Taps are ignored while DISCONNECT_STATE is 2 or while initializing. Other taps log analytics
     * and guard the bank against auto play. A switch to the game tab with no native game open
     * resumes a pending fish king game or returns to a hall.
     */
    private class TabClickListener implements View.OnClickListener {
        private final int tabIndex;

        public TabClickListener(int position) {
            tabIndex = position;
        }

        @Override
        public void onClick(View v) {
            if (ModelHelper.getInt(GlobalModel.GameFields.DISCONNECT_STATE) == 2) {
                return;
            }

            if (isInitializing) {
                return;
            }

            GameActivity gameActivity = GameActivity.getGameActivity();

            switch (tabIndex) {
                case 0:
                    showToastNow("NewMainPage_BONUSES");
                    break;

                case 1:
                    showToastNow("NewMainPage_BAG");
                    break;

                case 2:
                    showToastNow("NewMainPage_GAME");
                    break;

                case 3:
                    showToastNow("NewMainPage_CHAT");
                    break;

                case 4:
                    showToastNow("NewMainPage_BANK");
                    break;

                default:
                    break;
            }
            String[] clickPointCF = new String[]{
                    "Lobby_Click_BottomHot",
                    "Lobby_Click_BottomBag",
                    "Lobby_Click_BottomGame",
                    "Lobby_Click_BottomChat",
                    "Lobby_Click_Bank"};
            // Keeps tabIndex within the five event names.
            if (tabIndex < 5) {
                FirebaseAnalyticsHelper.logEvent(getPageTag(), clickPointCF[tabIndex]);
            }

            Boolean autoMode = ModelHelper.getBoolean(GlobalModel.GameFields.AUTO_PLAY_MODE);

            // Opening the bank while a regular game is in auto play asks first through a
            // BANK_MESSAGE dialog; otherwise the bank opens directly.
            if (tabHost.getCurrentTab() != tabIndex && tabIndex == Tab.BANK.ordinal()) {
                if (gameActivity != null && GameIconMapping.isRegularType(gameActivity.getGameId()) && autoMode) {
                    showDialog(getString(R.string.bank_stop_auto_title), null, DialogType.BANK_MESSAGE);
                    return;
                }

                tabHost.setCurrentTab(Tab.BANK.ordinal());
                return;
            }

            if (tabHost.getCurrentTab() != tabIndex) {
                tabHost.setCurrentTab(tabIndex);

                if (tabIndex == Tab.GAME.ordinal() && GameActivity.getGameActivity() == null) {
                    refreshBankFragments();

                    if (isGameMenuReady()) {
                        resetGameMenuPending();
                    } else {
                        final DataEntry entry = GlobalModel.GameFields.RETURN_TO_HALL;

                        // RETURN_TO_HALL reopens the series hall, the scratch card screen, or else
                        // the battle hall with the pending game id. Then the id is cleared to 0
                        // and the flag to false.
                        if (ModelHelper.getBoolean(entry)) {
                            final Intent intent;

                            if (SeriesHallWebViewActivity.getInstance() != null) {
                                intent = new Intent(NewMainActivity.this, SeriesHallWebViewActivity.class);
                            } else if (ScratchCardActivity.getInstance() != null) {
                                intent = new Intent(NewMainActivity.this, ScratchCardActivity.class);
                            } else {
                                intent = new Intent(NewMainActivity.this, BattleNewHallActivity.class);
                                intent.putExtra("game_id", ModelHelper.getInt(GlobalModel.MemberFields.PENDING_BATTLE_GAME_ID));
                            }

                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                            ModelHelper.setInt(GlobalModel.MemberFields.PENDING_BATTLE_GAME_ID, 0);
                            ModelHelper.setBoolean(entry, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the broadcast intent so the reward view gets its values once the game name arrives.
     * Missing extras default to rank 1 and point type 2; a failed or empty result shows nothing.
     */
    private class SmallGameInfoCallback implements GameInfoRequest.GameInfoCallback {
        private Intent intent;

        SmallGameInfoCallback(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onSuccess(int result, String resultMessage, List<MobileGameInfo.GameInfoData> inOutList, int gamePoint, int gameMask) {
            if (result != 1 || inOutList.isEmpty()) {
                return;
            }
            String gameName = inOutList.get(0).title;
            giftDialogHelper.setResult(intent.getIntExtra("game_id", 0),//
                    intent.getIntExtra("rank", 1), //
                    intent.getIntExtra("reward", 0), //
                    intent.getIntExtra("point_type", 2), //
                    gameName);
            giftDialogHelper.show();
        }

        @Override
        public void onError(String msg) {
            Logger.error("GameInfoRequest response Error:\n" + msg);
        }
    }

    /**
     * Runs doLogout with the values given to doLogoutWithIntent on both success and error.
     */
    private class ReloginCallback implements SetMemberIMInfoRequest.SetMemberIMInfoListener {
        private Intent intent;
        private boolean isRelogin;
        private boolean needFinish;

        public ReloginCallback(Intent intent, boolean isRelogin, boolean needFinish) {
            this.intent = intent;
            this.isRelogin = isRelogin;
            this.needFinish = needFinish;
            Logger.info("mDoRelogin" + this.isRelogin);
        }

        @Override
        public void onError(String msg) {
            Logger.error("set member im info response Error:\n" + msg);
            doLogout(intent, isRelogin, needFinish);
        }

        @Override
        public void onSuccess(SetMemberTalkCountData.SetMemberTalkCountResult result) {
            doLogout(intent, isRelogin, needFinish);
        }
    }

    /**
     * Each value picks a layout in showDialog and a branch in dialogListener's button callbacks.
     */
    public enum DialogType {
        MESSAGE, NORMAL, XMPP_DISCONNECT, REALTIME_DISCONNECT, //
        RECYCING, FREE_PLAY, BANK_MESSAGE, BANK_PASSBOOK, FINISH_TOP_UP, //
        AUTH_MOBILE, FIRST_RECHARGE_AUTH_MOBILE, SEND_SMS, //
        AUTH_MOBILE_FOR_JOIN_GAME, IM_CHECK_PHONE, BANK_TOP_UP_MAINTAIN, //
        IAB_HELP_SETUP_FAIL, INTERNET_ERROR, UPGRADE_CARD, LAOZI_NIGHT
    }

    /**
     * Ordinals are tab positions and names are fragment tags, so the order must match setUpTabs
     * and tabNames.
     */
    public enum Tab {
        BONUSES, BAG, GAME, CHAT, BANK
    }
}
