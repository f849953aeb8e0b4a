/*
 * Holds the limited-gift popup's twenty-nine views for a concrete subclass that maps the layout
 * and passes each one in. This base only stores them in final fields and leaves all binding work
 * to that subclass. The views are the gift's picture, frame and name, three item slots with their
 * info icons, plus signs, spacers and groups, the time-left text and its background, the buy
 * amount and buy button, and the dialog's backgrounds and cancel button.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

import sgt.o8app.ui.common.LabelAtlasText;

/**
 * Views of the limited-gift popup: the gift, its up to three items, the time left, the price and
 * the buy button.
 */
public abstract class LimitGiftPopupBindingBase extends ViewDataBinding {
    @NonNull
    public final ImageView bgLimitTimeLaubi;
    /**
     * A Guideline is never drawn; it is only a position that other views are constrained to.
     */
    @NonNull
    public final Guideline guideLineV50;
    @NonNull
    public final ImageView ivDialogCancel;
    @NonNull
    public final ImageView ivGiftImage;
    @NonNull
    public final ImageView ivGiftImageFrame;
    @NonNull
    public final ImageView ivGiftName;
    @NonNull
    public final ImageView ivLimitGiftContainer;
    @NonNull
    public final ImageView ivLimitGiftItemLeft;
    @NonNull
    public final ImageView ivLimitGiftItemMid;
    @NonNull
    public final ImageView ivLimitGiftItemRight;
    @NonNull
    public final LabelAtlasText laubiTextview;
    @NonNull
    public final ConstraintLayout mRootLayout;
    /**
     * A ConstraintLayout Group sets the visibility of every view it references at once, so one
     * call can show or hide them together; the layout decides which views those are.
     */
    @NonNull
    public final Group leftGroup;
    @NonNull
    public final ImageView leftItemInfo;
    @NonNull
    public final ImageView leftPlus;
    @NonNull
    public final ImageView limitTimeBg;
    @NonNull
    public final TextView limitTimeTextview;
    /**
     * Works like leftGroup, for the views the layout lists under this group.
     */
    @NonNull
    public final Group midGroup;
    @NonNull
    public final ImageView midItemInfo;
    @NonNull
    public final Group rightGroup;
    @NonNull
    public final ImageView rightItemInfo;
    @NonNull
    public final ImageView rightPlus;
    /**
     * Space views draw nothing; they only take up room in the layout.
     */
    @NonNull
    public final Space spaceLeft;
    @NonNull
    public final Space spaceMid;
    @NonNull
    public final Space spaceRight;
    @NonNull
    public final TextView tvBuyButton;
    @NonNull
    public final TextView tvLimitBuyAmount;
    @NonNull
    public final View vDialogBg;
    @NonNull
    public final View vPopupWindowBg;

    /**
     * The subclass calls this with the views it found. The arguments must follow the parameter
     * order exactly, because many neighbouring parameters share a type, so a swap would still
     * compile and put the wrong view in a field.
     */
    protected LimitGiftPopupBindingBase(Object bindingComponent, View root, int localFieldCount,
            ImageView bgLimitTimeLaubi, Guideline guideLineV50, ImageView ivDialogCancel,
            ImageView ivGiftImage, ImageView ivGiftImageFrame, ImageView ivGiftName,
            ImageView ivLimitGiftContainer, ImageView ivLimitGiftItemLeft,
            ImageView ivLimitGiftItemMid, ImageView ivLimitGiftItemRight,
            LabelAtlasText laubiTextview, ConstraintLayout mRootLayout, Group leftGroup,
            ImageView leftItemInfo, ImageView leftPlus, ImageView limitTimeBg,
            TextView limitTimeTextview, Group midGroup, ImageView midItemInfo, Group rightGroup,
            ImageView rightItemInfo, ImageView rightPlus, Space spaceLeft, Space spaceMid,
            Space spaceRight, TextView tvBuyButton, TextView tvLimitBuyAmount, View vDialogBg,
            View vPopupWindowBg) {
        // The localFieldCount value tells ViewDataBinding how many observable fields the subclass
        // will watch.
        super(bindingComponent, root, localFieldCount);
        this.bgLimitTimeLaubi = bgLimitTimeLaubi;
        this.guideLineV50 = guideLineV50;
        this.ivDialogCancel = ivDialogCancel;
        this.ivGiftImage = ivGiftImage;
        this.ivGiftImageFrame = ivGiftImageFrame;
        this.ivGiftName = ivGiftName;
        this.ivLimitGiftContainer = ivLimitGiftContainer;
        this.ivLimitGiftItemLeft = ivLimitGiftItemLeft;
        this.ivLimitGiftItemMid = ivLimitGiftItemMid;
        this.ivLimitGiftItemRight = ivLimitGiftItemRight;
        this.laubiTextview = laubiTextview;
        this.mRootLayout = mRootLayout;
        this.leftGroup = leftGroup;
        this.leftItemInfo = leftItemInfo;
        this.leftPlus = leftPlus;
        this.limitTimeBg = limitTimeBg;
        this.limitTimeTextview = limitTimeTextview;
        this.midGroup = midGroup;
        this.midItemInfo = midItemInfo;
        this.rightGroup = rightGroup;
        this.rightItemInfo = rightItemInfo;
        this.rightPlus = rightPlus;
        this.spaceLeft = spaceLeft;
        this.spaceMid = spaceMid;
        this.spaceRight = spaceRight;
        this.tvBuyButton = tvBuyButton;
        this.tvLimitBuyAmount = tvLimitBuyAmount;
        this.vDialogBg = vDialogBg;
        this.vPopupWindowBg = vPopupWindowBg;
    }
}
