/*
 * Holds the loading dialog's spinning image, message text and background for a concrete subclass
 * that finds the views and passes them in. This base only stores them in final fields and leaves
 * all binding work to that subclass.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Views of dialog_loading_progress (LoadingDialog): the spinning image, the message and the
 * background.
 */
public abstract class LoadingDialogBinding extends ViewDataBinding {
    @NonNull
    public final ImageView loadingImage;
    @NonNull
    public final TextView messageText;
    @NonNull
    public final View vBg;

    protected LoadingDialogBinding(Object bindingComponent, View root, int localFieldCount,
            ImageView loadingImage, TextView messageText, View vBg) {
        super(bindingComponent, root, localFieldCount);
        this.loadingImage = loadingImage;
        this.messageText = messageText;
        this.vBg = vBg;
    }
}
