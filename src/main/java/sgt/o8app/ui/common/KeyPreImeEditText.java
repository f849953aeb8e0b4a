/*
 * Reports the back key to a registered listener before the input method handles it.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import app.util.ClickGuard;

public class KeyPreImeEditText extends EditText {
    private KeyBackListener keyBackListener = null;

    public KeyPreImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only back presses for which ClickGuard.isFastClick() is true reach the listener, and the
        // listener must already be set; the event then always continues to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && ClickGuard.isFastClick()){
            keyBackListener.onKeyBack();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setKeycodeBackListener(final KeyBackListener keyBackListener){
        this.keyBackListener = keyBackListener;
    }


    public interface KeyBackListener{
        void onKeyBack();
    }
}
