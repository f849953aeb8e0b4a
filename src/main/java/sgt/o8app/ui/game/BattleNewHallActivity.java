package sgt.o8app.ui.game;

import com.more.laozi.MyApp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sgt.apk.R;

import anim.Animations;
import app.base.BaseActivity;
import protocol.ADByPointData;
import protocol.CheckGameAuthData;
import api.FloatButtonInfoParser;
import data.MobileGameInfo;
import data.OnlineNumberResponse;
import sgt.o8app.ui.op.floatBtn.FloatButtonSizes;
import game.GameSelection;
import app.util.Logger;
import app.util.ScreenScale;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import sgt.o8app.main.AdImgBattleHallManager;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.main.LaunchRouter;
import sgt.o8app.main.NewbieConfig;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.common.BattleSubGameRewardView;
import sgt.o8app.ui.common.BustWebviewDialog;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.LabelAtlasText;
import sgt.o8app.ui.common.TiroDialog;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.ui.op.floatBtn.GameFloatButton;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.fdsapi.GameEnable;
import sgt.utils.website.model.GameInfo;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.observer.GameEnableObserver;
import sgt.utils.website.observer.GameStateObserver;
import sgt.utils.website.observer.NativeObserver;
import sgt.utils.website.observer.UserStateObserver;
import sgt.utils.website.request.CheckGameAuthRequest;
import sgt.utils.website.request.CheckRechargeRequest;
import sgt.utils.website.request.GameInfoRequest;
import sgt.utils.website.request.GetADByPointRequest;
import sgt.utils.website.request.GetFloatButtonInfoRequest;
import sgt.utils.website.request.GetGameOnlineNumRequest;

public class BattleNewHallActivity extends BaseActivity {


    /**
     * Receives online counts for the pairs that GameListRefresher sent. On code 1, each item is
     * matched back to its row by gameId and groupId, its count string is parsed into onlineCount,
     * and the list is redrawn once after all items. Any other code only logs the message.
     */
    private GetGameOnlineNumRequest.GetGameOnlineNumListener onlineNumberCallback = new GetGameOnlineNumRequest.GetGameOnlineNumListener() {
        @Override
        public void onSuccess(OnlineNumberResponse.OnlineNumberData mOnlineDataset) {
            if (mOnlineDataset.code == 1) {
                for (int index = 0; index < mOnlineDataset.items.size(); index++) {
                    int itemIdx = findItemIndex(mOnlineDataset.items.get(index).gameId, mOnlineDataset.items.get(index).groupId);
                    // The count arrives as text, so "12" becomes 12; Integer.parseInt throws
                    // NumberFormatException on text that is not a number.
                    hallItems.get(itemIdx).onlineCount = Integer.parseInt(mOnlineDataset.items.get(index).count);
                }
                hallAdapter.notifyDataSetChanged();
            } else {
                Logger.warn("get game online number response Error:\n" + mOnlineDataset.message);
            }
        }

        @Override
        public void onError(String errorMessage) {
            Logger.warn("get game online number response Error:\n" + errorMessage);
        }
    };
    /**
     * Set by callers of showMessageDialog. It decides which buttons the dialog shows and what
     * dialogListener does when the right button is pressed.
     */
    public enum DialogType {
        MESSAGE, NORMAL, XMPP_DISCONNECT, GUEST, RECYCING, OTHER_DEVICE_LOGIN, CHANGE_BEANPOINT, POINT_DEFICIENCY, ONE_TO_ONE_LIMIT, MOBILE_BIND
    }
    /**
     * Game introduction dialog opened from the top bar's next button, kept here so its close
     * callback can dismiss it.
     */
    private TiroDialog mDialog;
    // The request holds its listener weakly: the listener in flight is held here.
    private CheckGameAuthRequest.CheckGameAuthListener gameAuthListener;
    /**
     * One listener serves every dialog from showMessageDialog. It reads the dialogType stored when
     * the dialog was shown, so only the type of the last shown dialog counts.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onLeftClick() {
            dismissDialog();
            // The left button of the mobile-bind dialog only logs an analytics event; every dialog
            // type is dismissed first.
            if (dialogType == DialogType.MOBILE_BIND) {
                FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_chessgameicon_alert_btn1");
            }
        }

        @Override
        public void onRightClick() {
            dismissDialog();
            // POINT_DEFICIENCY and ONE_TO_ONE_LIMIT go to the bank tab through exitToTab, which
            // finishes this activity. MOBILE_BIND opens RegisterActivity in its non-register mode
            // with the stored account and source id. Other types only close the dialog.
            switch (dialogType) {
                case POINT_DEFICIENCY:
                case ONE_TO_ONE_LIMIT: {
                    exitToTab(NewMainActivity.Tab.BANK.ordinal(), "", "");
                    break;
                }
                case MOBILE_BIND: {
                    FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_chessgameicon_alert_btn2");
                    Intent intent = new Intent(BattleNewHallActivity.this, RegisterActivity.class);
                    intent.putExtra("is_register", false);
                    intent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
                    intent.putExtra("account_existed", true);
                    intent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
                    intent.putExtra("comeFrom", 4);
                    startActivity(intent);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        @Override
        public void onSingleClick() {
            dismissDialog();
        }
    };
    /**
     * A single instance, so removeRefreshCallbacks cancels exactly the Runnable that postRefresh
     * posted and that keeps reposting itself.
     */
    GameListRefresher getOnlineNumberTask = new GameListRefresher();

    /**
     * Timer to update the remaining time of the sub-game feature
     */
    private class CountdownTimer extends CountDownTimer {

        /**
         * Label the timer writes into. getView attaches it for visible rows and sets it to null
         * for rows scrolled away; while it is null, ticks are skipped but the timer keeps running.
         */
        LabelAtlasText textView = null;

        public CountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // At zero the label shows "00/00/00", in the same slash-separated layout that onTick
            // uses.
            if (textView != null) {
                textView.setText("00/00/00");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (textView != null) {
                // Splits the remaining milliseconds into hours, minutes and seconds. For example,
                // 3725000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds and is shown
                // as "01/02/05". Hours are not capped at 24, so 100 hours prints as "100".
                long seconds = millisUntilFinished / 1000;
                long hours = seconds / 60 / 60;
                long minutes = seconds / 60 % 60;
                seconds %= 60;
                String timeString = String.format("%02d/%02d/%02d", hours, minutes, seconds);
                textView.setText(timeString);
            }
        }

        public void setTextView(LabelAtlasText textView) {
            this.textView = textView;
        }
    }

    /**
     * Per-room state behind one list row. The request and observer callbacks write these fields,
     * and HallAdapter.getView reads them on every bind.
     */
    class HallItem {
        int backgroundRes;
        String countText;
        int entryPoint;
        int minEntryPoint;
        int bigBlinds;
        int smallBlinds;
        int fee;
        int status; // 3 = open, 1 = closed
        int gameId;
        int groupId;
        int activityId;
        int subGameState; // 1 = sub game state, 2 = normal game state
        int onlineCount;
        String bonusText;
        /**
         * Currency type 14 makes applyRatio divide point amounts by 100 for scaled games, both in
         * the row text and in the balance check.
         */
        int currencyType;
        /**
         * Set once the room's first state update has been handled; direct entry through
         * enterGameDirectly waits for it.
         */
        boolean dataLoaded;
        int thinkTime;
        int rankIconRes;
        String endTimeText;
        /**
         * True only when the room appears in the game menu's main or sub game list; getView hides
         * rows where it is false.
         */
        boolean hasSubGame;
        /**
         * Countdown to the sub-game end time. It is replaced on each gameInfoCallback success and
         * cancelled in onCleanup.
         */
        CountdownTimer countdownTimer;
        boolean hasOpeningNotice;
        /**
         * Parsed from the opening-notice part of the state. When hasOpeningNotice is true and this
         * is false, getView shows the row as closed.
         */
        boolean isOpen;
        /**
         * Opening hours text, starting as defaultState. When a notice is present, an empty value
         * makes the hours label invisible.
         */
        String openingText;
        /**
         * Game flag copied from the menu entry. A flag that GameFlagHelper.isTestGame accepts
         * keeps the room closed unless free entry is on.
         */
        int flag;
        int betLimit;
    }

    private ImageView scrollDownArrow;
    private ImageView scrollUpArrow;
    /**
     * Game whose rooms are listed, read from the game_id extra. It stays -1 until onAfterCreate or
     * onNewIntent reads it.
     */
    private int gameId = -1;
    /**
     * Target room from the group_id extra. It is used with userIndex for direct entry and with
     * gameId for the float-button requests.
     */
    private int groupId = 0;
    /**
     * User index from the extras. Any value other than -1 means: enter the gameId/groupId room
     * directly once its data has loaded. enterGameDirectly resets it afterwards.
     */
    private int userIndex = -1;
    private DialogType dialogType = DialogType.NORMAL;
    private HallAdapter hallAdapter;
    /**
     * Lets setupViews build the rows only on its first call. Later calls, after configuration
     * changes, reattach the existing adapter so row state is kept.
     */
    private boolean firstLoad = true;
    /**
     * Group of the room last launched from this hall; userStateCallback sends SUB_GAME_START only
     * for this group. Every resume resets it to -1.
     */
    private int lastGroupId = -1;
    private ListView gameListView;

    private boolean receiversRegistered = false;

    /**
     * Created with the activity. It runs the online-count poll, the auto-enter delay and
     * refreshRunnable on that thread's looper.
     */
    private Handler handler11 = new Handler();
    private boolean adVisible = false;

    /**
     * Link of the ad currently shown. adCallback sets it, and tapping the ad image opens it.
     */
    private String adUrl = "";
    /**
     * Gate for requestGameState. It is true from onResumed until tryEnterGame launches a room.
     */
    private boolean requestsEnabled = false;
    /**
     * Orientation requested on each resume, taken from getOrientation, and passed to the game as
     * screen_orientation.
     */
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    private List<HallItem> hallItems = new ArrayList<>();
    /**
     * Group ids listed as rows, in this order. onAfterCreate picks the table by gameId before
     * setupViews builds the rows, and joinGame reads it by row position.
     */
    private int[] groupIdList = GroupIds.standardIds;

    /**
     * Set in onAfterCreate and cleared in onCleanup, so getInstance returns null when no hall is
     * alive.
     */
    private static BattleNewHallActivity instance;

    private ImageView adImage = null;

    private ImageView adShadow = null;
    private RelativeLayout adLine = null;
    private Animations.AnimationPlayer downAnimator = null;
    private Animations.AnimationPlayer upAnimator = null;
    private RelativeLayout lobbyLayout = null;
    private TextView reconnectingText = null;

    /**
     * Stops a second recharge response from opening another bust dialog while one is up.
     * bustDismissListener resets it.
     */
    private boolean bustDialogShown = false;
    private BustWebviewDialog bustDialog = null;
    private BattleSubGameRewardView rankPopup = null;

    private GameEnableObserver gameEnableObserver = null;
    private UserStateObserver userStateObserver = null;
    private List<GameStateObserver> gameStateObservers = null;

    /**
     * Initial openingText given to every row before any opening notice arrives.
     */
    private final String defaultState = "NONE";

    /**
     * Null when no floating button is on screen. The poll callbacks and the lifecycle methods test
     * it to decide whether to create, update or remove the button.
     */
    private GameFloatButton floatButton = null;
    private Handler floatButtonHandler = new Handler();

    /**
     * Shows or hides the ad image, its shadow and its line together; setupViews must already have
     * found these views.
     */
    private void updateAdVisibility() {
        if (adVisible) {
            adImage.setVisibility(View.VISIBLE);
            adShadow.setVisibility(View.VISIBLE);
            adLine.setVisibility(View.VISIBLE);
        } else {
            adImage.setVisibility(View.GONE);
            adShadow.setVisibility(View.GONE);
            adLine.setVisibility(View.GONE);
        }
    }

    /**
     * Static flag set in onAfterCreate and cleared in onCleanup. adRequestCallback checks it to
     * drop results that arrive after cleanup.
     */
    public static boolean isResumed;



    /**
     * Polls online counts for every row. It sends one request with each row's gameId/groupId pair,
     * in row order, then reposts itself after 10 seconds, so it keeps running until
     * removeRefreshCallbacks removes it.
     */
    private class GameListRefresher implements Runnable {

        @Override
        public void run() {
            List<OnlineNumberResponse.OnlineNumberItem> orderedPairs = new ArrayList<>();
            for (int index = 0; index < hallItems.size(); index++) {
                OnlineNumberResponse.OnlineNumberItem item = new OnlineNumberResponse.OnlineNumberItem();
                item.gameId = hallItems.get(index).gameId;
                item.groupId = hallItems.get(index).groupId;
                orderedPairs.add(item);
            }

            // With no rows no request is sent, but the poll still reschedules itself.
            if (orderedPairs.size() > 0) {
                GetGameOnlineNumRequest getGameOnlineNumRequest;
                getGameOnlineNumRequest = new GetGameOnlineNumRequest(onlineNumberCallback);
                getGameOnlineNumRequest.setParameter(orderedPairs);
                getGameOnlineNumRequest.send();
            }
            handler11.postDelayed(this, 10000L);
        }
    }





    /**
     * Caches a row's views so recycled rows skip findViewById. The shared views come through the
     * constructor and the game-specific ones from bindOptionalViews.
     */
    private class ViewHolder {
        private LabelAtlasText blindText;
        private TextView carryPointText;
        private TextView carryPointValueText;
        private TextView thinkTimeText;
        private TextView serviceChargeText;
        private TextView antesText;
        private TextView minCarryPointText;
        private TextView feeText;
        private LinearLayout feeLayout;
        private LabelAtlasText minBetText;
        private LabelAtlasText maxBetText;

        private RelativeLayout rootLayout;
        private ImageView background;
        private LabelAtlasText people;
        private ImageView maintainAngle;
        private TextView bonusText;
        private ImageView trophy;
        private ImageView subGameAngle;
        private ImageView maintainBackground;
        private ImageView ratio;
        private ImageView rankActive;
        private ImageView ratioMaintain;
        private LabelAtlasText endTime;
        private RelativeLayout endTimeBackground;
        private HorizontalScrollView trophyScroll;
        private LinearLayout infoLayout;
        private TextView openingHoursText;
        private ImageView openingAngle;
        private ImageView qaMaintainAngle;


        public ViewHolder(RelativeLayout rootLayout, ImageView background, LabelAtlasText people, ImageView maintainAngle, TextView bonusText, ImageView trophy, ImageView subGameAngle, ImageView maintainBackground, ImageView ratio, ImageView rankActive, ImageView ratioMaintain, LabelAtlasText endTime, RelativeLayout endTimeBackground, HorizontalScrollView trophyScroll, LinearLayout infoLayout, TextView openingHoursText, ImageView openingAngle, ImageView qaMaintainAngle) {
            this.rootLayout = rootLayout;
            this.background = background;
            this.people = people;
            this.maintainAngle = maintainAngle;
            this.bonusText = bonusText;
            this.trophy = trophy;
            this.subGameAngle = subGameAngle;
            this.maintainBackground = maintainBackground;
            this.ratio = ratio;
            this.rankActive = rankActive;
            this.ratioMaintain = ratioMaintain;
            this.endTime = endTime;
            this.endTimeBackground = endTimeBackground;
            this.trophyScroll = trophyScroll;
            this.infoLayout = infoLayout;
            this.openingHoursText = openingHoursText;
            this.openingAngle = openingAngle;
            this.qaMaintainAngle = qaMaintainAngle;
        }

        /**
         * Looks up only the views that this gameId's info layout has, matching the layout chosen
         * in the HallAdapter constructor. Fields not set here stay null, so getView must touch
         * only the views that its gameId branch expects.
         */
        public void bindOptionalViews(View infoView) {
            switch (gameId) {
                case 1009:
                    blindText = infoView.findViewById(R.id.new_battle_hall_item_lat_blind);
                    carryPointText = infoView.findViewById(R.id.new_battle_hall_item_tv_carry_point);
                    carryPointValueText = infoView.findViewById(R.id.new_battle_hall_item_tv_carry_point_value);
                    serviceChargeText = infoView.findViewById(R.id.new_battle_hall_item_tv_service_charge);
                    break;
                case 1013:
                    blindText = infoView.findViewById(R.id.new_battle_hall_item_lat_blind);
                    carryPointText = infoView.findViewById(R.id.new_battle_hall_item_tv_carry_point);
                    carryPointValueText = infoView.findViewById(R.id.new_battle_hall_item_tv_carry_point_value);
                    thinkTimeText = infoView.findViewById(R.id.new_battle_hall_item_tv_think_time);
                    serviceChargeText = infoView.findViewById(R.id.new_battle_hall_item_tv_service_charge);
                    break;
                case 1193:
                case 1202:
                    antesText = infoView.findViewById(R.id.new_battle_hall_item_lat_antes);
                    minCarryPointText = infoView.findViewById(R.id.new_battle_hall_item_lat_mim_carry_point);
                    feeLayout = infoView.findViewById(R.id.new_battle_hall_item_ll_fee);
                    feeText = infoView.findViewById(R.id.new_battle_hall_item_tv_fee);
                    break;
                case 1210:
                    blindText = infoView.findViewById(R.id.new_battle_hall_item_lat_blind);
                    carryPointText = infoView.findViewById(R.id.new_battle_hall_item_tv_carry_point);
                    serviceChargeText = infoView.findViewById(R.id.new_battle_hall_item_tv_service_charge);
                    break;
                case 1232:
                    antesText = infoView.findViewById(R.id.new_battle_hall_item_lat_antes);
                    carryPointText = infoView.findViewById(R.id.new_battle_hall_item_tv_carry_point);
                    break;
                case 1234:
                    minBetText = infoView.findViewById(R.id.new_battle_hall_item_lat_min_bet);
                    maxBetText = infoView.findViewById(R.id.new_battle_hall_item_lat_max_bet);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adapter over hallItems. Each row inflates a common shell plus one gameId-specific info
     * layout, is filled from its HallItem on every bind, and calls joinGame when tapped. The
     * adapter holds the same list object as the activity, so callers change HallItem fields
     * directly and then call notifyDataSetChanged.
     */
    private class HallAdapter extends BaseAdapter {

        private char[] unitChars = {':', 'M', 'B', 'T'};
        private Animation zoomInAnimation = null;
        private Animation zoomOutAnimation = null;
        private LayoutInflater inflater;
        private final List<HallItem> items;
        private int itemLayout;
        private int takePointTextResourceId;

        HallAdapter(Context context, List<HallItem> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
            zoomInAnimation = AnimationUtils.loadAnimation(BattleNewHallActivity.this, R.anim.battle_hall_item_anim_iv_zoomin);
            zoomOutAnimation = AnimationUtils.loadAnimation(BattleNewHallActivity.this, R.anim.battle_hall_item_anim_iv_zoomout);
            // Keeps the zoomed-out scale after the press animation, so the row stays shrunk until
            // zoomInAnimation plays on release.
            zoomOutAnimation.setFillAfter(true);
            // Chooses the info layout for each gameId; 1193, 1202 and any other id use the default
            // layout. The 1234 branch sets no take-point string, because its branch in getView
            // does not use one.
            switch (gameId) {
                case 1009:
                    itemLayout = R.layout.battle_hall_item_with_texas_poker;
                    takePointTextResourceId = R.string.battleMenu_take_point_text;
                    break;
                case 1013:
                    itemLayout = R.layout.battle_hall_item_with_mahjong;
                    takePointTextResourceId = R.string.battleMenu_take_point_with_mahjone_text;
                    break;
                case 1210:
                    itemLayout = R.layout.battle_hall_item_with_new_thirteen;
                    takePointTextResourceId = R.string.battleMenu_take_point_with_mahjone_text;
                    break;
                case 1232:
                    itemLayout = R.layout.battle_hall_item_with_lucky_bingo;
                    takePointTextResourceId = R.string.battleMenu_take_point_with_mahjone_text;
                    break;
                case 1234:
                    itemLayout = R.layout.battle_hall_item_with_super_bull;
                    break;
                default:
                    itemLayout = R.layout.battle_hall_item_with_black_jack;
                    break;
            }
        }

        /**
         * Replaces a trailing K with ':' for the atlas labels. For example, "3K" becomes "3:",
         * while "2K5" has no trailing K and stays as it is.
         */
        private String convertKToColon(String text) {
            String result = text;
            if (text.endsWith("K")) {
                StringBuilder stringBuilder = new StringBuilder(text);
                stringBuilder.setCharAt(text.length() - 1, ':');
                result = stringBuilder.toString();
            }
            return result;
        }

        /**
         * Formats a point amount for a row, first scaling it with applyRatio for scaled games.
         * From 1000 up it shows thousands with a K, plus one floored hundreds digit when the
         * remainder is not zero: 2500 and 2560 both give "2K5", and 3000 gives "3K". Below 1 it
         * keeps one decimal, so 0.5 gives "0.5". Anything else has no decimals, so 999 gives
         * "999".
         */
        private String getBetString(double betValue, int currencyType, int gameId) {
            if (isScaledGame(gameId)) {
                betValue = applyRatio(betValue, currencyType);
            }

            String result = "";
            if (betValue >= 1000) {
                if (betValue % 1000 != 0) {
                    result = String.format("%.0f", (float) ((int) betValue / 1000)) + "K"
                            + String.format("%.0f", Math.floor((betValue % 1000) / 100));
                } else {
                    result = String.format("%.0f", betValue / 1000) + "K";
                }
            } else if (betValue < 1) {
                result = String.format("%.1f", betValue);
            } else {
                result = String.format("%.0f", betValue);
            }
            return result;
        }

        /**
         * Shows or hides a row's sub-game parts together. The end-time label appears only when the
         * row is being shown, timeLeft is not zero and the label no longer holds the "0" that
         * getView first gives it; in every other case the label and its background are hidden.
         */
        private void setRowVisibility(ViewHolder holder, int visibility, long timeLeft) {
            holder.subGameAngle.setVisibility(visibility);
            holder.bonusText.setVisibility(visibility);
            holder.trophy.setVisibility(visibility);
            holder.bonusText.setVisibility(visibility);
            if (visibility == View.VISIBLE && timeLeft != 0L) {
                if (holder.endTime.getText().equals("0")) {
                    holder.endTimeBackground.setVisibility(View.GONE);
                    holder.endTime.setVisibility(View.GONE);
                } else {
                    holder.endTimeBackground.setVisibility(View.VISIBLE);
                    holder.endTime.setVisibility(View.VISIBLE);
                }
            } else {
                holder.endTimeBackground.setVisibility(View.GONE);
                holder.endTime.setVisibility(View.GONE);
            }
        }

        /**
         * Returns the milliseconds from the server's current time to targetDate, which is read as
         * yyyy/MM/dd HH:mm:ss in GMT+8. Server time is the local clock minus the stored
         * TIME_OFFSET. For example, an end 60000 ms after local now with an offset of 5000 gives
         * 65000. Empty text or a date that fails to parse gives 0, and a date already past gives a
         * negative value.
         */
        public long parseTimeToMillis(String targetDate) {
            DateFormat trimmedTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            trimmedTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
            if (targetDate.length() > 0) {
                try {
                    long endTime = trimmedTimeFormat.parse(targetDate).getTime();
                    // corrects the local clock by the stored server time offset
                    long offset = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_OFFSET));
                    return endTime - (Calendar.getInstance().getTime().getTime() - offset);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }

        /**
         * Binds one row. A new row inflates the base layout, adds this gameId's info layout into
         * infoLayout, stores the views in a ViewHolder tag, scales them and sets their atlas
         * images; a recycled row just reuses its tag. Every bind then sets the text, status
         * overlays and listeners from the HallItem, so each branch must reset anything a different
         * item may have left on the same recycled view.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                int layout = itemLayout;
                convertView = inflater.inflate(R.layout.battle_hall_item_base, parent, false);

                holder = new ViewHolder(
                        (RelativeLayout) convertView.findViewById(R.id.new_battle_hall_item_rl_base),
                        (ImageView) convertView.findViewById(R.id.new_battle_hall_item_iv_background),
                        (LabelAtlasText) convertView.findViewById(R.id.new_battle_hall_item_lat_people),
                        (ImageView) convertView.findViewById(R.id.new_battle_hall_item_iv_maintain_angle),
                        (TextView) convertView.findViewById(R.id.new_battle_hall_item_tv_bonus),
                        (ImageView) convertView.findViewById(R.id.new_battle_hall_item_iv_trophy),
                        (ImageView) convertView.findViewById(R.id.new_battle_hall_item_iv_subgame_angle),
                        (ImageView) convertView.findViewById(R.id.new_battle_hall_item_iv_maintain_background),
                        (ImageView) convertView.findViewById(R.id.new_battle_hall_item_iv_ratio),
                        (ImageView) convertView.findViewById(R.id.new_battle_hall_item_iv_rank_active),
                        (ImageView) convertView.findViewById(R.id.new_battle_hall_item_iv_ratio_maintain),
                        (LabelAtlasText) convertView.findViewById(R.id.new_battle_hall_item_tv_endtime),
                        (RelativeLayout) convertView.findViewById(R.id.new_battle_hall_item_rl_endtime_bg),
                        (HorizontalScrollView) convertView.findViewById(R.id.new_battle_hall_item_sv_trophy),
                        (LinearLayout) convertView.findViewById(R.id.new_battle_hall_item_ll_info),
                        (TextView) convertView.findViewById(R.id.new_battle_hall_item_tv_hours_of_opening),
                        (ImageView) convertView.findViewById(R.id.new_battle_hall_item_iv_opening_angle),
                        (ImageView) convertView.findViewById(R.id.new_battle_hall_item_iv_qa_maintain_angle)
                );

                // Inflated with no parent, so the root layout params from the XML are not applied;
                // addView gives the view default params.
                View infoView = inflater.inflate(layout, null, false);

                holder.infoLayout.addView(infoView);

                holder.bindOptionalViews(infoView);

                holder.endTime.setVisibility(View.GONE);

                convertView.setTag(holder);

                // Consumes every touch on the trophy strip, so the user cannot scroll it; only
                // ScrollToEndTask moves it.
                holder.trophyScroll.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                // A new row starts with its sub-game parts hidden; the status branch further down
                // shows them when needed.
                setRowVisibility(holder, View.GONE, getRemainingTime(position));
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());

                // Atlas labels start at "0". setRowVisibility treats an end-time text still equal
                // to "0" as not yet set.
                holder.people.setAtlas("0", R.drawable.new_battle_hall_number_people,
                        (int) getResources().getDimension(R.dimen.new_battle_hall_people_info_width),
                        (int) getResources().getDimension(R.dimen.new_battle_hall_people_info_height),
                        '0');

                holder.endTime.setAtlasWithSpecialChar("0", R.drawable.battle_number_rank_time,
                        (int) getResources().getDimension(R.dimen.new_battle_hall_game_time_info_width),
                        (int) getResources().getDimension(R.dimen.new_battle_hall_game_time_info_height),
                        '/',
                        (int) getResources().getDimension(R.dimen.new_battle_hall_game_time_info_sign_width));
                // Only some info layouts contain these views. The fields are non-null only when
                // bindOptionalViews found them, which is why they are null-checked here.
                if (holder.blindText != null) {
                    holder.blindText.setAtlasWithSpecialChar("0", R.drawable.new_battle_hall_number_blind,
                            (int) getResources().getDimension(R.dimen.new_battle_hall_blinds_info_width),
                            (int) getResources().getDimension(R.dimen.new_battle_hall_blinds_info_height),
                            '.',
                            (int) getResources().getDimension(R.dimen.new_battle_hall_blinds_info_sign_width));
                }
                if (holder.minBetText != null) {
                    holder.minBetText.setAtlasWithSpecialChar("0", R.drawable.new_battle_hall_number_blind,
                            (int) getResources().getDimension(R.dimen.new_battle_hall_blinds_info_width),
                            (int) getResources().getDimension(R.dimen.new_battle_hall_blinds_info_height),
                            '.',
                            (int) getResources().getDimension(R.dimen.new_battle_hall_blinds_info_sign_width));
                }
                if (holder.maxBetText != null) {
                    holder.maxBetText.setAtlasWithSpecialChar("0", R.drawable.new_battle_hall_number_blind,
                            (int) getResources().getDimension(R.dimen.new_battle_hall_blinds_info_width),
                            (int) getResources().getDimension(R.dimen.new_battle_hall_blinds_info_height),
                            '.',
                            (int) getResources().getDimension(R.dimen.new_battle_hall_blinds_info_sign_width));
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // detach countdowns from rows that are no longer visible
            int firstVisiblePosition = gameListView.getFirstVisiblePosition() - gameListView.getHeaderViewsCount();
            int lastVisiblePosition = gameListView.getLastVisiblePosition() - gameListView.getHeaderViewsCount();
            // Every item outside the visible range loses its label, because that row's view may
            // now show another item. The current item gets its label back in the sub-game branch
            // below.
            for (int i = 0; i < items.size(); i++) {
                if ((i < firstVisiblePosition || i > lastVisiblePosition) && items.get(i).countdownTimer != null) {
                    items.get(i).countdownTimer.setTextView(null);
                }
            }

            // Fills the row text per gameId. Amounts go through getBetString, and blinds are
            // joined as small/big; for example, 500 and 1000 give "500/1:" after convertKToColon.
            switch (items.get(position).gameId) {
                case 1009: {
                    String smallBlinds = getBetString(items.get(position).smallBlinds, items.get(position).currencyType, items.get(position).gameId);
                    String bigBlinds = getBetString(items.get(position).bigBlinds, items.get(position).currencyType, items.get(position).gameId);
                    holder.blindText.setText(convertKToColon(smallBlinds) + "/" + convertKToColon(bigBlinds));
                    // When the maximum and minimum carry points are equal, one value is shown.
                    // Otherwise a label is shown with a formatted range of both values.
                    if (items.get(position).entryPoint == items.get(position).minEntryPoint) {
                        holder.carryPointText.setText(getString(takePointTextResourceId, getBetString(items.get(position).entryPoint, items.get(position).currencyType, items.get(position).gameId)));
                    } else {
                        String carryPointText = getString(R.string.battleMenu_take_point_value_with_texas_poker_text, getBetString(items.get(position).entryPoint, items.get(position).currencyType, items.get(position).gameId), getBetString(items.get(position).minEntryPoint, items.get(position).currencyType, items.get(position).gameId));
                        holder.carryPointText.setText(getString(R.string.battleMenu_take_point_with_texas_poker_text));
                        holder.carryPointValueText.setText(carryPointText);
                    }
                    holder.serviceChargeText.setText(getString(R.string.battleMenu_fee_text, items.get(position).fee + "%"));
                    break;
                }
                case 1013: {
                    String smallBlinds = getBetString(items.get(position).smallBlinds, items.get(position).currencyType, items.get(position).gameId);
                    String bigBlinds = getBetString(items.get(position).bigBlinds, items.get(position).currencyType, items.get(position).gameId);
                    holder.blindText.setText(convertKToColon(smallBlinds) + "/" + convertKToColon(bigBlinds));
                    holder.carryPointText.setText(getString(takePointTextResourceId, getBetString(items.get(position).entryPoint, items.get(position).currencyType, items.get(position).gameId)));
                    holder.serviceChargeText.setText(getString(R.string.battleMenu_fee_text, items.get(position).fee + "%"));
                    holder.thinkTimeText.setText(getString(R.string.battleMenu_time_text, String.valueOf(items.get(position).thinkTime)));
                    break;
                }
                case 1193:
                case 1202: {
                    String smallBlinds = getBetString(items.get(position).smallBlinds, items.get(position).currencyType, items.get(position).gameId);
                    String bigBlinds = getBetString(items.get(position).bigBlinds, items.get(position).currencyType, items.get(position).gameId);
                    holder.antesText.setText(smallBlinds + "/" + bigBlinds);
                    // A zero fee hides the fee row. Any other fee is shown as a percent, so 5
                    // gives "5%".
                    if (items.get(position).fee == 0) {
                        holder.feeLayout.setVisibility(View.GONE);
                    } else {
                        holder.feeLayout.setVisibility(View.VISIBLE);
                        holder.feeText.setText(items.get(position).fee + "%");
                    }
                    holder.minCarryPointText.setText(getBetString(items.get(position).entryPoint, items.get(position).currencyType, items.get(position).gameId));
                    break;
                }
                case 1210: {
                    String antes = getBetString(items.get(position).smallBlinds, items.get(position).currencyType, items.get(position).gameId);
                    // Only the first amount is shown for 1210, followed by a slash.
                    holder.blindText.setText(convertKToColon(antes) + "/");
                    holder.carryPointText.setText(getString(takePointTextResourceId, getBetString(items.get(position).entryPoint, items.get(position).currencyType, items.get(position).gameId)));
                    holder.serviceChargeText.setText(getString(R.string.battleMenu_fee_text, items.get(position).fee + "%"));
                    break;
                }
                case 1232: {
                    String smallBlinds = getBetString(items.get(position).smallBlinds, items.get(position).currencyType, items.get(position).gameId);
                    String bigBlinds = getBetString(items.get(position).bigBlinds, items.get(position).currencyType, items.get(position).gameId);

                    holder.antesText.setText(smallBlinds + "/" + bigBlinds);
                    holder.carryPointText.setText(getString(takePointTextResourceId, getBetString(items.get(position).entryPoint, items.get(position).currencyType, items.get(position).gameId)));
                    break;
                }
                case 1234: {
                    // Game 1234 applies its own atlas image on every bind, replacing the shared
                    // one set when the row was created.
                    holder.minBetText.setAtlasWithSpecialChar("0", R.drawable.number_charge_superbull,
                            (int) getResources().getDimension(R.dimen.new_battle_hall_super_bull_info_width),
                            (int) getResources().getDimension(R.dimen.new_battle_hall_super_bull_info_height),
                            '.',
                            (int) getResources().getDimension(R.dimen.new_battle_hall_super_bull_info_sign_width));
                    holder.maxBetText.setAtlasWithSpecialChar("0", R.drawable.number_charge_superbull,
                            (int) getResources().getDimension(R.dimen.new_battle_hall_super_bull_info_width),
                            (int) getResources().getDimension(R.dimen.new_battle_hall_super_bull_info_height),
                            '.',
                            (int) getResources().getDimension(R.dimen.new_battle_hall_super_bull_info_sign_width));
                    String smallBlinds = getBetString(items.get(position).smallBlinds, items.get(position).currencyType, items.get(position).gameId);
                    String bigBlinds = getBetString(items.get(position).bigBlinds, items.get(position).currencyType, items.get(position).gameId);

                    holder.minBetText.setText(convertKToColon(smallBlinds));
                    holder.maxBetText.setText(convertKToColon(bigBlinds));
                    break;
                }
                default:
                    break;
            }
            holder.people.setText(String.valueOf(items.get(position).onlineCount));
            holder.background.setBackgroundResource(items.get(position).backgroundRes);
            holder.ratio.setBackgroundResource(items.get(position).rankIconRes);
            // The rank marker shows when the menu entry has a positive gameRankFlag. When the menu
            // has no entry for the room, the marker is left unchanged.
            GameMenuItem menuItem = GameMenuManager.getInstance().getItem(items.get(position).gameId, items.get(position).groupId);
            if (menuItem != null) {
                holder.rankActive.setVisibility((menuItem.gameRankFlag > 0) ? View.VISIBLE : View.GONE);
            }

            // Status 3 is an open room: its overlays are cleared, and the background gets press
            // feedback and a click that calls joinGame. Any other status shows the maintenance
            // overlays and removes both listeners.
            if (items.get(position).status == 3) {
                holder.maintainAngle.setVisibility(View.GONE);
                // Open rooms flagged as test games show an extra marker; gameEnableCallback leaves
                // such rooms open only when free entry is on.
                if (GameFlagHelper.isTestGame(items.get(position).flag)) {
                    holder.qaMaintainAngle.setVisibility(View.VISIBLE);
                } else {
                    holder.qaMaintainAngle.setVisibility(View.GONE);
                }

                holder.openingAngle.setVisibility(View.GONE);
                holder.maintainBackground.setVisibility(View.GONE);
                holder.ratioMaintain.setVisibility(View.GONE);
                // Returns false so the click listener still gets the tap after the zoom animation
                // starts.
                holder.background.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                holder.rootLayout.startAnimation(zoomOutAnimation);
                                break;
                            }
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP: {
                                holder.rootLayout.startAnimation(zoomInAnimation);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        return false;
                    }
                });

                // A new listener is created on every bind and captures this position, so a
                // recycled view always opens the item it currently shows.
                holder.background.setOnClickListener(new ItemClickListener(position));
                // subGameState 1 shows the bonus, trophy and end time, and points the item's
                // countdown at this row's end-time label.
                if (items.get(position).subGameState == 1) {
                    long remainingTime = getRemainingTime(position);
                    setRowVisibility(holder, View.VISIBLE, remainingTime);
                    if (items.get(position).countdownTimer != null) {
                        items.get(position).countdownTimer.setTextView(holder.endTime);
                    }

                    holder.bonusText.setText(getString(R.string.battleMenu_bouns_text) + items.get(position).bonusText);
                    // Posted so the scroll runs after layout, when the trophy strip has its width.
                    holder.trophyScroll.post(new ScrollToEndTask(holder));
                } else {
                    setRowVisibility(holder, View.GONE, getRemainingTime(position));
                    holder.bonusText.setText("");
                }
                // A row with an opening notice shows its hours text; when the text is empty, the
                // label becomes invisible but keeps its space.
                if (items.get(position).hasOpeningNotice) {
                    if (items.get(position).openingText == null || items.get(position).openingText.length() == 0) {
                        holder.openingHoursText.setVisibility(View.INVISIBLE);
                    } else {
                        holder.openingHoursText.setVisibility(View.VISIBLE);
                        holder.openingHoursText.setText(getString(R.string.battleMenu_opening_text, items.get(position).openingText));
                    }
                    // outside the opening hours the row is shown as closed
                    if (!items.get(position).isOpen) {
                        holder.maintainAngle.setVisibility(View.GONE);
                        holder.qaMaintainAngle.setVisibility(View.GONE);
                        holder.openingAngle.setVisibility(View.VISIBLE);
                        holder.maintainBackground.setVisibility(View.VISIBLE);
                        holder.ratioMaintain.setVisibility(View.VISIBLE);
                        holder.background.setOnClickListener(null);
                        holder.background.setOnTouchListener(null);
                        setRowVisibility(holder, View.GONE, getRemainingTime(position));
                        holder.bonusText.setText("");
                    }
                }
            } else {
                holder.openingHoursText.setVisibility(View.INVISIBLE);
                holder.subGameAngle.setVisibility(View.GONE);
                holder.openingAngle.setVisibility(View.GONE);
                holder.qaMaintainAngle.setVisibility(View.GONE);
                holder.maintainAngle.setVisibility(View.VISIBLE);
                holder.maintainBackground.setVisibility(View.VISIBLE);
                holder.ratioMaintain.setVisibility(View.VISIBLE);
                holder.background.setOnClickListener(null);
                holder.background.setOnTouchListener(null);
                setRowVisibility(holder, View.GONE, getRemainingTime(position));
                holder.bonusText.setText("");
            }

            // Rooms missing from the game menu are hidden by collapsing the row's content, but the
            // row is still counted by getCount.
            if (!items.get(position).hasSubGame) {
                holder.rootLayout.setVisibility(View.GONE);
            } else {
                holder.rootLayout.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Remaining milliseconds to the item's endTimeText, or 0 when that text is empty.
         */
        private long getRemainingTime(int position) {
            return parseTimeToMillis(items.get(position).endTimeText);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions are used as ids. hasStableIds is not overridden, so the list does not rely
            // on these ids staying the same.
            return position;
        }

        /**
         * Holds the adapter position given at bind time and passes it to joinGame, which uses it
         * as an index into both hallItems and groupIdList.
         */
        private class ItemClickListener implements View.OnClickListener {
            private int position;

            ItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                joinGame(position);
            }
        }

        /**
         * Scrolls the trophy strip to its right end once the row has been laid out.
         */
        private class ScrollToEndTask implements Runnable {
            private ViewHolder holder;

            public ScrollToEndTask(ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void run() {
                holder.trophyScroll.fullScroll(View.FOCUS_RIGHT);
            }
        }
    }

    /**
     * Handles game info for a sub-game reward broadcast. On code 1 with a non-empty list, it fills
     * rankPopup from the broadcast's extras and the first entry's message, then starts the popup's
     * countdown. Missing extras default to game 0, rank 1, reward 0 and point type 2.
     */
    private class SmallGameInfoHandler implements GameInfoRequest.GameInfoCallback {

        private Intent intent;

        SmallGameInfoHandler(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onSuccess(int errorCode, String message, List<MobileGameInfo.GameInfoData> gameInfoList, int groupId, int secondaryId) {
            if (errorCode != 1 || gameInfoList == null || gameInfoList.isEmpty()) {
                return;
            }
            String message0 = gameInfoList.get(0).message;
            rankPopup.setResult(
                    intent.getIntExtra("game_id", 0),
                    intent.getIntExtra("rank", 1),
                    intent.getIntExtra("reward", 0),
                    intent.getIntExtra("point_type", 2),
                    message0
            );
            rankPopup.startCountdown();
        }

        @Override
        public void onError(String errorMessage) {
            Logger.error("GetSmallGameInfoRequest response Error:\n" + errorMessage);
        }
    }

    /**
     * Reacts to user-state pushes only for this hall's game. It always requests fresh game info.
     * When the room's subGameState actually changes, it stores the new activity id and state,
     * redraws, and broadcasts SUB_GAME_START or SUB_GAME_END.
     */
    private UserStateObserver.UserStateListener userStateCallback = new UserStateObserver.UserStateListener() {

        @Override
        public void onUserStateChanged(int activityId, int subGameFlag, int gameId, int groupId) {
            if (BattleNewHallActivity.this.gameId == gameId) {
                requestGameState(activityId, gameId, groupId);
                // update list item state
                int index = findItemIndex(gameId, groupId);
                if (index < hallItems.size() && index >= 0 && hallItems.get(index).subGameState != subGameFlag) {
                    hallItems.get(index).activityId = activityId;
                    hallItems.get(index).subGameState = subGameFlag;

                    hallAdapter.notifyDataSetChanged();
                    // START is sent only when the changed room is the one last launched from this
                    // hall and its sub game has begun. Every other change, including another
                    // room's sub game starting, sends END.
                    if (lastGroupId == groupId && subGameFlag == 1) {
                        Intent broadcastIntent = new Intent("android.intent.action.SUB_GAME_START");
                        broadcastIntent.putExtra("ACTIVITY_ID", activityId);
                        broadcastIntent.putExtra("GAME_ID", gameId);
                        broadcastIntent.putExtra("GROUP_ID", groupId);
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent("android.intent.action.SUB_GAME_END");
                        broadcastIntent.putExtra("ACTIVITY_ID", activityId);
                        broadcastIntent.putExtra("GAME_ID", gameId);
                        broadcastIntent.putExtra("GROUP_ID", groupId);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
        }
    };

    /**
     * Listener for one room's state string, created in onAfterCreate for each menu entry of this
     * game. It works out the sub-game state from an activity id in the string, parses the room's
     * amounts in a layout that differs per gameId, marks the row loaded and may start direct
     * entry. It always ends by dismissing the progress that onAfterCreate showed.
     */
    private class GameStateHandler implements GameStateObserver.GameStateListener {
        private final int gameId;
        private final int groupId;

        GameStateHandler(int gameId, int groupId) {
            this.gameId = gameId;
            this.groupId = groupId;
        }

        @Override
        public void onStateChanged(String state) {
            int itemIndex = findItemIndex(gameId, groupId);
            // A null or empty state, or a room with no row, skips the parsing; the loaded mark and
            // the direct-entry check below still run.
            if (state != null && state.length() > 0 && itemIndex != -1) {
                String[] dzInfoStringArray;
                String[] zInfoStringArray;
                String[] specialInfoStringArray;
                String[] overallStringArray;
                int activityId;
                // The activity id sits in a different comma field for each game. Ids other than
                // 1009, 1013 and 1210 always get -1, which keeps them in normal state 2.
                switch (gameId) {
                    case 1009:
                        activityId = Integer.parseInt(state.split(",")[5]);
                        break;
                    case 1013:
                        activityId = Integer.parseInt(state.split(",")[4]);
                        break;
                    case 1210:
                        activityId = Integer.parseInt(state.split(",")[7]);
                        break;
                    default:
                        activityId = -1;
                        break;
                }

                // An activity id other than -1 means state 1 (sub game). The row changes, and game
                // info is requested, only when the state actually flips.
                if (hallItems.get(itemIndex).subGameState != ((activityId != -1) ? 1 : 2)) {
                    hallItems.get(itemIndex).subGameState = (activityId != -1) ? 1 : 2;
                    hallItems.get(itemIndex).activityId = activityId;
                    if (activityId != -1) {
                        requestGameState(activityId, gameId, groupId);
                    }
                }

                // the state string layout differs per game
                switch (gameId) {
                    // For 1009 the first comma field holds slash-separated amounts, read at slots
                    // 0, 1, 2, 3 and 5. For example, "10/20/400/200/0/5" gives blinds 10 and 20,
                    // entry 400, minimum entry 200 and fee 5. Fields 5 and 6 hold the activity id
                    // and currency type.
                    case 1009: {
                        dzInfoStringArray = state.split(",");
                        zInfoStringArray = dzInfoStringArray[0].split("/");

                        hallItems.get(itemIndex).smallBlinds = Integer.parseInt(zInfoStringArray[0]);
                        hallItems.get(itemIndex).bigBlinds = Integer.parseInt(zInfoStringArray[1]);
                        hallItems.get(itemIndex).entryPoint = Integer.parseInt(zInfoStringArray[2]);
                        hallItems.get(itemIndex).minEntryPoint = Integer.parseInt(zInfoStringArray[3]);
                        hallItems.get(itemIndex).fee = Integer.parseInt(zInfoStringArray[5]);
                        hallItems.get(itemIndex).activityId = Integer.parseInt(dzInfoStringArray[5]);
                        hallItems.get(itemIndex).currencyType = Integer.parseInt(dzInfoStringArray[6]);

                        // An eighth field, when present, is the opening notice as flag_text_open.
                        // For example, "1_10:00-22:00_0" means a notice with that text while the
                        // room is closed.
                        if (dzInfoStringArray.length >= 8) {
                            overallStringArray = dzInfoStringArray[7].split("_");
                            hallItems.get(itemIndex).hasOpeningNotice = Integer.parseInt(overallStringArray[0]) == 1;
                            hallItems.get(itemIndex).openingText = overallStringArray[1];
                            hallItems.get(itemIndex).isOpen = Integer.parseInt(overallStringArray[2]) == 1;
                        }
                        break;
                    }
                    // 1013 reads the think time from comma field 2, and blinds, entry and fee from
                    // slots 0 to 3 of field 0. The activity id and currency are in fields 4 and 5,
                    // and an optional seventh field is the opening notice.
                    case 1013: {
                        dzInfoStringArray = state.split(",");
                        zInfoStringArray = dzInfoStringArray[0].split("/");
                        hallItems.get(itemIndex).thinkTime = Integer.parseInt(dzInfoStringArray[2]);

                        hallItems.get(itemIndex).smallBlinds = Integer.parseInt(zInfoStringArray[0]);
                        hallItems.get(itemIndex).bigBlinds = Integer.parseInt(zInfoStringArray[1]);
                        hallItems.get(itemIndex).entryPoint = Integer.parseInt(zInfoStringArray[2]);
                        hallItems.get(itemIndex).fee = Integer.parseInt(zInfoStringArray[3]);
                        hallItems.get(itemIndex).activityId = Integer.parseInt(dzInfoStringArray[4]);
                        hallItems.get(itemIndex).currencyType = Integer.parseInt(dzInfoStringArray[5]);

                        if (dzInfoStringArray.length >= 7) {
                            overallStringArray = dzInfoStringArray[6].split("_");
                            hallItems.get(itemIndex).hasOpeningNotice = Integer.parseInt(overallStringArray[0]) == 1;
                            hallItems.get(itemIndex).openingText = overallStringArray[1];
                            hallItems.get(itemIndex).isOpen = Integer.parseInt(overallStringArray[2]) == 1;
                        }
                        break;
                    }
                    // A 1193 state is one slash-separated list; slots 0, 4 and 5 are not read.
                    case 1193: {
                        dzInfoStringArray = state.split("/");

                        hallItems.get(itemIndex).smallBlinds = Integer.parseInt(dzInfoStringArray[1]);
                        hallItems.get(itemIndex).bigBlinds = Integer.parseInt(dzInfoStringArray[2]);
                        hallItems.get(itemIndex).entryPoint = Integer.parseInt(dzInfoStringArray[3]);
                        hallItems.get(itemIndex).currencyType = Integer.parseInt(dzInfoStringArray[6]);
                        hallItems.get(itemIndex).fee = Integer.parseInt(dzInfoStringArray[7]);
                        break;
                    }
                    // 1202 puts the big blind first: slot 0 is the big blind, 1 the small blind, 2
                    // the fee and 3 the entry. The currency is the text before the first '|' in
                    // the second comma field.
                    case 1202: {
                        dzInfoStringArray = state.split(",");
                        zInfoStringArray = dzInfoStringArray[0].split("/");
                        specialInfoStringArray = dzInfoStringArray[1].split("/");

                        hallItems.get(itemIndex).smallBlinds = Integer.parseInt(zInfoStringArray[1]);
                        hallItems.get(itemIndex).bigBlinds = Integer.parseInt(zInfoStringArray[0]);
                        hallItems.get(itemIndex).entryPoint = Integer.parseInt(zInfoStringArray[3]);
                        hallItems.get(itemIndex).currencyType = Integer.parseInt(specialInfoStringArray[0].split("\\|")[0]);
                        hallItems.get(itemIndex).fee = Integer.parseInt(zInfoStringArray[2]);
                        break;
                    }
                    // 1210 has no big blind, and its opening notice in comma field 5 is always
                    // read rather than checked for first.
                    case 1210: {
                        dzInfoStringArray = state.split(",");
                        zInfoStringArray = dzInfoStringArray[0].split("/");

                        hallItems.get(itemIndex).smallBlinds = Integer.parseInt(zInfoStringArray[0]);
                        hallItems.get(itemIndex).entryPoint = Integer.parseInt(zInfoStringArray[1]);
                        hallItems.get(itemIndex).fee = Integer.parseInt(zInfoStringArray[4]);
                        hallItems.get(itemIndex).currencyType = Integer.parseInt(dzInfoStringArray[6]);
                        overallStringArray = dzInfoStringArray[5].split("_");
                        hallItems.get(itemIndex).hasOpeningNotice = Integer.parseInt(overallStringArray[0]) == 1;
                        hallItems.get(itemIndex).openingText = overallStringArray[1];
                        hallItems.get(itemIndex).isOpen = Integer.parseInt(overallStringArray[2]) == 1;
                        break;
                    }
                    // 1232 reads its amounts from slots 3 to 6 of one slash-separated list and
                    // always has its fee set to 0.
                    case 1232: {
                        dzInfoStringArray = state.split("/");

                        hallItems.get(itemIndex).smallBlinds = Integer.parseInt(dzInfoStringArray[3]);
                        hallItems.get(itemIndex).bigBlinds = Integer.parseInt(dzInfoStringArray[4]);
                        hallItems.get(itemIndex).entryPoint = Integer.parseInt(dzInfoStringArray[5]);
                        hallItems.get(itemIndex).currencyType = Integer.parseInt(dzInfoStringArray[6]);
                        hallItems.get(itemIndex).fee = 0;
                        break;
                    }
                    // 1234 uses the 1202 order for blinds and fee, with the entry moved to slot 4
                    // and a bet limit in slot 3.
                    case 1234: {
                        dzInfoStringArray = state.split(",");
                        zInfoStringArray = dzInfoStringArray[0].split("/");
                        specialInfoStringArray = dzInfoStringArray[1].split("/");

                        hallItems.get(itemIndex).smallBlinds = Integer.parseInt(zInfoStringArray[1]);
                        hallItems.get(itemIndex).bigBlinds = Integer.parseInt(zInfoStringArray[0]);
                        hallItems.get(itemIndex).entryPoint = Integer.parseInt(zInfoStringArray[4]);
                        hallItems.get(itemIndex).currencyType = Integer.parseInt(specialInfoStringArray[0].split("\\|")[0]);
                        hallItems.get(itemIndex).fee = Integer.parseInt(zInfoStringArray[2]);
                        hallItems.get(itemIndex).betLimit = Integer.parseInt(zInfoStringArray[3]);
                        break;
                    }
                    default: {
                        break;
                    }
                }

                hallAdapter.notifyDataSetChanged();
            }
            // The row is marked loaded even when the state was empty, so direct entry does not
            // wait on a room that reports nothing.
            if (itemIndex != -1) {
                hallItems.get(itemIndex).dataLoaded = true;
            }

            // Direct entry needs the target room from the extras, a pending userIndex and an open
            // room. enterGameDirectly resets userIndex, so this fires only once per target.
            if (gameId == BattleNewHallActivity.this.gameId && groupId == BattleNewHallActivity.this.groupId && userIndex != -1 && itemIndex != -1 && hallItems.get(itemIndex).status == 3) {
                enterGameDirectly();
            }
            dismissProgress();
        }
    }

    /**
     * Applies open or closed status pushes. Rows of this game with a status other than 3 become
     * closed. Open ones are matched against the menu's main and sub lists, where a test-flagged
     * room stays closed unless free entry is on. A matching target room whose state has loaded
     * starts direct entry.
     */
    private GameEnableObserver.Listener gameEnableCallback = new GameEnableObserver.Listener() {

        @Override
        public void onGameEnableChanged(List<GameEnable.Data> dataList) {
            for (GameEnable.Data data : dataList) {
                int index = findItemIndex(data.GameID, data.GroupID);
                // check if this game item has been built
                if (data.GameID == gameId && index != -1) {
                    // A status other than 3 closes the row and skips the menu lookup for that
                    // entry.
                    if (data.StatusID != 3) {
                        hallItems.get(index).status = 1;
                        continue;
                    }
                    List<GameInfo> gameInfoList = GameMenuManager.getInstance().getMainGames();
                    List<GameInfo> subGameList = GameMenuManager.getInstance().getSubGames();
                    for (GameInfo gameInfo : gameInfoList) {
                        if (gameInfo.gameId == gameId && gameInfo.groupId == data.GroupID) {
                            // a flagged room stays closed unless free entry is on
                            hallItems.get(index).flag = gameInfo.gameFlag;
                            if (GameFlagHelper.isTestGame(hallItems.get(index).flag) && !ModelHelper.getBoolean(GlobalModel.GameFields.freeEntry)) {
                                hallItems.get(index).status = 1;
                            } else {
                                hallItems.get(index).status = 3;
                            }
                            if (gameInfo.gameId == gameId && gameInfo.groupId == groupId && userIndex != -1 && hallItems.get(index).dataLoaded) {
                                enterGameDirectly();
                            }
                        }
                    }
                    for (GameInfo gameInfo : subGameList) {
                        if (gameInfo.gameId == gameId && gameInfo.groupId == data.GroupID) {
                            hallItems.get(index).flag = gameInfo.gameFlag;
                            if (GameFlagHelper.isTestGame(hallItems.get(index).flag) && !ModelHelper.getBoolean(GlobalModel.GameFields.freeEntry)) {
                                hallItems.get(index).status = 1;
                            } else {
                                hallItems.get(index).status = 3;
                            }
                            if (gameInfo.gameId == gameId && gameInfo.groupId == groupId && userIndex != -1 && hallItems.get(index).dataLoaded) {
                                enterGameDirectly();
                            }
                        }
                    }
                }
            }

            // The redraw is posted to handler11, so it runs on the looper of the thread that
            // created the activity rather than on the observer's calling thread.
            handler11.post(refreshRunnable);
        }
    };

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            hallAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Starts joining the row at position. Rooms that need the limit check go through LaunchRouter
     * under a progress dialog: result 0 shows the mobile-bind dialog, 1 shows the point-limit
     * dialog with NewbieConfig's limit, and any other value logs a seat event and continues to
     * checkGameAuth. Exempt rooms go straight to the log and checkGameAuth.
     */
    private void joinGame(final int position) {
        // rooms other than group 4 of these games and group 22 need the one-to-one limit check first
        if ((gameId != 1009 && gameId != 1013 && gameId != 1202 && gameId != 1210 && gameId != 1234 || groupIdList[position] != 4) && groupIdList[position] != 22) {
            showProgress(getString(R.string.progress_message_connecting));
            new LaunchRouter(new LaunchRouter.RouteCallback() {
                @Override
                public void onResult(int result) {
                    dismissProgress();
                    if (result != 0) {
                        if (result != 1) {
                            FirebaseAnalyticsHelper.logGameEvent(getPageTag(), gameId, hallItems.get(position).groupId, "Game_Seat");
                            checkGameAuth(position);
                        } else {
                            showMessageDialog(getString(R.string.one_to_one_game_point_limit,
                                    Integer.valueOf(NewbieConfig.getPointLimit())), null, DialogType.ONE_TO_ONE_LIMIT);
                        }
                    } else {
                        showMessageDialog(getString(R.string.one_to_one_game_mobile_limit,
                                Integer.valueOf(NewbieConfig.getPointLimit())), null, DialogType.MOBILE_BIND);
                    }
                }
            });
        } else {
            FirebaseAnalyticsHelper.logGameEvent(getPageTag(), gameId, hallItems.get(position).groupId, "Game_Seat");
            checkGameAuth(position);
        }
    }

    /**
     * Asks the server whether the user may enter the room's group, keeping progress up until the
     * answer arrives. Code 1 continues to tryEnterGame; any other code, or a request error, shows
     * the message in a single-button dialog.
     */
    private void checkGameAuth(final int position) {
        showProgress(getString(R.string.progress_message_connecting));
        CheckGameAuthRequest checkGameAuthRequest = new CheckGameAuthRequest(gameAuthListener = new CheckGameAuthRequest.CheckGameAuthListener() {
            @Override
            public void onError(String errorMessage) {
                Logger.report("BattleGameLog", "CheckGameAuth request error:\n" + errorMessage);
                dismissProgress();
                showMessageDialog(errorMessage, null, DialogType.MESSAGE);
            }

            @Override
            public void onSuccess(CheckGameAuthData.CheckGameAuthResult results) {
                dismissProgress();
                if (results.code == 1) {
                    tryEnterGame(position);
                } else {
                    showMessageDialog(results.message, null, DialogType.MESSAGE);
                }
            }
        });
        checkGameAuthRequest.setParameter(gameId, hallItems.get(position).groupId);
        checkGameAuthRequest.send();
    }

    /**
     * Every game except 1210 and 1232 has its amounts scaled by applyRatio.
     */
    private Boolean isScaledGame(int gameId) {
        if (gameId != 1210 && gameId != 1232) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Currency type 14 divides the amount by 100, so 5000 becomes 50.0; any other type keeps the
     * amount unchanged.
     */
    private double applyRatio(double amount, int ratioActive) {
        return ratioActive == 14 ? amount / 100.0 : amount;
    }

    /**
     * Runs the last checks before launching. It stops if a game activity is already alive, if
     * group 8 is picked below VIP level 4, or if the balance is under the entry cost, in which
     * case a recharge check starts instead. The entry cost uses the same scaling as the row text:
     * entry 5000 with currency 14 in a scaled game needs a balance of 50. Launching also requires
     * an open room or free entry.
     */
    private void tryEnterGame(final int position) {
        if (GameActivity.getGameActivity() != null) {
            Logger.report("BattleNewHallActivity", "GameActivity is running. @" + GameActivity.getGameActivity().toString());
            return;
        }

        if (hallItems.get(position).groupId == 8 && ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL) < 4) {
            showMessageDialog(getString(R.string.battleMenu_for_platinum), "", DialogType.MESSAGE);
            return;
        }

        double entryPoint = hallItems.get(position).entryPoint;
        if (isScaledGame(hallItems.get(position).gameId)) {
            entryPoint = applyRatio(hallItems.get(position).entryPoint, hallItems.get(position).currencyType);
        }

        if (ModelHelper.getDouble(GlobalModel.MemberFields.balance) < entryPoint) {
            new CheckRechargeRequest(rechargeCallback).send();
            return;
        }

        if (hallItems.get(position).status == 3 || ModelHelper.getBoolean(GlobalModel.GameFields.freeEntry)) {
            // Remembered so userStateCallback can tell the launched room's sub game starting from
            // any other room's.
            lastGroupId = hallItems.get(position).groupId;
            Intent intent = new Intent(BattleNewHallActivity.this, LoadingActivity.class);
            intent.putExtra("game_id", gameId);
            intent.putExtra("group_id", hallItems.get(position).groupId);
            intent.putExtra("join_type", GameActivity.JoinType.NORMAL.ordinal());
            intent.putExtra("seat_number", -1);
            intent.putExtra("big_blinds", hallItems.get(position).bigBlinds);
            intent.putExtra("small_blinds", hallItems.get(position).smallBlinds);
            intent.putExtra("fee", hallItems.get(position).fee);
            intent.putExtra("entry_point", hallItems.get(position).entryPoint);
            intent.putExtra("activity_id", hallItems.get(position).activityId);
            intent.putExtra("screen_orientation", screenOrientation);
            intent.putExtra("page_index", 8);
            // Stops game info requests while the game runs; onResumed turns them back on.
            requestsEnabled = false;
            startActivity(intent);
        }
    }

    /**
     * Launches the target room from the extras (gameId, groupId, userIndex) without a tap, passing
     * the row's amounts. The room must have a row, because findItemIndex's result is used directly
     * as an index. userIndex is reset afterwards, so repeated callbacks do not launch twice.
     */
    private void enterGameDirectly() {
        Intent intent = new Intent(this, LoadingActivity.class);
        intent.putExtra("game_id", gameId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("join_type", GameActivity.JoinType.NORMAL.ordinal());
        intent.putExtra("user_index", userIndex);
        intent.putExtra("seat_number", -1);
        intent.putExtra("page_index", 8);
        int itemIndex = findItemIndex(gameId, groupId);
        intent.putExtra("big_blinds", hallItems.get(itemIndex).bigBlinds);
        intent.putExtra("small_blinds", hallItems.get(itemIndex).smallBlinds);
        intent.putExtra("fee", hallItems.get(itemIndex).fee);
        intent.putExtra("entry_point", hallItems.get(itemIndex).entryPoint);
        intent.putExtra("activity_id", hallItems.get(itemIndex).activityId);
        startActivity(intent);
        userIndex = -1;
        lastGroupId = groupId;
    }

    /**
     * Requests the bonus and end time for a sub game. Nothing is sent while requestsEnabled is
     * false, that is, before the first resume or after a launch.
     */
    private void requestGameState(int activityId, int gameId, int groupId) {
        if (requestsEnabled) {
            GameInfoRequest gameStateRequest = new GameInfoRequest(gameInfoCallback);
            gameStateRequest.setParameter(activityId, gameId, groupId);
            gameStateRequest.send();
        }
    }

    /**
     * On code 1, stores the first entry's bonus and end time on the row for the response's
     * groupId, with the bonus formatted using grouping (1234567 becomes "1,234,567"). A positive
     * remaining time replaces the row's countdown with a new one that ticks every second, after
     * cancelling the old one so it stops writing the label.
     */
    private GameInfoRequest.GameInfoCallback gameInfoCallback = new GameInfoRequest.GameInfoCallback() {

        @Override
        public void onSuccess(int errorCode, String message, List<MobileGameInfo.GameInfoData> gameInfoList, int groupId, int secondaryId) {
            if (errorCode == 1 && gameInfoList != null) {
                int itemIndex = findItemIndex(gameId, groupId);
                hallItems.get(itemIndex).bonusText = new DecimalFormat(",###").format(gameInfoList.get(0).bonusAmount);
                hallItems.get(itemIndex).endTimeText = gameInfoList.get(0).endTime;

                long endTime = hallAdapter.parseTimeToMillis(hallItems.get(itemIndex).endTimeText);
                if (endTime > 0) {
                    if (hallItems.get(itemIndex).countdownTimer != null) {
                        hallItems.get(itemIndex).countdownTimer.cancel();
                    }
                    hallItems.get(itemIndex).countdownTimer = new CountdownTimer(endTime, 1000L);
                    hallItems.get(itemIndex).countdownTimer.start();
                }

                hallAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(String errorMessage) {
            Logger.error("GetSmallGameInfoRequest response Error:\n" + errorMessage);
        }
    };

    /**
     * Collects every ad image, prefixed with WebsiteFacade.getUrl(2), and its link from the lists
     * that have items, keeping the zone id of the last such list. With at least one image, it
     * starts AdImgBattleHallManager and shows the ad area if the listener is added, except for
     * game 1232.
     */
    private GetADByPointRequest.GetADByPointListener adRequestCallback = new GetADByPointRequest.GetADByPointListener() {

        @Override
        public void onSuccess(int errorCode, String message, List<ADByPointData.ADByPointItem> adPointList) {
            if (errorCode == 1 && adPointList != null) {
                ArrayList<String> imageUrls = new ArrayList<>();
                ArrayList<String> linkUrls = new ArrayList<>();
                int zoneId = 0;
                for (ADByPointData.ADByPointItem item : adPointList) {
                    List<ADByPointData.AdItem> adItems = item.adItems;
                    if (adItems != null && adItems.size() > 0) {
                        zoneId = item.zoneId;
                        for (int i = 0; i < item.adItems.size(); i++) {
                            ADByPointData.AdItem adItem = item.adItems.get(i);
                            imageUrls.add(WebsiteFacade.getInstance().getUrl(2) + adItem.path);
                            linkUrls.add(adItem.link);
                        }
                        // the activity has already been cleaned up
                        if (!isResumed) {
                            return;
                        }
                    }
                }
                if (imageUrls.isEmpty()) {
                    return;
                }
                AdImgBattleHallManager.init(BattleNewHallActivity.this, zoneId, imageUrls, linkUrls);
                if (AdImgBattleHallManager.addListener(adCallback) && adImage != null && gameId != 1232) {
                    adVisible = true;
                    updateAdVisibility();
                }
            }
        }

        @Override
        public void onError(String errorMessage) {
            Logger.error("GetADByPoint response Error:\n" + errorMessage);
        }
    };

    /**
     * Loads each new ad image into adImage, scaled to the ad dimensions, and stores its link for
     * the tap handler.
     */
    private AdImgBattleHallManager.BattleHallAdListener adCallback = new AdImgBattleHallManager.BattleHallAdListener() {

        @Override
        public void onAdChanged(String imageUrl, String adUrlString) {
            int scaleWidth = (int) getResources().getDimension(R.dimen.game_menu_ad_width);
            int scaleHeight = (int) getResources().getDimension(R.dimen.game_menu_ad_height);
            ImageLoader.loadImage(imageUrl, adImage, scaleWidth, scaleHeight, 0, 0);
            adUrl = adUrlString;
        }
    };

    /**
     * Stores the recharge status, title and message in the model. A non-empty bustUrl opens the
     * bust web dialog, at most once until it reports dismissal. Otherwise the bank tab opens on
     * its top-up page without finishing this activity.
     */
    private CheckRechargeRequest.RechargeCallback rechargeCallback = new CheckRechargeRequest.RechargeCallback() {

        @Override
        public void onSuccess(int recharge, String message, String title, String detailMessage, String extra, String bustUrl) {
            ModelHelper.setInt(GlobalModel.GameFields.RECHARGE_STATUS, recharge);
            ModelHelper.setString(GlobalModel.GameFields.RECHARGE_TITLE, title);
            ModelHelper.setString(GlobalModel.GameFields.RECHARGE_MESSAGE, detailMessage);
            if (!bustUrl.isEmpty()) {
                if (!bustDialogShown) {
                    bustDialogShown = true;
                    bustDialog = new BustWebviewDialog(bustUrl);
                    bustDialog.setDismissListener(bustDismissListener);
                    showBustWebviewDialog();
                }
            } else {
                Intent rechargeIntent = new Intent(BattleNewHallActivity.this, NewMainActivity.class);
                rechargeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                rechargeIntent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                rechargeIntent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                startActivity(rechargeIntent);
            }
        }

        @Override
        public void onError(String errorMessage) {
            Logger.error("CheckRechargeRequest response Error:\n" + errorMessage);
        }
    };


    /**
     * Removes the dialog if it is already added, then shows it again. An IllegalStateException
     * about acting after onSaveInstanceState is ignored, so the dialog is simply not shown then;
     * any other IllegalStateException is rethrown.
     */
    public void showBustWebviewDialog() {
        String tag = BustWebviewDialog.class.getSimpleName();
        if (bustDialog.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(bustDialog).commit();
        }
        try {
            bustDialog.show(getSupportFragmentManager(), tag);
        } catch (IllegalStateException e) {
            if (!e.getMessage().contains("Can not perform this action after onSaveInstanceState")) {
                throw e;
            }
        }
    }

    /**
     * The dialog reports whether it is shown; false lets the next recharge response open it again.
     */
    private BustWebviewDialog.DismissListener bustDismissListener = new BustWebviewDialog.DismissListener() {

        @Override
        public void onResult(boolean shown) {
            bustDialogShown = shown;
        }
    };

    /**
     * Polls float-button info for this game and group every 30 seconds. It stops itself once the
     * activity is finishing, and removeFloatButton also removes it.
     */
    public Runnable floatButtonTask = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                floatButtonHandler.removeCallbacks(floatButtonTask);
                return;
            }
            GetFloatButtonInfoRequest request = new GetFloatButtonInfoRequest(floatButtonCallback);
            request.setParameter(String.valueOf(gameId), String.valueOf(groupId));
            request.send();
            floatButtonHandler.postDelayed(floatButtonTask, 30000L);
        }
    };

    /**
     * Creates, updates or removes the floating button from poll results. Each callback switches to
     * the UI thread with runOnUiThread before touching the button.
     */
    private GetFloatButtonInfoRequest.FloatButtonInfoListener floatButtonCallback = new GetFloatButtonInfoRequest.FloatButtonInfoListener() {
        private void dismissAfterError() {
            floatButton.remove();
            floatButton = null;
        }

        // Builds the button on first use, sized per game by FloatButtonSizes; otherwise it only
        // updates the items. Both paths then show it.
        private void showFloatButton(FloatButtonInfoParser.FloatButtonData info) {
            if (floatButton == null) {
                Pair<Integer, Integer> pair = FloatButtonSizes.getSize(gameId, 0);
                floatButton = new GameFloatButton.FloatButtonBuilder().setGameId(gameId).setItems(info.buttons)
                        .setSize(pair.first, pair.second).build(BattleNewHallActivity.this);
                floatButton.setListener(floatButtonListener);
            } else {
                floatButton.updateItems(info.buttons);
            }
            floatButton.show();
        }

        private void dismissWhenEmpty() {
            floatButton.remove();
            floatButton = null;
        }

        @Override
        public void onError(String errorMessage) {
            // An error removes a button that is on screen and leaves nothing to do when there is
            // none.
            if (floatButton != null) {
                runOnUiThread(() -> dismissAfterError());
            }
        }

        @Override
        public void onResult(FloatButtonInfoParser.FloatButtonData info) {
            // Code 1 with buttons shows the button only after Glide has loaded the first button's
            // image. Any other result removes a button that is on screen.
            if (info.resultCode == 1 && !info.buttons.isEmpty()) {
                loadImageThen(info.buttons.get(0).imageUrl, () -> showOnUiThread(info));
            } else if (floatButton != null) {
                runOnUiThread(() -> dismissWhenEmpty());
            }
        }

        private void showOnUiThread(FloatButtonInfoParser.FloatButtonData info) {
            runOnUiThread(() -> showFloatButton(info));
        }
    };

    /**
     * Tapping the button opens NewMainActivity's game tab for the game and group in GameSelection,
     * then finishes this hall. When no game is selected (id 0 or below), nothing happens.
     */
    GameFloatButton.FloatButtonListener floatButtonListener = new GameFloatButton.FloatButtonListener() {
        @Override
        public void onClick() {
            GameSelection selection = GameSelection.INSTANCE;
            if (selection.getGameId() > 0) {
                Intent intent = new Intent(BattleNewHallActivity.this, NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
                intent.putExtra("gameid", selection.getGameId());
                intent.putExtra("groupid", selection.getGroupId());
                startActivity(intent);
                finish();
            }
        }
    };

    // runs the callback once the image has been loaded
    private void loadImageThen(String url, Runnable onReady) {
        // onReady runs only from onResourceReady, so a load that fails never calls it.
        Glide.with(this).load(url).into(new CustomTarget<Drawable>() {
            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                onReady.run();
            }
        });
    }

    /**
     * Removes the button and stops polling; floatButton must not be null when this runs.
     */
    private void removeFloatButton() {
        floatButton.remove();
        floatButton = null;
        floatButtonHandler.removeCallbacks(floatButtonTask);
    }

    /**
     * Posts the first poll at once; floatButtonTask then reschedules itself.
     */
    private void startFloatButtonPolling() {
        floatButtonHandler.post(floatButtonTask);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_battle_new_hall;
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }



    /**
     * Runs on every return to the hall. It applies the game's saved orientation, re-enables
     * requests and resets lastGroupId. A page_index extra leaves for that tab at once, a
     * dialog_title extra shows a message, and a pending userIndex enters the room directly if its
     * data has loaded. Otherwise it registers the observers, restarts the online poll, handles
     * auto-enter, clears the intent and restarts the float-button poll.
     */
    @Override
    protected void onResumed() {
        super.onResumed();
        MyApp.setCurrentPageTag("chess_page");
        setRequestedOrientation(screenOrientation = getOrientation(gameId));
        requestsEnabled = true;
        lastGroupId = -1;

        if (ModelHelper.getInt(GlobalModel.GameFields.connectionState) == 0) {
            reconnectingText.setVisibility(View.GONE);
        } else {
            reconnectingText.setVisibility(View.VISIBLE);
        }

        String dialogTitle = getIntent().getStringExtra("dialog_title");
        String dialogMessage = getIntent().getStringExtra("dialog_message");
        int directToPageIndex = getIntent().getIntExtra("page_index", -1);
        if (directToPageIndex != -1) {
            exitToTab(directToPageIndex, dialogTitle, dialogMessage);
            return;
        }

        if (dialogTitle != null && !dialogTitle.isEmpty()) {
            showMessageDialog(dialogTitle, dialogMessage, DialogType.MESSAGE);
        }

        // re-enter the room directly when returning with a user index
        int itemIndex = findItemIndex(gameId, groupId);

        // hallItems.get needs the target room to have a row. When dataLoaded is still false, entry
        // waits for the state or enable callbacks.
        if (userIndex != -1 && hallItems.get(itemIndex).dataLoaded) {
            enterGameDirectly();
            return;
        }

        ModelHelper.setBoolean(GlobalModel.GameFields.isHallVisible, true);
        registerAllObservers();
        // Removing the poll first keeps only one poll chain running after repeated resumes.
        removeRefreshCallbacks();
        postRefresh();

        // After 2 seconds, joins every row whose groupId equals the stored autoEnterGameId, then
        // clears that value so it is used only once.
        if (getIntent().getBooleanExtra("is_auto_enter_game", false)) {
            handler11.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int index = 0; index < hallItems.size(); index++) {
                        if (hallItems.get(index).groupId == ModelHelper.getInt(GlobalModel.AutoEnterFields.autoEnterGameId)) {
                            joinGame(index);
                        }
                    }
                    ModelHelper.setInt(GlobalModel.AutoEnterFields.autoEnterGameId, 0);
                }
            }, 2000L);
        }

        // Replaces the intent with an empty one, so the extras read above are not acted on again
        // at the next resume.
        setIntent(new Intent());
        if (floatButton == null) {
            startFloatButtonPolling();
        }
    }

    /**
     * While hidden, the observers and the online poll are stopped, and the floating button is
     * removed, which also stops its poll.
     */
    @Override
    protected void onPaused() {
        unregisterAllObservers();
        removeRefreshCallbacks();
        if (floatButton != null) {
            runOnUiThread(() -> removeFloatButton());
        }
    }

    /**
     * Final teardown. It removes the user-state observer registered in onAfterCreate, the ad
     * listener and the reward receiver, clears the static instance and isResumed, and cancels
     * every row's countdown.
     */
    @Override
    protected void onCleanup() {
        super.onCleanup();
        // unregister user state change observer
        unregisterObserver(userStateObserver);

        dismissProgress();

        AdImgBattleHallManager.removeListener(adCallback);

        // The flag is cleared before unregistering, so the receiver is unregistered at most once.
        if (receiversRegistered) {
            if (subGameRewardReceiver != null) {
                receiversRegistered = false;
                unregisterReceiver(subGameRewardReceiver);
            }
        }

        instance = null;

        isResumed = false;

        ModelHelper.setBoolean(GlobalModel.GameFields.isHallVisible, false);

        removeRefreshCallbacks();

        for (HallItem item : hallItems) {
            if (item.countdownTimer != null) {
                item.countdownTimer.cancel();
            }
        }
    }

    /**
     * On the reward action, requests game info for the broadcast's activity id with game and group
     * 0. A SmallGameInfoHandler handles the answer and keeps the intent to read its extras.
     */
    private BroadcastReceiver subGameRewardReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AppConstants.BroadcastActions.subGameRewardAction)) {
                int activityId = intent.getIntExtra("activity_id", 0);
                GameInfoRequest.GameInfoCallback smallGameInfoCallback = new SmallGameInfoHandler(intent);
                GameInfoRequest getSmallGameInfoRequest = new GameInfoRequest(smallGameInfoCallback);
                getSmallGameInfoRequest.setParameter(activityId, 0, 0);
                getSmallGameInfoRequest.send();
            }
        }
    };

    /**
     * Handles the ad image and the top-bar buttons. An ad link containing "http" opens in
     * WebViewActivity, and any other link opens with ACTION_VIEW. Back leaves for the game tab.
     * Next opens this game's introduction page, whose address is built from gameId, in a
     * full-screen TiroDialog, with progress shown while the page loads.
     */
    private View.OnClickListener topBarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.battle_hall_iv_ad: {
                    if (adUrl.contains("http")) {
                        Intent intent = new Intent(BattleNewHallActivity.this, WebViewActivity.class);
                        intent.putExtra("url", adUrl);
                        startActivity(intent);
                        break;
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl)));
                    break;
                }
                case R.id.topbar_btn_back: {
                    exitToTab(NewMainActivity.Tab.GAME.ordinal(), "", "");
                    break;
                }
                case R.id.topbar_btn_next: {
                    String url = "https://static.gamehall.example/mobile/GameIntro/GameIntroM/" + BattleNewHallActivity.this.gameId + "/index.html";
                    mDialog = new TiroDialog(
                            BattleNewHallActivity.this,
                            ScreenScale.getScale(),
                            android.R.style.Theme_Black_NoTitleBar_Fullscreen,
                            0
                    );
                    mDialog.setTitleText(getString(R.string.topbar_btn_tiro));
                    mDialog.loadUrl(url);
                    mDialog.setListener(new TiroDialog.TiroDialogListener() {
                        @Override
                        public void onPageStarted() {
                            // A page load can start after the activity has begun finishing; no
                            // progress is shown in that case.
                            if (isFinishing()) {
                                return;
                            }
                            showProgress(getString(R.string.progress_message_loading));
                        }

                        @Override
                        public void onClose() {
                            mDialog.dismiss();
                        }

                        @Override
                        public void onPageFinished() {
                            dismissProgress();
                        }
                    });
                    mDialog.show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Finds and wires the hall's views. It is called from onAfterCreate and again on every
     * configuration change: the first call builds the rows and adapter, and later calls reattach
     * the existing adapter so row state is kept. It also adds a header spacer sized by
     * orientation, repositions the list for 1232, and sets the title, scroll arrows and
     * reconnecting overlay.
     */
    private void setupViews() {
        rankPopup = new BattleSubGameRewardView(this, 2);

        adImage = findViewById(R.id.battle_hall_iv_ad);
        adImage.setOnClickListener(topBarClickListener);

        adShadow = findViewById(R.id.battle_hall_iv_ad_shadow);
        adLine = findViewById(R.id.battle_hall_rl_ad_line);

        updateAdVisibility();

        lobbyLayout = findViewById(R.id.battle_hall_relative_layout);
        scrollDownArrow = findViewById(R.id.battle_hall_iv_down_scroll);
        scrollUpArrow = findViewById(R.id.battle_hall_iv_up_scroll);
        startAnimations();
        AbsListView.LayoutParams layoutParams;
        // The header is a spacer above the first row, thinner in landscape. It shifts list
        // positions, which getView corrects with getHeaderViewsCount.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.common_margin_thin));
        } else {
            layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.common_margin_20dp));
        }
        View itemView = new View(this);
        itemView.setLayoutParams(layoutParams);
        gameListView = findViewById(R.id.battle_hall_district_lv);
        gameListView.addHeaderView(itemView, null, false);
        // For 1232 the list runs from its scaled top margin down to the parent's bottom, instead
        // of sitting below another view.
        if (gameId == 1232) {
            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) gameListView.getLayoutParams();
            listParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            listParams.addRule(RelativeLayout.BELOW, 0);
            listParams.topMargin = (int) ((double) getResources().getDimension(R.dimen.lucky_bingo_margin_top) * ScreenScale.getScale());
            gameListView.setLayoutParams(listParams);
        }
        applyGameTitle(gameId);

        if (firstLoad) {
            buildItems();
            firstLoad = false;
        } else {
            gameListView.setAdapter(hallAdapter);
            hallAdapter.notifyDataSetChanged();
        }

        gameListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem counts the header. At the top, the up arrow hides once the
                // first child is flush with the top, both arrows hide when the last child fits,
                // and otherwise the down arrow shows. At the end of the list, the down arrow hides
                // once the last child reaches the bottom.
                if (firstVisibleItem == 0) {
                    View firstVisibleView = gameListView.getChildAt(0);
                    if (firstVisibleView != null && firstVisibleView.getTop() == 0)
                        scrollUpArrow.setVisibility(View.GONE);

                    View lastView = gameListView.getChildAt(gameListView.getChildCount() - 1);
                    if (lastView != null && lastView.getBottom() <= gameListView.getHeight()) {
                        scrollDownArrow.setVisibility(View.GONE);
                        scrollUpArrow.setVisibility(View.GONE);
                    } else
                        scrollDownArrow.setVisibility(View.VISIBLE);
                } else if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    View lastView = gameListView.getChildAt(gameListView.getChildCount() - 1);
                    if (lastView != null && lastView.getBottom() == gameListView.getHeight())
                        scrollDownArrow.setVisibility(View.GONE);

                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrollUpArrow.setVisibility(View.GONE);
                scrollDownArrow.setVisibility(View.GONE);
                scrollDownArrow.setVisibility(View.VISIBLE);
                scrollUpArrow.setVisibility(View.VISIBLE);
            }
        });

        // overlay shown while the connection is being restored
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams reconnectParams = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.video_view_width), (int) getResources().getDimension(R.dimen.common_40dp_height));
        reconnectParams.setMargins(0, (int) (displayMetrics.heightPixels * 0.75), 0, 0);
        reconnectParams.gravity = Gravity.CENTER_HORIZONTAL;
        reconnectingText = new TextView(this);
        reconnectingText.setAlpha(0.75f);
        reconnectingText.setBackgroundColor(getResources().getColor(R.color.c2_black_01));
        reconnectingText.setTextColor(getResources().getColor(R.color.c1_white_01));
        reconnectingText.setText(getString(R.string.network_fds_reconnecting));
        reconnectingText.setGravity(Gravity.CENTER);
        addContentView(reconnectingText, reconnectParams);
        ViewScaler.scaleViewHierarchy(reconnectingText, ScreenScale.getScale());
        if (ModelHelper.getInt(GlobalModel.GameFields.connectionState) == 0) {
            reconnectingText.setVisibility(View.GONE);
        } else {
            reconnectingText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the title and lobby background for each gameId. An unknown id leaves for the game tab,
     * but the top bar is still set up, with an empty title.
     */
    private void applyGameTitle(int gameId) {
        String title;
        switch (gameId) {
            case 1009:
                title = getString(R.string.battleMenu_title_texas_poker);
                lobbyLayout.setBackgroundResource(R.drawable.new_battle_hall_lobby_bg);
                break;
            case 1013:
                title = getString(R.string.battleMenu_title_mahjong);
                lobbyLayout.setBackgroundResource(R.drawable.lobby_bg_mj);
                break;
            case 1193:
                title = getString(R.string.battleMenu_title_black_jack);
                lobbyLayout.setBackgroundResource(R.drawable.lobby_bg_blackjack);
                break;
            case 1202:
                title = getString(R.string.battleMenu_title_nio_nio);
                lobbyLayout.setBackgroundResource(R.drawable.lobby_bg_nionio);
                break;
            case 1210:
                title = getString(R.string.battleMenu_title_new_thirteen);
                lobbyLayout.setBackgroundResource(R.drawable.lobby_bg_thirteenpoker);
                break;
            case 1232:
                title = getString(R.string.battleMenu_title_lucky_bingo);
                lobbyLayout.setBackgroundResource(R.drawable.lobby_bg_luckybingo);
                break;
            case 1234:
                title = getString(R.string.battleMenu_title_super_bull);
                lobbyLayout.setBackgroundResource(R.drawable.lobby_bg_superbull);
                break;
            default:
                // unknown game: go back to the game tab
                title = "";
                exitToTab(NewMainActivity.Tab.GAME.ordinal(), "", "");
                break;
        }
        setupTopBar(title);
    }

    /**
     * The next button, which opens the game introduction, is visible only for 1009, 1013 and 1202.
     */
    private void setupTopBar(String title) {
        setTitleText(title);
        setBackClickListener(topBarClickListener);
        setNextTextResId(R.string.topbar_btn_tiro);
        setNextClickListener(topBarClickListener);
        if (gameId == 1009 || gameId == 1013 || gameId == 1202) {
            setNextVisible(true);
        } else {
            setNextVisible(false);
        }
    }


    /**
     * Returns the live hall, or null, from the static field set in onAfterCreate and cleared in
     * onCleanup.
     */
    public static BattleNewHallActivity getInstance() {
        return instance;
    }

    /**
     * Creates one closed, unloaded HallItem per group id, in groupIdList order, so row positions
     * match groupIdList indexes as joinGame expects. Status starts at 1 until gameEnableCallback
     * opens the room. The background and rank icon come from one GroupIds table for 1009, 1013,
     * 1202, 1210 and 1234, and from the other table for the rest.
     */
    private void buildItems() {
        for (int index = 0; index < groupIdList.length; index++) {
            HallItem item = new HallItem();
            item.gameId = gameId;
            item.groupId = groupIdList[index];
            item.activityId = 0;
            item.subGameState = 2;

            if (gameId != 1009 && gameId != 1013 && gameId != 1202 && gameId != 1210 && gameId != 1234) {
                item.backgroundRes = GroupIds.backgroundFor(item.groupId);
                item.rankIconRes = GroupIds.rankIconFor(groupIdList[index]);
            } else {
                item.backgroundRes = GroupIds.altBackgroundFor(item.groupId);
                item.rankIconRes = GroupIds.altRankIconFor(groupIdList[index]);
            }

            item.onlineCount = 0;
            item.countText = "0 / 0";
            item.entryPoint = 0;
            item.minEntryPoint = 0;
            item.fee = 0;
            item.status = 1;
            item.bonusText = "0";
            item.dataLoaded = false;
            item.thinkTime = 0;
            item.endTimeText = "";
            item.hasOpeningNotice = false;
            item.isOpen = false;
            item.openingText = defaultState;

            // only rooms listed in the game menu are shown
            List<GameInfo> gameInfoList = GameMenuManager.getInstance().getMainGames();
            item.hasSubGame = false;

            for (GameInfo gameInfo : gameInfoList) {
                if (gameInfo.gameId == item.gameId && gameInfo.groupId == item.groupId) {
                    item.hasSubGame = true;
                }
            }

            if (GameMenuManager.getInstance().hasSubGames()) {
                for (GameInfo gameInfo : GameMenuManager.getInstance().getSubGames()) {
                    if (gameInfo.gameId == item.gameId && gameInfo.groupId == item.groupId) {
                        item.hasSubGame = true;
                    }
                }
            }

            hallItems.add(item);
        }

        // The adapter shares hallItems, so later field changes need only notifyDataSetChanged.
        hallAdapter = new HallAdapter(this, hallItems);
        gameListView.setAdapter(hallAdapter);
    }

    /**
     * Linear search for the first row with both ids, returning -1 when none matches. Callers that
     * use the result as an index into hallItems must be sure the room has a row.
     */
    private int findItemIndex(int gameId, int groupId) {
        for (int i = 0; i < hallItems.size(); ++i) {
            HallItem item = hallItems.get(i);
            if (item.gameId == gameId && item.groupId == groupId) {
                return i;
            }
        }
        return -1;
    }

    private void postRefresh() {
        handler11.post(getOnlineNumberTask);
    }

    private void removeRefreshCallbacks() {
        if (handler11 != null) {
            handler11.removeCallbacks(getOnlineNumberTask);
        }
    }

    /**
     * Opens NewMainActivity on tab index, reusing an existing instance, with the optional dialog
     * extras and with the GameSelection ids when both are positive. The selection is then cleared
     * and this hall finishes.
     */
    public void exitToTab(int index, String firstMessage, String secondMessage) {
        Logger.info("GameActivity exitHall " + index);
        Intent originIntent = new Intent(BattleNewHallActivity.this, NewMainActivity.class);
        originIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        originIntent.putExtra("page_index", index);

        if (firstMessage != null && !firstMessage.isEmpty()) {
            originIntent.putExtra("dialog_title", firstMessage);
            originIntent.putExtra("dialog_message", secondMessage);
        }

        GameSelection selection = GameSelection.INSTANCE;
        if (selection.getGameId() > 0 && selection.getGroupId() > 0) {
            originIntent.putExtra("gameid", selection.getGameId());
            originIntent.putExtra("groupid", selection.getGroupId());
        }

        startActivity(originIntent);
        selection.setGameId(0);
        selection.setGroupId(0);

        finish();
    }

    /**
     * Records this game as the last hall and sets returnToGame before going to the game tab.
     */
    public void exitToGameTab() {
        ModelHelper.setInt(GlobalModel.MemberFields.lastHallGameId, gameId);
        ModelHelper.setBoolean(GlobalModel.GameFields.returnToGame, true);

        exitToTab(NewMainActivity.Tab.GAME.ordinal(), "", "");
    }

    /**
     * Shows at most one CommonDialog at a time: it returns when the activity is finishing or a
     * dialog is already up. A non-empty message uses the two-text style, otherwise the single
     * style. The type picks the buttons and is kept for dialogListener, and MOBILE_BIND also logs
     * a view event.
     */
    public void showMessageDialog(String titleMessage, String message, DialogType type) {
        if (isFinishing()) {
            return;
        }

        // avoid stacking message dialogs
        if (isDialogShowing()) {
            return;
        }

        this.dialogType = type;
        CommonDialog dialog;
        if (message != null && message.length() > 0) {
            dialog = showCommonDialog(this, CommonDialog.Style.NORMAL);

            dialog.setMessage(message);
        } else {
            dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
        }

        dialog.setTitleHtml(titleMessage);
        switch (dialogType) {
            case MESSAGE:
            case NORMAL:
            case RECYCING: {
                dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                break;
            }
            case XMPP_DISCONNECT: {
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_reconnect, R.drawable.common_btn_yell);
                break;
            }
            case GUEST: {
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_leave, R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(R.string.dialog_btn_register, R.drawable.common_btn_yell);
                break;
            }
            case OTHER_DEVICE_LOGIN: {
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                break;
            }
            case POINT_DEFICIENCY: {
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_stored, R.drawable.common_btn_yell);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                break;
            }
            case MOBILE_BIND: {
                FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_chessgameicon_alert_click");
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_phone, R.drawable.common_btn_yell);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                break;
            }
            case ONE_TO_ONE_LIMIT: {
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_gotostore, R.drawable.common_btn_yell);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                break;
            }
            default: {
                break;
            }
        }
        dialog.setListener(dialogListener);
        dialog.show();
    }

    /**
     * Rebuilds the views for the new configuration. The old scroll listener is removed first, then
     * the arrow animations are cleared and recreated through setupViews, and the ad area is
     * reapplied.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (gameListView != null) {
            gameListView.setOnScrollListener(null);
        }

        hallAdapter.getItem(0);
        clearAnimations();
        setupViews();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug("screen landscape");

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.debug("screen portrait");
        }

        updateAdVisibility();
    }

    /**
     * Reads the target game, group and user index from the new intent; onResumed, which runs next,
     * uses them for direct entry.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        gameId = getIntent().getIntExtra("game_id", -1);
        groupId = getIntent().getIntExtra("group_id", -1);
        userIndex = getIntent().getIntExtra("user_index", -1);

        if (!isServiceUnavailable()) {
            isFinishing();
        }
    }

    /**
     * One-time setup. A page_index extra finishes the activity at once. Otherwise it reads the
     * extras, picks groupIdList before setupViews builds the rows, and attaches to an existing ad
     * manager or requests ads. It registers the user-state observer for the whole lifetime, and
     * creates, but does not register, the enable observer and one state observer per menu room of
     * this game; onResumed registers those. Finally it starts the online poll and registers the
     * reward receiver once.
     */
    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        instance = this;

        isResumed = true;
        showProgress(getString(R.string.progress_message_loading));

        int directToPageIndex = getIntent().getIntExtra("page_index", -1);
        if (directToPageIndex != -1) {
            finish();
            return;
        }

        gameId = getIntent().getIntExtra("game_id", -1);
        groupId = getIntent().getIntExtra("group_id", -1);
        userIndex = getIntent().getIntExtra("user_index", -1);

        // 1193 and 1232 list the alternate group ids. Any other id keeps the standard list from
        // the field's initializer.
        switch (gameId) {
            case 1009:
            case 1013:
            case 1202:
            case 1210:
            case 1234:
                groupIdList = GroupIds.standardIds;
                break;
            case 1193:
            case 1232:
                groupIdList = GroupIds.alternateIds;
                break;
            default:
                break;
        }

        setupViews();
        if (AdImgBattleHallManager.getInstance() != null) {
            if (AdImgBattleHallManager.addListener(adCallback) && adImage != null && gameId != 1232) {
                adVisible = true;
                updateAdVisibility();
            }
        } else {
            GetADByPointRequest adRequest = new GetADByPointRequest(adRequestCallback);
            adRequest.setParameter(33554432, 0, -1, -1);
            adRequest.send();
        }

        userStateObserver = new UserStateObserver(userStateCallback);
        registerObserver(userStateObserver);

        gameEnableObserver = new GameEnableObserver(gameEnableCallback);

        gameStateObservers = new ArrayList<>();

        for (GameInfo gameInfo : GameMenuManager.getInstance().getMainGames()) {
            if (gameInfo.gameId == gameId) {
                GameStateHandler handler = new GameStateHandler(gameInfo.gameId, gameInfo.groupId);
                GameStateObserver observer = new GameStateObserver(handler, gameInfo.gameId, gameInfo.groupId);
                gameStateObservers.add(observer);
            }
        }

        if (GameMenuManager.getInstance().hasSubGames()) {
            for (GameInfo gameInfo : GameMenuManager.getInstance().getSubGames()) {
                if (gameInfo.gameId == gameId) {
                    GameStateHandler handler = new GameStateHandler(gameInfo.gameId, gameInfo.groupId);
                    GameStateObserver observer = new GameStateObserver(handler, gameInfo.gameId, gameInfo.groupId);
                    gameStateObservers.add(observer);
                }
            }
        }
        postRefresh();

        // Guarded by receiversRegistered, which onCleanup checks before unregistering.
        if (!receiversRegistered) {
            receiversRegistered = true;
            IntentFilter filters = new IntentFilter();
            filters.addAction(AppConstants.BroadcastActions.subGameRewardAction);
            registerReceiver(subGameRewardReceiver, filters);
        }
    }

    /**
     * Passing null tells registerObserver to add the enable observer and every room state
     * observer.
     */
    private void registerAllObservers() {
        registerObserver(null);
    }
    /**
     * Passing null tells unregisterObserver to remove the enable observer and every room state
     * observer.
     */
    private void unregisterAllObservers() {
        unregisterObserver(null);
    }
    /**
     * Adds one observer or, given null, the shared enable and state observers. Nothing happens
     * while WebsiteFacade has no instance, and a RemoteException is only printed.
     */
    private void registerObserver(NativeObserver newObserver) {
        try {
            WebsiteFacade webFacade = WebsiteFacade.getInstance();
            if (webFacade != null) {
                if (newObserver != null) {
                    webFacade.addObserver(newObserver);
                } else {
                    webFacade.addObserver(gameEnableObserver);

                    for (GameStateObserver gameStateObserver : gameStateObservers) {
                        webFacade.addObserver(gameStateObserver);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes observers the same way registerObserver adds them. It also does nothing before
     * gameStateObservers has been created in onAfterCreate.
     */
    private void unregisterObserver(NativeObserver observer) {
        try {
            WebsiteFacade webFacade = WebsiteFacade.getInstance();
            if (webFacade != null && gameStateObservers != null) {
                if (observer != null) {
                    webFacade.removeObserver(observer);
                } else {
                    webFacade.removeObserver(gameEnableObserver);

                    for (GameStateObserver gameStateObserver : gameStateObservers) {
                        webFacade.removeObserver(gameStateObserver);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }




    /**
     * Attaches the scroll frame animation to both arrows and starts both animations; only the down
     * arrow starts visible.
     */
    private void startAnimations() {
        upAnimator = Animations.create(R.array.anim_battle_lobby_scroll, 33)
                .attachTo(scrollUpArrow);
        downAnimator = Animations.create(R.array.anim_battle_lobby_scroll, 33)
                .attachTo(scrollDownArrow);

        scrollUpArrow.setVisibility(View.GONE);
        scrollDownArrow.setVisibility(View.VISIBLE);

        downAnimator.start();
        upAnimator.start();
    }

    /**
     * Drops the arrow images and animators, so startAnimations can attach fresh ones when
     * setupViews runs again.
     */
    private void clearAnimations() {
        scrollUpArrow.setImageDrawable(null);
        upAnimator = null;

        scrollDownArrow.setImageDrawable(null);
        downAnimator = null;
    }


    /**
     * Hides the reconnecting overlay once the connection is back.
     */
    @Override
    protected void onFdsConnected() {
        reconnectingText.setVisibility(View.GONE);
    }

    @Override
    protected void onNormalConnection() {
        reconnectingText.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the stored orientation preference for the game, or portrait for an id that has none.
     */
    private int getOrientation(int gameId) {
        int result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        switch (gameId) {
            case 1009:
                result = ModelHelper.getInt(GlobalModel.MemberFields.texasOrientation);
                break;
            case 1013:
                result = ModelHelper.getInt(GlobalModel.MemberFields.mahjongOrientation);
                break;
            case 1193:
                result = ModelHelper.getInt(GlobalModel.MemberFields.blackJackOrientation);
                break;
            case 1202:
                result = ModelHelper.getInt(GlobalModel.MemberFields.nioNioOrientation);
                break;
            case 1210:
                result = ModelHelper.getInt(GlobalModel.MemberFields.thirteenOrientation);
                break;
            case 1232:
                result = ModelHelper.getInt(GlobalModel.MemberFields.luckyBingoOrientation);
                break;
            case 1234:
                result = ModelHelper.getInt(GlobalModel.MemberFields.superBullOrientation);
                break;
            default:
                break;
        }
        return result;
    }
}
