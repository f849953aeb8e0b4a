/*
 * Abstract holder for the image dialog's views. A subclass looks them up and hands them to the
 * constructor, which keeps them in final fields for the dialog code to use.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

/**
 * Views of dialog_image (ImageDialog): the confirm button, the image, the message and the layout
 * that holds them.
 */
public abstract class DialogImageBindingBase extends ViewDataBinding {
    @NonNull
    public final ImageButton confirmButton;
    @NonNull
    public final ImageView imageView;
    @NonNull
    public final TextView messageText;
    @NonNull
    public final ConstraintLayout contentLayout;

    protected DialogImageBindingBase(Object bindingComponent, View root, int localFieldCount,
            ImageButton confirmButton, ImageView imageView, TextView messageText,
            ConstraintLayout contentLayout) {
        // Passes the subclass's count of observable fields on to ViewDataBinding.
        super(bindingComponent, root, localFieldCount);
        this.confirmButton = confirmButton;
        this.imageView = imageView;
        this.messageText = messageText;
        this.contentLayout = contentLayout;
    }
}
