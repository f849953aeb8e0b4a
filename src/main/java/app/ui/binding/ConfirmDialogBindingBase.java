/*
 * Abstract holder for the confirm dialog's views. A subclass finds the views and passes them up
 * through the constructor, which only stores them in final public fields for the dialog code.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.ViewDataBinding;

/**
 * Views of dialog_new_common (NewCommonDialog): the single button or the left/right pair, the
 * message and the subtitle.
 */
public abstract class ConfirmDialogBindingBase extends ViewDataBinding {
    @NonNull
    public final ImageButton leftButton;
    @NonNull
    public final ImageButton rightButton;
    @NonNull
    public final ImageButton singleButton;
    /**
     * Setting a Group's visibility applies it to every view the Group references in the layout.
     */
    @NonNull
    public final Group multiButtonLayout;
    @NonNull
    public final TextView messageText;
    @NonNull
    public final TextView subtitleText;

    protected ConfirmDialogBindingBase(Object bindingComponent, View root, int localFieldCount,
            ImageButton leftButton, ImageButton rightButton, ImageButton singleButton,
            Group multiButtonLayout, TextView messageText, TextView subtitleText) {
        // localFieldCount tells ViewDataBinding how many observable fields the subclass tracks.
        super(bindingComponent, root, localFieldCount);
        this.leftButton = leftButton;
        this.rightButton = rightButton;
        this.singleButton = singleButton;
        this.multiButtonLayout = multiButtonLayout;
        this.messageText = messageText;
        this.subtitleText = subtitleText;
    }
}
