/*
 * Holds the three views of the game screen's activity button for a concrete binding subclass,
 * which finds them and passes them in. This base only stores them in final fields and leaves
 * executeBindings and the other binding hooks to that subclass.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

/**
 * Views of the game screen's activity button: its root, the icon and the dot on it.
 */
public abstract class GameActivityOpBindingBase extends ViewDataBinding {
    @NonNull
    public final ConstraintLayout mRootLayout;
    @NonNull
    public final ImageView gameActivityOpIcon;
    @NonNull
    public final ImageView gameActivityOpIconDot;

    /**
     * Each view is stored once here and never reassigned, and localFieldCount goes straight to
     * ViewDataBinding.
     */
    protected GameActivityOpBindingBase(Object bindingComponent, View root, int localFieldCount,
            ConstraintLayout mRootLayout, ImageView gameActivityOpIcon,
            ImageView gameActivityOpIconDot) {
        super(bindingComponent, root, localFieldCount);
        this.mRootLayout = mRootLayout;
        this.gameActivityOpIcon = gameActivityOpIcon;
        this.gameActivityOpIconDot = gameActivityOpIconDot;
    }
}
