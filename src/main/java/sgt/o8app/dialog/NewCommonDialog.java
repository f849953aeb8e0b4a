/*
 * Confirmation dialog whose content and buttons come from a Builder. The constructor only stores
 * the configuration and the listener. onCreate inflates the layout, then applies subtitle,
 * message, visibility, backgrounds, icons, button size and click handlers in that order. The
 * button type, fixed by the Builder constructor used, decides whether the single button or the
 * two-button layout shows. Any button tap dismisses the dialog and reports which button was
 * pressed as a WitchBtn value to the optional listener.
 */
package sgt.o8app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import app.dialog.BaseDialog;

import app.ui.binding.ConfirmDialogBindingBase;

import app.util.ActivityUtil;

import com.sgt.apk.R;

public class NewCommonDialog extends BaseDialog implements View.OnClickListener {

    private ConfirmDialogBindingBase binding;
    /**
     * Never replaced after construction. The apply methods read it only inside onCreate, once the
     * binding exists.
     */
    private final Builder config;
    private final DialogListener listener;

    /**
     * Values sent to the listener. SINGLE also covers any view that is neither the left nor the
     * right button.
     */
    public enum WitchBtn {SINGLE, LEFT, RIGHT}

    /**
     * NONE hides both button areas and skips backgrounds, icons and click binding. SINGLE and
     * MULTI come from the two Builder constructors.
     */
    private enum ButtonType {NONE, SINGLE, MULTI}

    public enum SingleButtonSize {SMALL, LARGE}


    private NewCommonDialog(@NonNull Context context, Builder config, DialogListener listener) {
        super(context);
        this.config = config;
        this.listener = listener;
    }

    private void applyBackgrounds() {

        if (config.buttonType == ButtonType.NONE) {
            return;
        }

        if (config.buttonType == ButtonType.SINGLE) {

            // A zero resource id keeps the layout's own background. In single mode the left
            // background setting applies to the single button.
            if (config.leftBackground != 0) {
                this.binding.singleButton.setBackground(ContextCompat.getDrawable(getContext(), config.leftBackground));
            }

        } else {

            if (config.leftBackground != 0) {
                this.binding.leftButton.setBackground(ContextCompat.getDrawable(getContext(), config.leftBackground));
            }

            if (config.rightBackground != 0) {
                this.binding.rightButton.setBackground(ContextCompat.getDrawable(getContext(), config.rightBackground));
            }
        }
    }

    private void applyIcons() {

        if (config.buttonType == ButtonType.NONE) {
            return;
        }

        if (config.buttonType == ButtonType.SINGLE) {

            // The single button shows iconRes. In MULTI mode iconRes goes on the left button and
            // secondIconRes on the right.
            this.binding.singleButton.setImageResource(config.iconRes);

        } else {

            this.binding.leftButton.setImageResource(config.iconRes);
            this.binding.rightButton.setImageResource(config.secondIconRes);

        }
    }

    private void applyVisibility() {

        if (config.buttonType == ButtonType.NONE) {

            this.binding.multiButtonLayout.setVisibility(View.GONE);
            this.binding.singleButton.setVisibility(View.GONE);

        } else if (config.buttonType == ButtonType.SINGLE) {

            this.binding.multiButtonLayout.setVisibility(View.GONE);
            this.binding.singleButton.setVisibility(View.VISIBLE);

        } else {

            this.binding.multiButtonLayout.setVisibility(View.VISIBLE);
            this.binding.singleButton.setVisibility(View.GONE);
        }

    }

    private void bindClicks() {
        if (config.buttonType == ButtonType.NONE) {
            return;
        }

        // All three buttons get the listener, but only the visible ones can be tapped.
        this.binding.singleButton.setOnClickListener(this);
        this.binding.leftButton.setOnClickListener(this);
        this.binding.rightButton.setOnClickListener(this);
    }

    private void bindContent() {

        // A null or empty message leaves the layout's own text and gravity untouched.
        if (TextUtils.isEmpty(config.message)) {
            return;
        }

        this.binding.messageText.setGravity(config.gravity);

        // Messages that isHtml accepts are parsed with Html.fromHtml into styled text. Others are
        // shown verbatim.
        if (!isHtml(config.message)) {
            this.binding.messageText.setText(config.message);
        } else {
            this.binding.messageText.setText(Html.fromHtml(config.message.toString()));
        }
    }

    private void applySmallSize() {

        if (config.buttonType != ButtonType.SINGLE) {
            return;
        }

        // Only a single-button dialog set to SMALL changes. The root's constraints are cloned, 100
        // dp start and end margins are set on the single button to narrow it, and the set is
        // applied back to the root.
        if (config.singleButtonSize == SingleButtonSize.SMALL) {
            final ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone((ConstraintLayout) this.binding.getRoot());
            constraintSet.setMargin(this.binding.singleButton.getId(), ConstraintSet.START, (int) ActivityUtil.dpToPx(100.0F, getContext()));
            constraintSet.setMargin(this.binding.singleButton.getId(), ConstraintSet.END, (int) ActivityUtil.dpToPx(100.0F, getContext()));
            constraintSet.applyTo((ConstraintLayout) this.binding.getRoot());
        }

    }

    private void bindSubtitle() {

        if (TextUtils.isEmpty(config.subtitle)) {
            this.binding.subtitleText.setVisibility(View.GONE);
        } else {
            this.binding.subtitleText.setVisibility(View.VISIBLE);
            this.binding.subtitleText.setText(config.subtitle);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, so the dialog closes on every tap even without a listener, and the
        // listener can open another dialog afterwards.
        dismiss();

        if (listener == null) {
            return;
        }

        // Finds the tapped button by comparing the view with the binding's left and right buttons.
        if (v.equals(this.binding.leftButton)) {
            listener.onButtonClick(this, WitchBtn.LEFT);
        } else if (v.equals(this.binding.rightButton)) {
            listener.onButtonClick(this, WitchBtn.RIGHT);
        } else {
            listener.onButtonClick(this, WitchBtn.SINGLE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent and then set as the content view. Every bind and apply call
        // below reads this binding, so they must come after it.
        this.binding = DataBindingUtil.inflate(LayoutInflater.from(this.getContext()), R.layout.dialog_new_common, null, false);
        setContentView(this.binding.getRoot());

        bindSubtitle();
        bindContent();
        applyVisibility();
        applyBackgrounds();
        applyIcons();
        applySmallSize();
        bindClicks();
    }


    public interface DialogListener {
        void onButtonClick(NewCommonDialog dialog, WitchBtn witchBtn);
    }


    public static class Builder {

        /**
         * message and buttonType are fixed by the constructor used. The other fields have
         * defaults: centred text, a LARGE single button and an empty subtitle, which hides the
         * subtitle view.
         */
        private final CharSequence message;
        private final ButtonType buttonType;

        private int iconRes;
        private int secondIconRes;
        private int leftBackground;
        private int rightBackground;
        private int gravity = Gravity.CENTER;

        private SingleButtonSize singleButtonSize = SingleButtonSize.LARGE;

        private CharSequence subtitle = "";

        /**
         * One-button form: singleBtnRes becomes the single button's icon.
         */
        public Builder(CharSequence message, @DrawableRes int singleBtnRes) {
            this.message = message;
            this.iconRes = singleBtnRes;
            this.buttonType = ButtonType.SINGLE;
        }

        /**
         * Two-button form: leftIconRes and rightIconRes become the left and right icons.
         */
        public Builder(CharSequence message, @DrawableRes int leftIconRes, @DrawableRes int rightIconRes) {
            this.message = message;
            this.iconRes = leftIconRes;
            this.secondIconRes = rightIconRes;
            this.buttonType = ButtonType.MULTI;
        }

        /**
         * Hands this Builder itself to the dialog, so setters called after build still take effect
         * if onCreate has not run yet.
         */
        public NewCommonDialog build(Context context, DialogListener listener) {
            return new NewCommonDialog(context, this, listener);
        }

        public Builder setLeftBackground(@DrawableRes int leftBackground) {
            this.leftBackground = leftBackground;
            return this;
        }

        public Builder setGravity(final int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setRightBackground(@DrawableRes int rightBackground) {
            this.rightBackground = rightBackground;
            return this;
        }

        public Builder setSingleButtonSize(SingleButtonSize singleButtonSize) {
            this.singleButtonSize = singleButtonSize;
            return this;
        }

    }


}
