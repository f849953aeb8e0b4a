package listener;

import android.view.View;

import app.util.ClickGuard;

/**
 * Click listener that drops a click coming too soon after the previous one (ClickGuard.isFastClick)
 * and hands the others to onViewClick.
 */
public abstract class ClickListenerAdapter implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClick())
            return;
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
