/*
 * Drives the game lobby screen: a header with avatar, VIP badge, level and points, a collapsible
 * jackpot strip, a marquee, a tab bar and a two-column staggered grid of game tiles whose data
 * lives in GameMenuManager. onSetup builds the request listeners and backend observers, onResumed
 * starts the periodic work, and onPaused and onReload stop it again. The periodic work is the
 * jackpot text loop every 50 ms on mainHandler, jackpot easing every 50 ms on a private "updateJp"
 * HandlerThread, and online counts every 10 s on a one-thread scheduler. Tile clicks and
 * startGameFlow reach JoinGameHandler, whose listener calls requestJoinGame; that method confirms
 * through a close-API request before launching one of several activities. Module downloads report
 * back through DownloadListener, which can resume the join recorded in pendingGameId and
 * pendingGroupId, and much shared state passes through ModelHelper entries in GlobalModel rather
 * than through fields.
 */
package sgt.o8app.ui.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.base.BaseFragment;
import listener.GameItemListener;
import sgt.o8app.receivers.NetworkConnectivityReceiver;
import reserve.ReserveSeatLog;
import theme.LobbyTheme;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;
import data.json.VipLevelParser;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.more.laozi.MyApp;
import com.sgt.apk.R;

import app.response.BackPackListResponse;
import protocol.MemberCardParser;
import data.GameMenuStatusResponse;
import data.Night08Data;
import data.OnlineNumberResponse;
import protocol.OperationPageModel;
import data.RankIconData;
import api.ReconnectionParser;
import data.ReserveSeatInfo;
import api.BreakpointsResponse;
import data.VipNotifyResponse;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import sgt.o8app.dialog.NewCommonDialog;
import sgt.o8app.entity.MobileGamesDetail;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.RemoteConfig;
import sgt.o8app.main.FavoriteGameManager;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.main.ModuleManager;
import sgt.o8app.main.NewbieConfig;
import sgt.o8app.main.OpPageManager;
import sgt.o8app.main.ReserveSeat.AlarmScheduler;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.ActivityDialog;
import sgt.o8app.ui.common.AutoPollScrollView;
import sgt.o8app.ui.common.CommonWebView;
import sgt.o8app.ui.common.LabelAtlasText;
import sgt.o8app.ui.common.OneLinkHelper;
import sgt.o8app.ui.common.OpActivityBar;
import sgt.o8app.ui.common.ShareLinkHelper;
import sgt.o8app.ui.common.StoreValueBtn;
import sgt.o8app.ui.common.WebViewDialogV2;
import sgt.o8app.ui.common.WheelMarqueeTextView;
import sgt.o8app.ui.game.fishLobby.FishKingLobbyActivity;
import sgt.o8app.ui.game.fishLobby.FishLobbyDataManager;
import sgt.o8app.ui.game.gameMenu.GameMenuAdapter;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuItemViewHolder;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.o8app.ui.game.gameMenu.JoinGameHandler;
import sgt.o8app.ui.game.gameMenu.NightItemViewHolder;
import sgt.o8app.ui.game.seriesHall.SeriesHallWebViewActivity;
import sgt.o8app.ui.game.seriesHall.dataBean.ReserveSeatData;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.o8app.ui.settings.SettingsDialogActivity;
import sgt.utils.tool.ResizeTextView;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.api.GetJpInfo;
import sgt.utils.website.command.MarqueeRequestCommand;
import sgt.utils.website.fdsapi.GameEnable;
import sgt.utils.website.internal.NativeEventCenter;
import sgt.utils.website.model.DataEntry;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.observer.GameEnableObserver;
import sgt.utils.website.observer.GetLevelDataObserver;
import sgt.utils.website.observer.JpInfoObserver;
import sgt.utils.website.observer.JpSeriesHallObserver;
import sgt.utils.website.observer.NativeObserver;
import sgt.utils.website.observer.PlayerPointsObserver;
import sgt.utils.website.observer.ReserveSeatObserver;
import sgt.utils.website.request.CheckMemberGameStatusRequest;
import sgt.utils.website.request.CloseApiRequest;
import sgt.utils.website.request.GetBackPackRequest;
import sgt.utils.website.request.GetGameMenuStatusRequest;
import sgt.utils.website.request.GetGameOnlineNumRequest;
import sgt.utils.website.request.GetGameScreenshotRuleRequest;
import sgt.utils.website.request.MemberReserveSeatRequest;
import sgt.utils.website.request.GetNewHandFirstOrderRequest;
import sgt.utils.website.request.GetOperationPageActivityRequest;
import sgt.utils.website.request.GetRankIconForGameListRequest;
import sgt.utils.website.request.MemberCardDataRequest;
import sgt.utils.website.request.Night08Request;
import sgt.utils.website.request.SetBreakpointsRequest;
import sgt.utils.website.request.VipNotifyRequest;
import sgt.utils.website.updator.GameFileManager;
import sgt.utils.website.updator.ModuleVersionState;
import sgt.utils.website.updator.ModuleInitListener;
import sgt.utils.website.updator.ModuleUpdateListener;

public class GameMenuFragment extends BaseFragment {
    /**
     * Public one-shot switch read by requestStoredOffer. While it is true the new-hand
     * stored-offer popup is not shown, and that method sets it back to false after checking it,
     * whether or not the popup was skipped.
     */
    public static boolean skipStoredOfferPopup;
    private BroadcastReceiver actionReceiver;
    GetGameMenuStatusRequest.Listener menuStatusListener;
    private MemberCardDataRequest.MemberCardDataListener memberCardListener;
    private GetGameScreenshotRuleRequest.Listener screenshotRuleListener;
    /**
     * Built in initJoinHandler during onSetup and set to null in onTearDown. It decides how an
     * item is joined and calls back onLaunch or onEvent. It also keeps its own pending item, which
     * selectTab and onPaused clear and onUpdateComplete matches against pendingGameId and
     * pendingGroupId.
     */
    private JoinGameHandler joinGameHandler;
    // The request holds its listener weakly: the listener in flight is held here.
    private CloseApiRequest.CloseApiListener joinGameCloseApiListener;
    /**
     * Tab last chosen through the tab bar. requestJoinGame reads it to refuse the VipBlack tab
     * below VIP level 5, while currentTab drives the adapter and isOneToOneMode.
     */
    private GameMenuTabDefine selectedTab;
    /**
     * True once the current scroll gesture has been seen with the tab menu closed, or has already
     * collapsed it, so an open menu is collapsed at most once per gesture.
     */
    private boolean tabCollapsedByScroll;
    private GetRankIconForGameListRequest.Listener rankIconListener;
    private VipNotifyRequest.Listener vipNotifyListener;
    private GetOperationPageActivityRequest.GetOperationPageActivityCallback operationPageListener;
    private SetBreakpointsRequest.SetBreakpointsListener breakpointsListener;
    private View rootView = null;
    private ImageView backgroundImage = null;
    private ImageView topBarBackground = null;
    private ImageView headIcon = null;
    private ImageView vipIcon = null;
    private ImageView headIconHint = null;
    private ImageView vipBadge = null;
    private TextView levelText = null;
    private ResizeTextView pointText = null;
    private TextView pointHintText = null;
    private ImageView settingsHint = null;
    private WheelMarqueeTextView marqueeView = null;
    private ImageView vipBackground = null;
    private ConstraintLayout jpLayout = null;
    private LottieAnimationView jpFire = null;
    private Button jpRightButton = null;
    private LabelAtlasText jpText1 = null;
    private LabelAtlasText jpText2 = null;
    private LabelAtlasText jpText3 = null;
    private LabelAtlasText jpText4 = null;
    /**
     * Jackpot value at or above which the fire animation shows. onResumed replaces this default
     * with readJpFireExceed on every resume.
     */
    private int jpFireThreshold = 18000000;
    private AutoPollScrollView jpScrollView = null;
    private GameMenuTab gameMenuTab = null;
    private GameMenuRecommendBanner recommendBanner = null;
    private RecyclerView gameList = null;
    private ImageView settingsButton = null;
    private TextView fortuneMoneyText = null;
    private View shadowView = null;
    /**
     * Makes checkNewHandOffer choose the starting tab only on its first call.
     */
    private boolean firstDataUpdate = true;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True until the first jackpot list arrives. That list seeds jpDisplayed directly, so the
     * numbers start at their real values instead of climbing toward them, and it starts
     * jpTickTask. onResumed starts ticks itself only after this has turned false.
     */
    private boolean firstJpInfo = true;
    /**
     * Set when the first series-hall key is stored, so only that first key is also copied into
     * jpDisplayed.
     */
    private boolean seriesJpInitialized = false;
    /**
     * Latest jackpot value per game id. Observer callbacks write it and jpTickTask reads it on its
     * own thread, hence a concurrent map.
     */
    private final ConcurrentHashMap<Integer, Double> jpTargets = new ConcurrentHashMap<>();
    /**
     * Jackpot value currently shown per game id. jpTickTask moves each value toward jpTargets, and
     * updateJpText reads it on the main thread. An id missing here is not animated at all.
     */
    private final ConcurrentHashMap<Integer, Double> jpDisplayed = new ConcurrentHashMap<>();
    /**
     * Game and group of the item last clicked, reserved or queued for download, or -1 when there
     * is none. They let resetSelection clear the highlighted tile, and let DownloadListener resume
     * the join once the module is in place.
     */
    private int pendingGameId = -1;
    private int pendingGroupId = -1;
    /**
     * Seat number from the reconnect entry. Only handleDownloadRequest sets it, and it is read
     * only when that automatic download completes.
     */
    private int pendingSeatNumber = -1;
    /**
     * Handler and looper of the "updateJp" HandlerThread created in onResumed, where jpTickTask
     * runs. onPaused quits the looper and nulls both, so a jpTickTask that still runs afterwards
     * returns at its null check.
     */
    private Handler jpHandler = null;
    private Looper jpLooper = null;
    private GameMenuAdapter gameMenuAdapter = null;
    /**
     * Tab whose items the adapter shows. isOneToOneMode treats One2One and Favorite as one-to-one,
     * and refreshFavoriteTab acts only when this is Favorite.
     */
    private GameMenuTabDefine currentTab = GameMenuTabDefine.One2Hundred;
    /**
     * Room filter index from the tab bar, where 0 means no filter. It also indexes the six room
     * labels used in analytics, so it has to stay within 0 to 5.
     */
    private int gameRoom = 0;
    private PlayerPointsObserver playerPointsObserver = null;
    private GetLevelDataObserver levelDataObserver = null;
    private DownloadListener downloadListener = null;
    private JpInfoObserver jpInfoObserver = null;
    private JpSeriesHallObserver jpSeriesHallObserver = null;
    private GameEnableObserver gameEnableObserver = null;
    private ReserveSeatObserver reserveSeatObserver = null;
    private UpdateHelper updateHelper = null;
    /** onSetup has run (the observers exist). */
    private boolean isCreateInvoked = false;
    /**
     * True until the first game-enable result or the 15 s timeout, whichever comes first. It only
     * decides whether one success line or one error line is logged.
     */
    private boolean gameEnableCheckPending = true;
    /**
     * Lets CdnVersionListener log its first success only once; onException reads it but does not
     * clear it.
     */
    private boolean cdnCheckPending = true;
    /**
     * True while a download started by handleDownloadRequest for a reconnect is running. The
     * progress shows in the loading dialog, and completion opens the battle hall for the pending
     * game and seat.
     */
    private boolean autoDownloading = false;
    /**
     * True while collapseJpTask or expandJpTask runs. It stops onJpScroll from starting another
     * animation and makes updateJpText keep the fire hidden.
     */
    private boolean jpAnimating = false;
    /**
     * Full height of the jackpot strip in pixels, the layout dimension times the screen scale,
     * computed in initViews. expandJpTask snaps the strip to exactly this height.
     */
    private float jpLayoutHeight = 0.0F;
    private LottieAnimationView phoneBindView = null;
    /**
     * One worker thread, so online-count scans run one at a time. onTearDown shuts it down with
     * shutdownNow.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Non-null while online-count polling is scheduled. startJpRefresh checks it so that a second
     * call does not add a second schedule.
     */
    private ScheduledFuture<?> onlineRefreshFuture = null;
    /**
     * Round counter of onlineNumberTask. A value of 0 or a multiple of 6 selects the full scan,
     * which resets it to 1; any other value selects the visible scan, which counts it up.
     */
    private int onlineRefreshCount = 0;
    private boolean jpRefreshing = false;
    FavoriteHelper favoriteHelper = null;
    private OpActivityBar opActivityBar = null;
    GameItemClickListener itemClickListener = new GameItemClickListener();
    /**
     * Set when a type-8 game is opened through onGameClicked. launchBattleHall passes it as
     * is_auto_enter_game and then clears it.
     */
    boolean autoEnterGame = false;
    private CommonWebView blackLobbyAdView = null;
    private StoreValueBtn storeButton = null;
    private int lastTabIndex = 0;
    /**
     * True after onPaused. requestStoredOffer considers its popups only while this holds, and
     * startGameFlow clears it because a game is being opened.
     */
    boolean firstMenuEntry = true;
    /**
     * Target of an onGameClicked that has to scroll first: adapter position, game id and item, or
     * -1 and null when there is none. arriveScrollListener consumes them once scrolling stops.
     */
    private int pendingScrollPosition = -1;
    private int pendingScrollGameId = -1;
    private GameMenuItem pendingScrollItem = null;
    /**
     * Set by a recommend-banner click so the target tile bounces before the game is entered. The
     * first arrival that sees it clears it.
     */
    private boolean animateOnArrive = false;
    CountDownTimer countDownTimer = null;
    /**
     * True while the main-thread jackpot loop should run. While it holds, jpTickTask also pushes
     * ids 1272 and 1289 on every tick instead of every fifth.
     */
    private boolean jpRunning = false;
    /**
     * newHandCheckPending and newHandOfferFound carry the new-hand stored-offer state from
     * checkVipPromptState to requestStoredOffer. The first starts true so the first check at
     * startup step 999 can arm the offer.
     */
    boolean newHandCheckPending = true;
    boolean newHandOfferFound = false;

    /**
     * Keeps two things in step with list scrolling: the jackpot strip, which onJpScroll collapses
     * or expands, and the tab menu, which is collapsed once if it is open when scrolling starts.
     */
    private final RecyclerView.OnScrollListener jpScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(@NonNull @NotNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Clearing the flag at the start or end of a
            // gesture lets the next gesture collapse the tab menu again.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                tabCollapsedByScroll = false;
            }
        }

        @Override
        public void onScrolled(@NonNull @NotNull RecyclerView recyclerView, int dx, int dy) {
            // setupGameList installs a StaggeredGridLayoutManager with two spans, and this cast
            // depends on that.
            StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            if (lm == null) {
                return;
            }

            // Arrays of size 2 match the two spans, and each span reports its own first and last
            // visible position.
            int[] firstVisibleItems = lm.findFirstVisibleItemPositions(new int[2]);
            int[] lastVisibleItems = lm.findLastVisibleItemPositions(new int[2]);

            // The smaller first position and the larger last position across both spans give the
            // range the user sees. Example: spans reporting first {4, 5} and last {11, 10} give
            // the range 4 to 11, which goes to both onJpScroll and the adapter.
            int firstVisible = Math.min(firstVisibleItems[0], firstVisibleItems[1]);
            int lastVisible = Math.max(lastVisibleItems[0], lastVisibleItems[1]);

            onJpScroll(firstVisible, lastVisible);

            if (gameMenuAdapter != null) {
                gameMenuAdapter.onVisibleRangeChanged(firstVisible, lastVisible);
            }
            // With the menu closed the flag is set, so if the menu is opened during the same
            // gesture, that gesture's later scroll events do not collapse it.
            if (!gameMenuTab.insideMenuExpanded) {
                tabCollapsedByScroll = true;
            }
            // collapse an expanded tab menu once when the list starts scrolling
            if (gameMenuTab.insideMenuExpanded && !tabCollapsedByScroll) {
                gameMenuTab.collapse();
                tabCollapsedByScroll = true;
            }
        }
    };

    /**
     * Consumes every touch so the user cannot drag jpScrollView. It only moves by its own polling,
     * which onResumed starts and onPaused stops.
     */
    private final View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Runs on the scheduler thread every 10 s and asks the server for player counts. With the
     * counter starting at 0, run 1 is a full scan that sets it to 1, runs 2 to 6 scan the visible
     * tiles and raise it to 6, and run 7 is a full scan again, so a full scan happens about once a
     * minute. Both kinds of scan also trigger update checks for items whose type is not 6.
     */
    private Runnable onlineNumberTask = new Runnable() {
        @Override
        public void run() {

            List<OnlineNumberResponse.OnlineNumberItem> items = new ArrayList<>();

            // every sixth round scans all items, otherwise only the visible ones
            if (onlineRefreshCount == 0 || onlineRefreshCount % 6 == 0) {
                onlineRefreshCount = 1;
                // The counter is already reset when this returns, so the next round takes the
                // visible branch.
                if (gameMenuAdapter == null) return;

                for (GameMenuItem item : GameMenuManager.getInstance().getMenuItems()) {
                    if (!GameIconMapping.hasOnlineCount(item.gameId)) {
                        continue;
                    }

                    // Type 6 is left out of update checks here and in the visible scan, but its
                    // counts are still requested.
                    if (GameIconMapping.getType(item.gameId) != 6) {
                        updateHelper.checkUpdate(item.gameId, item.groupId);
                    }

                    // The full scan asks only for items whose count is older than 60 s, and only
                    // for games that GameIconMapping knows.
                    if ((System.currentTimeMillis() - item.refreshPlayerCountTime) > 60000L
                            && GameIconMapping.findGame(item.gameId) != null) {
                        OnlineNumberResponse.OnlineNumberItem onlineNumber = new OnlineNumberResponse.OnlineNumberItem();
                        onlineNumber.gameId = item.gameId;
                        onlineNumber.groupId = item.groupId;
                        onlineNumber.onlineType = GameIconMapping.findGame(item.gameId).onlineType;
                        items.add(onlineNumber);
                    }
                }

            } else {
                if (gameList != null && gameMenuAdapter != null) {
                    onlineRefreshCount++;
                    // For each visible item whose type is not 6, every item of the same game from
                    // getItemsByGame is checked for updates and added as well. The visible item is
                    // then added itself, so one game can appear more than once in a request.
                    for (GameMenuItem item : gameMenuAdapter.getVisibleItems()) {
                        if (!GameIconMapping.hasOnlineCount(item.gameId)) {
                            continue;
                        }

                        if (GameIconMapping.getType(item.gameId) != 6) {
                            updateHelper.checkUpdate(item.gameId, item.groupId);
                            for (GameMenuItem nightItem : GameMenuManager.getInstance().getItemsByGame(item.gameId)) {
                                updateHelper.checkUpdate(nightItem.gameId, nightItem.groupId);

                                if (GameIconMapping.findGame(nightItem.gameId) == null) {
                                    continue;
                                }

                                OnlineNumberResponse.OnlineNumberItem nightOnlineNumber = new OnlineNumberResponse.OnlineNumberItem();
                                nightOnlineNumber.gameId = nightItem.gameId;
                                nightOnlineNumber.groupId = nightItem.groupId;
                                nightOnlineNumber.onlineType = GameIconMapping.findGame(nightItem.gameId).onlineType;
                                items.add(nightOnlineNumber);
                            }
                        }

                        if (GameIconMapping.findGame(item.gameId) == null) {
                            continue;
                        }

                        OnlineNumberResponse.OnlineNumberItem onlineNumber = new OnlineNumberResponse.OnlineNumberItem();
                        onlineNumber.gameId = item.gameId;
                        onlineNumber.groupId = item.groupId;
                        onlineNumber.onlineType = GameIconMapping.findGame(item.gameId).onlineType;
                        items.add(onlineNumber);
                    }
                }
            }

            // An empty round sends nothing. The reply goes to onlineNumberListener, which hands it
            // to GameMenuManager.
            if (items.size() > 0) {
                GetGameOnlineNumRequest request = new GetGameOnlineNumRequest(onlineNumberListener);
                request.setParameter(items);
                request.send();
            }
        }
    };

    /**
     * Armed 15 s after the game-enable observer is registered, and removed by
     * initGameEnableObserver on the first result. If it fires first, the failure is logged and the
     * flag cleared, so a late success is not logged.
     */
    private Runnable gameEnableTimeout = new Runnable() {
        @Override
        public void run() {
            if (gameEnableCheckPending) {
                Logger.error("GameVersionCheck", "MemberID: " +
                        ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " FDS game enable check error!");
                gameEnableCheckPending = false;
            }
        }
    };

    /**
     * Asks whether the member is in a game. It is posted on each resume and, while the answer is
     * 1, again every 30 s from memberStatusListener.
     */
    private Runnable memberStatusTask = new Runnable() {
        @Override
        public void run() {
            new CheckMemberGameStatusRequest(memberStatusListener).send();
        }
    };

    /**
     * Main-thread loop that copies jpDisplayed into the four jackpot texts every 50 ms while login
     * is allowed. Several places post it; removing the pending copies first leaves a single chain
     * running instead of one chain per poster.
     */
    private Runnable jpTextTask = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(jpTextTask);
            updateJpText();
            if (isLoginAllowed()) {
                mainHandler.postAtTime(jpTextTask, SystemClock.uptimeMillis() + 50L);
            }
        }
    };

    private final Random random = new Random();
    private int jpTickCount = 0;

    /**
     * Eases each jackpot on the "updateJp" thread every 50 ms by adding 1/240 of the remaining
     * gap. Example: shown 1,000,000 with target 1,240,000 gives 1,001,000, and the next tick adds
     * about 996, so the steps shrink as the value nears the target.
     */
    private final Runnable jpTickTask = new Runnable() {
        @Override
        public void run() {
            if (jpHandler == null) {
                return;
            }

            jpTickCount++;

            // Clearing pending copies first keeps a single tick chain, even when onRefresh or the
            // jackpot observer posts the task again while a chain runs.
            jpHandler.removeCallbacks(jpTickTask);

            for (Map.Entry<Integer, Double> entry : jpTargets.entrySet()) {
                int gameId = entry.getKey();
                Double displayVal = jpDisplayed.get(gameId);

                // A target of 0, or an id without a shown value, is skipped; only ids already
                // seeded into jpDisplayed animate.
                if (entry.getValue() != 0.0 && displayVal != null) {
                    Double resultVal = displayVal + (entry.getValue() - displayVal) / 240.0;

                    // Clamps an overshoot on the way up. A lower target is approached from above
                    // without clamping, because a step of a fraction of the gap does not cross it.
                    if (resultVal > entry.getValue()) {
                        resultVal = entry.getValue();
                    }

                    jpDisplayed.put(entry.getKey(), resultVal);

                    // Every fifth tick, about every 250 ms, every id goes to GameMenuManager. In
                    // between, only ids 1272 and 1289 are pushed, and only while jpRunning holds
                    // and login is allowed.
                    if (jpTickCount >= 5) {
                        GameMenuManager.getInstance().updateJpValue(gameId, resultVal.intValue());
                        continue;
                    }
                    if (jpRunning && (gameId == 1272 || gameId == 1289) && isLoginAllowed()) {
                        GameMenuManager.getInstance().updateJpValue(gameId, resultVal.intValue());
                    }
                }
            }

            // The chain stops once login is no longer allowed or onPaused has cleared jpHandler.
            // The counter resets after a fifth tick, so the five-tick pattern repeats.
            if (isLoginAllowed() && jpHandler != null) {
                if (jpTickCount >= 5) {
                    jpTickCount = 0;
                }
                jpHandler.postAtTime(jpTickTask, SystemClock.uptimeMillis() + 50L);
            }
        }
    };

    /**
     * Waits for ModuleManager by checking initialisation and login every 3 s. Once both hold, it
     * hides the progress, runs VersionCheckTask with isManualCheck false, registers the
     * game-enable and reserve-seat observers, arms the 15 s game-enable timeout and restarts the
     * jackpot text loop.
     */
    private Runnable versionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(versionCheckRunnable);

            if (ModuleManager.isInitialized() && isLoginAllowed()) {
                MainActivityBase mainActivityBase = (NewMainActivity) getActivity();
                if (mainActivityBase != null) {
                    mainActivityBase.dismissProgress();
                }

                new VersionCheckTask().executeOnExecutor(Executors.newCachedThreadPool(), Boolean.FALSE);

                registerObserver(gameEnableObserver);
                registerObserver(reserveSeatObserver);
                mainHandler.postDelayed(gameEnableTimeout, 15000L);
                mainHandler.postAtTime(jpTextTask, SystemClock.uptimeMillis() + 50L);
                jpRunning = true;
            } else {
                Logger.debug("version-check is not ready ..");
                mainHandler.postDelayed(versionCheckRunnable, 3000L);
            }
        }
    };

    /**
     * Fetches reserve seats again; handleReserveSeat schedules it for when a seat's remaining time
     * runs out.
     */
    private Runnable reserveSeatTask = new Runnable() {
        @Override
        public void run() {
            new MemberReserveSeatRequest(reserveSeatListener).send();
        }
    };

    /**
     * Shrinks the jackpot strip by 20 px every 5 ms until its height is 15 px or less, then hides
     * it as INVISIBLE, the state onJpScroll looks for before expanding. A 200 px strip takes
     * roughly ten steps. Both tasks are removed first, so a collapse and an expand do not stay
     * queued together.
     */
    private Runnable collapseJpTask = new Runnable() {
        @Override
        public void run() {
            jpLayout.removeCallbacks(collapseJpTask);
            jpLayout.removeCallbacks(expandJpTask);

            if (jpLayout.getHeight() <= 15) {
                jpAnimating = false;
                jpFire.setVisibility(View.GONE);
                jpLayout.setVisibility(View.INVISIBLE);
            } else {
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) jpLayout.getLayoutParams();
                params.height -= 20;
                jpLayout.setLayoutParams(params);
                jpLayout.postDelayed(collapseJpTask, 5L);
            }
        }
    };

    /**
     * Grows the strip by 30 px every 5 ms from the 15 px that onJpScroll sets, until it is within
     * 15 px of jpLayoutHeight; then it sets the exact height and shows the strip and the fire.
     * Roughly, with jpLayoutHeight 200 the steps run 15, 45 and on to 195, and 195 ≥ 185 snaps the
     * strip to 200.
     */
    private Runnable expandJpTask = new Runnable() {
        @Override
        public void run() {
            jpLayout.removeCallbacks(collapseJpTask);
            jpLayout.removeCallbacks(expandJpTask);

            if (jpLayout.getHeight() >= jpLayoutHeight - 15.0F) {
                jpAnimating = false;
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) jpLayout.getLayoutParams();
                params.height = (int) jpLayoutHeight;
                jpLayout.setLayoutParams(params);
                jpFire.setVisibility(View.VISIBLE);
                jpLayout.setVisibility(View.VISIBLE);
            } else {
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) jpLayout.getLayoutParams();
                params.height += 30;
                jpLayout.setLayoutParams(params);
                jpLayout.postDelayed(expandJpTask, 5L);
            }
        }
    };

    /**
     * Sends the pending breakpoint report at most three times in all, 3 s apart, while the network
     * is up. retryCount belongs to the task and is not reset, so later onRefresh calls inherit the
     * count already used. It stops as soon as checkBreakpoints has nothing to send or the network
     * is down.
     */
    private final Runnable breakpointTask = new Runnable() {
        int retryCount = 0;

        @Override
        public void run() {
            if (NetworkConnectivityReceiver.isNetworkAvailable(getContext())) {
                if (retryCount >= 3) {
                    mainHandler.removeCallbacks(breakpointTask);
                } else if (checkBreakpoints()) {
                    retryCount++;
                    mainHandler.postDelayed(breakpointTask, 3000L);
                } else {
                    mainHandler.removeCallbacks(breakpointTask);
                }
            } else {
                mainHandler.removeCallbacks(breakpointTask);
            }
        }
    };

    /**
     * Routes header and jackpot clicks by view id. ClickGuard drops a click that follows the
     * previous one too quickly.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ClickGuard.isFastClick()) {
                return;
            }

            switch (v.getId()) {
                case R.id.game_menu_jp_right_btn:
                    FirebaseAnalyticsHelper.logEvent(GameMenuFragment.this.getClass().getName(), "Lobby_Click_RankWeek");
                    // While the tab menu is open, the first tap on the ranking button only closes
                    // it.
                    if (gameMenuTab.insideMenuExpanded) {
                        gameMenuTab.collapse();
                        return;
                    }
                    new WebViewDialogV2(getContext(), OpPageManager.getInstance().getRankWeekUrl()).show();
                    break;
                case R.id.newGameMenu_btn_new_store:
                    ((NewMainActivity) getActivity()).showOpChargeDialog();
                    Logger.report("OpDialogShowError", "MemberId: " +
                            ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " msg3: 營運水位儲優3");
                    FirebaseAnalyticsHelper.logEvent(GameMenuFragment.this.getClass().getName(), "Lobby_Click_StoredOffer");
                    break;
                case R.id.newGameMenu_btn_settings: {
                    Intent intent = new Intent(getActivity(), SettingsDialogActivity.class);
                    startActivity(intent);
                    ((NewMainActivity) getActivity()).overridePendingTransition(R.anim.settings_in_anim, R.anim.settings_out_anim);
                    FirebaseAnalyticsHelper.logEvent(GameMenuFragment.this.getClass().getName(), "Lobby_Click_Option");
                    break;
                }
                case R.id.newGameMenu_iv_headIcon: {
                    FirebaseAnalyticsHelper.logEvent(GameMenuFragment.this.getClass().getName(), "Lobby_Click_Profile");
                    Intent intent = new Intent(getActivity(), MemberPortfolioActivity.class);
                    startActivity(intent);
                    // The avatar stays disabled until onResumed enables it again, so a second tap
                    // cannot open the profile screen twice.
                    headIcon.setEnabled(false);
                    if (ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT).contains("@guest") ||
                            !ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_BOUND)) {
                        FirebaseAnalyticsHelper.logEvent(GameMenuFragment.this.getClass().getName(), "newGameMenu_btn_bind_head");
                    }
                    checkVipPromptState();
                    break;
                }
                case R.id.newGameMenu_jp_background_view:
                case R.id.newGameMenu_ll_jpLayout:
                    FirebaseAnalyticsHelper.logEvent(GameMenuFragment.this.getClass().getName(), "Lobby_Click_WinnersJP");
                    new WebViewDialogV2(getContext(), OpPageManager.getInstance().getJpWinnersUrl()).show();
                    break;
                // Tapping the points text re-subscribes the points observer: it is removed now and
                // registered anew 500 ms later through resetPointsObserver.
                case R.id.newGameMenu_tv_point: {
                    DataEntry memberIdData = GlobalModel.MemberFields.MEMBER_ID;
                    Logger.report("PlayerPointsObserver", "MemberID: " +
                            ModelHelper.getInt(memberIdData) + " long click");
                    if (WebsiteFacade.getInstance() != null) {
                        Logger.report("PlayerPointsObserver", "MemberID: " +
                                ModelHelper.getInt(memberIdData) + " listener reset");
                        unregisterObserver(playerPointsObserver);
                        mainHandler.postDelayed(() -> resetPointsObserver(), 500L);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        private void resetPointsObserver() {
            registerObserver(playerPointsObserver);
        }
    };

    /**
     * Handles a direct reserve-seat request the same way as ReserveSeatObserver does: alarms
     * first, then the menu and ReserveSeatData.
     */
    private MemberReserveSeatRequest.MemberReserveSeatListener reserveSeatListener = new MemberReserveSeatRequest.MemberReserveSeatListener() {
        @Override
        public void onSuccess(List<ReserveSeatInfo.ReserveSeatItem> reserveSeats) {
            saveReserveSeats(reserveSeats);
            notifyReserveSeats(reserveSeats);
        }

        @Override
        public void onError(String msg) {
            Logger.error("GetMemberReserveSeat response Error:\n" + msg);
        }
    };

    /**
     * Stores the member's game status in GlobalModel, where requestJoinGame reads it later. Status
     * 1 replaces the points with the hint text and polls again in 30 s; any other status shows the
     * points and pushes them out through onPointsUpdated.
     */
    private final CheckMemberGameStatusRequest.CheckMemberGameStatusListener memberStatusListener = new CheckMemberGameStatusRequest.CheckMemberGameStatusListener() {
        @Override
        public void onError(String msg) {
            Logger.error("receive member game status error:\n" + msg);
            Logger.report("PointHint", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / onError msg : " + msg);
        }

        @Override
        public void onSuccess(int odsStatus, String responseMsg) {
            ModelHelper.setInt(GlobalModel.App.memberGameStatus, odsStatus);
            if (odsStatus != 1) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pointHintText != null) {
                            pointHintText.setVisibility(View.GONE);
                            pointHintText.setSelected(false);
                            pointText.setVisibility(View.VISIBLE);
                        }
                    }
                });
                onPointsUpdated();
                // The stored-offer request is skipped on the first successful check of the app
                // run, which only sets MyApp.gameStatusChecked, and whenever the deep link matched
                // "questionnaire".
                if (!OneLinkHelper.INSTANCE.matchesKeyName("questionnaire") && MyApp.gameStatusChecked) {
                    requestStoredOffer();
                }

                if (!MyApp.gameStatusChecked) {
                    MyApp.gameStatusChecked = true;
                }
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pointHintText != null) {
                            pointHintText.setVisibility(View.VISIBLE);
                            pointHintText.setSelected(true);
                            pointText.setVisibility(View.GONE);
                            Logger.report("PointHint", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / 顯示託管中");
                        }
                    }
                });
                mainHandler.postDelayed(memberStatusTask, 30000L);
            }
        }
    };

    /**
     * A reply whose code is not 1 is logged and not applied.
     */
    private final GetGameOnlineNumRequest.GetGameOnlineNumListener onlineNumberListener = new GetGameOnlineNumRequest.GetGameOnlineNumListener() {
        @Override
        public void onSuccess(OnlineNumberResponse.OnlineNumberData data) {
            if (data.code == 1) {
                GameMenuManager.getInstance().updateOnlineNumbers(data);
            } else {
                Logger.error("get game online number response Error:\n" + data.message);
            }
        }

        @Override
        public void onError(String msg) {
            Logger.error("get game online number response Error:\n" + msg);
        }
    };

    /**
     * For each night-event entry, the menu item under group 4 is looked up before
     * updateNight08Item runs; if its stored status differs from the new one, the whole list is
     * redrawn.
     */
    private final Night08Request.Listener night08Listener = new Night08Request.Listener() {
        @Override
        public void onResponse(Night08Data.Response response) {
            for (Night08Data.Night08Item night08Item : response.items) {
                GameMenuItem gameMenuItem = GameMenuManager.getInstance().getItem(night08Item.gameId, 4);
                GameMenuManager.getInstance().updateNight08Item(night08Item, true);
                // refresh the icons when the event status changed
                if (gameMenuItem != null && gameMenuItem.night08Item.status != night08Item.status) {
                    gameMenuAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onError(String msg) {
            Logger.warn("getNight08Event onError: " + msg);
        }
    };

    /**
     * A single instance, so every addInitCallback call in startGameStatusCheck passes the same
     * listener.
     */
    private final CdnVersionListener cdnVersionListener = new CdnVersionListener();

    /**
     * Finishes an onGameClicked that had to scroll. Without animateOnArrive the game is entered at
     * once. With it, the tile at pendingScrollPosition scales 1, 0.5, 1.2, 1 over 500 ms, starting
     * 500 ms after the list stops, and the game is entered when the animation ends or is
     * cancelled.
     */
    private RecyclerView.OnScrollListener arriveScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Entry waits for the list to stop so the target view holder exists
            // before it is animated or joined.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && pendingScrollGameId != -1 && pendingScrollItem != null) {
                if (!animateOnArrive) {
                    enterGame(pendingScrollGameId, pendingScrollItem);
                    pendingScrollPosition = -1;
                    pendingScrollGameId = -1;
                    pendingScrollItem = null;
                } else {
                    animateOnArrive = false;
                    RecyclerView.ViewHolder viewHolder = gameList.findViewHolderForAdapterPosition(pendingScrollPosition);
                    // When the tile is not laid out, only the loading dialog is dismissed and the
                    // game is not entered.
                    if (viewHolder == null) {
                        dismissLoading();
                        return;
                    }
                    ObjectAnimator animatorX = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1.0F, 0.5F, 1.2F, 1.0F);
                    ObjectAnimator animatorY = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1.0F, 0.5F, 1.2F, 1.0F);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animatorX, animatorY);
                    animatorSet.setStartDelay(0L);
                    animatorSet.setDuration(500L);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            enterGame(pendingScrollGameId, pendingScrollItem);
                            pendingScrollPosition = -1;
                            pendingScrollGameId = -1;
                            pendingScrollItem = null;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation, boolean isReverse) {
                            enterGame(pendingScrollGameId, pendingScrollItem);
                            pendingScrollPosition = -1;
                            pendingScrollGameId = -1;
                            pendingScrollItem = null;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            enterGame(pendingScrollGameId, pendingScrollItem);
                            pendingScrollPosition = -1;
                            pendingScrollGameId = -1;
                            pendingScrollItem = null;
                        }
                    });
                    recyclerView.postDelayed(() -> animatorSet.start(), 500L);
                }
            }
        }
    };

    /**
     * A failed load of the black-lobby ad hides the ad view.
     */
    private final CommonWebView.UrlCallback adUrlCallback = new CommonWebView.UrlCallback() {
        @Override
        public void onLoadError() {
            blackLobbyAdView.setVisibility(View.GONE);
        }
    };

    /**
     * On status 1 with new items, it shows the backpack hint, enables OpPageManager and broadcasts
     * updateHintAction, which this fragment's own receiver turns into menu-status and night-event
     * requests. If the web game in front is a type-19-only game, normalConnectionAction is
     * broadcast as well.
     */
    private GetBackPackRequest.GetBackPackCallback backPackListener = new GetBackPackRequest.GetBackPackCallback() {
        @Override
        public void onSuccess(BackPackListResponse.Data response) {
            if (response.status == 1 && response.newItems.size() > 0) {
                ((NewMainActivity) getActivity()).showBackPackHint();
                OpPageManager.getInstance().setEnabled(true);
                Intent intent = new Intent(AppConstants.BroadcastActions.updateHintAction);
                getActivity().sendBroadcast(intent);
                if (GameWebViewActivity.getInstance() != null &&
                        GameIconMapping.isType19Only(GameWebViewActivity.getInstance().getGameId())) {
                    Intent normalConnectIntent = new Intent(AppConstants.BroadcastActions.normalConnectionAction);
                    sendBroadcastSafe(normalConnectIntent);
                }
            }
        }

        @Override
        public void onError(String msg) {
            Logger.warn("GetBackPackRequest response Error:\n" + msg);
        }
    };

    /**
     * A game without detail counts as locked, as does one in maintenance. onGameClicked passes its
     * join-type value here as the group.
     */
    private boolean isGameLocked(int gameID, int groupID) {
        boolean isGameLock = false;
        MobileGamesDetail gameDetail = FishLobbyDataManager.getInstance().getGameDetail(gameID, groupID);

        if (gameDetail == null) {
            isGameLock = true;
        } else {
            if (gameDetail.isMaintain()) {
                isGameLock = true;
            }
        }

        return isGameLock;
    }

    /**
     * Shows the progress dialog on the UI thread, so request callbacks can call it. Outside
     * NewMainActivity it does nothing.
     */
    private void showLoading(final String message) {
        final NewMainActivity activity = getMainActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.showProgress(message));
        }
    }

    private void lockScreen() {
        final NewMainActivity activity = getMainActivity();
        if (activity != null) {
            activity.setScreenLock(true);
        }
    }

    private void setPendingGame(int gameId, int groupId) {
        pendingGameId = gameId;
        pendingGroupId = groupId;
    }

    /**
     * Shown when JoinGameHandler reports OneToOneLimit; the message carries NewbieConfig's point
     * limit. The right button opens the bank tab and the other returns to One2Hundred.
     */
    private void showOneToOneLimitDialog() {
        new NewCommonDialog.Builder(getString(R.string.one_to_one_game_point_limit,
                NewbieConfig.getPointLimit()),
                R.drawable.common_dialog_text_100,
                R.drawable.common_dialog_text_gotostore)
                .build(getContext(), this::onOneToOneDialogResult)
                .show();
    }

    /**
     * Tab-bar callback installed by initTabListener. GameMenuTabDefine.values() is indexed by
     * tabIndex, which works because each tabIndex equals its ordinal; an index outside 0 to 3
     * throws. Both selectedTab and currentTab take the new tab, the room filter follows, and the
     * join handler's pending state is dropped.
     */
    private void selectTab(int tabIndex, int roomIndex) {
        GameMenuTabDefine tabToSelect = GameMenuTabDefine.values()[tabIndex];
        selectedTab = GameMenuTabDefine.values()[tabIndex];
        recommendBanner.setTabIndex(tabIndex);
        currentTab = tabToSelect;
        FirebaseAnalyticsHelper.tabDefine = tabToSelect;
        onTabChanged(tabToSelect.tabIndex);
        setGameRoom(roomIndex);
        joinGameHandler.clearPending();
    }

    /**
     * Called after the avatar tap and from onStopped.
     */
    private void checkVipPromptState() {
        // Without a tab helper there is no startup step to compare, so nothing changes.
        if (((NewMainActivity) getContext()).getTabHelper() == null) {
            return;
        }
        // Startup step 999 (dialogs finished) turns newHandCheckPending into newHandOfferFound once. Later calls never set
        // the offer flag again.
        boolean showVipPrompt = ((NewMainActivity) getContext()).getTabHelper().getStep() == 999;
        if (newHandCheckPending && showVipPrompt) {
            newHandCheckPending = false;
            newHandOfferFound = true;
        }
    }

    private void collapseTabMenu() {
        if (gameMenuTab != null && gameMenuTab.insideMenuExpanded) {
            gameMenuTab.collapse();
        }
    }

    /**
     * The settings hint hides only when there is no unread news and the news was marked cleaned;
     * any other combination shows it. A missing view is reported and skipped.
     */
    private void updateNewsHint() {
        if (settingsHint == null) {
            Logger.report("GameMenuFragmentShowUnreadNewsInfo", "MemberID: " +
                    ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
            return;
        }

        boolean isUnreadNewsExist = ModelHelper.getBoolean(GlobalModel.App.unreadNews);
        boolean isUnreadNewsCleaned = ModelHelper.getBoolean(GlobalModel.Member.newsCleaned);
        if (!isUnreadNewsExist && isUnreadNewsCleaned) {
            settingsHint.setVisibility(View.GONE);
        } else {
            settingsHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a game from the recommend banner. A game id of -999 logs no event and never reaches
     * startGameFlow. Fish games are looked up as 1272 and evo games as 1348; group 22 searches the
     * One2Hundred list, other groups search One2One and then VipBlack, and an id found in neither
     * list is ignored.
     */
    private void onRecommendBannerClick(int gameId, int groupId, String imageUrl) {
        int tabNow = gameMenuTab.getCurrentTab();

        if (gameId != -999) {
            Map<String, String> events = new HashMap<>();
            events.put("gameID", Integer.toString(gameId));
            events.put("GroupID", Integer.toString(groupId));
            FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "Lobby_Click_RecommendGame", events);
        }

        int targetGameId;
        if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
            targetGameId = 1272;
        } else if (GameIconMapping.isEvoGame(gameId)) {
            targetGameId = 1348;
        } else {
            targetGameId = gameId;
        }

        int targetListIndex;
        GameMenuTabDefine targetTab;

        if (groupId == 22) {
            targetListIndex = GameMenuManager.getInstance().findOne2HundredIndex(targetGameId);
            targetTab = GameMenuTabDefine.One2Hundred;
        } else {
            targetListIndex = GameMenuManager.getInstance().findOne2OneIndex(targetGameId);
            targetTab = GameMenuTabDefine.One2One;

            if (targetListIndex == -1) {
                targetListIndex = GameMenuManager.getInstance().findVipBlackIndex(targetGameId);
                targetTab = GameMenuTabDefine.VipBlack;
            }
        }

        if (targetListIndex == -1) {
            return;
        }

        // From the One2Hundred tab a banner tap only moves to One2One, turns off the VIP group and
        // clears a room filter; the game is not started from there.
        if (tabNow == GameMenuTabDefine.One2Hundred.tabIndex) {
            selectGameTab(GameMenuTabDefine.One2One);
            GameMenuTab tab = gameMenuTab;
            tab.isVipGroup = false;
            if (gameRoom != 0) {
                tab.setGameFilterIndex(0);
            }
            return;
        }

        if (gameId == -999) return;

        // tabIndex equals the ordinal, so this comparison holds. A VipBlack target without the
        // black lobby enabled opens its information page instead.
        if (targetTab.tabIndex == GameMenuTabDefine.VipBlack.ordinal() && !gameMenuTab.blackLobbyEnabled) {
            showWebDialog(ModelHelper.getString(GlobalModel.App.vipBlackLobbyUrl));
            return;
        }

        showLoading("");
        animateOnArrive = true;

        // The delays depend on what must change first. Same tab and no filter: start after 500 ms.
        // A tab change plus a filter: switch at 400 ms, clear the filter at 800, collapse at 1200
        // and start at 1500. Only one of the two: that step at 400, collapse at 800 and start at
        // 1100.
        boolean isTabChange = targetTab.tabIndex != tabNow;
        boolean isRoomFilter = gameRoom != 0;
        final GameMenuTabDefine tabToShow = targetTab;
        int time;

        if (!isTabChange && !isRoomFilter) {
            selectGameTab(targetTab);
            time = 500;
        } else {
            gameMenuTab.collapse();
            if (isTabChange && isRoomFilter) {
                recommendBanner.postDelayed(() -> switchToTab(tabToShow), 400L);
                recommendBanner.postDelayed(this::resetGameFilterAlt, 800L);
                recommendBanner.postDelayed(this::collapseTabMenuAlt, 1200L);
                time = 1500;
            } else {
                if (isTabChange) {
                    recommendBanner.postDelayed(() -> switchToTabAlt(tabToShow), 400L);
                    recommendBanner.postDelayed(this::collapseTabMenuLater, 800L);
                } else {
                    recommendBanner.postDelayed(this::resetGameFilter, 400L);
                    recommendBanner.postDelayed(this::collapseTabMenu, 800L);
                }
                time = 1100;
            }
        }
        // The CountDownTimer serves as a one-shot delay, and its onTick is empty. startGameFlow
        // passes groupId to onGameClicked as the join type.
        new CountDownTimer(time, 100L) {
            @Override
            public void onFinish() {
                startGameFlow(gameId, groupId);
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Shows the pending upgrade-card message once and clears it, so it does not come back on the
     * next resume.
     */
    private void showUpgradeCardDialog() {
        DataEntry messageData = GlobalModel.App.upgradeCardMessage;
        if (!ModelHelper.getString(messageData).isEmpty()) {
            showMessageDialog(getString(R.string.dialog_upgrade_card, ModelHelper.getString(messageData)),
                    null, NewMainActivity.DialogType.UPGRADE_CARD);
            ModelHelper.setString(messageData, "");
        }
    }

    /**
     * Resetting the counter makes the next round a full scan. The first run starts after 1 ms and
     * then repeats every 10 s.
     */
    private void startJpRefresh() {
        onlineRefreshCount = 0;
        if (onlineRefreshFuture == null) {
            onlineRefreshFuture = scheduler.scheduleAtFixedRate(onlineNumberTask, 1L, 10000L, TimeUnit.MILLISECONDS);
        }
    }

    private void collapseTabMenuAlt() {
        if (gameMenuTab != null && gameMenuTab.insideMenuExpanded) {
            gameMenuTab.collapse();
        }
    }

    /**
     * Extras read by LoadingActivity. seat_number carries the item's reserved seat, and join_type
     * the ordinal chosen by JoinGameHandler.
     */
    private void launchLoadingActivity(JoinGameHandler.LaunchRequest launchRequest) {
        Intent intent = new Intent(getActivity(), LoadingActivity.class);
        intent.putExtra("game_id", launchRequest.item.gameId);
        intent.putExtra("group_id", launchRequest.item.groupId);
        intent.putExtra("join_type", launchRequest.joinType.ordinal());
        intent.putExtra("seat_number", launchRequest.item.getReserveNumber());
        intent.putExtra("page_index", 3);
        startActivity(intent);
    }

    /**
     * cancel(false) lets a scan that is already running finish; the field is cleared only when the
     * cancel succeeded.
     */
    private void stopJpRefresh() {
        Future<?> future = onlineRefreshFuture;
        if (future != null && future.cancel(false)) {
            onlineRefreshFuture = null;
        }
    }

    private void collapseTabMenuLater() {
        if (gameMenuTab != null && gameMenuTab.insideMenuExpanded) {
            gameMenuTab.collapse();
        }
    }

    private void refreshFavoriteTab() {
        if (currentTab == GameMenuTabDefine.Favorite && gameMenuAdapter != null) {
            gameMenuAdapter.updateTabItems(GameMenuTabDefine.Favorite,
                    GameMenuManager.getInstance().getFavoriteItems(FavoriteGameManager.getFavorites()));
        }
    }

    /**
     * The default avatar serves as placeholder and as the error image, and is set directly when no
     * URL is stored.
     */
    private void loadAvatar() {
        String avatarUrl = ModelHelper.getString(GlobalModel.MemberFields.AVATAR_URL);
        if (avatarUrl != null) {
            ImageLoader.loadImage(avatarUrl, headIcon, AppConstants.HeadIconDimens.headIconWidth, AppConstants.HeadIconDimens.headIconHeight,
                    AppConstants.HeadIconDimens.radiusCommonIcon, 2, R.drawable.ic_default_avatar,
                    R.drawable.ic_default_avatar, null);
        } else {
            headIcon.setImageResource(R.drawable.ic_default_avatar);
        }
    }

    /**
     * The left button returns to One2Hundred. Any other button opens RegisterActivity in bind mode
     * for the current account, with is_register false, account_existed true and comeFrom 1.
     */
    private void onBindMobileDialogResult(NewCommonDialog dialog, NewCommonDialog.WitchBtn witchBtn) {
        if (witchBtn == NewCommonDialog.WitchBtn.LEFT) {
            FirebaseAnalyticsHelper.logEvent(getClass().getName(), "phone_gameicon_alert_btn1");
            selectGameTab(GameMenuTabDefine.One2Hundred);
        } else {
            Intent intent = new Intent(getContext(), RegisterActivity.class);
            intent.putExtra("is_register", false);
            intent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
            intent.putExtra("account_existed", true);
            intent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
            intent.putExtra("comeFrom", 1);
            FirebaseAnalyticsHelper.logEvent(getClass().getName(), "phone_gameicon_alert_btn2");
            startActivity(intent);
        }
    }

    /**
     * The avatar hint shows while the phone is not bound or the profile is incomplete.
     */
    private void updateHeadHint() {
        if (!ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_BOUND) ||
                ModelHelper.getBoolean(GlobalModel.Member.profileIncomplete)) {
            headIconHint.setVisibility(View.VISIBLE);
        } else {
            headIconHint.setVisibility(View.GONE);
        }
    }

    /**
     * The right button opens the bank tab; any other button closes the dialog.
     */
    private void onVipLimitDialogResult(NewCommonDialog dialog, NewCommonDialog.WitchBtn witchBtn) {
        if (witchBtn == NewCommonDialog.WitchBtn.RIGHT) {
            if (getContext() != null) {
                ((NewMainActivity) getContext()).selectTab(NewMainActivity.Tab.BANK);
            }
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Goes through runOnUi, so observer callbacks can call it.
     */
    private void refreshLevel() {
        if (levelText != null) {
            runOnUi(this::refreshLevelText);
        }
    }

    private void onVipDialogResult(NewCommonDialog dialog, NewCommonDialog.WitchBtn witchBtn) {
        if (witchBtn == NewCommonDialog.WitchBtn.RIGHT) {
            ((NewMainActivity) getContext()).selectTab(NewMainActivity.Tab.BANK);
        }
    }

    /**
     * Called from the points observer and from the member-status reply. It broadcasts
     * updatePointAction, tells a running web or H5 game to refresh only when the points are
     * positive, and formats the header on the UI thread.
     */
    private void onPointsUpdated() {
        sendBroadcastSafe(new Intent(AppConstants.BroadcastActions.updatePointAction));
        double point = ModelHelper.getDouble(GlobalModel.MemberFields.POINTS);
        if (GameWebViewActivity.getInstance() != null && point > 0.0) {
            GameWebViewActivity.getInstance().notifyStoreUpdate();
        }
        if (H5GameWebViewActivity.getInstance() != null && point > 0.0) {
            H5GameWebViewActivity.getInstance().notifyCreditIfReady();
        }
        runOnUi(() -> updatePointText(point));
    }

    /**
     * GameMenuManager applies the seats and calls handleReserveSeat back through the lambda; the
     * same list is also stored in ReserveSeatData.
     */
    private void notifyReserveSeats(List<ReserveSeatInfo.ReserveSeatItem> reserveSeats) {
        GameMenuManager.getInstance().updateReserveSeats(reserveSeats, item -> handleReserveSeat(item));
        ReserveSeatData.INSTANCE.setSeats(reserveSeats);
    }

    private void onOneToOneDialogResult(NewCommonDialog dialog, NewCommonDialog.WitchBtn witchBtn) {
        if (witchBtn == NewCommonDialog.WitchBtn.RIGHT) {
            if (getContext() != null) {
                ((NewMainActivity) getContext()).selectTab(NewMainActivity.Tab.BANK);
            }
        } else {
            selectGameTab(GameMenuTabDefine.One2Hundred);
        }
    }

    /**
     * Existing alarms are cancelled before rescheduling, so seats that have gone lose their alarm.
     * With notifications off, nothing is rescheduled.
     */
    private void saveReserveSeats(List<ReserveSeatInfo.ReserveSeatItem> reserveSeats) {
        AlarmScheduler.getInstance().cancelAlarm();
        if (AlarmScheduler.getInstance().isNotificationEnabled()) {
            AlarmScheduler.getInstance().onSeatsUpdated(reserveSeats, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
        }
    }

    /**
     * Levels from 10000 up show as the bare number; lower levels go through the settings_level
     * format.
     */
    private void refreshLevelText() {
        int level = ModelHelper.getInt(GlobalModel.MemberFields.LEVEL);
        if (level >= 10000) {
            levelText.setText(String.valueOf(level));
        } else {
            levelText.setText(getString(R.string.settings_level, level));
        }
    }

    /**
     * VIP levels 2 to 6 each have a badge, and levels 5 and 6 also show a large icon. Any other
     * value, such as 0, 1 or more than 6, falls back to the vip_1 badge with no icon.
     */
    private void refreshVipIcon() {
        int vipLevel = ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL);
        switch (vipLevel) {
            case 2:
                vipBadge.setImageResource(R.drawable.vip_2);
                vipIcon.setVisibility(View.GONE);
                break;
            case 3:
                vipBadge.setImageResource(R.drawable.vip_3);
                vipIcon.setVisibility(View.GONE);
                break;
            case 4:
                vipBadge.setImageResource(R.drawable.vip_4);
                vipIcon.setVisibility(View.GONE);
                break;
            case 5:
                vipBadge.setImageResource(R.drawable.vip_5);
                vipIcon.setVisibility(View.VISIBLE);
                vipIcon.setImageResource(R.drawable.member_icon_vip_dimond_big);
                break;
            case 6:
                vipBadge.setImageResource(R.drawable.vip_6);
                vipIcon.setVisibility(View.VISIBLE);
                vipIcon.setImageResource(R.drawable.member_icon_vip_black_big);
                break;
            default:
                vipBadge.setImageResource(R.drawable.vip_1);
                vipIcon.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A missing facade or a null observer is skipped. A NullPointerException from inside
     * addObserver is rethrown with isCreateInvoked in its message, which records whether onSetup
     * had run. A RemoteException is only printed.
     */
    private void registerObserver(NativeObserver observer) {
        try {
            WebsiteFacade website = WebsiteFacade.getInstance();
            if (website != null && observer != null) {
                website.addObserver(observer);
            }
        } catch (NullPointerException e) {
            throw new NullPointerException("IsFragmentDoCreateInvoked " + isCreateInvoked);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Values of one million and up drop the decimals. Example: 1234567.8 becomes "1,234,568" and
     * 1234.5 becomes "1,234.50" under DecimalFormat's default rounding.
     */
    private void updatePointText(double point) {
        if (pointText != null) {
            String formattedPoint = new DecimalFormat(point >= 1E06 ? ",###" : ",##0.00").format(point);
            pointText.setText(formattedPoint);
        }
    }

    /**
     * Consumes one pending jump from GlobalModel.Jump when a game id is set and the pending flag
     * is on. The target activity depends on the game type, and the flag is cleared at the end,
     * even when the item was not found.
     */
    private void handleJumpToGame() {
        DataEntry gameIdEntry = GlobalModel.Jump.gameId;
        if (ModelHelper.getInt(gameIdEntry) != 0 && ModelHelper.getBoolean(GlobalModel.Jump.pending)) {
            int gameId = ModelHelper.getInt(gameIdEntry);
            DataEntry groupIdEntry = GlobalModel.Jump.groupId;
            int groupId = ModelHelper.getInt(groupIdEntry);

            if (GameIconMapping.getType(gameId) == 5) {
                String url = "";
                int gameFlag = 0;
                // The last item of the game whose group matches wins. With no match, the URL stays
                // empty and the flag stays 0.
                for (GameMenuItem item : GameMenuManager.getInstance().getItemsByGame(ModelHelper.getInt(gameIdEntry))) {
                    if (item.groupId == groupId) {
                        url = item.url;
                        gameFlag = item.gameFlag;
                    }
                }

                final String jumpUrl = url;
                final int jumpFlag = gameFlag;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        H5GameWebViewActivity.startGame(getActivity(), jumpUrl,
                                ModelHelper.getInt(GlobalModel.Jump.gameId), ModelHelper.getInt(GlobalModel.Jump.groupId),
                                jumpFlag, false, -1, -1);
                    }
                }, 500L);
            } else if (GameIconMapping.isType19Only(gameId)) {
                GameMenuItem item = GameMenuManager.getInstance().getItem(gameId, groupId);
                if (item != null) {
                    ModelHelper.setBoolean(GlobalModel.Jump.fromJump, true);
                    // A reserved seat sends the player back to it; otherwise a random seat is
                    // taken.
                    int joinType = (item.getReserveNumber() != -1 ? GameActivity.JoinType.BAKC_TO_RESERVED
                            : GameActivity.JoinType.RANDOM_SEAT).ordinal();
                    SeriesHallWebViewActivity.startWithJoinType(getContext(), item.gameId, item.groupId, joinType);
                }
            } else if (GameIconMapping.isType18(gameId)) {
                GameMenuItem item = GameMenuManager.getInstance().getItem(gameId, groupId);
                if (item != null) {
                    ModelHelper.setBoolean(GlobalModel.Jump.fromJump, true);
                    SeriesHallWebViewActivity.start(getContext(), item.gameId, item.groupId);
                }
            } else {
                Intent intent = new Intent(getContext(), LoadingActivity.class);
                intent.putExtra("game_id", ModelHelper.getInt(gameIdEntry));
                intent.putExtra("group_id", ModelHelper.getInt(groupIdEntry));
                intent.putExtra("join_type", GameActivity.JoinType.NORMAL.ordinal());
                intent.putExtra("page_index", 3);
                startActivity(intent);
            }

            ModelHelper.setBoolean(GlobalModel.Jump.pending, false);
        }
    }

    /**
     * remainTime is the delay in milliseconds before the seats are fetched again. Then, if the
     * pending game no longer holds a reserve seat but its seat view is still open, the selection
     * is reset.
     */
    private void handleReserveSeat(ReserveSeatInfo.ReserveSeatItem item) {
        if (item != null) {
            mainHandler.postDelayed(reserveSeatTask, item.remainTime);
        }

        if (!GameMenuManager.getInstance().hasReserveSeat(pendingGameId, pendingGroupId)) {
            GameMenuItem reserveItem = GameMenuManager.getInstance().getItem(pendingGameId, pendingGroupId);
            if (reserveItem != null && reserveItem.isShowSeatView) {
                GameMenuManager.getInstance().resetSelection(pendingGameId, pendingGroupId);
            }
        }
    }

    /**
     * The loading dialog is dismissed on every path. A VipBlack game below VIP 5 shows the
     * black-lobby page, a missing item stops here, a maintenance item shows a message, and any
     * other item goes to JoinGameHandler in the current tab's mode.
     */
    private void enterGame(int gameId, GameMenuItem item) {
        if (GameMenuManager.getInstance().findVipBlackIndex(gameId) != -1 && !isVipLevelReached()) {
            showWebDialog(ModelHelper.getString(GlobalModel.App.vipBlackLobbyUrl));
            dismissLoading();
            return;
        }
        if (item == null) {
            dismissLoading();
            return;
        }
        if (item.layoutType == MenuType.GAME_MAINTAIN) {
            showMessageDialog(getString(R.string.dialog_btn_use_card_maintain), null, NewMainActivity.DialogType.MESSAGE);
        } else {
            joinGameHandler.join(item, isOneToOneMode());
        }
        dismissLoading();
    }

    /**
     * The view is hidden first, then shown for guest accounts or unbound phones. When the
     * "questionnaire" deep link matched, the free-play dialog also shows, and because this runs on
     * each resume it can appear again.
     */
    private void updateBindView() {
        phoneBindView.setVisibility(View.GONE);
        if (ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT).contains("@guest") ||
                !ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_BOUND)) {
            phoneBindView.setVisibility(View.VISIBLE);
            if (OneLinkHelper.INSTANCE.matchesKeyName("questionnaire")) {
                showMessageDialog(getString(R.string.teaching_mobile_auth_hint,
                        NewbieConfig.getFreePlayPoint(), NewbieConfig.getFreePlayPoint()), null,
                        NewMainActivity.DialogType.FREE_PLAY);
            }
        }
    }

    /**
     * SINGLE_TOP with REORDER_TO_FRONT brings an existing battle hall forward instead of stacking
     * a new one. autoEnterGame is used up here.
     */
    private void launchBattleHall(JoinGameHandler.LaunchRequest launchRequest) {
        Intent intent = new Intent(getActivity(), BattleNewHallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("game_id", launchRequest.item.gameId);
        intent.putExtra("group_id", launchRequest.item.groupId);
        intent.putExtra("is_auto_enter_game", autoEnterGame);
        startActivity(intent);
        autoEnterGame = false;
    }

    /**
     * Stacks the shadow, then the list, then the tab bar on top, so the open tab menu lies over
     * the list and the shadow sits beneath both.
     */
    private void setupTabOverlay() {
        // the shadow view collapses the expanded tab menu when touched
        shadowView.bringToFront();
        gameList.bringToFront();
        gameMenuTab.bringToFront();
        shadowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gameMenuTab.insideMenuExpanded) {
                    gameMenuTab.collapse();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Only game 1272 has an entrance lobby; other ids do nothing.
     */
    private void launchEntranceGame(JoinGameHandler.LaunchRequest launchRequest) {
        if (launchRequest.item.gameId == 1272 && getContext() != null) {
            FishKingLobbyActivity.start(requireContext(), launchRequest.item.groupId);
        }
    }

    private void launchScratch(JoinGameHandler.LaunchRequest launchRequest) {
        Intent intent = new Intent(getActivity(), ScratchCardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("game_id", launchRequest.item.gameId);
        startActivity(intent);
    }

    /**
     * Resumes a game after a reconnect, using the first entry of the activity's bonus list, and
     * only when no game is playing. Playable layouts open the battle hall at the saved seat and
     * clear reconnectPending at once. Download or update layouts start the module download and
     * leave the flag for DownloadListener to clear on completion, and other layouts leave it set.
     */
    private synchronized void handleDownloadRequest() {
        DataEntry reconnectEntry = GlobalModel.App.reconnectPending;
        if (ModelHelper.getBoolean(reconnectEntry)) {
            List<ReconnectionParser.ReconnectionInfo> reconnectionInfoList = ((NewMainActivity) getActivity()).getBonusList();
            if (reconnectionInfoList != null && reconnectionInfoList.size() != 0) {
                int gameId = reconnectionInfoList.get(0).gameId;
                int groupId = reconnectionInfoList.get(0).groupId;
                int reserveNumber = reconnectionInfoList.get(0).seatNumber;

                if (!GameMenuManager.getInstance().isGamePlaying()) {
                    GameMenuItem item = GameMenuManager.getInstance().getItem(gameId, groupId);
                    if (item == null) {
                        return;
                    }
                    MenuType layoutType = item.layoutType;
                    if (layoutType != MenuType.DOWNLOAD_BUTTON && layoutType != MenuType.UPDATE_BUTTON) {
                        if (layoutType == MenuType.SINGLE_BUTTON || layoutType == MenuType.QUICK_PLAY
                                || layoutType == MenuType.RESERVE_SEAT) {
                            ((NewMainActivity) getActivity()).openBattleHall(gameId, groupId, reserveNumber);
                            ModelHelper.setBoolean(reconnectEntry, false);
                        }
                    } else {
                        FirebaseAnalyticsHelper.logGameEvent("下載遊戲", item.gameId, -1, "Game_Download");
                        if (ModuleManager.downloadModule(Integer.toString(GameIconMapping.normalizeGameId(item.gameId)))) {
                            autoDownloading = true;
                            GameMenuManager.getInstance().setMenuType(item.gameId, MenuType.DOWNLOAD_PROGRESS, false);
                            pendingGameId = gameId;
                            pendingGroupId = groupId;
                            pendingSeatNumber = reserveNumber;
                            showLoading(getString(R.string.download_game, 0));
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the launch as a jump before opening the series hall, as handleJumpToGame does.
     */
    private void launchSeriesHall(JoinGameHandler.LaunchRequest launchRequest) {
        ModelHelper.setBoolean(GlobalModel.Jump.fromJump, true);
        SeriesHallWebViewActivity.start(getContext(),
                launchRequest.item.gameId,
                launchRequest.item.groupId);
    }

    /**
     * Type-18 and type-19-only games open the series hall, type 5 opens the H5 view with join type
     * and reserved seat, and other types open the plain web view. Each path adds the game to the
     * favourites.
     */
    private void launchWebGame(JoinGameHandler.LaunchRequest launchRequest) {
        if (GameIconMapping.isType18(launchRequest.item.gameId)) {
            FavoriteGameManager.addFavorite(launchRequest.item.gameId, launchRequest.item.groupId);
            FragmentActivity activity = getActivity();
            SeriesHallWebViewActivity.start(activity,
                    launchRequest.item.gameId,
                    launchRequest.item.groupId);
            return;
        }
        if (GameIconMapping.isType19Only(launchRequest.item.gameId)) {
            FavoriteGameManager.addFavorite(launchRequest.item.gameId, launchRequest.item.groupId);
            FragmentActivity activity = getActivity();
            SeriesHallWebViewActivity.startWithJoinType(activity,
                    launchRequest.item.gameId,
                    launchRequest.item.groupId,
                    launchRequest.joinType.ordinal());
            return;
        }
        if (GameIconMapping.getType(launchRequest.item.gameId) == 5) {
            FragmentActivity activity = getActivity();
            H5GameWebViewActivity.startGame(activity, launchRequest.item.url,
                    launchRequest.item.gameId,
                    launchRequest.item.groupId,
                    launchRequest.item.gameFlag,
                    false,
                    launchRequest.joinType.ordinal(),
                    launchRequest.item.getReserveNumber());
        } else {
            String webUrl = launchRequest.item.url;
            // Type-21 URLs get IntoGameType=1 for a NORMAL join and 0 for any other join.
            if (GameIconMapping.getType(launchRequest.item.gameId) == 21) {
                webUrl = webUrl + "&IntoGameType=" +
                        (launchRequest.joinType.ordinal() == GameActivity.JoinType.NORMAL.ordinal() ? 1 : 0);
            }

            // A pending share link's parameters are appended once and then cleared.
            ShareLinkHelper shareLinkHelper = ShareLinkHelper.INSTANCE;
            if (shareLinkHelper.getData().getGameId() > 0) {
                webUrl = webUrl + String.format("&shareLinkParamsString=%s", shareLinkHelper.getData().getParams());
                shareLinkHelper.clear();
            }

            FragmentActivity activity = getActivity();
            GameWebViewActivity.launchGame(activity,
                    webUrl,
                    GameIconMapping.isFullScreen(launchRequest.item.gameId),
                    launchRequest.item.gameId,
                    launchRequest.item.groupId);
        }
        FavoriteGameManager.addFavorite(launchRequest.item.gameId, launchRequest.item.groupId);
    }

    /**
     * Only the first call decides. A member below both NewbieConfig's point limit and level limit
     * asks the server for a new-hand first order; anyone else lands on One2One.
     */
    private void checkNewHandOffer() {
        if (!firstDataUpdate) {
            return;
        }

        firstDataUpdate = false;
        if (ModelHelper.getDouble(GlobalModel.MemberFields.POINTS) < NewbieConfig.getPointLimit() &&
                ModelHelper.getInt(GlobalModel.MemberFields.LEVEL) < NewbieConfig.getLevelLimit()) {
            requestNewHandOrder();
        } else {
            selectGameTab(GameMenuTabDefine.One2One);
        }
    }

    /**
     * Confirms through the close API before launching. On status 1 the VipBlack tab still needs
     * VIP 5, and type-18 and type-19-only games need memberGameStatus 0 from the last status
     * check; the click is logged with the current room label before dispatch on launchGameType.
     * Any other status, and any error, shows the same failure message.
     */
    private void requestJoinGame(JoinGameHandler.LaunchRequest launchRequest,
                                 JoinGameHandler.LaunchGameType launchGameType) {
        new CloseApiRequest(joinGameCloseApiListener = new CloseApiRequest.CloseApiListener() {
            @Override
            public void onError(String msg) {
                showMessageDialog(getString(R.string.join_game_fail_004_resources_fail),
                        null, NewMainActivity.DialogType.MESSAGE);
                Logger.report("CloseAPI Error", "MemberID: " +
                        ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,msg" + msg);
            }

            @Override
            public void onSuccess(int status, String responseMsg) {
                if (status == 1) {
                    if (selectedTab == GameMenuTabDefine.VipBlack && !isVipLevelReached()) {
                        showWebDialog(ModelHelper.getString(GlobalModel.App.vipBlackLobbyUrl));
                        return;
                    }
                    if (GameIconMapping.isType19Only(launchRequest.item.gameId) ||
                            GameIconMapping.isType18(launchRequest.item.gameId)) {
                        DataEntry statusEntry = GlobalModel.App.memberGameStatus;
                        if (ModelHelper.getInt(statusEntry) != 0) {
                            showMessageDialog(getString(R.string.join_game_fail_005_resources_fail),
                                    null, NewMainActivity.DialogType.MESSAGE);
                            Logger.report("CheckMemberGameStatus", "MemberID: " +
                                    ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,Status:" +
                                    ModelHelper.getInt(statusEntry));
                            return;
                        }
                    }

                    // Labels indexed by gameRoom; index 0 is the unfiltered room.
                    String[] gameRooms = {"全部", "輪轉", "視訊", "柏青", "電子", "棋牌"};
                    Map<String, String> events = new HashMap<>();
                    events.put("GameID", "" + launchRequest.item.gameId);
                    events.put("GroupID", "" + launchRequest.item.groupId);
                    events.put("GameRoom", gameRooms[gameRoom]);
                    FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "Lobby_Click_GameIcon", events);
                    switch (launchGameType) {
                        case LaunchScratch:
                            launchScratch(launchRequest);
                            break;
                        case LaunchWebGame:
                            trackJoinClick(launchRequest);
                            launchWebGame(launchRequest);
                            break;
                        case LaunchEntranceGame:
                            launchEntranceGame(launchRequest);
                            break;
                        case LaunchBattleHallGame:
                            launchBattleHall(launchRequest);
                            break;
                        case LaunchSeriesHallGame:
                            launchSeriesHall(launchRequest);
                            break;
                        case JoinGame:
                            trackJoinClick(launchRequest);
                            launchLoadingActivity(launchRequest);
                            break;
                        default:
                            break;
                    }
                } else {
                    showMessageDialog(getString(R.string.join_game_fail_004_resources_fail),
                            null, NewMainActivity.DialogType.MESSAGE);
                    Logger.report("CloseAPI Error", "MemberID: " +
                            ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,msg" + responseMsg);
                }
            }
        }).send();
    }

    /**
     * Opens a game by id when reached through startGameFlow, for example from the banner or a
     * pending share link. The second parameter arrives as a group id and is rewritten into the
     * group used for lookups. The tile's position in the target tab decides whether to enter at
     * once or to scroll there first.
     */
    final void onGameClicked(int gameId, int joinType) {
        // Type 8 saves the incoming value as joinTypeOverride. Platform 5, except game 1193, maps
        // it through mapJoinType, so 4 becomes 22 and 7 becomes 5; other type-8 games keep 22 and
        // turn anything else into 4.
        if (GameIconMapping.getType(gameId) == 8) {
            autoEnterGame = true;
            ModelHelper.setInt(GlobalModel.Jump.joinTypeOverride, joinType);
            if (GameIconMapping.getPlatform(gameId) == 5 && gameId != 1193) {
                joinType = mapJoinType(joinType);
            } else if (joinType != 22) {
                joinType = 4;
            }
        }
        // Fish games are entered through game 1272. A locked one goes on only when its item flag
        // allows maintenance entry and maintainEntryAllowed is set. The chosen sub-game is saved
        // in fishLobbySubGame, and the group becomes 4 unless it is 22.
        if (FishLobbyDataManager.getInstance().isFishGame(gameId)) {
            if (isGameLocked(gameId, joinType)) {
                GameMenuItem gameMenuItem = GameMenuManager.getInstance().getItem(gameId, joinType);
                if (gameMenuItem == null || !GameFlagHelper.allowsMaintenanceEntry(gameMenuItem.gameFlag)) {
                    showMessageDialog(getString(R.string.dialog_btn_use_card_maintain), null, NewMainActivity.DialogType.MESSAGE);
                    dismissLoading();
                    return;
                }
                if (!ModelHelper.getBoolean(GlobalModel.App.maintainEntryAllowed)) {
                    showMessageDialog(getString(R.string.dialog_btn_use_card_maintain), null, NewMainActivity.DialogType.MESSAGE);
                    dismissLoading();
                    return;
                }
            }

            ModelHelper.setInt(GlobalModel.Jump.fishLobbySubGame, gameId);
            gameId = 1272;
            if (joinType != 22) {
                joinType = 4;
            }
        }

        // Any id that normalises to 1194 is handled as 1194 itself.
        if (GameIconMapping.normalizeGameId(gameId) == 1194) {
            gameId = 1194;
        }

        int itemPosition;

        // Group 22 belongs to One2Hundred; other groups look in One2One, or in the baccarat list
        // for type 23. A type-19 game found there opens only when its night-event status is 2.
        if (joinType == 22) {
            itemPosition = GameMenuManager.getInstance().findOne2HundredIndex(gameId);
            selectGameTab(GameMenuTabDefine.One2Hundred);
        } else {
            if (GameIconMapping.getType(gameId) == 23) {
                itemPosition = GameMenuManager.getInstance().findBaccaratIndex(gameId);
            } else {
                itemPosition = GameMenuManager.getInstance().findOne2OneIndex(gameId);
            }
            if (itemPosition != -1) {
                if (GameIconMapping.getType(gameId) == 19 &&
                        GameMenuManager.getInstance().getItem(gameId, joinType).night08Item.status != 2) {
                    dismissLoading();
                    return;
                }
                selectGameTab(GameMenuTabDefine.One2One);
            }

            // A game that is also in VipBlack takes that position and tab. Below VIP 5 and without
            // the black lobby enabled, the information page opens instead.
            if (GameMenuManager.getInstance().findVipBlackIndex(gameId) != -1) {
                if (!isVipLevelReached() && !gameMenuTab.blackLobbyEnabled) {
                    showWebDialog(ModelHelper.getString(GlobalModel.App.vipBlackLobbyUrl));
                    dismissLoading();
                    return;
                }
                itemPosition = GameMenuManager.getInstance().findVipBlackIndex(gameId);
                selectGameTab(GameMenuTabDefine.VipBlack);
            }

            // Evo games share one tile, so the position is that of game 1348 in One2One.
            if (GameIconMapping.isEvoGame(gameId)) {
                itemPosition = GameMenuManager.getInstance().findOne2OneIndex(1348);
            }
        }

        // Not found: the override is cleared and nothing opens. Found: a saved type-8 override
        // replaces the group before the item lookup.
        if (itemPosition == -1) {
            ModelHelper.setInt(GlobalModel.Jump.joinTypeOverride, 0);
        } else {
            int overrideJoinType = ModelHelper.getInt(GlobalModel.Jump.joinTypeOverride);
            if (overrideJoinType != 0) {
                joinType = overrideJoinType;
            }

            final GameMenuItem menuItem = GameMenuManager.getInstance().getItem(gameId, joinType);
            if (menuItem == null) {
                dismissLoading();
                return;
            }

            setPendingGame(gameId, joinType);
            // Type 23 opens without any scrolling.
            if (GameIconMapping.getType(gameId) == 23) {
                enterGame(gameId, menuItem);
            } else {
                // The target is recorded for arriveScrollListener. If the tile is already on
                // screen, the list scrolls by its top offset; an offset of 0 means no scroll and
                // no idle event will follow, so the game is entered here, with the bounce when
                // animateOnArrive is set. A tile off screen is reached with
                // smoothScrollToPosition, and arriveScrollListener finishes the entry.
                pendingScrollPosition = itemPosition;
                pendingScrollGameId = gameId;
                pendingScrollItem = menuItem;
                int firstVisiblePosition = gameList.getChildLayoutPosition(gameList.getChildAt(0));
                int lastVisiblePosition = gameList.getChildLayoutPosition(gameList.getChildAt(gameList.getChildCount() - 1));

                if (itemPosition >= firstVisiblePosition && itemPosition <= lastVisiblePosition) {
                    int top = gameList.getChildAt(itemPosition - firstVisiblePosition).getTop();
                    gameList.smoothScrollBy(0, top);

                    if (top == 0) {
                        pendingScrollPosition = -1;
                        pendingScrollGameId = -1;
                        pendingScrollItem = null;
                        if (animateOnArrive) {
                            animateOnArrive = false;

                            RecyclerView.ViewHolder viewHolder = gameList.findViewHolderForAdapterPosition(itemPosition);
                            if (viewHolder == null) {
                                dismissLoading();
                                return;
                            }

                            ObjectAnimator animatorX = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1.0F, 0.5F, 1.2F, 1.0F);
                            ObjectAnimator animatorY = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1.0F, 0.5F, 1.2F, 1.0F);

                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.playTogether(animatorX, animatorY);
                            animatorSet.setStartDelay(0L);
                            animatorSet.setDuration(500L);
                            final int targetGameId = gameId;
                            animatorSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    super.onAnimationCancel(animation);
                                    enterGame(targetGameId, menuItem);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation, boolean isReverse) {
                                    enterGame(targetGameId, menuItem);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    enterGame(targetGameId, menuItem);
                                }
                            });
                            animatorSet.start();
                        } else {
                            enterGame(gameId, menuItem);
                        }
                    }
                } else {
                    gameList.smoothScrollToPosition(itemPosition);
                }
            }
        }
    }

    /**
     * Resolves every view of fragment_new_game_menu into its field, so initViews calls it before
     * anything else.
     */
    private void bindViews() {
        headIcon = rootView.findViewById(R.id.newGameMenu_iv_headIcon);
        vipIcon = rootView.findViewById(R.id.newGameMenu_iv_vip_icon);
        headIconHint = rootView.findViewById(R.id.newGameMenu_iv_headIcon_hint);
        vipBadge = rootView.findViewById(R.id.newGameMenu_iv_vip);
        levelText = rootView.findViewById(R.id.newGameMenu_tv_level);
        pointText = rootView.findViewById(R.id.newGameMenu_tv_point);
        pointHintText = rootView.findViewById(R.id.newGameMenu_tv_point_hint);
        fortuneMoneyText = rootView.findViewById(R.id.newGameMenu_tv_fortuneMoney);
        vipBackground = rootView.findViewById(R.id.newGameMenu_iv_vip_background);
        storeButton = rootView.findViewById(R.id.newGameMenu_btn_new_store);
        opActivityBar = rootView.findViewById(R.id.newGameMenu_opBar);
        settingsButton = rootView.findViewById(R.id.newGameMenu_btn_settings);
        settingsHint = rootView.findViewById(R.id.newGameMenu_iv_settings_hint);
        marqueeView = rootView.findViewById(R.id.newGameMenu_wmtv_marquee);
        phoneBindView = rootView.findViewById(R.id.newGameMenu_lv_phoneBindView);
        backgroundImage = rootView.findViewById(R.id.newGameMenu_iv_background);
        topBarBackground = rootView.findViewById(R.id.top_bar_background);
        jpLayout = rootView.findViewById(R.id.newGameMenu_ll_jpLayout);
        jpFire = rootView.findViewById(R.id.newGameMenu_jp_fire);
        jpRightButton = rootView.findViewById(R.id.game_menu_jp_right_btn);
        jpText1 = rootView.findViewById(R.id.game_menu_jp_text_01);
        jpText2 = rootView.findViewById(R.id.game_menu_jp_text_02);
        jpText3 = rootView.findViewById(R.id.game_menu_jp_text_03);
        jpText4 = rootView.findViewById(R.id.game_menu_jp_text_04);
        blackLobbyAdView = rootView.findViewById(R.id.newGameMenu_wv_black_lobby_op_ad);
        gameMenuTab = rootView.findViewById(R.id.newGameMenu_tab);
        recommendBanner = rootView.findViewById(R.id.recommendBanner);
        gameList = rootView.findViewById(R.id.newGameMenu_rv_gameList);
        jpScrollView = rootView.findViewById(R.id.gmae_menu_jp_scrollview);
        shadowView = rootView.findViewById(R.id.vShadow);
    }

    /**
     * An unchanged index returns early so the adapter does not filter again.
     */
    private void setGameRoom(int index) {
        if (gameRoom == index) {
            return;
        }
        gameRoom = index;
        gameMenuAdapter.setGameRoom(index);
    }

    /**
     * Sends the breakpoint game and group when the network is up and the breakpoint state is not
     * 4, and returns true when a request went out. A reply with code 1 sets the state to 4, which
     * ends further sends; an error or any other code schedules breakpointTask 3 s later. The
     * listener is created once and reused.
     */
    private boolean checkBreakpoints() {
        if (NetworkConnectivityReceiver.isNetworkAvailable(getContext()) && ModelHelper.getInt(GlobalModel.Member.breakpointState) != 4) {
            if (breakpointsListener == null) {
                breakpointsListener = new SetBreakpointsRequest.SetBreakpointsListener() {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    String formattedDate = null;

                    @Override
                    public void onError(String msg) {
                        formattedDate = dateFormat.format(new Date());
                        Logger.report("SetBreakpointsRequest", "SetBreakpoints response Error: " + msg + " Date:" + formattedDate
                                + " MemberId:" + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                                + " GAME_ID:" + ModelHelper.getInt(GlobalModel.Member.breakpointGameId)
                                + " Index:" + ModelHelper.getInt(GlobalModel.Member.breakpointState));
                        mainHandler.postDelayed(breakpointTask, 3000L);
                    }

                    @Override
                    public void onSuccess(BreakpointsResponse.Result result) {
                        formattedDate = dateFormat.format(new Date());
                        DataEntry stateEntry = GlobalModel.Member.breakpointState;
                        Logger.report("SetBreakpointsRequest", "SetBreakpoints onResponse: "
                                + " Date:" + formattedDate
                                + " MemberId:" + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                                + " GAME_ID:" + ModelHelper.getInt(GlobalModel.Member.breakpointGameId)
                                + " Index:" + ModelHelper.getInt(stateEntry));

                        if (result.code == 1) {
                            ModelHelper.setInt(stateEntry, 4);
                        } else {
                            mainHandler.postDelayed(breakpointTask, 3000L);
                        }
                    }
                };
            }

            SetBreakpointsRequest request = new SetBreakpointsRequest(breakpointsListener);
            request.setParameter(ModelHelper.getInt(GlobalModel.Member.breakpointGameId),
                    ModelHelper.getInt(GlobalModel.Member.breakpointGroupId));
            request.send();
            return true;
        }
        return false;
    }

    /**
     * Clears the highlighted tile, switches the adapter and sets the background. Favorite is
     * refreshed from FavoriteGameManager first. VipBlack shows the VIP background, shows the ad
     * when the ad type is 1 with a non-empty URL, and asks for a VIP notice.
     */
    private void onTabChanged(int newIndex) {
        GameMenuTabDefine newTab = GameMenuTabDefine.values()[newIndex];

        if (newTab == GameMenuTabDefine.Favorite) {
            refreshFavoriteTab();
        }

        GameMenuManager.getInstance().resetSelection(pendingGameId, pendingGroupId);
        gameMenuAdapter.setCurrentTab(newTab);

        switch (newTab) {
            case One2One:
            case One2Hundred:
            case Favorite:
                vipBackground.setVisibility(View.GONE);
                blackLobbyAdView.setVisibility(View.GONE);
                break;
            case VipBlack:
                vipBackground.setVisibility(View.VISIBLE);
                if (ModelHelper.getInt(GlobalModel.App.blackLobbyAdType) == 1) {
                    DataEntry adUrlEntry = GlobalModel.App.blackLobbyAdUrl;
                    if (!ModelHelper.getString(adUrlEntry).isEmpty()) {
                        blackLobbyAdView.setVisibility(View.VISIBLE);
                        blackLobbyAdView.setUrl(ModelHelper.getString(adUrlEntry));
                    }
                }
                requestVipNotify();
                break;
            default:
                break;
        }
    }

    /**
     * The listener is created once and reused. A reply updates favourites and GameMenuManager,
     * dispatches native event 107 with no data, and broadcasts updateGameMenuStatusAction.
     */
    private void requestMenuStatus() {
        if (menuStatusListener == null) {
            menuStatusListener = new GetGameMenuStatusRequest.Listener() {
                @Override
                public void onResponse(GameMenuStatusResponse.Status menuStatus) {
                    favoriteHelper.applyMenuStatus(menuStatus);
                    GameMenuManager.getInstance().updateMenuStatus(menuStatus);
                    NativeEventCenter.getInstance().dispatch(107, null);
                    sendBroadcastSafe(new Intent(AppConstants.BroadcastActions.updateGameMenuStatusAction));
                }

                @Override
                public void onError(String msg) {
                    Logger.report("GetGameMenuStatusRequest.onError:: ",
                            "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + ", Msg : " + msg);
                }
            };
        }
        new GetGameMenuStatusRequest(menuStatusListener).send();
    }

    private void requestGameScreenRule() {
        if (screenshotRuleListener == null) {
            screenshotRuleListener = new GetGameScreenshotRuleRequest.Listener() {
                @Override
                public void onRuleLoaded(int gameScreenRule, int casinoGameRule) {
                    ModelHelper.setInt(GlobalModel.Screenshot.gameRule, gameScreenRule);
                    ModelHelper.setInt(GlobalModel.Screenshot.casinoRule, casinoGameRule);
                }

                @Override
                public void onError(String msg) {
                    Logger.report("UploadGameScreenError", "memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                            + ", getGameScreenshotRule onError: " + msg);
                }
            };
        }
        new GetGameScreenshotRuleRequest(screenshotRuleListener).send();
    }

    /**
     * Reads jpFireExceed from the rd_parameter remote-config JSON. A missing parameter, invalid
     * JSON or a missing key falls back to 18000000.
     */
    private int readJpFireExceed() {
        RemoteConfig.init(getContext());
        String parameters = RemoteConfig.getString("rd_parameter", "");
        try {
            return new JSONObject(parameters).getInt("jpFireExceed");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return 18000000;
        }
    }

    /**
     * Registers one receiver, created on first use, or unregisters it. updateHintAction refreshes
     * menu status and night events, and updateRoomListAction refreshes rank icons. The two hint
     * actions refresh the news hint, the settings one also fetching the backpack, and
     * fortuneMoneyAction shows the supply text that onPaused hides again.
     */
    private void registerActionReceiver(boolean isRegister) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (isRegister) {
            if (actionReceiver == null) {
                actionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (action.equals(AppConstants.BroadcastActions.updateHintAction)) {
                            requestMenuStatus();
                            requestGameMenuData();
                        } else if (action.equals(AppConstants.BroadcastActions.updateRoomListAction)) {
                            requestRankIcons();
                        } else if (action.equals(AppConstants.BroadcastActions.updateNewsHintAction)) {
                            updateNewsHint();
                        } else if (action.equals(AppConstants.BroadcastActions.updateSettingsHintAction)) {
                            updateNewsHint();
                            new GetBackPackRequest(backPackListener).send();
                        } else if (action.equals(AppConstants.BroadcastActions.fortuneMoneyAction)) {
                            String vip = intent.getExtras().getString("vip");
                            int point = intent.getExtras().getInt("point");
                            fortuneMoneyText.setText(getString(R.string.dialog_supply_point, vip, point));
                            fortuneMoneyText.setVisibility(View.VISIBLE);
                        }
                    }
                };
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppConstants.BroadcastActions.updateHintAction);
            intentFilter.addAction(AppConstants.BroadcastActions.updateRoomListAction);
            intentFilter.addAction(AppConstants.BroadcastActions.updateNewsHintAction);
            intentFilter.addAction(AppConstants.BroadcastActions.fortuneMoneyAction);
            intentFilter.addAction(AppConstants.BroadcastActions.updateSettingsHintAction);
            context.registerReceiver(actionReceiver, intentFilter);
        } else {
            context.unregisterReceiver(actionReceiver);
        }
    }

    /**
     * Code 1 and errors land on One2Hundred; any other code lands on One2One.
     */
    private void requestNewHandOrder() {
        new GetNewHandFirstOrderRequest(new GetNewHandFirstOrderRequest.NewHandFirstOrderListener() {
            @Override
            public void onError(String msg) {
                Logger.error("GetNewHandFirstOrderRequest.Error:\n" + msg);
                selectGameTab(GameMenuTabDefine.One2Hundred);
            }

            @Override
            public void onResult(int code, String msg) {
                if (code == 1) {
                    selectGameTab(GameMenuTabDefine.One2Hundred);
                } else {
                    selectGameTab(GameMenuTabDefine.One2One);
                }
            }
        }).send();
    }

    /**
     * The instance is kept so that onTearDown removes this same listener.
     */
    private void registerDownloadListener() {
        ModuleManager.addDownloadListener(downloadListener = new DownloadListener());
    }

    private void unregisterObserver(NativeObserver observer) {
        try {
            WebsiteFacade website = WebsiteFacade.getInstance();
            if (website != null) {
                website.removeObserver(observer);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the VIP notice page when the reply has code 1 and a non-empty URL.
     */
    private void requestVipNotify() {
        if (vipNotifyListener == null) {
            vipNotifyListener = new VipNotifyRequest.Listener() {
                @Override
                public void onError(String msg) {
                    Logger.report("VipNotifyRequest.onError:: \n", msg);
                }

                @Override
                public void onResponse(VipNotifyResponse.Result result) {
                    if (result.code == 1 && !result.url.isEmpty()) {
                        showWebDialog(result.url);
                    }
                }
            };
        }
        new VipNotifyRequest(vipNotifyListener).send();
    }

    /**
     * An error clears the rank icons with null; success stores them in GameMenuManager.
     */
    private void requestRankIcons() {
        if (rankIconListener == null) {
            rankIconListener = new GetRankIconForGameListRequest.Listener() {
                @Override
                public void onError(String msg) {
                    GameMenuManager.getInstance().setRankIcons(null);
                    Logger.error("GetRankIconForGameListRequest",
                            "receive get rank icon for game list response Error:\n" + msg);
                }

                @Override
                public void onSuccess(RankIconData.RankIconResult result) {
                    GameMenuManager.getInstance().setRankIcons(result);
                    GameMenuAdapter currentAdapter = gameMenuAdapter;
                }
            };
        }
        new GetRankIconForGameListRequest(rankIconListener).send();
    }

    /**
     * Returns null when detached or hosted by another activity, which turns callers such as
     * showLoading into no-ops.
     */
    private NewMainActivity getMainActivity() {
        if (getActivity() != null && getActivity() instanceof NewMainActivity) {
            return (NewMainActivity) getActivity();
        }
        return null;
    }

    /**
     * Like showLoading, it posts to the UI thread and does nothing outside NewMainActivity.
     */
    final void dismissLoading() {
        final NewMainActivity activity = getMainActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.dismissProgress());
        }
    }

    /**
     * Collapses the strip when the first visible position is past 1, and expands it when the list
     * is back at 0 or 1. Only VISIBLE and INVISIBLE count, so a GONE strip is left alone, and
     * jpAnimating blocks a second start. Expansion starts from 15 px, the same bound at which
     * collapsing stops.
     */
    private void onJpScroll(int firstVisibleIndex, int lastVisibleIndex) {
        if (!jpAnimating) {
            if (firstVisibleIndex > 1 && jpLayout.getVisibility() == View.VISIBLE) {
                jpAnimating = true;
                jpFire.setVisibility(View.GONE);
                jpLayout.post(collapseJpTask);
            } else if (firstVisibleIndex <= 1 && jpLayout.getVisibility() == View.INVISIBLE) {
                jpAnimating = true;
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) jpLayout.getLayoutParams();
                params.height = 15;
                jpLayout.setLayoutParams(params);
                jpLayout.post(expandJpTask);
            }
        }
    }

    /**
     * Fire and forget; failures are only logged.
     */
    private void requestCloseApi() {
        new CloseApiRequest(new CloseApiRequest.CloseApiListener() {
            @Override
            public void onError(String msg) {
                Logger.error("Close API Request error\n" + msg);
            }

            @Override
            public void onSuccess(int result, String msg) {
                if (result != 1) {
                    Logger.error("Close API Request error\n" + msg);
                }
            }
        }).send();
    }

    /**
     * Each jackpot text starts at "0". The first text has its own digit sheet and sizes, the other
     * three share one sheet and size set, and comma and dot get their own glyph width.
     */
    private void setupJpText() {
        jpText1.loadAtlas("0",
                R.drawable.top_lobbyjp_num_jp1,
                (int) getActivity().getResources().getDimension(R.dimen.game_menu_jp01_number_width),
                (int) getActivity().getResources().getDimension(R.dimen.game_menu_jp01_number_height),
                ',',
                (int) getActivity().getResources().getDimension(R.dimen.ngame_menu_jp01_number_sign_width),
                new char[]{',', '.'});

        jpText2.loadAtlas("0",
                R.drawable.top_lobbyjp_num_jp2,
                (int) getActivity().getResources().getDimension(R.dimen.game_menu_jp_number_width),
                (int) getActivity().getResources().getDimension(R.dimen.game_menu_jp_number_height),
                ',',
                (int) getActivity().getResources().getDimension(R.dimen.ngame_menu_jp_number_sign_width),
                new char[]{',', '.'});

        jpText3.loadAtlas("0",
                R.drawable.top_lobbyjp_num_jp2,
                (int) getActivity().getResources().getDimension(R.dimen.game_menu_jp_number_width),
                (int) getActivity().getResources().getDimension(R.dimen.game_menu_jp_number_height),
                ',',
                (int) getActivity().getResources().getDimension(R.dimen.ngame_menu_jp_number_sign_width),
                new char[]{',', '.'});

        jpText4.loadAtlas("0",
                R.drawable.top_lobbyjp_num_jp2,
                (int) getActivity().getResources().getDimension(R.dimen.game_menu_jp_number_width),
                (int) getActivity().getResources().getDimension(R.dimen.game_menu_jp_number_height),
                ',',
                (int) getActivity().getResources().getDimension(R.dimen.ngame_menu_jp_number_sign_width),
                new char[]{',', '.'});
    }

    /**
     * Logs the kind of click for web games and plain joins: NORMAL as select-machine, RANDOM_SEAT
     * as play-now, and BAKC_TO_RESERVED with seat data as keep-seat. Other kinds log nothing.
     */
    private void trackJoinClick(JoinGameHandler.LaunchRequest launchRequest) {
        if (launchRequest.joinType == null) return;
        Logger.debug("JoinTrace", "joinType = " + launchRequest.joinType);
        String[] gameRooms = {"全部", "輪轉", "視訊", "柏青", "電子", "棋牌"};
        GameActivity.JoinType joinType = launchRequest.joinType;
        if (joinType == GameActivity.JoinType.NORMAL) {
            Map<String, String> events = new HashMap<>();
            events.put("GameID", "" + launchRequest.item.gameId);
            events.put("GroupID", "" + launchRequest.item.groupId);
            events.put("GameRoom", gameRooms[gameRoom]);
            FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "Lobby_GameIcon_Click_SelectMachine", events);
        } else if (joinType == GameActivity.JoinType.RANDOM_SEAT) {
            Map<String, String> events = new HashMap<>();
            events.put("GameID", "" + launchRequest.item.gameId);
            events.put("GroupID", "" + launchRequest.item.groupId);
            events.put("GameRoom", gameRooms[gameRoom]);
            FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "Lobby_GameIcon_Click_PlayNow", events);
        } else if (joinType == GameActivity.JoinType.BAKC_TO_RESERVED &&
                launchRequest.item.reserveSeatData != null) {
            Map<String, String> events = new HashMap<>();
            events.put("GameID", "" + launchRequest.item.gameId);
            events.put("GroupID", "" + launchRequest.item.groupId);
            events.put("GameRoom", gameRooms[gameRoom]);
            FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "Lobby_GameIcon_Click_KeepSeat", events);
        }
    }

    /**
     * Starts the scrolling text and requests marquee content.
     */
    private void startMarquee() {
        marqueeView.startMarquee();
        new MarqueeRequestCommand().start().execute();
    }

    /**
     * For each favourite candidate that is already saved, the stored group and game flag are
     * brought up to date before the helper is shared with GameMenuManager.
     */
    private void initFavoriteHelper() {
        favoriteHelper = new FavoriteHelper(requireContext());
        for (GameMenuItem gameMenuItem : GameMenuManager.getInstance().getFavoriteCandidates()) {
            if (favoriteHelper.contains(gameMenuItem.gameId)) {
                favoriteHelper.updateGroup(gameMenuItem.gameId, gameMenuItem.groupId);
                favoriteHelper.updateFlag(gameMenuItem.gameId, gameMenuItem.groupId, gameMenuItem.gameFlag);
            }
        }
        GameMenuManager.getInstance().setFavoriteHelper(favoriteHelper);
    }

    /**
     * Copies ids 9201 to 9204 into the four texts, guarded by the views and a valid 9201 value.
     * The fire shows when 9201 reaches jpFireThreshold and no strip animation runs; for example,
     * 18,500,000 against 18,000,000 shows it.
     */
    private void updateJpText() {
        if (jpText1 != null && jpText2 != null && jpText3 != null && jpText4 != null && jpDisplayed.size() > 0
                && jpDisplayed.get(9201) != null && !jpDisplayed.get(9201).isNaN()) {
            Format formatter = new DecimalFormat(",##0.00");
            jpText1.setText(formatter.format(jpDisplayed.get(9201)));
            jpText2.setText(formatter.format(jpDisplayed.get(9202)));
            jpText3.setText(formatter.format(jpDisplayed.get(9203)));
            jpText4.setText(formatter.format(jpDisplayed.get(9204)));
            jpFire.setVisibility(jpDisplayed.get(9201) >= jpFireThreshold && !jpAnimating
                    ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Opens the jackpot introduction from the static_url_jp remote-config value, with a built-in
     * default. Only the close button does anything.
     */
    private void showActivityDialog() {
        if (getContext() == null) {
            return;
        }

        String jpUrl = RemoteConfig.getString("static_url_jp",
                "https://www.gamelobby.example/MVC/DynamicPages/MobileApp/GameIntro/JPIntro");

        final ActivityDialog dialog = new ActivityDialog(requireContext(), ActivityDialog.Style.OPEN_URL, ScreenScale.getScale());
        dialog.setTitleText(requireContext().getString(R.string.settings_btn_jp_description));
        dialog.loadInfoUrl(jpUrl);
        dialog.setListener(new ActivityDialog.ActivityListener() {
            @Override
            public void onCloseClicked() {
                dialog.dismiss();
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
        });
        dialog.show();
    }

    /**
     * Registers three night-event and three normal tile layouts, then sets a two-column vertical
     * staggered grid. Every item animation duration is 0 and change animations are off, so
     * frequent updates such as jackpot and count refreshes redraw in place without a crossfade.
     */
    private void setupGameList() {
        gameMenuAdapter.registerViewHolder(NightItemViewHolder.class, R.layout.game_menu_gridview_item_08_night);
        gameMenuAdapter.registerViewHolder(NightItemViewHolder.class, R.layout.game_menu_gridview_item_08_night_2x);
        gameMenuAdapter.registerViewHolder(NightItemViewHolder.class, R.layout.game_menu_gridview_item_08_night_3x);
        gameMenuAdapter.registerViewHolder(GameMenuItemViewHolder.class, R.layout.game_menu_gridview_item);
        gameMenuAdapter.registerViewHolder(GameMenuItemViewHolder.class, R.layout.game_menu_gridview_2x_item);
        gameMenuAdapter.registerViewHolder(GameMenuItemViewHolder.class, R.layout.game_menu_gridview_3x_item);

        gameList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        gameList.setAdapter(gameMenuAdapter);
        gameList.setHasFixedSize(true);
        gameList.getItemAnimator().setAddDuration(0L);
        gameList.getItemAnimator().setChangeDuration(0L);
        gameList.getItemAnimator().setMoveDuration(0L);
        gameList.getItemAnimator().setRemoveDuration(0L);
        ((SimpleItemAnimator) gameList.getItemAnimator()).setSupportsChangeAnimations(false);

        gameList.addOnScrollListener(arriveScrollListener);
        gameList.addOnScrollListener(jpScrollListener);
    }

    private void showBindMobileDialog() {
        FirebaseAnalyticsHelper.logEvent(getClass().getName(), "phone_gameicon_alert_click");
        new NewCommonDialog.Builder(getString(R.string.one_to_one_game_mobile_limit,
                NewbieConfig.getPointLimit()),
                R.drawable.common_dialog_text_100,
                R.drawable.common_dialog_text_phone)
                .build(getContext(), this::onBindMobileDialogResult)
                .show();
    }

    /**
     * Needs a context. It creates the adapter and loads all four tab lists plus the night-event
     * items.
     */
    private void setupTabs() {
        if (getContext() == null) {
            return;
        }

        gameMenuAdapter = new GameMenuAdapter(this, ScreenScale.getScale(), itemClickListener);
        gameMenuAdapter.setTabItems(GameMenuTabDefine.One2Hundred, GameMenuManager.getInstance().getOne2HundredItems());
        gameMenuAdapter.setTabItems(GameMenuTabDefine.One2One, GameMenuManager.getInstance().getOne2OneItems());
        gameMenuAdapter.setTabItems(GameMenuTabDefine.Favorite,
                GameMenuManager.getInstance().getFavoriteItems(FavoriteGameManager.getFavorites()));
        gameMenuAdapter.setTabItems(GameMenuTabDefine.VipBlack, GameMenuManager.getInstance().getVipBlackItems());
        gameMenuAdapter.setNightItems(GameMenuManager.getInstance().getNight08Items());
    }

    /**
     * The message names the required VIP level through VipLevelParser; the right button opens the
     * bank tab.
     */
    private void showVipLimitDialog(int limit) {
        new NewCommonDialog.Builder(String.format("限%s以上可進入遊戲", VipLevelParser.vipLevelName(limit)),
                R.drawable.common_dialog_text_cancel,
                R.drawable.common_dialog_text_gotostore)
                .build(getContext(), this::onVipLimitDialogResult)
                .show();
    }

    /**
     * Theme images, each with the bundled drawable as both placeholder and fallback.
     */
    private void loadImages() {
        LobbyTheme lobbyTheme = LobbyTheme.INSTANCE;
        Glide.with(backgroundImage)
                .load(lobbyTheme.getBackgroundUrl())
                .placeholder(getResources().getDrawable(R.drawable.menu_gamelobby_bg_old02))
                .error(getResources().getDrawable(R.drawable.menu_gamelobby_bg_old02))
                .into(backgroundImage);

        Glide.with(topBarBackground)
                .load(lobbyTheme.getTopBarUrl())
                .placeholder(getResources().getDrawable(R.drawable.top_bar_background))
                .error(getResources().getDrawable(R.drawable.top_bar_background))
                .into(topBarBackground);

        Glide.with(settingsButton)
                .load(lobbyTheme.getSettingsIconUrl())
                .placeholder(getResources().getDrawable(R.drawable.game_setup))
                .error(getResources().getDrawable(R.drawable.game_setup))
                .into(settingsButton);
    }

    /**
     * Shown for DiamondLimitGame; the right button opens the bank tab.
     */
    private void showVipExperienceDialog() {
        if (getContext() == null) {
            return;
        }

        String message = getString(R.string.menu_vip_experience_quickly);
        new NewCommonDialog.Builder(message,
                R.drawable.common_dialog_text_cancel,
                R.drawable.common_dialog_text_gotostore)
                .build(getContext(), this::onVipDialogResult)
                .show();
    }

    /**
     * Order matters. bindViews fills the fields the rest uses, setupTabs creates the adapter that
     * setupGameList installs, and checkNewHandOffer may switch tabs, so it runs after the adapter
     * and the tab listener are in place.
     */
    private void initViews() {
        bindViews();
        setupJpText();

        double jpHeight = getResources().getDimension(R.dimen.game_menu_jp_height);
        double scale = ScreenScale.getScale();
        // Example: a 60 px dimension at scale 1.5 gives 90 px.
        jpLayoutHeight = (float) (jpHeight * scale);

        blackLobbyAdView.setUrlCallBack(adUrlCallback);
        jpScrollView.setOnTouchListener(consumeTouchListener);
        headIcon.setOnClickListener(clickListener);
        settingsButton.setOnClickListener(clickListener);
        storeButton.setOnClickListener(clickListener);
        jpRightButton.setOnClickListener(clickListener);
        jpLayout.setOnClickListener(clickListener);
        rootView.findViewById(R.id.newGameMenu_jp_background_view).setOnClickListener(clickListener);
        pointText.setOnClickListener(clickListener);
        settingsButton.setEnabled(true);

        setupTabs();
        setupGameList();
        initTabListener();
        initRecommendBanner();
        setupTopBar();
        loadImages();
        refreshLevel();
        startMarquee();
        checkNewHandOffer();
        setupTabOverlay();

        opActivityBar.setWebViewDialogDismissListener(new OpActivityBar.WebViewDialogDismissListener() {
        });
    }

    private void showMessageDialog(String message, String subMessage, NewMainActivity.DialogType dialogType) {
        NewMainActivity activity = getMainActivity();
        if (activity != null) {
            activity.showDialog(message, subMessage, dialogType);
        }
    }

    public void openFishKing(int joinType) {
        if (getContext() != null) {
            FishKingLobbyActivity.start(requireContext(), joinType);
        }
    }

    /**
     * Clears the share-link pending flag first so onResumed does not start the same game again,
     * drops a room filter and clears firstMenuEntry. It then runs onGameClicked on the UI thread
     * with groupId as the second argument.
     */
    public void startGameFlow(int gameId, int groupId) {
        ShareLinkHelper.INSTANCE.getData().setPending(false);
        if (gameRoom != 0) {
            gameMenuTab.setGameFilterIndex(0);
        }
        firstMenuEntry = false;
        runOnUi(() -> onGameClicked(gameId, groupId));
    }

    /**
     * Refused while a game is playing. A lost file restarts the module update; otherwise the
     * module is downloaded. The tile shows progress when the start worked, and the download button
     * again when it did not.
     */
    public void startGameFromItem(GameMenuItem item, boolean isLostFile) {
        if (!isLoginAllowed()) {
            return;
        }

        if (!GameMenuManager.getInstance().isGamePlaying()) {
            FirebaseAnalyticsHelper.logGameEvent("下載遊戲", item.gameId, -1, "Game_Download");

            String[] gameRooms = {"全部", "輪轉", "視訊", "柏青", "電子", "棋牌"};
            Map<String, String> events = new HashMap<>();
            events.put("GameID", "" + item.gameId);
            events.put("GroupID", "" + item.groupId);
            events.put("GameRoom", gameRooms[gameRoom]);
            FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "Lobby_Click_GameDownload", events);

            Logger.report("updator", "game_resource_download_" + currentTab + " MemberID: " +
                    ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
                    " gameID: " + item.gameId + " isLostFile:" + isLostFile);
            boolean isDownloading;
            if (isLostFile) {
                isDownloading = ModuleManager.startUpdate(Integer.toString(GameIconMapping.normalizeGameId(item.gameId)));
            } else {
                isDownloading = ModuleManager.downloadModule(Integer.toString(GameIconMapping.normalizeGameId(item.gameId)));
            }
            MenuType menuType = isDownloading ? MenuType.DOWNLOAD_PROGRESS : MenuType.DOWNLOAD_BUTTON;
            if (!isDownloading) {
                FirebaseAnalyticsHelper.logGameEvent("啟動下載失敗", item.gameId, -1, "Game_DownloadFail");
            }
            GameMenuManager.getInstance().setMenuType(item.gameId, menuType, false);
        } else {
            showMessageDialog(getString(R.string.game_version_playgameing_can_not_delete), null, NewMainActivity.DialogType.MESSAGE);
        }
    }

    /**
     * Observers are created here, but only the points and level observers are registered now. The
     * jackpot observers are registered from onResumed and onRefresh, and the game-enable and
     * reserve ones after the module checks.
     */
    @Override
    protected void onSetup() {
        isCreateInvoked = true;
        showLoading(getResources().getString(R.string.progress_message_loading));
        updateHelper = new UpdateHelper(getActivity());
        GameMenuManager.getInstance().setUpdateHelper(updateHelper);
        initFavoriteHelper();
        registerActionReceiver(true);
        initPointsObserver();
        initLevelObserver();
        initGameEnableObserver();
        initReserveObserver();
        initJpInfoObserver();
        initJpSeriesObserver();
        registerObserver(playerPointsObserver);
        registerObserver(levelDataObserver);
        requestGameScreenRule();
        registerDownloadListener();
        initJoinHandler();
        ReserveSeatLog.getInstance().setId(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
    }

    /**
     * Undoes onSetup. It stops the marquee, removes observers and the download listener, shuts the
     * scheduler down, unregisters the receiver and detaches the tab and banner listeners.
     * shutdownNow also tries to interrupt an online-count scan in progress.
     */
    @Override
    protected void onTearDown() {
        WheelMarqueeTextView marquee = marqueeView;
        if (marquee != null) {
            marquee.stopMarquee();
        }
        unregisterObserver(playerPointsObserver);
        unregisterObserver(levelDataObserver);
        playerPointsObserver = null;
        levelDataObserver = null;
        jpInfoObserver = null;
        jpSeriesHallObserver = null;
        gameEnableObserver = null;
        reserveSeatObserver = null;
        joinGameHandler = null;
        ModuleManager.removeDownloadListener(downloadListener);
        downloadListener = null;
        scheduler.shutdownNow();
        registerActionReceiver(false);
        GameMenuTab tab = gameMenuTab;
        if (tab != null) {
            tab.setTabListener(null);
            gameMenuTab = null;
        }
        GameMenuRecommendBanner banner = recommendBanner;
        if (banner != null) {
            banner.setRecommendBannerListener(null);
            recommendBanner.release();
            recommendBanner = null;
        }
        if (opActivityBar != null) {
            opActivityBar = null;
        }
    }

    /**
     * The black-lobby tab shows only for a reply with code 1 and blackLobbyState 1; errors hide
     * it. Replies that arrive after onTearDown are ignored because gameMenuTab is null by then.
     */
    public void requestBlackLobby() {
        if (memberCardListener == null) {
            memberCardListener = new MemberCardDataRequest.MemberCardDataListener() {
                @Override
                public void onError(String msg) {
                    if (gameMenuTab == null) {
                        Logger.debug("mGameMenuTab == null");
                        return;
                    }
                    gameMenuTab.setBlackLobbyVisibility(false);
                }

                @Override
                public void onSuccess(MemberCardParser.MemberCardData response) {
                    if (gameMenuTab == null) {
                        Logger.debug("mGameMenuTab == null");
                        return;
                    }
                    if (response.code == 1) {
                        gameMenuTab.setBlackLobbyVisibility(response.blackLobbyState == 1);
                    } else {
                        gameMenuTab.setBlackLobbyVisibility(false);
                    }
                }
            };
        }
        new MemberCardDataRequest(memberCardListener).send();
    }

    /**
     * Stops what onResumed started: the mainHandler timers, online polling, the jackpot,
     * game-enable and reserve observers, and the jackpot thread, whose looper is quit so the next
     * resume builds a new one. Selection and pending scroll are dropped, and firstMenuEntry is set
     * for the next stored-offer check.
     */
    @Override
    protected void onPaused() {
        View fortuneView = fortuneMoneyText;
        if (fortuneView != null) {
            fortuneView.setVisibility(View.GONE);
        }
        mainHandler.removeCallbacks(jpTextTask);
        jpRunning = false;
        mainHandler.removeCallbacks(versionCheckRunnable);
        mainHandler.removeCallbacks(reserveSeatTask);
        mainHandler.removeCallbacks(breakpointTask);
        mainHandler.removeCallbacks(memberStatusTask);
        stopJpRefresh();
        unregisterObserver(jpInfoObserver);
        unregisterObserver(jpSeriesHallObserver);
        unregisterObserver(gameEnableObserver);
        unregisterObserver(reserveSeatObserver);
        Handler handler = jpHandler;
        if (handler != null) {
            handler.removeCallbacks(jpTickTask);
            jpHandler = null;
        }
        Looper looper = jpLooper;
        if (looper != null) {
            looper.quit();
            jpLooper = null;
        }
        GameMenuManager.getInstance().resetSelection(pendingGameId, pendingGroupId);
        joinGameHandler.clearPending();
        pendingScrollGameId = -1;
        pendingScrollItem = null;
        firstMenuEntry = true;
        storeButton.stopCountdown();
        jpScrollView.stopPoll();
    }

    /**
     * Header state comes first, then the member-status poll and the jackpot loop. Online polling,
     * the jackpot observers and the module check run only while login is allowed.
     */
    @Override
    protected void onResumed() {
        jpScrollView.startPoll();
        headIcon.setEnabled(true);
        updateHeadHint();
        checkBreakpoints();
        showUpgradeCardDialog();
        loadAvatar();
        refreshVipIcon();
        mainHandler.post(memberStatusTask);
        jpFireThreshold = readJpFireExceed();
        mainHandler.postAtTime(jpTextTask, SystemClock.uptimeMillis() + 50L);
        jpRunning = true;
        if (ModuleManager.isInitialized()) {
            dismissLoading();
        }
        if (isLoginAllowed()) {
            startJpRefresh();
            registerObserver(jpInfoObserver);
            registerObserver(jpSeriesHallObserver);
            startGameStatusCheck();
        }
        // A new daemon jackpot thread is made only when none exists.
        if (jpLooper == null) {
            HandlerThread thread = new HandlerThread("updateJp");
            thread.setDaemon(true);
            thread.start();
            jpLooper = thread.getLooper();
            jpHandler = new Handler(jpLooper);
            // skip the jp animation until the first jp info arrived
            if (!firstJpInfo && isLoginAllowed()) {
                jpHandler.postDelayed(jpTickTask, 50L);
            }
        }
        handlePendingJump();
        updateBindView();
        updateNewsHint();
        lockScreen();
        handleJumpToGame();
        requestBlackLobby();
        refreshFavoriteTab();
        storeButton.requestEventList();

        // A pending share link opens only when no game activity is in front.
        ShareLinkHelper shareLinkHelper = ShareLinkHelper.INSTANCE;
        if (shareLinkHelper.getData().isPending() &&
                GameActivity.getGameActivity() == null &&
                GameWebViewActivity.getInstance() == null &&
                H5GameWebViewActivity.getInstance() == null) {
            startGameFlow(shareLinkHelper.getData().getGameId(), shareLinkHelper.getData().getGroupId());
        }

        // The MobileBackPack remote flag gates the backpack check.
        if (RemoteConfig.getBoolean("MobileBackPack", false)) {
            new GetBackPackRequest(backPackListener).send();
        }
    }

    /**
     * Consumes the redownload request. The id is cleared even when login is not allowed, so a
     * request made while disconnected is dropped.
     */
    public void handlePendingJump() {
        DataEntry redownloadEntry = GlobalModel.Member.redownloadGameId;
        int gameId = ModelHelper.getInt(redownloadEntry);
        if (isLoginAllowed() && gameId != 0) {
            reDownloadGame(gameId);
        }
        ModelHelper.setInt(redownloadEntry, 0);
    }

    /**
     * Checks the new-hand state again when the screen stops.
     */
    @Override
    protected void onStopped() {
        super.onStopped();
        checkVipPromptState();
    }

    public void requestGameMenuData() {
        new Night08Request(false, night08Listener).send();
    }

    /**
     * Restarts jackpot ticks, online polling, the jackpot observers and the module check. Posting
     * jpTickTask while a chain runs does not double it, because each run removes its other copies.
     */
    @Override
    public void onRefresh() {
        Handler handler = jpHandler;
        if (handler != null) {
            handler.post(jpTickTask);
        }
        startJpRefresh();
        registerObserver(jpInfoObserver);
        registerObserver(jpSeriesHallObserver);
        startGameStatusCheck();
        // While the breakpoint state is not 4, a close-API request goes out when no game activity
        // exists, and breakpointTask runs 3 s later.
        if (ModelHelper.getInt(GlobalModel.Member.breakpointState) != 4) {
            GameActivity gameActivity = GameActivity.getGameActivity();
            GameWebViewActivity gameWebViewActivity = GameWebViewActivity.getInstance();
            H5GameWebViewActivity h5GameWebViewActivity = H5GameWebViewActivity.getInstance();
            if (gameActivity == null && gameWebViewActivity == null && h5GameWebViewActivity == null) {
                requestCloseApi();
            }
            mainHandler.postDelayed(breakpointTask, 3000L);
        }
    }

    /**
     * Fetches operation-page data. Success records the time, stores the operation, the black-lobby
     * ad (type 1 only) and the VIP lobby URL, and fills the activity bar; popups are considered
     * only while firstMenuEntry holds. An error only records the request time.
     */
    public void requestStoredOffer() {
        if (operationPageListener == null) {
            operationPageListener = new GetOperationPageActivityRequest.GetOperationPageActivityCallback() {
                @Override
                public void onSuccess(OperationPageModel.OperationPage operation) {
                    ModelHelper.setLong(GlobalModel.App.opRequestTime, System.currentTimeMillis());
                    OpPageManager.getInstance().setOperation(operation);
                    if (!operation.blackLobbyAdUrl.isEmpty()) {
                        int adType = operation.blackLobbyAdType;
                        if (adType == 1) {
                            ModelHelper.setInt(GlobalModel.App.blackLobbyAdType, adType);
                            ModelHelper.setString(GlobalModel.App.blackLobbyAdUrl, operation.blackLobbyAdUrl);
                        }
                    }
                    ModelHelper.setString(GlobalModel.App.vipBlackLobbyUrl, operation.vipBlackLobbyUrl);
                    if (opActivityBar != null) {
                        opActivityBar.setData(operation.activities);
                    }
                    if (!firstMenuEntry) {
                        return;
                    }
                    long currentTime = System.currentTimeMillis();
                    DataEntry popupTimeEntry = GlobalModel.App.storedOfferPopupTime;
                    // Measured now, before the 500 ms delay of the regular popup.
                    final long sinceLast = currentTime - ModelHelper.getLong(popupTimeEntry);
                    // The new-hand path needs newHandOfferFound (set by checkVipPromptState) and
                    // startup step 999. skipStoredOfferPopup is a one-shot: it is cleared here
                    // whether or not the popup was skipped.
                    if (newHandOfferFound && getActivity() != null &&
                            ((NewMainActivity) getContext()).getTabHelper() != null &&
                            ((NewMainActivity) getContext()).getTabHelper().getStep() == 999) {
                        if (!skipStoredOfferPopup) {
                            ModelHelper.setLong(popupTimeEntry, System.currentTimeMillis());
                            ((NewMainActivity) getActivity()).showOpChargeDialog();
                            newHandOfferFound = false;
                            Logger.report("OpDialogShow", "MemberId: " +
                                    ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " msg: 開起營運水位儲優彈窗");
                            FirebaseAnalyticsHelper.logEvent(GameMenuFragment.this.getClass().getName(), "Lobby_Event_StoredOfferPopup");
                        }
                        skipStoredOfferPopup = false;
                    } else {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The regular popup needs all of these: the interval has passed,
                                // points below storedOfferPoint, a non-empty offer URL, and menu
                                // startup step 999. For example, popupIntervalSeconds 1800 needs more
                                // than 1,800,000 ms since the last popup.
                                if (sinceLast > operation.popupIntervalSeconds * 1000 &&
                                        operation.storedOfferPoint > ModelHelper.getDouble(GlobalModel.MemberFields.POINTS) &&
                                        !operation.storedOfferUrl.isEmpty() &&
                                        getContext() != null &&
                                        ((NewMainActivity) getContext()).getTabHelper() != null &&
                                        ((NewMainActivity) getContext()).getTabHelper().getStep() == 999) {
                                    ModelHelper.setLong(GlobalModel.App.storedOfferPopupTime, System.currentTimeMillis());
                                    ((NewMainActivity) getActivity()).showOpChargeDialog();
                                    Logger.report("OpDialogShow", "MemberId: " +
                                            ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " msg2: 營運水位儲優2");
                                    FirebaseAnalyticsHelper.logEvent(GameMenuFragment.this.getClass().getName(),
                                            "Lobby_Event_StoredOfferPopupNoMoney");
                                }
                            }
                        }, 500L);
                    }
                    // The final broadcast reaches this fragment's own receiver, which refreshes
                    // menu status and night events.
                    Intent intent = new Intent(AppConstants.BroadcastActions.updateHintAction);
                    if (getActivity() != null) {
                        sendBroadcastSafe(intent);
                    }
                }

                @Override
                public void onError(String msg) {
                    ModelHelper.setLong(GlobalModel.App.opRequestTime, System.currentTimeMillis());
                }
            };
        }
        new GetOperationPageActivityRequest(operationPageListener).send();
    }

    /**
     * Stops the jackpot animation, online polling and three observers, but keeps the jackpot
     * thread, so onRefresh can post jpTickTask to it again.
     */
    @Override
    public void onReload() {
        mainHandler.removeCallbacks(jpTextTask);
        jpRunning = false;
        Handler handler = jpHandler;
        if (handler != null) {
            handler.removeCallbacks(jpTickTask);
        }
        stopJpRefresh();
        unregisterObserver(jpInfoObserver);
        unregisterObserver(gameEnableObserver);
        unregisterObserver(reserveSeatObserver);
    }

    /**
     * The view is inflated and set up once and kept across view recreation. It is detached from
     * any old parent so the new container can take it. With the service unavailable, nothing is
     * set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable()) {
                initViews();
                if (!ModuleManager.isInitialized()) {
                    showLoading(getString(R.string.progress_message_connecting));
                }
            }
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Reports and skips when the tab bar is missing, as it is after onTearDown.
     */
    public void selectGameTab(GameMenuTabDefine selectedTab) {
        GameMenuTab tab = gameMenuTab;
        if (tab == null) {
            Logger.report("GameMenuFragmentSetGameTab", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
            return;
        }
        tab.setCurrentTab(selectedTab.tabIndex);
    }

    /**
     * The listener routes launches through VIP and evo checks into requestJoinGame, and maps
     * handler events to downloads, dialogs and the loading state.
     */
    public void initJoinHandler() {
        (joinGameHandler = new JoinGameHandler()).setListener(new JoinGameHandler.JoinGameListener() {
            private void confirmEvoJoin(JoinGameHandler.LaunchRequest launchRequest,
                                        JoinGameHandler.LaunchGameType gameType,
                                        NewCommonDialog dialog, NewCommonDialog.WitchBtn witchBtn) {
                // The confirmation callback rewrites the item's group to 4 before joining,
                // whichever button closed the dialog.
                launchRequest.item.groupId = 4;
                requestJoinGame(launchRequest, gameType);
            }

            @Override
            public void onLaunch(JoinGameHandler.LaunchRequest launchRequest,
                                 JoinGameHandler.LaunchGameType gameType) {
                // A game whose VIP limit is above the member's level is refused with a dialog,
                // except in group 22.
                if (GameIconMapping.findGame(launchRequest.item.gameId).vipLevelLimit >
                        ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL)) {
                    GameMenuItem item = launchRequest.item;
                    if (item.groupId != 22) {
                        showVipLimitDialog(GameIconMapping.findGame(item.gameId).vipLevelLimit);
                        return;
                    }
                }

                // Type 22 in group 22 asks for confirmation before joining.
                if (GameIconMapping.getType(launchRequest.item.gameId) == 22
                        && launchRequest.item.groupId == 22) {
                    new NewCommonDialog.Builder(getString(R.string.evo_join_game_text),
                            R.drawable.common_dialog_text_comfirm)
                            .build(getContext(),
                                    (dialog, witchBtn) -> confirmEvoJoin(launchRequest, gameType, dialog, witchBtn))
                            .show();
                } else {
                    requestJoinGame(launchRequest, gameType);
                }
            }

            @Override
            public void onEvent(JoinGameHandler.JoinGameEvent event, GameMenuItem gameMenuItem) {
                switch (event) {
                    case NeedDownload:
                        startGameFromItem(gameMenuItem, false);
                        break;
                    case NeedDownloadLostFile:
                        requestGameScreenRule();
                        startGameFromItem(gameMenuItem, true);
                        break;
                    case NeedReDownload:
                        requestGameScreenRule();
                        reDownloadGame(gameMenuItem.gameId);
                        break;
                    case DiamondLimitGame:
                        showVipExperienceDialog();
                        break;
                    case CheckTiroStart:
                        showLoading(getString(R.string.progress_message_connecting));
                        break;
                    case CheckTiroFinish:
                        dismissLoading();
                        break;
                    case BindMobile:
                        showBindMobileDialog();
                        break;
                    case OneToOneLimit:
                        showOneToOneLimitDialog();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Favorite counts as one-to-one, like One2One.
     */
    private boolean isOneToOneMode() {
        return currentTab == GameMenuTabDefine.One2One || currentTab == GameMenuTabDefine.Favorite;
    }

    private void switchToTab(GameMenuTabDefine tabTemp) {
        selectGameTab(tabTemp);
    }

    private void showWebDialog(String url) {
        new WebViewDialogV2(getContext(), url).show();
    }

    private void resetGameFilterAlt() {
        gameMenuTab.setGameFilterIndex(0);
    }

    private void switchToTabAlt(GameMenuTabDefine tabTemp) {
        selectGameTab(tabTemp);
    }

    private void resetGameFilter() {
        gameMenuTab.setGameFilterIndex(0);
    }

    /**
     * Three cases, handled on the main thread. After a failed init, ModuleManager is reset and
     * initialised again; when it is already initialised, the jackpot loop restarts and a
     * non-forced init runs; otherwise versionCheckRunnable polls until it is ready. In the first
     * two cases cdnVersionListener is added only when initModuleManager returns true.
     */
    private void startGameStatusCheck() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ModuleManager.isInitFailed()) {
                    ModuleManager.reset();
                    if (ModuleManager.initModuleManager(true)) {
                        ModuleManager.addInitCallback(cdnVersionListener);
                    }
                } else if (ModuleManager.isInitialized()) {
                    mainHandler.postAtTime(jpTextTask, SystemClock.uptimeMillis() + 50L);
                    jpRunning = true;
                    if (ModuleManager.initModuleManager(false)) {
                        ModuleManager.addInitCallback(cdnVersionListener);
                    }
                } else {
                    mainHandler.post(versionCheckRunnable);
                }
            }
        });
    }

    /**
     * 4 maps to 22, and any other value maps to 5.
     */
    private int mapJoinType(int joinType) {
        if (joinType != 4) {
            return 5;
        }
        return 22;
    }

    /**
     * Login counts as allowed only while the disconnect state is 0.
     */
    private boolean isLoginAllowed() {
        return ModelHelper.getInt(GlobalModel.GameFields.DISCONNECT_STATE) == 0;
    }

    /**
     * Each game-enable update refreshes the fish-lobby and menu data, cancels the timeout, may
     * resume a reconnect download, hides loading and fetches the night events again.
     */
    private void initGameEnableObserver() {
        gameEnableObserver = new GameEnableObserver(new GameEnableObserver.Listener() {
            @Override
            public void onGameEnableChanged(List<GameEnable.Data> data) {
                FishLobbyDataManager.getInstance().updateGameEnable(data);
                if (gameEnableCheckPending) {
                    Logger.report("GameVersionCheck", "MemberID: " +
                            ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " FDS game enable check success!");
                    gameEnableCheckPending = false;
                }
                mainHandler.removeCallbacks(gameEnableTimeout);
                GameMenuManager.getInstance().updateGameEnable(data);
                handleDownloadRequest();
                dismissLoading();
                requestGameMenuData();
            }
        });
    }

    /**
     * VIP level 5 or higher.
     */
    private boolean isVipLevelReached() {
        return ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL) >= 5;
    }

    /**
     * Stores the level and refreshes the header text.
     */
    private void initLevelObserver() {
        levelDataObserver = new GetLevelDataObserver(new GetLevelDataObserver.Listener() {
            @Override
            public void onLevelData(int level) {
                Logger.info("onGetLeveldata : " + level);
                ModelHelper.setInt(GlobalModel.MemberFields.LEVEL, level);
                refreshLevel();
            }
        });
    }

    /**
     * Stores the points and the four bank values, then pushes the points out through
     * onPointsUpdated.
     */
    private void initPointsObserver() {
        playerPointsObserver = new PlayerPointsObserver(new PlayerPointsObserver.Listener() {
            @Override
            public void onPlayerPoints(double point, double levelUpBank, double sixBank,
                                       double developmentBank, double directorBank) {
                Logger.info("PlayerPointsObserver", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
                        " ,onGetPlayerPoints : " + point);
                ModelHelper.setDouble(GlobalModel.MemberFields.POINTS, point);
                ModelHelper.setDouble(GlobalModel.Member.levelUpBank, levelUpBank);
                ModelHelper.setDouble(GlobalModel.Member.directorBank, directorBank);
                ModelHelper.setDouble(GlobalModel.Member.developmentBank, developmentBank);
                ModelHelper.setDouble(GlobalModel.Member.sixBank, sixBank);
                onPointsUpdated();
            }
        });
    }

    private void initReserveObserver() {
        reserveSeatObserver = new ReserveSeatObserver(new ReserveSeatObserver.Listener() {
            @Override
            public void onReserveSeats(List<ReserveSeatInfo.ReserveSeatItem> reserveSeats) {
                saveReserveSeats(reserveSeats);
                notifyReserveSeats(reserveSeats);
            }
        });
    }

    /**
     * Jackpot values for game 1272 are copied into 1289 entries appended to the list, so both ids
     * get the same target. Values are parsed as doubles. The first list also seeds jpDisplayed,
     * shows the text at once and starts jpTickTask when the jackpot thread exists and login is
     * allowed.
     */
    private void initJpInfoObserver() {
        jpInfoObserver = new JpInfoObserver(2, new JpInfoObserver.Listener() {
            @Override
            public void onSuccess(List<GetJpInfo.ResponseData> responseDataList) {
                for (int i = 0; i < responseDataList.size(); i++) {
                    GetJpInfo.ResponseData responseData = responseDataList.get(i);
                    if (responseData.gameID == 1272) {
                        GetJpInfo.ResponseData data = new GetJpInfo.ResponseData();
                        data.gameID = 1289;
                        data.data = responseData.data;
                        responseDataList.add(data);
                    }
                }

                for (int i = 0; i < responseDataList.size(); i++) {
                    GetJpInfo.ResponseData responseData = responseDataList.get(i);
                    if (responseData.gameID == 1272) {
                        GetJpInfo.ResponseData data = new GetJpInfo.ResponseData();
                        data.gameID = 1289;
                        data.data = responseData.data;
                        responseDataList.add(data);
                    }

                    jpTargets.put(responseData.gameID, Double.parseDouble(responseData.data));
                    if (firstJpInfo) {
                        jpDisplayed.put(responseData.gameID, Double.parseDouble(responseData.data));
                    }
                }

                if (firstJpInfo) {
                    firstJpInfo = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateJpText();
                        }
                    });
                    if (jpHandler != null && isLoginAllowed()) {
                        jpHandler.postDelayed(jpTickTask, 50L);
                    }
                }
            }
        });
    }

    /**
     * Each key is a game id, and the first element of its array is the value stored as the target.
     * Only the first key processed is seeded into jpDisplayed, and jpTickTask skips keys without a
     * shown value. A JSON error stops the loop and is printed.
     */
    private void initJpSeriesObserver() {
        jpSeriesHallObserver = new JpSeriesHallObserver(new JpSeriesHallObserver.Listener() {
            @Override
            public void onJpInfo(JSONObject jpInfo) {
                try {
                    Iterator<String> keys = jpInfo.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        double value = jpInfo.getJSONArray(key).getDouble(0);
                        jpTargets.put(Integer.parseInt(key), value);
                        if (!seriesJpInitialized) {
                            seriesJpInitialized = true;
                            jpDisplayed.put(Integer.parseInt(key), value);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static native void initGame(int memberId, int gameId, String token, int groupId, String host,
                                       String session, String language, String extra);

    public static native void initMember(int memberId, int sourceId, int vipLevel, String account);

    public static native void joinGame(int gameId, int groupId);

    /**
     * Tab-bar changes go to selectTab with the tab and room index.
     */
    private void initTabListener() {
        gameMenuTab.setTabListener((tabIndex, roomIndex) -> selectTab(tabIndex, roomIndex));
    }

    public static native void setConfig(String config);

    /**
     * Throws when the host is not NewMainActivity; otherwise it shows the toolbar.
     */
    private void setupTopBar() {
        NewMainActivity activity = getMainActivity();
        Objects.requireNonNull(activity);
        activity.setToolBarVisible(true);
    }

    private void initRecommendBanner() {
        recommendBanner.setRecommendBannerListener((gameId, groupId, imageUrl) -> onRecommendBannerClick(gameId, groupId, imageUrl));
    }

    /**
     * After 500 ms, and only when no game is playing, the module is removed and downloaded again,
     * and the tile shows progress or falls back to the download button. While a game is playing,
     * the request is only logged.
     */
    public void reDownloadGame(final int gameId) {
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!GameMenuManager.getInstance().isGamePlaying()) {
                    Logger.report("updator", "reDownloadGameFile MemberID: "
                            + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " gameID: " + gameId);
                    WebsiteFacade.getInstance().getUpdator().removeModule(Integer.toString(GameIconMapping.normalizeGameId(gameId)));
                    FirebaseAnalyticsHelper.logGameEvent("下載遊戲", gameId, -1, "Game_Download");
                    MenuType menuType = ModuleManager.downloadModule(Integer.toString(GameIconMapping.normalizeGameId(gameId)))
                            ? MenuType.DOWNLOAD_PROGRESS : MenuType.DOWNLOAD_BUTTON;
                    GameMenuManager.getInstance().setMenuType(gameId, menuType, false);
                } else {
                    Logger.report("updator", "reDownloadGameFile MemberID: "
                            + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " gameID: " + gameId + " 遊戲尚未解構");
                }
            }
        }, 500L);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_new_game_menu;
    }

    /**
     * Reads module version states off the main thread and applies them on it. Only normal-type
     * items with gameEnableStatus 3 are checked, and states still verifying are left out. The
     * Boolean argument travels through as isManualCheck: true from CdnVersionListener and false
     * from versionCheckRunnable.
     */
    private static class VersionCheckTask extends AsyncTask<Boolean, Void, VersionCheckTask.VersionCheckResult> {
        @Override
        protected VersionCheckResult doInBackground(Boolean... args) {
            boolean isManualCheck = args[0];
            GameFileManager moduleUpdater = WebsiteFacade.getInstance().getUpdator();
            Map<Integer, ModuleVersionState> gameStatus = new HashMap<>();
            for (GameMenuItem item : GameMenuManager.getInstance().getMenuItems()) {
                if (GameIconMapping.isNormalType(item.gameId) && item.gameEnableStatus == 3) {
                    ModuleVersionState wholeVersion = moduleUpdater.getModuleState(Integer.toString(GameIconMapping.normalizeGameId(item.gameId)));
                    Logger.debug("GameName: " + item.gameName + " GameID: " + item.gameId + " versionState: "
                            + wholeVersion.toString());
                    if (wholeVersion != ModuleVersionState.verifying) {
                        gameStatus.put(item.gameId, wholeVersion);
                    }
                }
            }
            return new VersionCheckResult(gameStatus, isManualCheck);
        }

        @Override
        protected void onPostExecute(VersionCheckResult result) {
            GameMenuManager.getInstance().updateVersionStates(result.moduleStates, result.isManualCheck);
        }

        private static class VersionCheckResult {
            Map<Integer, ModuleVersionState> moduleStates;
            boolean isManualCheck;

            public VersionCheckResult(Map<Integer, ModuleVersionState> moduleStates, boolean isManualCheck) {
                this.moduleStates = moduleStates;
                this.isManualCheck = isManualCheck;
            }
        }
    }

    /**
     * Called by ModuleManager after an init. Completion registers the game-enable and reserve-seat
     * observers, arms the 15 s game-enable timeout and runs a manual version check; an exception
     * only hides loading.
     */
    private class CdnVersionListener implements ModuleInitListener {
        @Override
        public void onComplete() {
            if (cdnCheckPending) {
                Logger.report("GameVersionCheck", "MemberID: " +
                        ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " CDN version check success !");
                cdnCheckPending = false;
            }
            registerObserver(gameEnableObserver);
            registerObserver(reserveSeatObserver);
            mainHandler.postDelayed(gameEnableTimeout, 15000L);
            new VersionCheckTask().executeOnExecutor(Executors.newCachedThreadPool(), Boolean.TRUE);
        }

        @Override
        public void onException() {
            if (cdnCheckPending) {
                Logger.error("GameVersionCheck", "MemberID: " +
                        ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " CDN version check error !");
            }
            dismissLoading();
        }
    }

    /**
     * Reacts to module downloads; moduleInfo is parsed as an integer module id.
     */
    private class DownloadListener implements ModuleUpdateListener {
        @Override
        public void onUpdateStart(String moduleInfo) {
        }

        /**
         * Logs a failure for each game that uses the module, hides loading and ends a reconnect
         * download.
         */
        @Override
        public void onUpdateError(String moduleInfo, int errorCode) {
            for (Integer gameIdValue : GameMenuManager.getInstance().getGameIdsByModule(Integer.parseInt(moduleInfo))) {
                int gameId = gameIdValue;
                FirebaseAnalyticsHelper.logEventWithValue(GameMenuFragment.this.getClass().getName(),
                        "download_game_resource_fail_fail", String.valueOf(gameId));
            }
            FirebaseAnalyticsHelper.logGameEvent("遊戲下載失敗", Integer.valueOf(moduleInfo), -1, "Game_DownloadFail");
            Logger.warn("update module error !");
            dismissLoading();
            if (autoDownloading) {
                autoDownloading = false;
            }
        }

        /**
         * When the finished module belongs to the clicked game, the join handler's matching
         * pending entry is cleared and the game is joined on the UI thread. Otherwise a reconnect
         * download opens the battle hall at the saved seat and clears reconnectPending.
         */
        @Override
        public void onUpdateComplete(String moduleInfo) {
            FirebaseAnalyticsHelper.logGameEvent("遊戲下載完成", Integer.parseInt(moduleInfo), -1, "Game_DownloadComplete");
            FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "download_game_resource", moduleInfo);
            GameMenuManager.getInstance().onModuleDownloaded(moduleInfo);
            if (joinGameHandler.clearPendingIfMatch(pendingGameId, pendingGroupId)) {
                dismissLoading();
                runOnUi(() -> joinPendingGame());
            } else if (autoDownloading) {
                autoDownloading = false;
                ModelHelper.setBoolean(GlobalModel.App.reconnectPending, false);
                ((NewMainActivity) getActivity()).openBattleHall(pendingGameId, pendingGroupId, pendingSeatNumber);
            }
        }

        private void joinPendingGame() {
            joinGameHandler.join(GameMenuManager.getInstance().getItem(pendingGameId, pendingGroupId),
                    isOneToOneMode());
        }

        /**
         * Progress is posted to the main thread before it touches menu state; during a reconnect
         * download it also shows in the loading text.
         */
        @Override
        public void onUpdateProgress(final String moduleInfo, final int progress) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    GameMenuManager.getInstance().updateDownloadProgress(moduleInfo, progress);
                    if (autoDownloading) {
                        showLoading(getString(R.string.download_game, progress));
                    }
                }
            });
        }
    }

    /**
     * Adapter callbacks for tiles. Each one first clears the previously highlighted tile through
     * pendingGameId and pendingGroupId.
     */
    public class GameItemClickListener implements GameItemListener {
        @Override
        public void onGameClick(GameMenuItem item) {
            // A fast repeat click while logged in is dropped silently; the disconnect dialog shows
            // only when login is not allowed.
            if (isLoginAllowed() && !ClickGuard.isFastClick()) {
                if (joinGameHandler != null) {
                    GameMenuManager.getInstance().resetSelection(pendingGameId, pendingGroupId);
                    setPendingGame(item.gameId, item.groupId);
                    // Types 22 and 23 need API level 28 or later and join with one-to-one mode on;
                    // below that level, a message explains the limit.
                    if (GameIconMapping.getType(pendingGameId) != 22 && GameIconMapping.getType(pendingGameId) != 23) {
                        joinGameHandler.join(item, isOneToOneMode());
                    } else if (Build.VERSION.SDK_INT < 28) {
                        showMessageDialog(getString(R.string.evo_join_game_text02), null,
                                NewMainActivity.DialogType.MESSAGE);
                    } else {
                        joinGameHandler.join(item, true);
                    }
                }
                return;
            }
            if (!isLoginAllowed()) {
                Logger.report("ClickGameIcon1",
                        "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " + item.gameId + " / groupID:" + item.groupId);
                String message = getString(R.string.network_disconnect_304_other_device_login);
                NewMainActivity.getInstance().showDialog(message, null, NewMainActivity.DialogType.NORMAL);
            }
        }

        @Override
        public void onJpIntroClick() {
            GameMenuManager.getInstance().resetSelection(pendingGameId, pendingGroupId);
            showActivityDialog();
        }

        /**
         * The tile's action button starts a download through the handler, and is ignored while a
         * game is playing.
         */
        @Override
        public void onGameActionClick(GameMenuItem item) {
            if (isLoginAllowed() && !ClickGuard.isFastClick()) {
                if (!GameMenuManager.getInstance().isGamePlaying()) {
                    GameMenuManager.getInstance().resetSelection(pendingGameId, pendingGroupId);
                    setPendingGame(item.gameId, item.groupId);
                    joinGameHandler.handleDownload(item);
                }
                return;
            }
            if (!isLoginAllowed()) {
                Logger.report("ClickGameIcon2",
                        "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / gameID: " + item.gameId + " / groupID:" + item.groupId);
                String message = getString(R.string.network_disconnect_304_other_device_login);
                NewMainActivity.getInstance().showDialog(message, null, NewMainActivity.DialogType.NORMAL);
            }
        }

        /**
         * In one-to-one mode the outcome arrives through ReserveCallback.onReserved; otherwise the
         * return value of toggleReserveSeat decides whether the seat view opens.
         */
        @Override
        public void onSeatClick(GameMenuItem item) {
            GameMenuManager.getInstance().resetSelection(pendingGameId, pendingGroupId);
            if (isOneToOneMode()) {
                joinGameHandler.toggleReserveSeat(item, new JoinGameHandler.ReserveCallback(joinGameHandler, item) {
                    @Override
                    protected void onReserved() {
                        setPendingGame(item.gameId, item.groupId);
                        GameMenuManager.getInstance().showSeatView(item);
                    }
                });
            } else if (joinGameHandler.toggleReserveSeat(item, null)) {
                setPendingGame(item.gameId, item.groupId);
                GameMenuManager.getInstance().showSeatView(item);
            }
        }

        GameItemClickListener() {
        }
    }

    /**
     * tabIndex equals the ordinal, and lookups through values()[tabIndex] depend on that, so the
     * entries must keep their order.
     */
    public enum GameMenuTabDefine {
        One2Hundred(0),
        One2One(1),
        Favorite(2),
        VipBlack(3);

        public int tabIndex;

        GameMenuTabDefine(int tabIndex) {
            this.tabIndex = tabIndex;
        }
    }

    /**
     * Tile states set through GameMenuManager.setMenuType and read in handleDownloadRequest and
     * enterGame.
     */
    public enum MenuType {
        LOADING,
        SINGLE_BUTTON,
        QUICK_PLAY,
        RESERVE_SEAT,
        GAME_MAINTAIN,
        COMING_SOON,
        DOWNLOAD_BUTTON,
        UPDATE_BUTTON,
        DOWNLOAD_PROGRESS,
        UNAVAILABLE
    }
}
