/*
 * Binds one GameMenuItem carrying night08Item data into a grid cell: loads its icon with Glide,
 * shows a status flag and countdown, routes clicks by status, and hides the whole cell when the
 * status is 0. getStatus gives 0 when night08Item is absent, so such items are hidden. updateItem
 * rebinds everything on each call and cancels the holder's single CountDownTimer before it may
 * start a new one. setItemClickDelegate and setTouchViewListener need to be called before binding,
 * since onClick and setItemClickEvent use what they store; setItemSize is not called by
 * updateItem.
 */
package sgt.o8app.ui.game.gameMenu;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenScale;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.sgt.apk.R;
import com.silencedut.diffadapter.holder.BaseDiffViewHolder;

import adapter.BaseDiffAdapter;

import game.menu.ItemClickDelegate;

import java.util.Locale;

import sgt.o8app.main.AppConstants;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.game.GameFlagHelper;

//區塊轉換Holder
public class NightItemViewHolder extends BaseDiffViewHolder<GameMenuItem> implements View.OnClickListener{
    //region declaration
    private final Context mContext;
    private GameMenuItem mGameMenuItem;
    private ItemClickDelegate mItemClickDelegate;
    private final ConstraintLayout mParentLayout;
    private final ConstraintLayout mGameIconGroup;
    private final LottieAnimationView mGameRankIcon;
    private final ImageView mGameIcon;
    private final ImageView mStatusFlag;
    private final TextView mCountDownTime;
    private View.OnTouchListener mTouchViewListener;
    private CountDownTimer mTimer;
    //endregion

    public NightItemViewHolder(View itemView, BaseDiffAdapter adapter) {
        super(itemView, adapter);
        mContext = itemView.getContext();

        mParentLayout = itemView.findViewById(R.id.night_parent_layout);

        mGameIconGroup = itemView.findViewById(R.id.night_game_icon_group);

        mGameRankIcon =  itemView.findViewById(R.id.gameMenuItem_iv_rank_icon);
        mGameIcon = itemView.findViewById(R.id.night_game_icon);
        mStatusFlag = itemView.findViewById(R.id.night_status_flag);
        mCountDownTime = itemView.findViewById(R.id.night_time);

    }

    private void setCountDownTime(){
        // The cast widens endTime first, so the subtraction is done in long. The difference is
        // used as milliseconds: with 125000 ms left, onTick shows 2 min 5 s as "02:05".
        long diff = (long) mGameMenuItem.night08Item.endTime - mGameMenuItem.night08Item.serverTime;
        // Ends any earlier timer so that only one timer writes mCountDownTime; when called from
        // setStatusFlag, the timer has already been cleared there.
        if(mTimer != null){
            mTimer.onFinish();
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new CountDownTimer(diff, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                int theTime = (int)(millisUntilFinished / 1000);
                int theSec = theTime % 60;
                int theMin = theTime / 60;
                String countDown;
                // Above ten minutes the minutes are not padded, e.g. 754 s shows "12:34"; at ten
                // or fewer they are padded to two digits, e.g. "09:05".
                if(theMin > 10) {
                    countDown = String.format(Locale.getDefault(), "%d:%02d", theMin, theSec);
                }else{
                    countDown = String.format(Locale.getDefault(), "%02d:%02d", theMin, theSec);
                }
                mCountDownTime.setText(countDown);
            }

            // Empty, so the text keeps the last value written by onTick.
            @Override
            public void onFinish() {

            }
        };
        mTimer.start();
    }

    private void setItemClickEvent() {
        mGameIconGroup.setOnClickListener(this);
        // Uses whatever setTouchViewListener stored; if it was never called, null is set.
        mGameIconGroup.setOnTouchListener(mTouchViewListener);
    }

    private void setItemIcon() {
        // The open icon shows while loading and the loading icon shows on failure; the tag carries
        // the game name.
        Glide.with(mContext)
                .load(mGameMenuItem.iconResourceId)
                .placeholder(GameIconMapping.getOpenIconRes(mGameMenuItem.gameId))
                .error(GameIconMapping.getLoadingIconRes(mGameMenuItem.gameId))
                .into(mGameIcon);
        mGameIcon.setTag(mGameMenuItem.gameName);
    }

    //設定牌桌開放或關閉
    private void setShowIcon(){
        // Status 0 hides the cell; every other status, unknown ones included, shows it.
        boolean openOrNot = getStatus() != 0;
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();
        if(openOrNot){
            itemView.setVisibility(View.VISIBLE);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }else{
            // Sized to zero as well as set to GONE, so the hidden cell takes no room in the list.
            // The cast relies on itemView carrying RecyclerView layout params.
            itemView.setVisibility(View.GONE);
            params.height = 0;
            params.width = 0;
        }
        itemView.setLayoutParams(params);
    }

    private void setStatusFlag(){
        int res;
        int visibility;
        // Cancelled on every bind, so a recycled holder stops counting for its previous item.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        switch (getStatus()) {
            case 1:
                res = R.drawable.night08_time;
                visibility = View.VISIBLE;
                // The timer starts only for status 1. Any earlier timer has been cancelled
                // above.
                setCountDownTime();
                break;
            case 2:
                res = R.drawable.night08_live;
                // INVISIBLE hides the countdown but keeps its space in the layout.
                visibility = View.INVISIBLE;
                break;
            case 3:
                res = R.drawable.night08_comingsoon;
                visibility = View.INVISIBLE;
                break;
            // Status 0 and unknown values show the time flag and countdown text but start no
            // timer, so the text keeps whatever it held before.
            case 0:
                default:
                res = R.drawable.night08_time;
                visibility = View.VISIBLE;
                break;
        }
        mStatusFlag.setImageResource(res);
        mCountDownTime.setVisibility(visibility);
    }

    @Override
    public int getItemViewId() {
        // The view type is a layout id: the 3x and 2x night layouts map to themselves, and any
        // other type falls back to the base night layout.
        if (this.getItemViewType() == R.layout.game_menu_gridview_item_08_night_3x){
            return R.layout.game_menu_gridview_item_08_night_3x;
        }else if (this.getItemViewType() == R.layout.game_menu_gridview_item_08_night_2x){
            return R.layout.game_menu_gridview_item_08_night_2x;
        }else{return R.layout.game_menu_gridview_item_08_night;}
    }

    @Override
    public void onClick(View view) {
        // Only status 2 reaches the delegate; statuses 1 and 3 broadcast a dialog message instead,
        // and any other status does nothing.
        if(getStatus() == 2) {
            mItemClickDelegate.onItemClick(mGameMenuItem);
        }else if (getStatus() == 1){
            Intent messageIntent = new Intent(AppConstants.BroadcastActions.showLaozinightDialogAction);
            messageIntent.putExtra("message", mContext.getString(R.string.dialog_laozi_night_countdown));
            mContext.sendBroadcast(messageIntent);
        }else if(getStatus() == 3){
            Intent messageIntent = new Intent(AppConstants.BroadcastActions.showLaozinightDialogAction);
            messageIntent.putExtra("message", mContext.getString(R.string.dialog_laozi_night_commingsoon));
            mContext.sendBroadcast(messageIntent);
        }
    }

    /**
     * 設定item尺寸
     */
    public void setItemSize(boolean isTryPlay) {
        //設定父view的尺寸
        ViewGroup.LayoutParams parentParams = mParentLayout.getLayoutParams();
        double height;
        int status = getStatus();

        // A hidden item gets zero height, and its width is left unchanged.
        if (status == 0) {
            height = 0 * ScreenScale.getScale();
        }else{
            // Only the 3x layout sets the width. VIP items, and in try-play mode the item at
            // layout position 1, get a taller height, except that the 3x layout ignores try-play.
            // getDimension already returns pixels, which are then multiplied by the screen scale.
            if (this.getItemViewType() == R.layout.game_menu_gridview_item_08_night_3x){
                parentParams.width = (int) (mContext.getResources().getDimension(R.dimen.game_icon_weight_3x)
                        * ScreenScale.getScale());
                if (GameFlagHelper.isVip(mGameMenuItem.gameFlag)) {
                    height = mContext.getResources().getDimension(R.dimen.game_icon_vip_height_3x);
                } else {
                    height = mContext.getResources().getDimension(R.dimen.game_icon_row_height);
                }
            }else if (this.getItemViewType() == R.layout.game_menu_gridview_item_08_night_2x){
                    if (GameFlagHelper.isVip(mGameMenuItem.gameFlag)) {
                        height = mContext.getResources().getDimension(R.dimen.game_icon_vip_height_2x_01);
                    } else if (isTryPlay && getLayoutPosition() == 1) {
                        height = mContext.getResources().getDimension(R.dimen.game_icon_vip_height_2x_02);
                    } else {
                        height = mContext.getResources().getDimension(R.dimen.game_icon_height_2x);
                    }
            }else if (this.getItemViewType() == R.layout.game_menu_gridview_item_08_night){
                if (GameFlagHelper.isVip(mGameMenuItem.gameFlag)) {
                    height = mContext.getResources().getDimension(R.dimen.game_icon_row_height_125);
                } else if (isTryPlay && getLayoutPosition() == 1) {
                    height = mContext.getResources().getDimension(R.dimen.game_icon_row_height_125);
                } else {
                    height = mContext.getResources().getDimension(R.dimen.game_icon_row_height);
                }
            }else{
                height = mContext.getResources().getDimension(R.dimen.game_icon_row_height);
            }
            height *= ScreenScale.getScale();
        }

        parentParams.height = (int) height;

        mParentLayout.setLayoutParams(parentParams);
    }

    @Override
    public void updateItem(@NonNull GameMenuItem dataItem, int index) {
        // Stored first because every step below reads the item through mGameMenuItem or getStatus.
        mGameMenuItem = dataItem;
        //展示遊戲圖示
        setItemIcon();

        //展示狀態圖示
        setStatusFlag();

        //設置圖示的相關事件
        setItemClickEvent();

        //設置圖示顯示
        setShowIcon();

        //遊戲icon上的等級小圖示
        updateGameRankIcon();

    }

    private int getStatus() {
        return mGameMenuItem.night08Item != null ? mGameMenuItem.night08Item.status : 0;
    }

    public void setItemClickDelegate(ItemClickDelegate mItemClickDelegate) {
        this.mItemClickDelegate = mItemClickDelegate;
    }

    //設置觸碰view用的監聽器
    public void setTouchViewListener(View.OnTouchListener touchViewListener) {
        this.mTouchViewListener = touchViewListener;
    }


    //============================以下為等級顯示相關邏輯================================

    //更新遊戲icon上的小等級圖示
    public void updateGameRankIcon() {
        // Made visible on every bind; nothing shown here hides it.
        mGameRankIcon.setVisibility(View.VISIBLE);
    }

}
