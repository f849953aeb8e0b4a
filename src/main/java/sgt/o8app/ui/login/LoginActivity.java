/*
 * Runs the account-and-password login screen and reports the outcome to its caller through the
 * activity result. Text changes drive the submit button's enabled state, and pressing it shows a
 * progress dialog whose show callback starts a DoLoginCommand. That command uses the "code" extra
 * instead of the typed credentials when one is present. The login callback stores session data in
 * ModelHelper and finishes with RESULT_OK, or moves to a relogin prompt, a forced password change
 * or an error dialog. showDialog records the dialog kind in dialogType, and dialogCallback reads
 * it together with shouldFinish to decide what each button does.
 */
package sgt.o8app.ui.login;

import android.content.DialogInterface;
import app.util.DeviceInfo;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.debug.Diagnostics;
import app.debug.ErrorMessages;
import protocol.LoginParams;
import app.util.Logger;

import com.more.laozi.MyApp;
import com.sgt.apk.R;

import sgt.o8app.dialog.NewCommonDialog;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.AppsFlyerHelper;
import sgt.o8app.main.StartupFlags;
import sgt.o8app.receivers.NetworkConnectivityReceiver;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.OneLinkHelper;
import sgt.o8app.ui.common.ReelGameWebViewActivity;
import sgt.o8app.ui.teach.TeachingActivity;
import sgt.utils.website.command.DoLoginCommand;
import sgt.utils.website.command.ReloginCommand;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.LogoutRequest;

public class LoginActivity extends MainActivityBase {
    private EditText accountInput = null;
    private EditText passwordInput = null;
    private CustomButton submitButton = null;
    private ImageView clearAccountButton = null;
    private ImageView clearPasswordButton = null;
    private TextView retrievePasswordView = null;
    private ImageView closeButton = null;

    /**
     * Value of the "code" extra; when non-empty, showListener logs in with it instead of the typed
     * account and password.
     */
    private String codeParam = null;
    /**
     * Both flags are recomputed from scratch on every text change and become true only at six or
     * more characters.
     */
    private boolean accountFilled = false;
    private boolean passwordFilled = false;
    /**
     * Set by error paths that should close the screen. onSingleClick finishes with RESULT_CANCELED
     * only when this is true, so a plain error dialog leaves the user on the form.
     */
    private boolean shouldFinish = false;
    /**
     * Kind of the dialog most recently shown, assigned inside showDialog and read by
     * dialogCallback to decide whether the left and right buttons do anything.
     */
    private DialogType dialogType = DialogType.ALERT;
    /**
     * Bound to the thread that constructs the activity; failure handlers post the error dialog
     * through it so the dialog runs from that thread's queue after the current callback returns.
     */
    private Handler mHandler = new Handler();

    private enum DialogType {
        ALERT, OTHER_DEVICE_LOGIN, WEBVIEW_NEED_UPDATE
    }

    /**
     * Clears the shared model and sends a logout request; used when a request-code-999 result
     * comes back as a failure.
     */
    private void sendInitRequest(){
        ModelHelper.reset();
        final LogoutRequest mLogoutRequest = new LogoutRequest();
        mLogoutRequest.send();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_login;
    }

    private void initViews() {
        accountInput = (EditText) findViewById(R.id.newLogin_edit_account);
        passwordInput = (EditText) findViewById(R.id.newLogin_edit_password);
        submitButton = (CustomButton) findViewById(R.id.newLogin_btn_submit);
        clearAccountButton = (ImageView) findViewById(R.id.newLogin_iv_clearAccount);
        clearPasswordButton = (ImageView) findViewById(R.id.newLogin_iv_clearPassword);
        retrievePasswordView = (TextView) findViewById(R.id.newLogin_tv_retrievePassword);
        closeButton = (ImageView) findViewById(R.id.newLogin_iv_close);

        // The watchers are attached before the account field is prefilled below, so a prefilled
        // value immediately updates the clear icon and the submit state.
        accountInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);

        // Clear icons start blank and submit starts disabled; textWatcher switches them on once
        // text is present.
        clearAccountButton.setImageDrawable(null);
        clearPasswordButton.setImageDrawable(null);
        submitButton.setOnClickListener(clickListener);
        submitButton.setEnabled(false);
        retrievePasswordView.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);

        Intent intent = getIntent();
        accountInput.setText(intent.getStringExtra("account"));

        OneLinkHelper helper = OneLinkHelper.INSTANCE;
        // A pending link logs in at once with the login box hidden, passing the link where the
        // password path passes the password. The link is cleared afterward so a later launch does
        // not reuse it.
        if (helper.getLastLink() != null) {
            findViewById(R.id.loginBox).setVisibility(View.GONE);

            DoLoginCommand cmd = new DoLoginCommand(loginCallback);
            cmd.setParameter(
                    accountInput.getText().toString(),
                    helper.getLastLink(),
                    1,
                    MyApp.getClientId(),
                    AppConstants.getLoginKey(),
                    AppConstants.getSystemHostname(),
                    FirebaseAnalyticsHelper.getInstanceId(),
                    DeviceInfo.getInstance().getAppVersion(),
                    MyApp.getClientId());
            cmd.execute();
            helper.setLastLink(null);
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            accountFilled = false;
            passwordFilled = false;

            String account = accountInput.getText().toString();
            if (account.length() > 0) {
                clearAccountButton.setImageResource(R.drawable.login_btn_close);
                // A clear icon is clickable only while its field has text; an empty field gets no
                // image and no listener.
                clearAccountButton.setOnClickListener(clickListener);
                // Example: account "abc123" (6 characters) with password "12345" (5) leaves submit
                // disabled; one more password character enables it.
                if (account.length() >= 6) {
                    accountFilled = true;
                }
            } else {
                clearAccountButton.setImageDrawable(null);
                clearAccountButton.setOnClickListener(null);
            }

            String password = passwordInput.getText().toString();
            if (password.length() > 0) {
                clearPasswordButton.setImageResource(R.drawable.login_btn_close);
                clearPasswordButton.setOnClickListener(clickListener);
                if (password.length() >= 6) {
                    passwordFilled = true;
                }
            } else {
                clearPasswordButton.setImageDrawable(null);
                clearPasswordButton.setOnClickListener(null);
            }

            if (accountFilled && passwordFilled) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.newLogin_btn_submit:
                    FirebaseAnalyticsHelper.logEvent("帳密登入按鈕", "Login_Btn");
                    // The login request is sent only once this dialog is shown, in showListener,
                    // so the progress indicator is already up when the request goes out.
                    showProgressDialog(getString(R.string.progress_message_connecting), showListener);
                    break;

                case R.id.newLogin_iv_clearAccount:
                    accountInput.setText("");
                    accountInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Refocuses the emptied field and asks for the soft keyboard so the user can
                    // retype immediately.
                    imm.showSoftInput(accountInput, InputMethodManager.SHOW_IMPLICIT);
                    break;

                case R.id.newLogin_iv_clearPassword:
                    passwordInput.setText("");
                    passwordInput.requestFocus();
                    InputMethodManager pimm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    pimm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
                    break;

                case R.id.newLogin_tv_retrievePassword:
                    Intent intent = new Intent(LoginActivity.this, RetrievePasswordActivity.class);
                    // Request code 0 is handled by the non-999 branch of onActivityResult.
                    LoginActivity.this.startActivityForResult(intent, 0);
                    break;

                case R.id.newLogin_iv_close:
                    setResult(RESULT_CANCELED);
                    LoginActivity.this.finish();
                    break;
            }
        }
    };

    private DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            DoLoginCommand cmd = new DoLoginCommand(loginCallback);
            // A null or empty code falls back to the typed credentials.
            if (codeParam != null && codeParam.length() != 0) {
                cmd.setParameter(
                        codeParam,
                        MyApp.getClientId(),
                        AppConstants.getLoginKey(),
                        AppConstants.getSystemHostname(),
                        FirebaseAnalyticsHelper.getInstanceId(),
                        DeviceInfo.getInstance().getAppVersion(),
                        MyApp.getClientId());
            } else {
                cmd.setParameter(
                        accountInput.getText().toString(),
                        passwordInput.getText().toString(),
                        1,
                        MyApp.getClientId(),
                        AppConstants.getLoginKey(),
                        AppConstants.getSystemHostname(),
                        FirebaseAnalyticsHelper.getInstanceId(),
                        DeviceInfo.getInstance().getAppVersion(),
                        MyApp.getClientId());
            }
            cmd.execute();
        }
    };

    private DoLoginCommand.LoginListener loginCallback = new DoLoginCommand.LoginListener() {
        @Override
        public void onError(String errorMessage) {
            FirebaseAnalyticsHelper.logEvent("登入失敗", "Login_Fail");
            Logger.error("receive login response Error:\n" + errorMessage);
            String showMessage;
            DialogType type = DialogType.ALERT;
            // An unresolved host or an HTTP 500 on a system below Android 7.0 (API 24) shows the
            // WebView-update message, adds " (500)" for the HTTP case and is recorded to
            // diagnostics. The same errors on newer systems show the network-unavailable message.
            // Both cases close the screen after the dialog, as does any other "java.net." error or
            // a missing network. Everything else shows the generic HTTP error and keeps the form
            // open.
            if (errorMessage.contains("UnknownHostException: Unable to resolve host") ||
                    errorMessage.contains("Http error code: 500")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    showMessage = getString(R.string.network_webview_need_update);
                    if (errorMessage.contains("Http error code: 500")) {
                        showMessage += " (500)";
                    }
                    type = DialogType.WEBVIEW_NEED_UPDATE;
                    Diagnostics.recordExceptionWithKeys(new Exception(showMessage), null);
                } else {
                    showMessage = getString(R.string.network_unavailiable);
                }

                shouldFinish = true;
            } else if (errorMessage.startsWith("java.net.") ||
                    !NetworkConnectivityReceiver.isNetworkAvailable(LoginActivity.this)) {
                showMessage = getString(R.string.network_unavailiable);
                shouldFinish = true;
            } else {
                showMessage = getString(R.string.network_error_500_http_error);
            }

            // The progress dialog is dismissed before the message so the two do not overlap.
            dismissProgress();
            showDialog(showMessage, null, type);
        }

        @Override
        public void onLoginResponse(String xml) {
        }

        @Override
        public void onLoginSuccess() {
        }

        @Override
        public void onLoginResult(LoginParams.LoginResult result) {
            // Result code 1 is success, 7 and 19 ask whether to take over a session held on
            // another device, 39 demands a password change, and any other code is a failure.
            if (result.code == 1) {
                 // 成功
                if (FirebaseAnalyticsHelper.firstLoginAfterInstall) {
                    FirebaseAnalyticsHelper.firstLoginAfterInstall = false;
                    FirebaseAnalyticsHelper.logEvent("安裝後首登", "Login_SuccessByInstall");
                    FirebaseAnalyticsHelper.logEvent("安裝後首登(all)", "InstallWithLogin");
                }
                FirebaseAnalyticsHelper.logEvent("登入成功", "Login_Success");
                FirebaseAnalyticsHelper.logEventWithValue("sgt.o8app.ui.PreloadActivity", "Lobby_Event_Loading", "old");
                AppsFlyerHelper.logEventParam(LoginActivity.this, "marketing_login_not_first_time", "established_uid", "success");
                ModelHelper.setInt(GlobalModel.MemberFields.LOGIN_TYPE, 1);
                // memberId must be a decimal integer string, since it is parsed here and also
                // stored as text below. START_FLAGS keeps the raw flag value that onActivityResult
                // later reads to pick the next screen.
                ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, Integer.parseInt(result.memberId));
                ModelHelper.setString(GlobalModel.GameFields.TOKEN, result.token);
                ModelHelper.setString(GlobalModel.MemberFields.MEMBER_ID, result.memberId);
                ModelHelper.setString(GlobalModel.MemberFields.NICKNAME, result.nickname);
                ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, accountInput.getText().toString());
                ModelHelper.setBoolean(GlobalModel.UserKeys.LOGIN_FLAG, result.flag != 0);
                ModelHelper.setBoolean(GlobalModel.UserKeys.isAuthMobile, result.phoneBound != 0);
                ModelHelper.setLong(GlobalModel.UserKeys.START_FLAGS, result.flag);

                // 登入成功時，鍵盤先收起來
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(accountInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                setResult(RESULT_OK);
                // Finishing with RESULT_OK hands control back to the caller with the session data
                // already in ModelHelper.
                finish();
            } else if (result.code == 7 || result.code == 19) {
                 // 其他裝置登入 重新確認
                showDialog(result.message, null, DialogType.OTHER_DEVICE_LOGIN);
            } else if (result.code == 39) {
                 // 強制要求變更密碼
                Intent intent = new Intent(LoginActivity.this, ForceChangePasswordActivity.class);
                intent.putExtra("account", accountInput.getText().toString());
                intent.putExtra("password", passwordInput.getText().toString());
                // The typed credentials are forwarded to the password-change screen. No result is
                // set, so this activity ends with the platform default RESULT_CANCELED.
                startActivity(intent);
                finish();
            } else { // 顯示失敗訊息
                FirebaseAnalyticsHelper.logEvent("登入失敗", "Login_Fail");
                ErrorMessages.logClearCode("06", "會員登入回應失敗[非 成功/後踢前/變更密碼 回應] " + ErrorMessages.getErrorMessage(result.code));
                // The token is cleared so a failed attempt leaves no session token in the model.
                ModelHelper.setString(GlobalModel.GameFields.TOKEN, null);

                dismissProgress();
                // Posting defers the error dialog to the handler's queue, after the progress
                // dialog has been dismissed.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(result.message);
                    }
                });
            }
        }
    };

    private ReloginCommand.ReloginListener reloginCallback = new ReloginCommand.ReloginListener() {
        // On success this stores the same session fields as loginCallback, but without the
        // first-install and AppsFlyer events.
        @Override
        public void onLoginResult(LoginParams.LoginResult result) {
            if (result.code == 1) {
                // 成功
                FirebaseAnalyticsHelper.logEvent("登入成功(ReLogin)", "Login_Success");
                ModelHelper.setInt(GlobalModel.MemberFields.LOGIN_TYPE, 1);
                ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, Integer.parseInt(result.memberId));
                ModelHelper.setString(GlobalModel.GameFields.TOKEN, result.token);
                ModelHelper.setString(GlobalModel.MemberFields.MEMBER_ID, result.memberId);
                ModelHelper.setString(GlobalModel.MemberFields.NICKNAME, result.nickname);
                ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, accountInput.getText().toString());
                ModelHelper.setBoolean(GlobalModel.UserKeys.LOGIN_FLAG, result.flag != 0);
                ModelHelper.setBoolean(GlobalModel.UserKeys.isAuthMobile, result.phoneBound != 0);
                ModelHelper.setLong(GlobalModel.UserKeys.START_FLAGS, result.flag);

                // 登入成功時，鍵盤先收起來
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(accountInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                setResult(RESULT_OK);
                finish();
            } else {
                // 顯示失敗訊息
                FirebaseAnalyticsHelper.logEvent("登入失敗(ReLogin)", "Login_Fail");
                ErrorMessages.logClearCode("07", "進行會員登入回應狀態後踢前，點擊重登按鈕，但是重登失敗 " + ErrorMessages.getErrorMessage(result.code));
                ModelHelper.setString(GlobalModel.GameFields.TOKEN, null);

                dismissProgress();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(result.message);
                    }
                });
            }
        }

        @Override
        public void onError(String errorMessage) {
            FirebaseAnalyticsHelper.logEvent("登入失敗(ReLogin)", "Login_Fail");
            Logger.error("receive relogin response Error:\n" + errorMessage);
            String showMessage;
            // Narrower than loginCallback.onError: only an unresolved-host prefix or a missing
            // network closes the screen, and there is no Android-version check.
            if (errorMessage.startsWith("java.net.UnknownHostException: Unable to resolve host") ||
            		!NetworkConnectivityReceiver.isNetworkAvailable(LoginActivity.this)) {
                showMessage = getString(R.string.network_unavailiable);
                shouldFinish = true;
            } else {
                showMessage = getString(R.string.network_error_500_http_error);
            }

            dismissProgress();
            showDialog(showMessage, null, DialogType.ALERT);
        }

        @Override
        public void onLoginResponse(String s) {
        }
    };

    private void showErrorDialog(String message) {
        // This dialog is not wired to dialogCallback, so shouldFinish is not consulted when it
        // closes.
        NewCommonDialog.Builder builder = new NewCommonDialog.Builder(message, R.drawable.common_dialog_text_comfirm).setSingleButtonSize(NewCommonDialog.SingleButtonSize.SMALL);
        NewCommonDialog dialog = builder.build(LoginActivity.this, null);
        dialog.show();
    }

    private CommonDialog.ButtonListener dialogCallback = new CommonDialog.ButtonListener() {
        @Override
        public void onLeftClick() {
            dismissDialog();
            // Cancel on the other-device prompt abandons the login by clearing the token and
            // dismissing the progress dialog that is still showing.
            if (dialogType == DialogType.OTHER_DEVICE_LOGIN) {
                ErrorMessages.logClearCode("05", "進行會員登入回應狀態後踢前，點擊取消按鈕不重登");
                ModelHelper.setString(GlobalModel.GameFields.TOKEN, null);
                dismissProgress();
            }
        }

        @Override
        public void onRightClick() {
            dismissDialog();
            // Confirm on the other-device prompt starts ReloginCommand, and reloginCallback
            // handles the outcome while progress stays up.
            if (dialogType == DialogType.OTHER_DEVICE_LOGIN) {
                // 點選重登按鈕
                ReloginCommand cmd = new ReloginCommand(reloginCallback);
                cmd.execute();
            }
        }

        @Override
        public void onSingleClick() {
            dismissDialog();
            // Reached from the single-button ALERT and WEBVIEW_NEED_UPDATE dialogs; it closes the
            // screen only when an earlier error set shouldFinish.
            if (shouldFinish) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    @Override
    protected void onUnhandledAction(String name) {
    }

    @Override
    protected void exitActivity() {
        shouldFinish = true;
        setResult(RESULT_CANCELED);
        finish();
    }

    public void showDialog(String message, String title, DialogType type) {
        // A finishing activity skips the dialog, so late callbacks do not open one on a closing
        // window.
        if (isFinishing()) return;

        // The assignment inside the switch records the type before branching, so dialogCallback
        // sees the kind of this dialog.
        switch (dialogType = type) {
            case ALERT:
            case WEBVIEW_NEED_UPDATE:
                CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                dialog.setTitleHtml(message);
                dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                dialog.setListener(dialogCallback);
                dialog.show();
                break;
            case OTHER_DEVICE_LOGIN:
                CommonDialog confirmDialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                confirmDialog.setTitleHtml(message);
                confirmDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                confirmDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                confirmDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                confirmDialog.setListener(dialogCallback);
                confirmDialog.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When isServiceUnavailable reports true, the event is logged and every result below is
        // ignored.
        if (isServiceUnavailable()) {
            Logger.warn("Recyclered", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / deviceName:" + Build.DEVICE + " / deviceModel:" + Build.MODEL + " / deviceSystemVersion:" + Build.VERSION.RELEASE + " / 背景被回收" + 6);
            return;
        }
        if (requestCode == 999) {
            dismissProgress();
            if (resultCode == RESULT_OK) {
                long flags = ModelHelper.getLong(GlobalModel.UserKeys.START_FLAGS);
                Intent intent;
                // Teaching mode is checked first and wins over reel or web game mode. Otherwise
                // the main activity is brought forward with SINGLE_TOP and REORDER_TO_FRONT
                // instead of stacking a new copy.
                if (StartupFlags.isTeachingMode(flags)) {
                    intent = new Intent(this, TeachingActivity.class);
                } else if (StartupFlags.isReelGameMode(flags) || StartupFlags.isWebGameMode(flags)) {
                    intent = new Intent(this, ReelGameWebViewActivity.class);
                } else {
                    intent = new Intent(this, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }

                startActivity(intent);
                finish();
            } else {
                // A failed 999 result resets the model, sends a logout and shows the returned
                // "error_message" or a generic failure message. The screen then closes when that
                // dialog is dismissed.
                sendInitRequest();
                shouldFinish = true;
                if (data != null) {
                    String errorMessage = data.getStringExtra("error_message");
                    showDialog(errorMessage, null, DialogType.ALERT);
                } else {
                    showDialog(getString(R.string.network_error_399_unknown_fail), null, DialogType.ALERT);
                }
            }
        } else if (resultCode == RESULT_OK) {
            // A result asking to return to preload closes this screen as cancelled, hiding the
            // keyboard first if something has focus; any other OK result just clears both fields.
            if (data.getBooleanExtra("is_back_to_preload", false)) { // back to Preloader
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(accountInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                setResult(RESULT_CANCELED);
                finish();
            } else {
                accountInput.setText("");
                passwordInput.setText("");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back cancels and finishes directly, returning false instead of passing the key to the
        // superclass.
        case KeyEvent.KEYCODE_BACK:
            setResult(RESULT_CANCELED);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onAfterCreate() {
        Logger.info("component LoginActivity", "LoginActivity.onCreate ...");

        Intent intent = getIntent();
        // Read before initViews wires up the submit path that uses it.
        codeParam = intent.getStringExtra("code");

        initViews();
    }

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }
}
