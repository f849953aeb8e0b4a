package listener;

import android.view.View;

/**
 * Click listener that hands each click to onViewClick; the callers that drop taps coming too fast
 * ask ClickGuard.isFastClick there themselves.
 */
public abstract class ClickListenerAdapter implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
