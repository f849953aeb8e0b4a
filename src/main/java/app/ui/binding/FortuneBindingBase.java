/*
 * Abstract holder for the fortune money item's views. A subclass passes them in, and they are kept
 * in final public fields; the constructor only stores them.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Views of purchase_item_fortune_money (FortuneMoneyView). activeLayout and inactiveLayout are the
 * icon shown while the fortune money is active and the one shown otherwise.
 */
public abstract class FortuneBindingBase extends ViewDataBinding {
    @NonNull
    public final View tagView;
    @NonNull
    public final ImageView fortuneImage;
    /**
     * A Lottie view, so the active state's icon is an animation, while inactiveLayout is a plain
     * View.
     */
    @NonNull
    public final LottieAnimationView activeLayout;
    @NonNull
    public final View inactiveLayout;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final ConstraintLayout mRootLayout;
    @NonNull
    public final ImageView badgeView;
    @NonNull
    public final TextView countDownText;

    /**
     * The arguments follow the field order. tagView and inactiveLayout are both Views, so swapping
     * them still compiles but puts the wrong view in each field.
     */
    protected FortuneBindingBase(Object bindingComponent, View root, int localFieldCount,
            View tagView, ImageView fortuneImage, LottieAnimationView activeLayout,
            View inactiveLayout, TextView titleText, ConstraintLayout mRootLayout,
            ImageView badgeView, TextView countDownText) {
        // Passes the subclass's count of observable fields on to ViewDataBinding.
        super(bindingComponent, root, localFieldCount);
        this.tagView = tagView;
        this.fortuneImage = fortuneImage;
        this.activeLayout = activeLayout;
        this.inactiveLayout = inactiveLayout;
        this.titleText = titleText;
        this.mRootLayout = mRootLayout;
        this.badgeView = badgeView;
        this.countDownText = countDownText;
    }
}
