/*
 * Shows a non-cancelable spinning loader with a text line. showMessage stores the text and shows
 * the dialog, and the overridden show and dismiss skip their work when the dialog is already in
 * the wanted state.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;

import com.sgt.apk.R;

import app.ui.binding.LoadingDialogBinding;

public class LoadingDialog extends Dialog {
    private String message;
    private LoadingDialogBinding binding;
    private Animation animation;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.progressDialogStyle);
    }

    public void showMessage(String messageText) {
        // Null or empty text is stored as an empty string.
        message = TextUtils.isEmpty(messageText) ? "" : messageText;
        show();
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            super.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.dialog_loading_progress, null, false);
        setContentView(binding.getRoot());
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading_rotate);
        binding.loadingImage.startAnimation(animation);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        if (!isShowing()) {
            // On first display super.show() runs onCreate, which creates binding before the
            // message is written. Text is set only on this transition, so calling showMessage
            // while the dialog is visible doesn't change it.
            super.show();
            binding.messageText.setText(message);
        }
    }
}
