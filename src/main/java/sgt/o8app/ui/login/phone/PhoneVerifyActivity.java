/*
 * Verifies a phone number by SMS code, then hands the accounts bound to it to
 * PhoneLoginLobbyActivity. Submit parses the country code and number into fields and asks for
 * confirmation. Confirming shows a progress dialog whose onShow runs PhoneCheckCommand; a success
 * reply stores verifyToken, locks the number inputs, opens the code field and starts a resend
 * countdown. Once the code has four or more characters, the next button sends verifyToken and the
 * code through AuthenticateRequest, and success wraps each returned account in
 * LoginListParcelable. showDialog writes dialogType, and the shared dialogCallback reads it to
 * choose what a button does.
 */
package sgt.o8app.ui.login.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.util.Logger;

import com.sgt.apk.R;

import data.AccountLoginResponse;
import data.SmsCheckResponse;

import java.util.ArrayList;
import java.util.Locale;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppsFlyerHelper;
import sgt.o8app.main.CountryCodes;
import sgt.o8app.receivers.NetworkConnectivityReceiver;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.login.CountrySelectActivity;
import sgt.utils.website.command.PhoneCheckCommand;
import sgt.utils.website.request.AuthenticateRequest;

public class PhoneVerifyActivity extends BaseActivity {

    private CustomButton countryButton = null;
    private CustomButton submitButton = null;
    private EditText countryCodeEditText = null;
    private EditText phoneNumberEditText = null;
    private EditText authCodeEditText = null;
    private TextView authCodeBackground = null;
    private ImageView clearPhoneButton = null;
    private ImageView clearCodeButton = null;
    private TextView contactTextView = null;
    /**
     * Type of the dialog shown most recently; dialogCallback switches on it, so each showDialog
     * call overwrites which button action applies.
     */
    private DialogType dialogType = DialogType.EXIT_PHONEVERIFY;
    /**
     * Numeric country code parsed from the code field on submit, e.g. "+81" becomes 81; it is read
     * when the phone check runs.
     */
    private int countryCode = 0;
    /**
     * Countdown length in milliseconds, set from the phone check's expiry time before
     * startCountdown runs.
     */
    private long countdownMillis = 0;
    /**
     * Decremented once each time a countdown finishes. When it reaches 0, resending is switched
     * off; starting from 99, that happens when the 99th countdown ends.
     */
    private int remainingResendCount = 99;
    /**
     * Number typed by the user, captured on submit and sent with the phone check.
     */
    private String phoneNumber = "";
    private Handler handler = new Handler();
    private int pageIndex = 1;
    /**
     * Set once an SMS has been sent. From then on inputWatcher no longer touches the submit button
     * or the phone clear icon, leaving them to the countdown.
     */
    private boolean codeSentLocked = false;
    private boolean smsSent = false;
    private ArrayList<String> countryCodeList = new ArrayList<>();
    /**
     * Token from a successful phone check, which the next button sends with the typed code. It
     * stays null until then, and the code field stays disabled until then too.
     */
    private String verifyToken = null;
    private boolean verifyDone = false;
    /**
     * Current timer, kept so that a new countdown or onCleanup can cancel it.
     */
    private CountDownTimer countDownTimer = null;

    private void showConfirmDialog() {
        // Joins "+", the code and the number with no separator, e.g. 81 and "12345" give
        // "+8112345".
        String countryPhone = "+" + countryCode + phoneNumberEditText.getText().toString();
        String message = getString(R.string.dialog_message_sendSMSToPhone) + "\n" + countryPhone;
        showDialog(getString(R.string.dialog_message_certainPhoneNumber), message, DialogType.CONFIRM);
    }

    private void initViews() {
        authCodeEditText = (EditText) findViewById(R.id.register_et_authenticateCode);
        // The code field stays disabled until a phone check succeeds.
        authCodeEditText.setEnabled(false);
        authCodeEditText.addTextChangedListener(inputWatcher);
        authCodeBackground = (TextView) findViewById(R.id.register_tv_authenticateCodeBg);
        phoneNumberEditText = (EditText) findViewById(R.id.register_et_phoneNumber);
        phoneNumberEditText.requestFocus();
        phoneNumberEditText.addTextChangedListener(inputWatcher);
        countryCodeEditText = (EditText) findViewById(R.id.register_et_countryCode);
        clearPhoneButton = (ImageView) findViewById(R.id.register_iv_clearAndCheck);
        // Clear icons start empty; inputWatcher shows them once their field has text.
        clearPhoneButton.setImageDrawable(null);
        clearCodeButton = (ImageView) findViewById(R.id.register_iv_clearCode);
        clearCodeButton.setImageDrawable(null);
        countryButton = (CustomButton) findViewById(R.id.register_btn_chooseCountry);
        countryButton.setOnClickListener(clickListener);
        submitButton = (CustomButton) findViewById(R.id.register_btn_submit);
        // Submit stays disabled until the number has at least two characters.
        submitButton.setEnabled(false);
        contactTextView = (TextView) findViewById(R.id.register_tv_contact);
        // The underline flag plus anti-aliasing draws the contact text like a link.
        contactTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        contactTextView.getPaint().setAntiAlias(true);
    }

    private void initTopBar() {
        setTitleResId(R.string.phone_verify_title);
        showToastDelayed("login_mobilesms_page", true);
        setBackClickListener(clickListener);
        setNextTextResId(R.string.topbar_btn_next);
        // Next (code submission) stays disabled until the code has four or more characters.
        setNextEnabled(false);
    }

    @Override
    protected void onAfterCreate() {
        smsSent = false;
        initTopBar();
        initViews();
    }

    @Override
    protected void onCleanup() {
        if (countDownTimer != null) {
            // Cancelling here stops any tick or finish callback from touching submitButton after
            // teardown.
            countDownTimer.cancel();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_verify;
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected void exitActivity() {
        // Leaving starts PreloadActivity and closes this page.
        startActivity(new Intent(PhoneVerifyActivity.this, PreloadActivity.class));
        finish();
    }

    private void startCountdown() {
        /* 開始倒數, 驗證碼, 重新寄發計時 */
        if (countDownTimer != null) {
            // Cancelling the previous timer keeps two countdowns from writing the button text at
            // once after a resend.
            countDownTimer.cancel();
        }

        // Ticks every second over countdownMillis and writes the remaining time onto the submit
        // button.
        countDownTimer = new CountDownTimer(countdownMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                submitButton.setText(formatCountdown(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                remainingResendCount--;
                // With resends left, the button becomes a clickable resend that runs the
                // register_btn_submit branch of clickListener again. At 0 it turns orange with a
                // try-later text and accepts no clicks.
                if (remainingResendCount != 0) {
                    /* 重新發送 */
                    submitButton.setTextColor(getResources().getColor(R.color.c1_white_01));
                    submitButton.setText(R.string.register_reSendCode);
                    submitButton.setBackgroundResource(R.drawable.common_selector_btn_green);
                    submitButton.setOnClickListener(clickListener);
                    submitButton.setClickable(true);
                } else {
                    /* 已無重發次數, 無法再發送 */
                    submitButton.setTextColor(getResources().getColor(R.color.c1_white_01));
                    submitButton.setText(R.string.sms_try_later);
                    submitButton.setBackgroundResource(R.drawable.common_selector_btn_orange);
                    submitButton.setOnClickListener(null);
                    submitButton.setClickable(false);
                }
            }

        }.start();
    }

    public String formatCountdown (long millis){
        // Splits millis into days, hours, minutes and seconds by subtracting the larger units;
        // only minutes and seconds go to the format string. For 125000 ms: dd 0, hh 0, mm 2, ss 5.
        int dd = (int) (millis / 86400000);
        int hh = (int) (millis / 3600000 - dd * 24);
        int mm = (int) (millis / 60000 - dd * 24 * 60 - hh * 60);
        int ss = (int) (millis / 1000 - dd * 24 * 60 * 60 - hh * 60 * 60 - mm * 60);
        return String.format(Locale.getDefault() ,getString(R.string.phone_verify_sms_countdown), mm, ss);
    }

    public void showDialog(String title, String message, DialogType dialogType) {
        // No dialog is shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        // Stored before the dialog appears so dialogCallback acts on this dialog's type.
        this.dialogType = dialogType;
        CommonDialog dialog = null;
        int buttonModeLeft = R.drawable.common_dialog_text_leave;
        int buttonModeRight = R.drawable.common_dialog_text_continue;
        switch (dialogType) {
            // Two buttons: the left one leaves for PreloadActivity and the right one only
            // dismisses.
            case EXIT_PHONEVERIFY:
                dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                dialog.setTitleHtml(title);
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setLeftButtonIcon(buttonModeLeft, R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(buttonModeRight, R.drawable.common_btn_yell);
                dialog.setListener(dialogCallback);
                break;

            // Single confirm button; of these types only MAINTAIN does more than dismiss,
            // returning to PreloadActivity.
            case ALREADY_REGISTERED:
            case WRONG_NUMBER_FORMAT:
            case AUTHENTICATE_FAIL:
            case ERROR:
            case MAINTAIN:
                dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                dialog.setTitleHtml(title);
                dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                dialog.setListener(dialogCallback);
                break;

            case CONFIRM:
                SpannableString spannableString = new SpannableString(message);
                // The first 18 characters are drawn at 0.9 size and the rest at 1.1, so setSpan
                // needs the message to be at least 18 characters long.
                spannableString.setSpan (new RelativeSizeSpan(.9f), 0, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan (new RelativeSizeSpan(1.1f), 18, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                dialog = showCommonDialog(this, CommonDialog.Style.NORMAL);
                dialog.setTitleHtml(title);
                dialog.setMessageSpanned(spannableString);
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                dialog.setListener(dialogCallback);
                break;
        }
        if (dialog != null) {
            dialog.show();
        }
    }

    private CommonDialog.NoOpButtonListener dialogCallback = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onLeftClick() {
            // Each handler dismisses first, then acts only for the dialog type that owns that
            // button; for other types the button just closes the dialog.
            dismissDialog();
            switch (dialogType) {
                case EXIT_PHONEVERIFY:
                    // 回到Preload畫面
                    Intent intent = new Intent(PhoneVerifyActivity.this, PreloadActivity.class);
                    PhoneVerifyActivity.this.startActivity(intent);
                    PhoneVerifyActivity.this.finish();
                    break;
            }
        }
        @Override
        public void onSingleClick() {
            dismissDialog();
            switch (dialogType) {
                case MAINTAIN:
                    // 回到Preload畫面
                    Intent intent = new Intent(PhoneVerifyActivity.this, PreloadActivity.class);
                    PhoneVerifyActivity.this.startActivity(intent);
                    PhoneVerifyActivity.this.finish();
                    break;
            }
        }
        @Override
        public void onRightClick() {
            dismissDialog();
            switch(dialogType) {
                case CONFIRM:
                    // The phone check starts from the progress dialog's onShow, not here, so the
                    // request begins only once the progress indicator is displayed.
                    showProgressDialog(getString(R.string.progress_message_connecting), dialogShowListener);
                    break;
            }
        }
    };

    private DialogInterface.OnShowListener dialogShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            PhoneCheckCommand command = new PhoneCheckCommand(phoneCheckCallback);
            // Sends the values captured on submit, with the country code as its decimal string.
            command.setParameter(String.valueOf(countryCode), phoneNumber);
            command.execute();
        }
    };

    private PhoneCheckCommand.PhoneCheckListener phoneCheckCallback = new PhoneCheckCommand.PhoneCheckListener() {
        @Override
        public void onError(String error) {
            Logger.error("receive phone check response Error:\n" + error);
            dismissProgress();
            // An error whose text starts with "java.net.", or any error while no network is
            // available, shows a generic network message; any other error text is shown as it is.
            if (error.startsWith("java.net.") || !NetworkConnectivityReceiver.isNetworkAvailable(PhoneVerifyActivity.this)) {
                showDialog(getString(R.string.network_unavailiable), null, DialogType.ERROR);
                return;
            }
            showDialog(error, null, DialogType.ERROR);
        }

        @Override
        public void onResponse(SmsCheckResponse.SmsCheckResult result) {
            /* 1 / -2: 簡訊已發送, -4 / -1: 維護中 */
            dismissProgress();
            // Codes 1 and -2 lead to the code-entry state, -4 and -1 to a maintenance dialog that
            // returns to PreloadActivity, and anything else to a plain error dialog.
            switch (result.code) {
                case 1 :       // success: 1 object:{time, token}
                case -2 :
                    // Kept for the AuthenticateRequest that the next button sends.
                    verifyToken = result.token;
                    FirebaseAnalyticsHelper.logEvent("\u767c\u9001\u7c21\u8a0a", "Register_Sms");
                    authCodeEditText.setEnabled(true);
                    authCodeEditText.requestFocus();
                    authCodeBackground.setBackgroundResource(R.drawable.system_input_box);
                    // The number field, clear icon and country button are frozen so the number
                    // being verified cannot change; the clear icon switches to another image and
                    // loses its listener.
                    phoneNumberEditText.setEnabled(false);
                    clearPhoneButton.setImageResource(R.drawable.system_input_icon_leg);
                    clearPhoneButton.setOnClickListener(null);
                    clearCodeButton.setImageResource(R.drawable.chat_image_store_btn_cancel);
                    clearCodeButton.setOnClickListener(clickListener);
                    countryButton.setOnClickListener(null);
                    long seconds = result.expiryTime;
                    long currentMillis = System.currentTimeMillis();
                    // expiryTime is treated as an absolute time in epoch milliseconds: if it is
                    // 60000 ms after now, the countdown runs for 60 s.
                    countdownMillis = seconds - currentMillis;
                    submitButton.setTextColor(getResources().getColor(R.color.c1_white_01));
                    submitButton.setBackgroundResource(R.drawable.common_selector_btn_orange);
                    submitButton.setOnClickListener(null);
                    // Submit cannot be clicked while counting down; onFinish restores a listener.
                    submitButton.setClickable(false);
                    startCountdown();
                    // Keeps inputWatcher away from the submit button, so typing cannot re-enable
                    // it mid-countdown.
                    codeSentLocked = true;
                    smsSent = true;

                    // Even on success the server message is shown, in a single-button dialog that
                    // only dismisses.
                    showDialog(result.message, null, DialogType.ERROR);
                    break;
                case -4 :
                case -1 :
                    showDialog(result.message, null, DialogType.MAINTAIN);
                    break;
                default:
                    showDialog(result.message, null, DialogType.ERROR);
                    break;
            }
        }
    };

    private AuthenticateRequest.AuthenticateListener authenticateCallback = new AuthenticateRequest.AuthenticateListener() {
        @Override
        public void onError(String error) {
            Logger.error("receive authenticate check response Error:\n" + error);
            dismissProgress();
            // Same network test as in the phone check callback.
            if (error.startsWith("java.net.") || !NetworkConnectivityReceiver.isNetworkAvailable(PhoneVerifyActivity.this)) {
                showDialog(getString(R.string.network_unavailiable), null, DialogType.ERROR);
                return;
            }
            showDialog(error, null, DialogType.ERROR);
        }

        @Override
        public void onResponse(AccountLoginResponse.AuthenticateResponse response) {
            // Code 1 means the SMS code was accepted; any other code shows the server message and
            // keeps the page open for another try.
            if (response.code == 1) {
                /* SMS code verify success*/
                submitButton.setEnabled(false);
                AppsFlyerHelper.logEventParam(PhoneVerifyActivity.this, "marketing_phone_number_verification", "success", "yes");
                FirebaseAnalyticsHelper.logEvent("\u9a57\u8b49\u6210\u529f", "Register_Valid");
                FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.login.phone.PhoneVerifyActivity", "PhoneLogin_Click_NextLogin");
                Intent intent = new Intent(PhoneVerifyActivity.this, PhoneLoginLobbyActivity.class);
                /* 送帳號Info給下一頁 PhoneLoginLobbyActivity */
                /* 將要傳遞的資訊放到List, 透過AccountLoginResponse.AccountInfo response去get資訊 */
                ArrayList<LoginListParcelable> data = new ArrayList<>();
                // Each returned account becomes one parcelable entry, in server order, for the
                // lobby list.
                for (AccountLoginResponse.AccountInfo accountInfo : response.accounts) {
                    data.add(new LoginListParcelable(accountInfo));
                }
                /* 將Parcelable物件儲存到intent */
                intent.putParcelableArrayListExtra("account_list", data);
                startActivity(intent);
                finish();
                dismissProgress();
            } else {

                dismissProgress();
                showDialog(response.message, null, DialogType.AUTHENTICATE_FAIL);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves the top bar, submit, clear icons, contact and country views,
            // dispatching on the view id.
            switch (view.getId()) {
                case R.id.topbar_btn_back:
                    showDialog(getString(R.string.phone_verify_exit), null, DialogType.EXIT_PHONEVERIFY);
                    break;

                case R.id.topbar_btn_next: // 送出驗證碼
                    // Progress is shown before sending; authenticateCallback dismisses it on error
                    // and on both response branches.
                    showProgress(getString(R.string.progress_message_connecting));
                    AuthenticateRequest request = new AuthenticateRequest(authenticateCallback);
                    request.setParameter(verifyToken, authCodeEditText.getText().toString());
                    request.execute();
                    break;
                case R.id.register_btn_submit:  // 收簡訊(邊上Submit Btn
                    // substring(1) drops the leading "+" that onActivityResult writes, so "+81"
                    // parses to 81; the field must hold "+" followed by digits or parseInt throws.
                    countryCode = Integer.parseInt(countryCodeEditText.getText().toString().substring(1));
                    phoneNumber = phoneNumberEditText.getText().toString();
                    // Only a confirmation dialog is shown here; the SMS request runs after the
                    // user confirms.
                    showConfirmDialog();

                    FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.login.phone.PhoneVerifyActivity", "PhoneLogin_Click_SendSMS");
                    break;
                case R.id.register_rl_contact: // 撥打客服電話
                    try {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL opens the dialer with the number from resources; if no app
                        // handles it, a toast reports the failure.
                        callIntent.setData(Uri.parse(getString(R.string.cs_telephone)));
                        startActivity(callIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(PhoneVerifyActivity.this, getString(R.string.contact_fail), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // With codes loaded, the country picker opens with request code 0 and its result
                // arrives in onActivityResult; otherwise a reload starts and a failure dialog is
                // shown, so a later tap may find the codes loaded.
                case R.id.register_btn_chooseCountry:
                    //前往選擇國家
                    if (CountryCodes.isLoaded()) {
                        Intent intent = new Intent(PhoneVerifyActivity.this, CountrySelectActivity.class);
                        intent.putExtra("CountryList", CountryCodes.getCodes());
                        startActivityForResult(intent, 0);
                    } else {
                        //重新載入國碼
                        CountryCodes.fetch();
                        showDialog(getString(R.string.bank_top_up_get_data_fail), null, DialogType.ALREADY_REGISTERED);
                    }
                    break;
                case R.id.register_iv_clearAndCheck:
                    phoneNumberEditText.setText("");
                    break;
                case R.id.register_iv_clearCode:
                    authCodeEditText.setText("");
                    break;
            }
        }
    };


    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs for edits in either field. Before an SMS is sent, submit is reset to disabled
            // and re-enabled at two or more characters of number; the clear icon appears at one or
            // more.
            if (!codeSentLocked) {
                submitButton.setEnabled(false);
                submitButton.setOnClickListener(null);
                if (phoneNumberEditText.getText().toString().length() > 0) {
                    clearPhoneButton.setImageResource(R.drawable.chat_image_store_btn_cancel);
                    clearPhoneButton.setOnClickListener(clickListener);
                    if (phoneNumberEditText.getText().toString().length() >= 2) {
                        submitButton.setEnabled(true);
                        submitButton.setOnClickListener(clickListener);
                    }
                } else {
                    clearPhoneButton.setImageDrawable(null);
                    clearPhoneButton.setOnClickListener(null);
                }
            }

            // Next is unwired first and re-wired only once the code reaches four characters, e.g.
            // "123" leaves it disabled and "1234" enables it.
            setNextClickListener(null);
            if (authCodeEditText.getText().toString().length() > 0) {
                clearCodeButton.setOnClickListener(clickListener);
                if (authCodeEditText.getText().toString().length() >= 4) {
                    setNextEnabled(true);
                    setNextClickListener(clickListener);
                } else {
                    setNextEnabled(false);
                }
            } else {
                setNextEnabled(false);
                clearCodeButton.setOnClickListener(null);
            }
        }
    };

    /**
     * handles the country change button
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When isServiceUnavailable() is true the result is ignored and the country stays
        // unchanged.
        if (isServiceUnavailable()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            // The picker returns "name:code"; the name labels the button and the code is written
            // with a "+" prefix, e.g. "Name:81" sets "+81".
            String countryString = data.getStringExtra("Country");
            String[] splitString = countryString.split(":");
            if (splitString != null) {
                countryButton.setText(splitString[0]);
                countryCodeEditText.setText("+" + splitString[1]);

            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns false without calling super; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResumed() {
        super.onResumed();
    }

    /**
     * Chooses the dialog layout in showDialog and the button action in dialogCallback.
     */
    private enum DialogType {
        CONFIRM,
        ALREADY_REGISTERED,
        WRONG_NUMBER_FORMAT,
        EXIT_PHONEVERIFY,
        AUTHENTICATE_FAIL,
        ERROR,
        MAINTAIN,
    }

}
