/*
 * Abstract holder for the views of one game cell in the fish lobby. A subclass passes them in
 * through the constructor, and they are kept in final public fields. The cell's code reaches the
 * download view, groups, images, animations and labels through these fields rather than looking
 * them up each time the cell's state changes. The constructor only stores the references and sets
 * no visibility, text or animation.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

import sgt.o8app.customUI.GameMenuDownloadView;
import sgt.o8app.ui.common.LabelAtlasText;

/**
 * Views of item_fish_lobby_game_icon, one fish-lobby game cell.
 */
public abstract class FishLobbyGameBindingBase extends ViewDataBinding {
    @NonNull
    public final GameMenuDownloadView gameMenuItemDownload;
    /**
     * Setting a Group's visibility applies it to every view the Group references, so one call
     * covers them all.
     */
    @NonNull
    public final Group groupFishGamePlayer;
    @NonNull
    public final Group groupGaming;
    @NonNull
    public final ImageView ivFishGameCollectUp;
    @NonNull
    public final ImageView ivFishGameDownloadIcon;
    @NonNull
    public final ImageView ivFishGameMask;
    @NonNull
    public final ImageView ivFishGameStatus;
    /**
     * LabelAtlasText is the app's own text view type, used here and for tvGameCountDown, while
     * tvFishGamePlayer and tvGameArea are plain TextViews.
     */
    @NonNull
    public final LabelAtlasText jpFishLobbyBonus;
    /**
     * Two separate Lottie views, so the icon animation and the rank event animation play or stop
     * on their own.
     */
    @NonNull
    public final LottieAnimationView lottieFishGameIcon;
    @NonNull
    public final LottieAnimationView lottieRankEvent;
    /**
     * A Space takes room in the layout but draws nothing.
     */
    @NonNull
    public final Space spaceGameFrame;
    @NonNull
    public final TextView tvFishGamePlayer;
    @NonNull
    public final TextView tvGameArea;
    @NonNull
    public final LabelAtlasText tvGameCountDown;
    @NonNull
    public final View vFishGamePlayerBg;
    @NonNull
    public final View vFishLobbyBonusIcon;
    @NonNull
    public final View vFishLobbyGameFrame;
    @NonNull
    public final View vGameMaintain;
    @NonNull
    public final View vGamingIcon;

    /**
     * The arguments follow the field order. Many share a type (View, ImageView, LabelAtlasText,
     * Group), so swapping two of them still compiles but puts the wrong view in a field.
     */
    protected FishLobbyGameBindingBase(Object bindingComponent, View root, int localFieldCount,
            GameMenuDownloadView gameMenuItemDownload, Group groupFishGamePlayer, Group groupGaming,
            ImageView ivFishGameCollectUp, ImageView ivFishGameDownloadIcon,
            ImageView ivFishGameMask, ImageView ivFishGameStatus, LabelAtlasText jpFishLobbyBonus,
            LottieAnimationView lottieFishGameIcon, LottieAnimationView lottieRankEvent,
            Space spaceGameFrame, TextView tvFishGamePlayer, TextView tvGameArea,
            LabelAtlasText tvGameCountDown, View vFishGamePlayerBg, View vFishLobbyBonusIcon,
            View vFishLobbyGameFrame, View vGameMaintain, View vGamingIcon) {
        // localFieldCount goes to ViewDataBinding, which uses it for tracking observable fields.
        super(bindingComponent, root, localFieldCount);
        this.gameMenuItemDownload = gameMenuItemDownload;
        this.groupFishGamePlayer = groupFishGamePlayer;
        this.groupGaming = groupGaming;
        this.ivFishGameCollectUp = ivFishGameCollectUp;
        this.ivFishGameDownloadIcon = ivFishGameDownloadIcon;
        this.ivFishGameMask = ivFishGameMask;
        this.ivFishGameStatus = ivFishGameStatus;
        this.jpFishLobbyBonus = jpFishLobbyBonus;
        this.lottieFishGameIcon = lottieFishGameIcon;
        this.lottieRankEvent = lottieRankEvent;
        this.spaceGameFrame = spaceGameFrame;
        this.tvFishGamePlayer = tvFishGamePlayer;
        this.tvGameArea = tvGameArea;
        this.tvGameCountDown = tvGameCountDown;
        this.vFishGamePlayerBg = vFishGamePlayerBg;
        this.vFishLobbyBonusIcon = vFishLobbyBonusIcon;
        this.vFishLobbyGameFrame = vFishLobbyGameFrame;
        this.vGameMaintain = vGameMaintain;
        this.vGamingIcon = vGamingIcon;
    }
}
