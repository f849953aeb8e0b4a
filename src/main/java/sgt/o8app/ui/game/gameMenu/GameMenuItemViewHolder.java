/*
 * Binds one game-menu item to a grid cell and routes taps on that cell to an ItemClickDelegate.
 * updateItem runs a full rebind: it stores the item, then sets the icon, badges, jackpot display,
 * player count, seat or quick-play panel and overlay state. updatePartWithPayload redraws only the
 * parts named in a diff payload. Each tap goes through onClick, which logs analytics and then
 * calls the delegate. For games whose GameIconMapping order is 2, a server check runs first and
 * may show a dialog instead. The current item lives in one field that every update and click
 * reads, so it must be bound before setItemSize or any click runs.
 */
package sgt.o8app.ui.game.gameMenu;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.airbnb.lottie.LottieTask;
import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sgt.apk.R;
import com.silencedut.diffadapter.holder.BaseDiffViewHolder;

import app.util.ScreenScale;
import data.ReserveSeatInfo;
import adapter.BaseDiffAdapter;
import game.menu.ItemClickDelegate;

import java.text.DecimalFormat;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.o8app.customUI.GameMenuDownloadView;
import sgt.o8app.ui.settings.NewRankActivity;
import sgt.o8app.dialog.NewCommonDialog;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.LabelAtlasText;
import sgt.o8app.ui.game.GameFlagHelper;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.AgGameVideoCheckRequest;

/**
 * One cell of the game menu. It is its own OnClickListener, so one handler serves the icon, Lottie
 * icon, download, play, machine, keep-seat and jackpot views, and onClick tells them apart by
 * comparing the view it receives.
 */
public class GameMenuItemViewHolder extends BaseDiffViewHolder<GameMenuItem> implements View.OnClickListener {

    /**
     * Replaced on every updateItem and updatePartWithPayload call. Every update method and click
     * path reads it, so it must be set before any of them runs.
     */
    private GameMenuItem mGameMenuItem;
    private final Context mContext;
    /**
     * Read only when a click arrives, not while binding. It is supplied through
     * setItemClickDelegate.
     */
    private ItemClickDelegate mItemClickDelegate;
    /**
     * Read while binding, when setItemIcon and updateItemLayout attach it to the icon views. A
     * listener set after a bind takes effect only from the next bind.
     */
    private View.OnTouchListener mTouchImageViewListener;


    /**
     * Looks up every child view once. The update methods call into these views without null
     * checks, so each layout used with this holder needs all of these ids.
     */
    public GameMenuItemViewHolder(View itemView, BaseDiffAdapter baseDiffAdapter) {
        super(itemView, baseDiffAdapter);
        mContext = itemView.getContext();
        gameLayout = itemView.findViewById(R.id.gameMenuItem_rl_layout);
        gameJpFrame = itemView.findViewById(R.id.gameMenuItem_rl_jp_layout);
        gameJpBackground = itemView.findViewById(R.id.gameMenuItem_iv_jp_bg);
        gameJpUnavailable = itemView.findViewById(R.id.gameMenuItem_iv_unavailable);
        gameJpValue = itemView.findViewById(R.id.gameMenuItem_iv_money);
        gameIcon = itemView.findViewById(R.id.gameMenuItem_iv_icon);
        fishLobbyIcon = itemView.findViewById(R.id.gameMenuItem_iv_fish_lobby_icon);
        gameRankIcon = itemView.findViewById(R.id.gameMenuItem_iv_rank_icon);
        // the rank icon of a ranked game opens the rank lists
        gameRankIcon.setOnClickListener(v -> v.getContext().startActivity(new Intent(v.getContext(), NewRankActivity.class)));
        gameFlag1 = itemView.findViewById(R.id.gameMenuItem_iv_flag1);
        gameFlag2 = itemView.findViewById(R.id.gameMenuItem_iv_flag2);
        gameFlag3 = itemView.findViewById(R.id.gameMenuItem_iv_flag3);
        currentJp = itemView.findViewById(R.id.gameMenuItem_tv_jp);
        vipExprienceQuicklyFlag = itemView.findViewById(R.id.gameMenuItem_iv_vip);
        gamePlayerCount = itemView.findViewById(R.id.gameMenuItem_tv_playerCount);
        rewardUpFlag = itemView.findViewById(R.id.gameMenuItem_iv_reward_up);
        gameMask = itemView.findViewById(R.id.gameMenuItem_iv_mask);
        gameDownload = itemView.findViewById(R.id.gameMenuItem_iv_download);
        gameKeepSeat = itemView.findViewById(R.id.gameMenuItem_iv_keep);
        gameMaintain = itemView.findViewById(R.id.gameMenuItem_ll_maintainLayout);
        gameHint = itemView.findViewById(R.id.gameMenuItem_tv_loadHint);
        playLayout = itemView.findViewById(R.id.gameMenuItem_ll_playLayout);
        btnLayout = itemView.findViewById(R.id.gameMenuItem_ll_btnLayout);
        playBtn = itemView.findViewById(R.id.gameMenuItem_btn_play);
        machineBtn = itemView.findViewById(R.id.gameMenuItem_btn_machine);
        playAndmachineRankEventText = itemView.findViewById(R.id.gameMenuItem_tv_rank_hint);
        keepLayout = itemView.findViewById(R.id.gameMenuItem_ll_keepLayout);
        gameNameText = itemView.findViewById(R.id.gameMenuItem_tv_keepTitle);
        keepSeatText = itemView.findViewById(R.id.gameMenuItem_tv_keepSeat);
        keepSeatBtn = itemView.findViewById(R.id.gameMenuItem_btn_keepSeat);
        jpClickLayout = itemView.findViewById(R.id.gameMenuItem_v_jp_click_layout);
        downloadView = itemView.findViewById(R.id.gameMenuItem_download);
    }

    /**
     * Child views, package-private and assigned only in the constructor.
     */
    ConstraintLayout gameLayout;
    RelativeLayout gameJpFrame;
    LottieAnimationView gameJpBackground;
    ImageView gameJpUnavailable;
    LabelAtlasText gameJpValue;
    ImageView gameIcon;
    LottieAnimationView fishLobbyIcon;
    LottieAnimationView gameRankIcon;
    ImageView gameFlag1;
    ImageView gameFlag2;
    ImageView gameFlag3;
    TextView currentJp;
    ImageView vipExprienceQuicklyFlag;
    TextView gamePlayerCount;
    ImageView rewardUpFlag;
    ImageView gameMask;
    ImageView gameDownload;
    ImageView gameKeepSeat;
    LinearLayout gameMaintain;
    TextView gameHint;
    LinearLayout playLayout;
    LinearLayout btnLayout;
    CustomButton playBtn;
    CustomButton machineBtn;
    TextView playAndmachineRankEventText;
    LinearLayout keepLayout;
    TextView gameNameText;
    TextView keepSeatText;
    CustomButton keepSeatBtn;
    View jpClickLayout;
    GameMenuDownloadView downloadView;

    @Override
    public int getItemViewId() {
        // The view type is itself a layout resource id. Any type other than the 2x and 3x layouts
        // falls back to the 1x grid layout.
        int itemViewId = 0;
        if (getItemViewType() == R.layout.game_menu_gridview_2x_item) {
            itemViewId = R.layout.game_menu_gridview_2x_item;
        } else if (getItemViewType() == R.layout.game_menu_gridview_3x_item) {
            itemViewId = R.layout.game_menu_gridview_3x_item;
        } else {
            itemViewId = R.layout.game_menu_gridview_item;
        }
        return itemViewId;
    }

    /**
     * Only the 2x layout has its own icon height. The 1x and 3x layouts share game_icon_height.
     */
    public float getMaskHeight() {
        if (getItemViewType() == R.layout.game_menu_gridview_2x_item) {
            return mContext.getResources().getDimension(R.dimen.game_icon_height_2x);
        } else {
            return mContext.getResources().getDimension(R.dimen.game_icon_height);
        }
    }

    @Override
    public void onClick(View v) {

        // The generic click event and sendGameClickEvent are logged before any routing, so machine
        // and jackpot-area taps are counted too.
        FirebaseAnalyticsHelper.logGameEvent("點遊戲", mGameMenuItem.gameId, mGameMenuItem.groupId, "Game_Click");
        sendGameClickEvent();

        // The machine button and the jackpot area are checked first, so they reach the delegate
        // directly and skip the server check even for order-2 games.
        if (v.equals(machineBtn)) {
            FirebaseAnalyticsHelper.logGameEvent("選座", mGameMenuItem.gameId, mGameMenuItem.groupId, "Game_Seat");
            mItemClickDelegate.onMachineClick(mGameMenuItem);
        } else if (jpClickLayout.equals(v)) {
            mItemClickDelegate.onJpClick();
        } else if (GameIconMapping.getOrder(mGameMenuItem.gameId) == 2) {

            // Both callbacks use the same failure text for an error status. Only onSuccess can go
            // on to open the game.
            AgGameVideoCheckRequest.AgGameVideoCheckListener agGameVideoCheckListener = new AgGameVideoCheckRequest.AgGameVideoCheckListener() {
                @Override
                public void onError(String errorStatus) {
                    FirebaseAnalyticsHelper.logEvent(getClass().getName(), "suppoint_alert");
                    String message = getContext().getString(R.string.get_data_fail_ag_game_video_check);
                    showFreezeLiveGameCheckDialog(message, Gravity.CENTER);
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // Result 999 shows the failure text and Result 1 shows the amounts dialog.
                        // Any other value continues to onGameClick. A missing key throws
                        // JSONException, which is only recorded, so that tap does nothing visible.
                        int result = jsonObject.getInt("Result");
                        switch (result) {
                            case 999:
                                FirebaseAnalyticsHelper.logEvent(getClass().getName(), "suppoint_alert");
                                String message = getContext().getString(R.string.get_data_fail_ag_game_video_check);
                                showFreezeLiveGameCheckDialog(message, Gravity.CENTER);
                                break;
                            case 1:
                                FirebaseAnalyticsHelper.logEvent(getClass().getName(), "suppoint_alert");
                                int paymentAmount = jsonObject.getInt("PaymentAmount");
                                int betAmount = jsonObject.getInt("BetAmount");
                                // The "#,###" pattern groups thousands. For example, BetAmount
                                // 5000 becomes "5,000" and PaymentAmount 1234567 becomes
                                // "1,234,567", passed to the string in that order: bet first, then
                                // payment.
                                DecimalFormat formatter = new DecimalFormat("#,###");
                                String paymentAmountString = formatter.format(paymentAmount);
                                String betAmountString = formatter.format(betAmount);

                                String msg = getContext().getString(R.string.ag_game_video_check, betAmountString, paymentAmountString);
                                // This multi-line amounts message is aligned to the start, while
                                // the single failure line above is centered.
                                showFreezeLiveGameCheckDialog(msg, Gravity.START);
                                break;
                            default:
                                // v is the view from the original tap, so onGameClick still tells
                                // a play button apart from an icon tap after the check.
                                onGameClick(v);
                                break;
                        }
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            };

            // onClick ends after send. Whatever happens next is decided only in the listener
            // callbacks above.
            AgGameVideoCheckRequest agGameVideoCheckRequest = new AgGameVideoCheckRequest(false, agGameVideoCheckListener);
            agGameVideoCheckRequest.send();
        } else {
            onGameClick(v);
        }
    }

    /**
     * Sizes the root layout from the view type, the VIP flag and, for the 1x and 2x layouts,
     * whether isSirenWarned is set and the cell is at layout position 1. VIP takes precedence over
     * the siren case. Width is set only for the 3x layout. Each dimension is scaled, so a 100px
     * dimension at scale 1.5 gives 150px. Call this only after a bind, because it reads the item's
     * flags.
     */
    public void setItemSize(boolean isSirenWarned) {

        ViewGroup.LayoutParams params = gameLayout.getLayoutParams();
        // Every branch below assigns height, so this 0 is never used as a size.
        double height = 0;
        if (getItemViewType() == R.layout.game_menu_gridview_3x_item) {
            double width = mContext.getResources().getDimension(R.dimen.game_icon_weight_3x) * ScreenScale.getScale();
            params.width = (int) width;
            if (GameFlagHelper.isVip(mGameMenuItem.gameFlag)) {
                height = mContext.getResources().getDimension(R.dimen.game_icon_vip_height_3x) * ScreenScale.getScale();
            } else {
                height = mContext.getResources().getDimension(R.dimen.game_icon_row_height) * ScreenScale.getScale();
            }
        } else if (getItemViewType() == R.layout.game_menu_gridview_2x_item) {
            if (GameFlagHelper.isVip(mGameMenuItem.gameFlag)) {
                height = mContext.getResources().getDimension(R.dimen.game_icon_vip_height_2x_01) * ScreenScale.getScale();
            } else if (isSirenWarned && getLayoutPosition() == 1) {
                height = mContext.getResources().getDimension(R.dimen.game_icon_vip_height_2x_02) * ScreenScale.getScale();
            } else {
                height = mContext.getResources().getDimension(R.dimen.game_icon_height_2x) * ScreenScale.getScale();
            }
        } else if (getItemViewType() == R.layout.game_menu_gridview_item) {
            if (GameFlagHelper.isVip(mGameMenuItem.gameFlag)) {
                height = mContext.getResources().getDimension(R.dimen.game_icon_row_height_125) * ScreenScale.getScale();
            } else if (isSirenWarned && getLayoutPosition() == 1) {
                height = mContext.getResources().getDimension(R.dimen.game_icon_vip_height_1x) * ScreenScale.getScale();
            } else {
                height = mContext.getResources().getDimension(R.dimen.game_icon_row_height) * ScreenScale.getScale();
            }
        } else {
            height = mContext.getResources().getDimension(R.dimen.game_icon_row_height) * ScreenScale.getScale();
        }

        // The cast truncates, so 150.9 becomes 150 pixels.
        params.height = (int) height;
        gameLayout.setLayoutParams(params);
    }

    /**
     * The currentJp visibility is first set from the flag, but the plain-text branch below can
     * still hide it when the value is "0".
     */
    public void updateCurrentJp() {
        if (GameFlagHelper.hasCurrentJpFlag(mGameMenuItem.gameFlag)) {
            currentJp.setVisibility(View.VISIBLE);
        } else {
            currentJp.setVisibility(View.GONE);
        }

        // Game ids 1289 and 1272 and type-17 games show the jackpot as atlas digits over a Lottie
        // background. All other games show a text label.
        if (mGameMenuItem.gameId == 1289 || mGameMenuItem.gameId == 1272 || GameIconMapping.isType17(mGameMenuItem.gameId)) {
            // The test is an exact match on the string "0". A zero jackpot shows the unavailable
            // image instead of digits.
            if ("0".equals(mGameMenuItem.jpCurrent)) {
                gameJpUnavailable.setVisibility(View.VISIBLE);
                gameJpValue.setVisibility(View.GONE);
            } else {
                gameJpUnavailable.setVisibility(View.GONE);
                gameJpValue.setVisibility(View.VISIBLE);
                // Pattern "0" prints the whole number without grouping, so 1234567 stays
                // "1234567". jpCurrent must parse as an int here.
                DecimalFormat decimalFormat = new DecimalFormat("0");
                gameJpValue.setText(decimalFormat.format(Integer.parseInt(mGameMenuItem.jpCurrent)));
            }
            // Runs whether or not the value is zero, so a zero jackpot still hides the background
            // when it falls below the threshold.
            playJpAnimation();
        } else {
            // Non-atlas games never show the Lottie background, even if it was visible for a
            // previous item in this recycled cell.
            gameJpBackground.setVisibility(View.GONE);
            if ("0".equals(mGameMenuItem.jpCurrent)) {
                currentJp.setVisibility(View.GONE);
                currentJp.setText("");
            } else {
                // For example, jpCurrent "25000" is shown as "JP 25000".
                currentJp.setText("JP " + mGameMenuItem.jpCurrent);
            }
        }
    }

    /**
     * Picks a threshold from the global model: the fixed key for 1289 and 1272, the bonus key for
     * type 17. With a threshold of "3000", jpCurrent "5000" shows and plays the background and
     * "2000" hides and pauses it. An empty threshold leaves the background unchanged.
     */
    private void playJpAnimation() {
        String fixedAndQueenJp = "";
        if (mGameMenuItem.gameId == 1289 || mGameMenuItem.gameId == 1272) {
            fixedAndQueenJp = ModelHelper.getString(GlobalModel.GameFields.jpKeyFixed);
        } else if (GameIconMapping.isType17(mGameMenuItem.gameId)) {
            fixedAndQueenJp = ModelHelper.getString(GlobalModel.GameFields.jpKeyBonus);
        }
        if (!fixedAndQueenJp.isEmpty()) {
            int jpBackgroundVisibility = Integer.parseInt(mGameMenuItem.jpCurrent) >= Integer.parseInt(fixedAndQueenJp) ? View.VISIBLE : View.GONE;
            // Acts only when visibility would change, so repeated updates on the same side of the
            // threshold don't call playAnimation again. The comparison uses the visibility at call
            // time, not after the posted change.
            if (jpBackgroundVisibility != gameJpBackground.getVisibility()) {
                // The change is deferred to the view's message queue instead of being applied in
                // place.
                gameJpBackground.post(() -> {
                    gameJpBackground.setVisibility(jpBackgroundVisibility);
                    if (jpBackgroundVisibility == View.VISIBLE) {
                        gameJpBackground.playAnimation();
                    } else {
                        gameJpBackground.pauseAnimation();
                    }
                });
            }
        }
    }

    /**
     * Fills up to three badge slots from left to right. The first slot takes test, activity or
     * new, in that priority. JP and then BF take the next free slot, using the "1" drawable in the
     * first slot and "2" elsewhere. Activity+JP+BF gives activity, jp2, bf2. JP+BF alone gives
     * jp1, bf2. BF alone gives bf1.
     */
    public void updateGameFlag() {
        boolean hasFirstFlag = false;
        boolean hasSecondFlag = false;
        boolean hasThirdFlag = false;
        // The test badge needs the test flag, global test mode and a non-featured game. Otherwise
        // the activity and new checks are tried instead.
        if (GameFlagHelper.isTestGame(mGameMenuItem.gameFlag) && ModelHelper.getBoolean(GlobalModel.GameFields.testModeEnabled) && !GameIconMapping.isFeaturedType(mGameMenuItem.gameId)) {
            gameFlag1.setImageResource(R.drawable.game_flag_test);
            hasFirstFlag = true;
        } else if (GameFlagHelper.isActivityGame(mGameMenuItem.gameFlag)) {
            gameFlag1.setImageResource(R.drawable.game_flag_activity);
            hasFirstFlag = true;
        } else if (GameFlagHelper.isNewGame(mGameMenuItem.gameFlag)) {
            gameFlag1.setImageResource(R.drawable.game_flag_new);
            hasFirstFlag = true;
        }

        if (GameFlagHelper.hasJpFlag(mGameMenuItem.gameFlag)) {
            if (hasFirstFlag) {
                gameFlag2.setImageResource(R.drawable.game_flag_jp2);
                hasSecondFlag = true;
            } else {
                gameFlag1.setImageResource(R.drawable.game_flag_jp1);
                hasFirstFlag = true;
            }
        }

        if (GameFlagHelper.hasBfFlag(mGameMenuItem.gameFlag)) {
            if (hasFirstFlag && hasSecondFlag) {
                gameFlag3.setImageResource(R.drawable.game_flag_bf2);
                hasThirdFlag = true;
            } else if (hasFirstFlag) {
                gameFlag2.setImageResource(R.drawable.game_flag_bf2);
                hasSecondFlag = true;
            } else {
                gameFlag1.setImageResource(R.drawable.game_flag_bf1);
                hasFirstFlag = true;
            }
        }

        // Visibility is set at the end from the three booleans, so slots filled for a previous
        // item in this recycled cell are hidden.
        gameFlag1.setVisibility(hasFirstFlag ? View.VISIBLE : View.GONE);
        gameFlag2.setVisibility(hasSecondFlag ? View.VISIBLE : View.GONE);
        gameFlag3.setVisibility(hasThirdFlag ? View.VISIBLE : View.GONE);

        // The VIP badge is separate from the three slots and can show alongside them.
        vipExprienceQuicklyFlag.setVisibility(GameFlagHelper.isVip(mGameMenuItem.gameFlag) ? View.VISIBLE : View.GONE);
    }

    public void updateGameRankIcon() {
        boolean isRankGame = false;

        // Either a positive gameRankFlag or the rank bit in gameFlag marks the game as ranked.
        if (mGameMenuItem.gameRankFlag > 0 || GameFlagHelper.hasRankFlag(mGameMenuItem.gameFlag)) {
            isRankGame = true;
        }
        gameRankIcon.setVisibility(isRankGame ? View.VISIBLE : View.GONE);
    }

    /**
     * Each case sets every overlay's visibility and the click and touch listeners together, so a
     * recycled cell keeps nothing from its previous state. A type not listed here leaves all of
     * them as they were.
     */
    public void updateItemLayout() {
        switch (mGameMenuItem.layoutType) {
            // The keep-seat marker shows and the icon stays tappable. The tap ends in
            // onItemDetail, because onGameClick handles this type with its fallback branch.
            case RESERVE_SEAT:
                gamePlayerCount.setVisibility(View.GONE);
                gameDownload.setVisibility(View.GONE);
                gameKeepSeat.setVisibility(View.VISIBLE);
                gameMaintain.setVisibility(View.GONE);
                gameHint.setVisibility(View.GONE);
                gameMask.setVisibility(View.GONE);
                downloadView.setVisibility(View.GONE);
                gameIcon.setOnClickListener(this);
                gameDownload.setOnClickListener(null);
                gameIcon.setOnTouchListener(mTouchImageViewListener);
                break;
            // A masked icon with a hint and no listeners, so taps during loading are ignored.
            case LOADING:
                gamePlayerCount.setVisibility(View.GONE);
                gameDownload.setVisibility(View.GONE);
                gameKeepSeat.setVisibility(View.GONE);
                gameMaintain.setVisibility(View.GONE);
                gameHint.setVisibility(View.VISIBLE);
                gameMask.setVisibility(View.VISIBLE);
                downloadView.setVisibility(View.GONE);
                gameIcon.setOnClickListener(null);
                gameDownload.setOnClickListener(null);
                gameIcon.setOnTouchListener(null);
                break;
            // Both the icon and the download button route to onGameClick, which sends these two
            // types to onItemClick.
            case DOWNLOAD_BUTTON:
            case UPDATE_BUTTON:
                gamePlayerCount.setVisibility(View.GONE);
                gameDownload.setVisibility(View.VISIBLE);
                gameKeepSeat.setVisibility(View.GONE);
                gameMaintain.setVisibility(View.GONE);
                gameHint.setVisibility(View.GONE);
                gameMask.setVisibility(View.GONE);
                downloadView.setVisibility(View.GONE);
                gameIcon.setOnClickListener(this);
                gameDownload.setOnClickListener(this);
                gameIcon.setOnTouchListener(mTouchImageViewListener);
                break;
            // The icon is masked and untappable while the progress view shows, and the progress is
            // applied right away so it doesn't wait for a payload.
            case DOWNLOAD_PROGRESS:
                gamePlayerCount.setVisibility(View.GONE);
                gameDownload.setVisibility(View.GONE);
                gameKeepSeat.setVisibility(View.GONE);
                gameMaintain.setVisibility(View.GONE);
                gameHint.setVisibility(View.GONE);
                gameMask.setVisibility(View.VISIBLE);
                downloadView.setVisibility(View.VISIBLE);
                gameIcon.setOnClickListener(null);
                gameDownload.setOnClickListener(null);
                gameIcon.setOnTouchListener(null);
                setMaskProgress(mGameMenuItem.downloadProgress);
                break;
            case QUICK_PLAY:
            case SINGLE_BUTTON:
                // Only standard-type games show a player count. Type 20 shows it only when
                // playerCount parses to more than 0, which requires numeric text.
                if (GameIconMapping.isStandardType(mGameMenuItem.gameId)) {
                    if (GameIconMapping.getType(mGameMenuItem.gameId) == 20) {
                        gamePlayerCount.setVisibility(Integer.parseInt(mGameMenuItem.playerCount) > 0 ? View.VISIBLE : View.GONE);
                    } else {
                        gamePlayerCount.setVisibility(View.VISIBLE);
                    }
                } else {
                    gamePlayerCount.setVisibility(View.GONE);
                }
                gameDownload.setVisibility(View.GONE);
                gameKeepSeat.setVisibility(View.GONE);
                gameMaintain.setVisibility(View.GONE);
                gameHint.setVisibility(View.GONE);
                gameMask.setVisibility(View.GONE);
                downloadView.setVisibility(View.GONE);
                gameIcon.setOnClickListener(this);
                gameDownload.setOnClickListener(null);
                gameIcon.setOnTouchListener(mTouchImageViewListener);
                break;
            // All three types share the maintenance panel and mask, with no listeners.
            case COMING_SOON:
            case UNAVAILABLE:
            case GAME_MAINTAIN:
                gamePlayerCount.setVisibility(View.GONE);
                gameDownload.setVisibility(View.GONE);
                gameKeepSeat.setVisibility(View.GONE);
                gameMaintain.setVisibility(View.VISIBLE);
                gameHint.setVisibility(View.GONE);
                gameMask.setVisibility(View.VISIBLE);
                downloadView.setVisibility(View.GONE);
                gameIcon.setOnClickListener(null);
                gameDownload.setOnClickListener(null);
                gameIcon.setOnTouchListener(null);
                break;
            default:
                break;
        }
    }

    /**
     * When the reward-up flag is set, rewardUpFlagRes must be a valid drawable id.
     */
    private void setItemCollectUp() {
        if (GameFlagHelper.hasRewardUpFlag(mGameMenuItem.gameFlag)) {
            rewardUpFlag.setImageResource(mGameMenuItem.rewardUpFlagRes);
            rewardUpFlag.setVisibility(View.VISIBLE);
        } else {
            rewardUpFlag.setVisibility(View.GONE);
        }
    }

    /**
     * Games enabled in GameIconMapping use the Lottie view with iconResourceId as a raw animation.
     * Other games load the same id into the image view through Glide. Listeners are moved to
     * whichever view is showing.
     */
    private void setItemIcon() {
        gameIcon.setTag(mGameMenuItem.gameName);
        if (GameIconMapping.isEnabled(mGameMenuItem.gameId)) {
            // INVISIBLE rather than GONE keeps the image view's layout space while the Lottie view
            // is used.
            gameIcon.setVisibility(View.INVISIBLE);

            fishLobbyIcon.setVisibility(View.VISIBLE);
            LottieTask<LottieComposition> lottieTask = LottieCompositionFactory.fromRawRes(getContext(), mGameMenuItem.iconResourceId);

            lottieTask.addListener(new LottieListener<LottieComposition>() {
                @Override
                public void onResult(LottieComposition lottieComposition) {
                    fishLobbyIcon.setComposition(lottieComposition);
                    fishLobbyIcon.playAnimation();
                }
            });
            // If the raw resource can't be parsed, the Lottie view falls back to the game's
            // loading icon.
            lottieTask.addFailureListener(new LottieListener<Throwable>() {
                @Override
                public void onResult(Throwable throwable) {
                    fishLobbyIcon.setImageResource(GameIconMapping.getLoadingIconRes(mGameMenuItem.gameId));
                }
            });
            fishLobbyIcon.setOnClickListener(this);
            fishLobbyIcon.setOnTouchListener(mTouchImageViewListener);
        } else {
            // The open icon shows while Glide loads, and the loading icon replaces it if the load
            // fails.
            Glide.with(mContext)
                    .load(mGameMenuItem.iconResourceId)
                    .placeholder(GameIconMapping.getOpenIconRes(mGameMenuItem.gameId))
                    .error(GameIconMapping.getLoadingIconRes(mGameMenuItem.gameId))
                    .into(gameIcon);
            gameIcon.setVisibility(View.VISIBLE);

            // The hidden Lottie view loses its listeners, so only the visible image view reacts to
            // taps.
            fishLobbyIcon.setVisibility(View.INVISIBLE);
            fishLobbyIcon.setOnClickListener(null);
            fishLobbyIcon.setOnTouchListener(null);
        }
    }

    /**
     * Uses the same set of games as updateCurrentJp. It configures the digit atlas with '.' as the
     * special character and makes the jackpot area tappable, which onClick routes to onJpClick.
     * Other games hide the whole frame.
     */
    private void setItemJpSize() {
        if (mGameMenuItem.gameId == 1272 || mGameMenuItem.gameId == 1289 || GameIconMapping.isType17(mGameMenuItem.gameId)) {
            int jpTextSize = (int) mContext.getResources().getDimension(R.dimen.game_icon_jp_width);
            int jpSignWidth = (int) mContext.getResources().getDimension(R.dimen.game_icon_jp_height);
            int jpLength = (int) mContext.getResources().getDimension(R.dimen.game_icon_jp_sign_width);
            gameJpValue.setAtlasWithSpecialChar("0", R.drawable.menu_fishkingjp_num, jpTextSize, jpSignWidth, '.', jpLength);
            gameJpFrame.setVisibility(View.VISIBLE);
            jpClickLayout.setOnClickListener(this);
        } else {
            gameJpFrame.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog has one small confirm button, and pressing it only logs an analytics event.
     */
    private void showFreezeLiveGameCheckDialog(String message, int gravity) {
        new NewCommonDialog.Builder(message, R.drawable.common_dialog_text_comfirm)
                .setSingleButtonSize(NewCommonDialog.SingleButtonSize.SMALL)
                .setGravity(gravity)
                .build(getContext(), (dialog, which) -> FirebaseAnalyticsHelper.logEvent(getClass().getName(), "suppoint_understand_fuli"))
                .show();
    }

    /**
     * The play and keep-seat buttons always go to onItemClick, with a seat event label chosen by
     * view id. For download, update and single-button items, any tap goes to onItemClick. Every
     * other layout type goes to onItemDetail.
     */
    private void onGameClick(View view) {
        if (view.equals(keepSeatBtn) || view.equals(playBtn)) {
            String gameEventName = view.getId() == R.id.gameMenuItem_btn_play ? "不選座" : "保留座";
            FirebaseAnalyticsHelper.logGameEvent(gameEventName, mGameMenuItem.gameId, mGameMenuItem.groupId, "Game_Seat");
            mItemClickDelegate.onItemClick(mGameMenuItem);
            return;
        }
        // The icon event is logged only for icon or download-button taps, but onItemClick runs for
        // any view that reaches this branch.
        if (mGameMenuItem.layoutType == GameMenuFragment.MenuType.DOWNLOAD_BUTTON || mGameMenuItem.layoutType == GameMenuFragment.MenuType.UPDATE_BUTTON) {
            if (view.equals(gameIcon) || view.equals(gameDownload)) {
                // The group is passed as -1 for this event instead of the item's groupId.
                FirebaseAnalyticsHelper.logGameEvent("點icon", mGameMenuItem.gameId, -1, "Fish_ClickIcon");
            }
            mItemClickDelegate.onItemClick(mGameMenuItem);
        } else if (mGameMenuItem.layoutType == GameMenuFragment.MenuType.SINGLE_BUTTON) {
            mItemClickDelegate.onItemClick(mGameMenuItem);
        } else {
            mItemClickDelegate.onItemDetail(mGameMenuItem);
        }
    }

    private void sendGameClickEvent() {
        // Extended-type games log their id as the event value. Other games log one of two fixed
        // events, chosen by whether groupId is 22.
        if (GameIconMapping.isExtendedType(mGameMenuItem.gameId)) {
            // The source name is the adapter's class name given as a string, so these events share
            // that name rather than this holder's class.
            FirebaseAnalyticsHelper.logEventWithValue("sgt.o8app.ui.game.NewGameMenuRecyclerViewAdapter", "interface_game_icon_click_gameID", String.valueOf(mGameMenuItem.gameId));
        } else {
            String event = mGameMenuItem.groupId == 22 ? "experience_game_icon_all_click" : "normal_game_icon_all_click";
            FirebaseAnalyticsHelper.logEvent("sgt.o8app.ui.game.NewGameMenuRecyclerViewAdapter", event);
        }
    }

    /**
     * The seat panel needs both isShowSeatView and non-null reserveSeatData. With the flag set but
     * no data, the quick-play check runs next, and if neither applies all three panels are hidden.
     */
    public void updateReserveSeatOrQuickPlayView() {
        if (mGameMenuItem.isShowSeatView && mGameMenuItem.reserveSeatData != null) {
            showReserveSeatView();
        } else if (mGameMenuItem.isShowPlayView) {
            showQuickPlayView();
        } else {
            playLayout.setVisibility(View.GONE);
            keepLayout.setVisibility(View.GONE);
            btnLayout.setVisibility(View.GONE);
        }
    }

    private void showReserveSeatView() {
        playLayout.setVisibility(View.VISIBLE);
        keepLayout.setVisibility(View.VISIBLE);
        btnLayout.setVisibility(View.GONE);
        // Keep-seat taps reach onGameClick, either directly or after the order-2 check, and always
        // end in onItemClick.
        keepSeatBtn.setOnClickListener(this);
        showKeepSeatInfo();
    }

    private void showQuickPlayView() {
        playLayout.setVisibility(View.VISIBLE);
        keepLayout.setVisibility(View.GONE);
        btnLayout.setVisibility(View.VISIBLE);

        // SINGLE_BUTTON hides the panel again right after it was shown and removes the button
        // listeners. The single tap goes through the icon instead.
        if (mGameMenuItem.layoutType == GameMenuFragment.MenuType.SINGLE_BUTTON) {
            playLayout.setVisibility(View.GONE);
            playBtn.setVisibility(View.GONE);
            machineBtn.setVisibility(View.GONE);
            playAndmachineRankEventText.setVisibility(View.GONE);
            playBtn.setOnClickListener(null);
            machineBtn.setOnClickListener(null);
        } else {
            playBtn.setVisibility(View.VISIBLE);
            machineBtn.setVisibility(View.VISIBLE);
            // Type-21 games relabel the machine button. Other types leave its text as it is.
            if (GameIconMapping.getType(mGameMenuItem.gameId) == 21) {
                machineBtn.setText("選桌");
            }

            // gameRankFlag 1 and 2 each select an HTML hint string. Any other value hides the
            // hint.
            switch (mGameMenuItem.gameRankFlag) {
                case 1:
                    playAndmachineRankEventText.setText(Html.fromHtml(mContext.getString(R.string.menu_rank_event)));
                    playAndmachineRankEventText.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    playAndmachineRankEventText.setText(Html.fromHtml(mContext.getString(R.string.menu_rank_limited)));
                    playAndmachineRankEventText.setVisibility(View.VISIBLE);
                    break;
                default:
                    playAndmachineRankEventText.setVisibility(View.GONE);
                    break;
            }
            playBtn.setOnClickListener(this);
            machineBtn.setOnClickListener(this);
        }
    }

    /**
     * remainTime is truncated to whole minutes, and the seat index is shown one-based.
     * Example: 5,430,000 ms gives 90 minutes, shown as 1 hour 30 minutes for seat number 0 displayed
     * as seat 1.
     */
    private void showKeepSeatInfo() {
        playLayout.setVisibility(View.VISIBLE);
        keepLayout.setVisibility(View.VISIBLE);
        // The rank hint is hidden here because, for ranked games, gameNameText shows the rank text
        // instead.
        playAndmachineRankEventText.setVisibility(View.GONE);
        ReserveSeatInfo.ReserveSeatItem seatItem = mGameMenuItem.reserveSeatData;
        // Hours have no upper bound: 1500 minutes shows as 25 hours 0 minutes.
        int homoTime = (int) (seatItem.remainTime / 1000 / 60);
        int hours = homoTime / 60;
        int minute = homoTime % 60;

        // The string arguments are the one-based seat number, then hours, then minutes.
        String message = mContext.getString(R.string.menu_keepSeat, seatItem.seatNumber + 1, hours, minute);

        switch (mGameMenuItem.gameRankFlag) {
            case 1:
                gameNameText.setText(Html.fromHtml(mContext.getString(R.string.menu_rank_event)));
                break;
            case 2:
                gameNameText.setText(Html.fromHtml(mContext.getString(R.string.menu_rank_limited)));
                break;
            default:
                gameNameText.setText(mGameMenuItem.gameName);
                break;
        }

        // API 24 and later use the flag-taking overload of fromHtml. Older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            keepSeatText.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            keepSeatText.setText(Html.fromHtml(message));
        }
    }

    /**
     * Stores the model first, because every step reads it. setItemSize is not part of this
     * sequence and reads the same field, so it works only after this call.
     */
    @Override
    public void updateItem(@NonNull GameMenuItem model, int position) {
        mGameMenuItem = model;
        setItemIcon();
        updateGameRankIcon();
        setItemCollectUp();
        setItemJpSize();
        updateCurrentJp();
        updatePlayerCount();
        updateGameFlag();
        updateReserveSeatOrQuickPlayView();
        updateItemLayout();
    }

    @Override
    public void updatePartWithPayload(GameMenuItem model, @NonNull Set<String> payload, int position) {
        mGameMenuItem = model;
        for (String value : payload) {
            switch (value) {
                case "PlayerCount":
                    updatePlayerCount();
                    break;
                case "JPValue":
                    updateCurrentJp();
                    break;
                case "ButtonType":
                    updateItemLayout();
                    break;
                case "ResetView":
                    updateReserveSeatOrQuickPlayView();
                    break;
                case "GameFlag":
                    updateGameFlag();
                    break;
                // A progress payload can also switch the overlays through updateDownloadProgress.
                case "DownloadProgress":
                    updateDownloadProgress();
                    break;
            }
        }
    }

    /**
     * The raw playerCount string is shown as is. Whether it is visible depends on
     * updateItemLayout.
     */
    public void updatePlayerCount() {
        gamePlayerCount.setText(mGameMenuItem.playerCount);
    }

    /**
     * Always pushes the progress to the download view. When progress is 0 and the item is no
     * longer in DOWNLOAD_PROGRESS, for example after a finished or reset download, the overlays
     * are re-laid for the new layoutType even without a ButtonType payload.
     */
    public void updateDownloadProgress() {
        setMaskProgress(mGameMenuItem.downloadProgress);
        if (mGameMenuItem.downloadProgress == 0 && mGameMenuItem.layoutType != GameMenuFragment.MenuType.DOWNLOAD_PROGRESS) {
            updateItemLayout();
        }
    }

    /**
     * Only forwards progress to the download view. The overlay visibility is left to
     * updateItemLayout.
     */
    private void setMaskProgress(int progress) {
        downloadView.setProgress(progress);
    }

    /**
     * This delegate is used on every click, so it must be set before the first tap.
     */
    public void setItemClickDelegate(ItemClickDelegate itemClickDelegate) {
        mItemClickDelegate = itemClickDelegate;
    }

    /**
     * The listener is read during binding, so call this before updateItem for it to reach the
     * icons.
     */
    public void setTouchImageViewListener(View.OnTouchListener itemImageClick) {
        mTouchImageViewListener = itemImageClick;
    }

}
