/*
 * Shows a title-less, non-cancelable dialog with a success or error icon chosen by Style and an
 * optional single confirm button. The constructor loads the shared layout through the overridden
 * setContentView, which scales the whole hierarchy by the given scale. initViews then picks the
 * icon and wires the confirm button. Clicks go to an optional ButtonListener; with none set, a
 * click just dismisses the dialog.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.sgt.apk.R;

public class ImageHintDialog extends Dialog {
    public enum Style {
        AGREE, CANCEL
    }
    public enum ButtonMode {
        NONE, SINGLE
    }
    private final Context context;
    private final View rootView;
    private final Style style;

    private CustomButton confirmButton = null;
    private ImageView imageView = null;
    private ButtonListener buttonListener = null;

    private double scale;

    /**
     * initViews registers this listener only on the single button.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if(buttonListener != null) {
                int id = v.getId();
                if (id == R.id.dialog_btn_left) {
                    buttonListener.onLeftButtonClick();
                } else if (id == R.id.dialog_btn_right) {
                    buttonListener.onRightButtonClick();
                } else if (id == R.id.dialog_btn_single) {
                    buttonListener.onSingleButtonClick();
                }
            }else {
                // Without a listener the dialog closes itself; with one set, the dialog stays open
                // unless the listener dismisses it.
                dismiss();
            }
        }
    };

    public ImageHintDialog(Context context, Style style, double scale) {
        super(context);
        this.context=  context;
        this.style = style;
        this.scale = scale;

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and outside taps do not close it.
        this.setCancelable(false);

        // Both styles share one layout; the style only changes the icon chosen in initViews.
        switch (style) {
            case AGREE:
            case CANCEL: {
                setContentView(R.layout.dialog_image_hint);
            } break;
        }


        rootView = getWindow().getDecorView();
        // A transparent decor background removes the default dialog frame behind the layout.
        rootView.setBackgroundResource(android.R.color.transparent);

        initViews();
    }

    private void initViews() {
        confirmButton = findViewById(R.id.dialog_btn_single);
        imageView = findViewById(R.id.dialog_iv_image);
        confirmButton.setOnClickListener(buttonClickListener);

        switch (style) {
            case AGREE: {
                imageView.setImageResource(R.drawable.chat_float_tick);
            }break;
            case CANCEL: {
                imageView.setImageResource(R.drawable.chat_float_icon_error);
            }break;
        }

        // The image hierarchy gets scale applied once more, and then 1/scale is applied to its
        // layout params; with scale 2, the params are multiplied by 0.5 after this pass.
        ViewScaler.scaleViewHierarchy(imageView, scale);
        ViewScaler.scaleLayoutParams(imageView.getLayoutParams(), 1/scale);
    }

    /**
     * Call after construction; NONE leaves no clickable control, and because the dialog is not
     * cancelable it must then be dismissed from code.
     */
    public void setButtonMode(ButtonMode mode) {
        switch (mode) {
            case NONE: confirmButton.setVisibility(View.GONE);
                break;
            case SINGLE: confirmButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setConfirmButton(int textResId, int textColor, int backgroundResId) {
        confirmButton.setText(textResId);
        confirmButton.setTextColor(textColor);
        confirmButton.setBackgroundResource(backgroundResId);
    }

    /**@param :排版的layoutId*/
    @Override
    public void setContentView(int layoutResId) {
        // Inflates with the dialog's context and routes through setContentView(View), so layouts
        // passed by id are scaled too.
        View contentView = View.inflate(context, layoutResId, null);
        setContentView(contentView);
    }

    /**套用scale*/
    @Override
    public void setContentView(View view) {
        ViewScaler.scaleViewHierarchy(view, scale);
        super.setContentView(view);
    }

    public void setButtonListener(ButtonListener listener) {
        this.buttonListener = listener;
    }

    public interface ButtonListener {
        void onLeftButtonClick();
        void onRightButtonClick();
        void onSingleButtonClick();
    }
}
