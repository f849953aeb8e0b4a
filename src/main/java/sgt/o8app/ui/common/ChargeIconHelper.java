/*
 * Builds a tappable icon at construction and pins it to the activity's content, on the right edge
 * and vertically centred. The caller gets taps through Listener, and ClickGuard drops fast repeat
 * taps.
 */
package sgt.o8app.ui.common;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sgt.apk.R;

import app.util.ClickGuard;
import app.util.ScreenScale;

/**
 * The floating recharge icon laid over a game screen; a tap on it tells the listener.
 */
public class ChargeIconHelper {
    private final ImageView iconView;

    public ChargeIconHelper(Activity activity, final Listener listener) {
        iconView = new ImageView(activity);
        iconView.setImageResource(R.drawable.common_dialog_text_gotostore);
        iconView.setOnClickListener(v -> {
            if (!ClickGuard.isFastClick() && listener != null) {
                listener.onIconClick();
            }
        });
        // The 96-pixel side is multiplied by the screen scale; a scale of 1.5 gives a 144-pixel
        // square.
        int size = (int) (96 * ScreenScale.getScale());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL);
        activity.addContentView(iconView, params);
    }

    public interface Listener {
        void onIconClick();
    }
}
