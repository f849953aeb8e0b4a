/*
 * Shows a dialog-styled activity that collects a verification code and reports the user's choice
 * to its caller through setResult with an "onButtonClick" extra. The extra is 0 for cancel or the
 * back key, 1 for confirm with the typed code in "verification_code", and 2 for resend. The caller
 * can prefill the field through the same "verification_code" extra name. The resend button does
 * nothing while a one-second Handler loop counts down from 60, and onCleanup removes that loop. A
 * global layout listener tracks whether the soft keyboard is visible and logs it.
 */
package sgt.o8app.ui.bank;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.util.Logger;

import com.sgt.apk.R;

import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.common.CustomButton;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class TransferInputDialog extends MainActivityBase {

    private RelativeLayout rootLayout = null;
    private LinearLayout dialogLayout = null;
    private EditText codeInput = null;
    private ImageButton leftButton = null;
    private ImageButton rightButton = null;
    private CustomButton resendButton = null;
    /**
     * Seconds left before resend is enabled; it drops by one each tick and is set back to 60 when
     * the countdown ends.
     */
    private int countdownSeconds = 60;
    private Handler handler = new Handler();
    /**
     * Written only by checkSoftKeyboard, which also reads it for its log line.
     */
    boolean keyboardShowing = false;

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.dialog_btn_left) {
                Intent i = new Intent();
                i.putExtra("onButtonClick", 0);
                // Cancel and resend both return RESULT_CANCELED. Only confirm returns RESULT_OK,
                // so the caller must read "onButtonClick" to tell cancel from resend.
                setResult(RESULT_CANCELED, i);
                finish();
            } else if (id == R.id.dialog_btn_right) {
                Intent i = new Intent();
                i.putExtra("onButtonClick", 1);
                i.putExtra("verification_code", codeInput.getText().toString());
                setResult(RESULT_OK, i);
                finish();
            } else if (id == R.id.dialog_btn_reSend) {
                Intent i = new Intent();
                i.putExtra("onButtonClick", 2);
                setResult(RESULT_CANCELED, i);
                finish();
            } else {
                // Any other view, here the background or the dialog body, hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(codeInput.getWindowToken(),0);
            }
        }
    };

    private void initViews() {
        //點擊背景或對話窗時收起鍵盤
        rootLayout = (RelativeLayout) findViewById(R.id.dialog_rl_layout);
        rootLayout.setOnClickListener(buttonListener);
        dialogLayout = (LinearLayout) findViewById(R.id.dialog_ll_dialog);
        dialogLayout.setOnClickListener(buttonListener);
        //設定兩個按鈕的按鈕事件
        leftButton = (ImageButton) findViewById(R.id.dialog_btn_left);
        leftButton.setOnClickListener(buttonListener);
        rightButton = (ImageButton) findViewById(R.id.dialog_btn_right);
        rightButton.setOnClickListener(buttonListener);
        resendButton = (CustomButton)findViewById(R.id.dialog_btn_reSend);
        // No listener is attached until the countdown finishes, so early clicks on resend do
        // nothing.
        resendButton.setOnClickListener(null);
        //驗證碼輸入欄
        codeInput = (EditText) findViewById(R.id.dialog_et_input);

        // Runs on every layout pass, including when the keyboard opening or closing changes the
        // visible frame.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            checkSoftKeyboard();
        });

        //動態設定內容資訊
        Intent intent = getIntent();
        String verifyCode = intent.getStringExtra("verification_code");
        // A null or empty extra leaves the field as the layout defines it.
        if(verifyCode != null && verifyCode.length() > 0){
            codeInput.setText(verifyCode);
        }
        // Posted rather than run directly, so the first tick runs after the current main-thread
        // message.
        handler.post(countdownRunnable);

    }

    private void checkSoftKeyboard(){
        Rect r = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootLayout.getRootView().getHeight();
        // The space below the visible frame's bottom is taken as the keyboard height. For example,
        // a 2000-pixel root with the frame ending at 1400 gives 600, above the 300 threshold, so
        // the keyboard counts as showing.
        int keypadHeight = screenHeight - r.bottom;
        boolean isKeyboardShowing = keypadHeight > screenHeight * 0.15; // 0.15 ratio is perhaps enough to determine keypad height.
        if (isKeyboardShowing) {
            if (!keyboardShowing) {
                keyboardShowing = true;
            }
        } else {
            if (keyboardShowing) {
                keyboardShowing = false;
            }
        }
        Logger.debug("checkSoftKeyboard", "MemberID:" + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / isKeyboardShowing = " + keyboardShowing);
    }

    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing pending posts first keeps at most one tick queued, even if the runnable is
            // posted again elsewhere.
            handler.removeCallbacks(countdownRunnable);
            // Trace: the first tick shows 60 and leaves 59, and the sixtieth shows 1 and leaves 0.
            // The sixty-first tick, about a minute in, sees 0, enables resend and resets to 60
            // without posting again, so the countdown does not restart by itself.
            if(countdownSeconds == 0){
                resendButton.setText(R.string.register_reSendCode);
                resendButton.setOnClickListener(buttonListener);
                countdownSeconds = 60;
            }else {
                resendButton.setText(getString(R.string.sms_countdown, countdownSeconds));
                countdownSeconds--;
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the same result as the cancel button, and the superclass key handling is
        // not called for it.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent i = new Intent();
            i.putExtra("onButtonClick", 0);
            setResult(RESULT_CANCELED, i);
            finish();
            return false;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    protected void onAfterCreate() {
        initViews();
        // Asks for the soft keyboard to be shown whenever this window gets input focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_transfer_input;
    }

    @Override
    protected void onCleanup() {
        // Drops pending countdown ticks so none run after the activity is cleaned up.
        handler.removeCallbacks(countdownRunnable);
    }
}
