/*
 * Shows one button labelled with an ellipsis in a dialog with no title, placed at the window's top
 * end. A click closes the dialog first and then calls the listener, which may be null.
 */
package sgt.o8app.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/** The game's floating button: a small borderless dialog whose one button calls the listener. */
public class FloatDialog extends Dialog {

    public interface FloatDialogListener {
        void onClick();
    }

    public FloatDialog(Activity activity, final FloatDialogListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Button button = new Button(activity);
        button.setText("\u2026");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        setContentView(button);
        // getWindow is checked for null before the gravity is set.
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.TOP | Gravity.END);
        }
    }
}
