/*
 * Builds a dialog that shows a drawable chosen by resource id, an optional message and a confirm
 * button that dismisses the dialog before passing the click on. Callers chain setMessage and
 * setButton before the dialog is first shown, because onCreate reads the stored fields once to
 * fill the inflated binding; later calls only change the fields.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.sgt.apk.R;

import app.ui.binding.DialogImageBindingBase;

/**
 * Dialog showing an image with an optional message and a confirm button.
 */
public class ImageDialog extends BaseDialog implements View.OnClickListener {
    private final int imageResId;
    private DialogImageBindingBase binding;
    private String imageRatio;
    private CharSequence message;
    private String buttonText;
    private View.OnClickListener buttonListener;

    public ImageDialog(@NonNull Context context, int resId) {
        super(context);
        imageResId = resId;
    }


    private void setupButton() {
        binding.confirmButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.common_dialog_text_know2));
        binding.confirmButton.setOnClickListener(this);
    }

    private void applyImageRatio() {
        // With no ratio stored, the layout keeps its own image constraints; otherwise the
        // constraint set is cloned, the ratio is applied to the image view and the set is written
        // back.
        if (!TextUtils.isEmpty(imageRatio)) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(binding.contentLayout);
            constraintSet.setDimensionRatio(binding.imageView.getId(), imageRatio);
            constraintSet.applyTo(binding.contentLayout);
        }
    }

    private void updateMessage() {
        if (TextUtils.isEmpty(message)) {
            binding.messageText.setVisibility(View.GONE);
        } else {
            binding.messageText.setVisibility(View.VISIBLE);
            // isHtml picks the path: markup text goes through Html.fromHtml so its tags render as
            // styles, and anything else is set as given.
            if (isHtml(message)) {
                binding.messageText.setText(Html.fromHtml(message.toString()));
            } else {
                binding.messageText.setText(message);
            }
        }
    }

    /**
     * Empty names and null listeners are ignored, so a call can't clear a value set earlier; the
     * listener is kept for onClick.
     */
    public ImageDialog setButton(String name, View.OnClickListener listener) {
        if (!TextUtils.isEmpty(name)) {
            buttonText = name;
        }
        if (listener != null) {
            buttonListener = listener;
        }
        return this;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the caller's listener runs, so the listener receives the
        // confirm button view while the dialog is already closing.
        dismiss();
        if (buttonListener != null) {
            buttonListener.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // binding must be inflated first, because each helper below dereferences it.
        binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.dialog_image, null, false);
        setContentView(binding.getRoot());
        setupImage();
        updateMessage();
        applyImageRatio();
        setupButton();
    }

    public ImageDialog setMessage(CharSequence messageText) {
        if (!TextUtils.isEmpty(messageText)) {
            message = messageText;
        }
        return this;
    }

    private void setupImage() {
        binding.imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), imageResId));
    }
}
