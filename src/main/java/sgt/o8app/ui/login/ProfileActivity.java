/*
 * Runs the second registration step, where the user enters an account, a password and a password
 * confirmation; one shared TextWatcher re-checks all three fields on every edit and enables Next
 * only when all three validity flags are true. Next takes one of two paths. For a stored "@guest"
 * account outside register mode it binds the guest account, which runs a connect request, an
 * IM-info request, a logout and then a fresh login. Otherwise it registers a new member with
 * DoRegisterRequest. Both successful paths start InitializeActivity for a result, and
 * onActivityResult either moves on to RosterImportActivity or logs out and shows an error. Dialog
 * buttons are handled by one shared listener that acts on the dialogType field most recently set
 * by showDialog.
 */
package sgt.o8app.ui.login;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.util.DeviceInfo;
import app.util.Logger;

import com.more.laozi.MyApp;
import com.sgt.apk.R;

import websitedata.ConnectAccountData;
import protocol.LoginParams;
import protocol.SetMemberTalkCountData;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import router.ResultRouter;

import app.debug.Diagnostics;
import app.debug.ErrorMessages;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.AppsFlyerHelper;
import sgt.o8app.receivers.NetworkConnectivityReceiver;
import sgt.o8app.ui.InitializeActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.OneLinkHelper;
import sgt.utils.website.command.DoLoginCommand;
import sgt.utils.website.command.ReloginCommand;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.ConnectAccountRequest;
import sgt.utils.website.request.DoRegisterRequest;
import sgt.utils.website.request.LogoutRequest;
import sgt.utils.website.request.SetMemberIMInfoRequest;

public class ProfileActivity extends BaseActivity {

    /**
     * Picks which buttons showDialog builds and what dialogListener does on a click; for
     * PASSWORD_ERROR and REGISTER_ERROR the confirm button only dismisses the dialog, leaving the
     * user on the form.
     */
    private enum DialogType {
        EXIT,
        PASSWORD_ERROR,
        ERROR,
        REGISTER_ERROR,
        OTHER_DEVICE_LOGIN
    }

    private RelativeLayout defaultAccountLayout;
    private TextView defaultPhoneNumber, accountText;
    private EditText accountInput;
    private EditText passwordInput;
    private EditText checkPasswordInput;
    private ImageView passwordClearButton;
    private ImageView checkPasswordClearButton;
    private RelativeLayout accountHintLayout;
    private RelativeLayout passwordHintLayout;
    private RelativeLayout checkPasswordHintLayout;
    private TextView accountHint;
    private TextView passwordHint;
    private TextView  checkPasswordHint;
    private TextView contactText;

    /**
     * Holds the type from the latest showDialog call; dialogListener reads it at click time, so a
     * later showDialog call changes what the buttons of an open dialog do.
     */
    private DialogType dialogType = DialogType.EXIT;

    /**
     * Replaced in onAfterCreate by the "phone_number" extra, which is null when that extra is
     * absent; it is the registration account while usePhoneNumber holds, and a password may not
     * contain it (containsSubstring ignores null or empty values).
     */
    private String phoneNumber = "";

    /**
     * Written only by textWatcher and read by updateNextButton; all three must be true before Next
     * can be pressed.
     */
    private boolean isAccountValid = false;
    private boolean isPasswordValid = false;
    private boolean isCheckPasswordValid = false;

    private boolean isPasswordHintShown = false;
    /**
     * Set once a field has held text and never reset, so the "cannot be empty" hints show only
     * after the user types and then clears a field, not when the screen first opens.
     */
    private boolean hasPasswordInput = false;
    private boolean hasCheckPasswordInput = false;

    // register with the phone number as account instead of the typed one.
    private boolean usePhoneNumber = true;

    /**
     * Taken from the "device_UUID" extra and passed unchanged to the register request.
     */
    private String deviceUuid = null;

    private boolean isRegister = false;
    /**
     * Set only when DoRegisterRequest succeeds, so onActivityResult logs registration analytics
     * for newly created accounts and not for bind or relogin results.
     */
    private boolean isRegisterSucceeded = false;

    /**
     * Marks the InitializeActivity launch; onActivityResult handles only results carrying this
     * code and forwards every other code to ResultRouter.
     */
    private final int requestCode = 999;

    /**
     * Created with the no-argument constructor while the activity is being built, so posted
     * runnables run on that thread's looper; it drives the 100 ms login delays and the
     * logoutRunnable polling.
     */
    private Handler handler = new Handler();

    //============================================================================================================
    // Listener
    //============================================================================================================

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: typing "abc123" gives length 6 with a letter, so the hint is cleared and
            // hidden and isAccountValid becomes true.
            if (accountInput.getText().toString().length() > 0) {
                // Once any account text is typed the typed account replaces the phone number;
                // nothing here sets usePhoneNumber back to true, even if the field is cleared
                // again.
                usePhoneNumber = false;
                isAccountValid = false;
                // The method of the same name writes the failure hint text itself, so this branch
                // only toggles the hint's visibility.
                if (isAccountValid()) {
                    accountHint.setText("");
                    accountHintLayout.setVisibility(View.INVISIBLE);
                    isAccountValid = true;
                } else {
                    accountHintLayout.setVisibility(View.VISIBLE);
                    isAccountValid = false;
                }
            } else {
                // With an empty account field isAccountValid ends false in both branches, so Next
                // stays disabled until an account is typed.
                if (ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT)
                        .contains("@guest") && !isRegister) {
                    usePhoneNumber = false;
                    isAccountValid = false;
                    if (isPasswordHintShown) {
                        accountHintLayout.setVisibility(View.VISIBLE);
                        accountHint.setText(R.string.profile_hint_passwordCanNotBeEmpty);
                    }
                } else {
                    accountHint.setText(R.string.profile_hint_accountCanNotBeEmpty);
                    isAccountValid = false;
                }
            }

            // The clear icon and its click handler exist only while the password field has text;
            // they are removed again when it empties.
            if (passwordInput.getText().toString().length() > 0) {
                hasPasswordInput = true;
                isPasswordValid = false;
                passwordClearButton.setImageResource(R.drawable.chat_image_store_btn_cancel);
                passwordClearButton.setOnClickListener(clickListener);
                // isPasswordValid() sets the specific hint for the first rule that fails, so only
                // the visibility is handled here.
                if (isPasswordValid()) {
                    passwordHint.setText("");
                    passwordHintLayout.setVisibility(View.INVISIBLE);
                    isPasswordValid = true;
                } else {
                    passwordHintLayout.setVisibility(View.VISIBLE);
                    isPasswordValid = false;
                }
            } else {
                // The empty-password hint needs a previous input, so a field that has never been
                // touched shows no error.
                if (hasPasswordInput) {
                    passwordHintLayout.setVisibility(View.VISIBLE);
                    passwordHint.setText(R.string.profile_hint_passwordCanNotBeEmpty);
                }
                isPasswordValid = false;
                passwordClearButton.setImageDrawable(null);
                passwordClearButton.setOnClickListener(null);
            }

            // The confirmation is compared on every edit of any field; for example, password
            // "abcd12" with confirmation "abcd1" shows the mismatch hint until the last character
            // is typed.
            if (checkPasswordInput.getText().toString().length() > 0) {
                hasCheckPasswordInput = true;
                isCheckPasswordValid = false;
                checkPasswordClearButton.setImageResource(R.drawable.chat_image_store_btn_cancel);
                checkPasswordClearButton.setOnClickListener(clickListener);
                if (passwordsMatch()) {
                    checkPasswordHintLayout.setVisibility(View.INVISIBLE);
                    checkPasswordHint.setText("");
                    isCheckPasswordValid = true;
                } else {
                    checkPasswordHintLayout.setVisibility(View.VISIBLE);
                    checkPasswordHint.setText(R.string.profile_hint_checkPasswordError);
                    isCheckPasswordValid = false;
                }
            } else {
                if (hasCheckPasswordInput) {
                    checkPasswordHintLayout.setVisibility(View.VISIBLE);
                    checkPasswordHint.setText(R.string.profile_hint_checkCanNotBeEmpty);
                }
                isCheckPasswordValid = false;
                checkPasswordClearButton.setImageDrawable(null);
                checkPasswordClearButton.setOnClickListener(null);
            }
            // Runs last so the Next button reflects the three flags that were just computed.
            updateNextButton();
        }
    };

    /**
     * Shared by the top-bar back and next buttons, both clear icons and the contact text, and
     * dispatched on the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.topbar_btn_back:
                    showDialog(getString(R.string.dialog_message_exitRegister), null, DialogType.EXIT);
                    break;
                case R.id.topbar_btn_next:
                    // The password is read once and used by both the bind path and the register
                    // path below.
                    String passward = passwordInput.getText().toString();
                    // Guest-bind path: the typed account and password go to ConnectAccountRequest,
                    // and its reply continues in bindCallback while the progress indicator stays
                    // up.
                    if (ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT)
                            .contains("@guest") && !isRegister) {
                        showProgress(getString(R.string.progress_message_connecting));
                        String account = accountInput.getText().toString();
                        ConnectAccountRequest request = new ConnectAccountRequest(bindCallback);
                        request.setParameter(account, passward);
                        request.send();
                    } else {
                        // A typed account must contain only ASCII letters and digits; for example
                        // "abc_123" fails because '_' matches the class [^0-9a-zA-Z], so an
                        // explanation dialog is shown and no request is sent.
                        if (!usePhoneNumber && !isAccountFormatValid(accountInput.getText().toString())) {
                            Logger.report("RegisterAccountNotMatch", "type:" + DeviceInfo.getInstance().getType() + ",acc:" + accountInput.getText().toString());
                            CommonDialog d = showCommonDialog(ProfileActivity.this, CommonDialog.Style.SINGLE);
                            d.setTitleHtml(getString(R.string.profile_account_define));
                            d.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                            d.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm,R.drawable.common_btn_yell);
                            d.setListener(new CommonDialog.ButtonListener() {
                                @Override
                                public void onSingleClick() {
                                    dismissDialog();
                                }

                                @Override
                                public void onLeftClick() {

                                }

                                @Override
                                public void onRightClick() {

                                }
                            });
                            d.show();
                        } else {
                            showProgress(getString(R.string.progress_message_connecting));
                            DoRegisterRequest request = new DoRegisterRequest(registerCallback);
                            // The account sent is phoneNumber while usePhoneNumber holds and the
                            // typed text otherwise; the app version fills two parameter positions,
                            // and the reply arrives in registerCallback.
                            if (usePhoneNumber) {
                                request.setParameter(phoneNumber, passward, 1, deviceUuid, DeviceInfo.getInstance().getAppVersion(),
                                        FirebaseAnalyticsHelper.getInstanceId(), MyApp.getChannel(), DeviceInfo.getInstance().getAppVersion());
                            } else {
                                request.setParameter(accountInput.getText().toString(), passward, 1,
                                        deviceUuid, DeviceInfo.getInstance().getAppVersion(), FirebaseAnalyticsHelper.getInstanceId(),
                                        MyApp.getChannel(), DeviceInfo.getInstance().getAppVersion());
                            }
                            request.send();
                        }
                    }
                    break;
                // Emptying a field fires textWatcher, which then removes the clear icon and marks
                // the field invalid.
                case R.id.profile_iv_checkPassword:
                    checkPasswordInput.setText("");
                    break;
                case R.id.profile_iv_password:
                    passwordInput.setText("");
                    break;
                // Opens the dialer with the customer-service number resource; if no app handles
                // ACTION_DIAL, a short toast is shown instead.
                case R.id.profile_tv_contact:
                    try {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse(getString(R.string.cs_telephone)));
                        startActivity(callIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(ProfileActivity.this ,getString(R.string.contact_fail),Toast.LENGTH_SHORT).show();
                    }
                default:
                    break;
            }
        }
    };

    /**
     * Button handling for every dialog built by showDialog, branching on dialogType at the moment
     * of the click.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {

        // For EXIT or ERROR the user returns to PreloadActivity with "is_need_logout" set and this
        // screen finishes; other single-button types only close the dialog.
        @Override
        public void onSingleClick() {
            dismissDialog();
            if (dialogType == DialogType.EXIT || dialogType == DialogType.ERROR) {
                Intent intent = new Intent(ProfileActivity.this, PreloadActivity.class);
                intent.putExtra("is_need_logout", true);
                startActivity(intent);
                finish();
            }

        }

        // For EXIT or ERROR the stored login key is emptied before returning to PreloadActivity;
        // for OTHER_DEVICE_LOGIN (cancel) the key is set to null and the progress indicator is
        // closed, leaving the user on this screen.
        @Override
        public void onLeftClick() {
            dismissDialog();
            if (dialogType == DialogType.EXIT || dialogType == DialogType.ERROR) {
                ModelHelper.setString(GlobalModel.GameFields.LOGIN_KEY, "");
                Intent intent = new Intent(ProfileActivity.this, PreloadActivity.class);
                intent.putExtra("is_need_logout", true);
                startActivity(intent);
                finish();
            } else if (dialogType == DialogType.OTHER_DEVICE_LOGIN) {
                ErrorMessages.logClearCode("09","執行登入時回應後踢前，點擊取消按鈕不重登");
                ModelHelper.setString(GlobalModel.GameFields.LOGIN_KEY, null);
                dismissProgress();
            }
        }

        // For OTHER_DEVICE_LOGIN the confirm button starts a relogin whose result goes to
        // reloginCallback; for EXIT this button only dismisses, so the user keeps registering.
        @Override
        public void onRightClick() {
            dismissDialog();
            if (dialogType == DialogType.OTHER_DEVICE_LOGIN) {
                new ReloginCommand(reloginCallback).execute();
            }
        }
    };

    /**
     * Handles the DoRegisterRequest reply; transport errors arrive in onError and server replies
     * arrive in onResult.
     */
    private DoRegisterRequest.DoRegisterListener registerCallback = new DoRegisterRequest.DoRegisterListener() {

        @Override
        public void onError(String error) {
            Logger.error("receive register response Error:\n" + error);
            FirebaseAnalyticsHelper.logEvent("註冊失敗", "Register_Fail");
            FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "register_fail_count");
            dismissProgress();
            // Error text beginning with "java.net." (an exception's string form) or a missing
            // connection is shown as the generic network message; any other error text is shown as
            // it is.
            if (error.startsWith("java.net.") || !NetworkConnectivityReceiver.isNetworkAvailable(ProfileActivity.this)) {
                showDialog(getString(R.string.network_unavailiable), null, DialogType.ERROR);
            } else {
                showDialog(error, null, DialogType.ERROR);
            }
        }

        @Override
        public void onResult(int resultCode, String errorMessage,
                                     String memberId, String nickName, String loginKey) {

            // Result code 1 means the account was created; memberId must be a decimal integer
            // string because Integer.parseInt throws on anything else, and the model is filled
            // before InitializeActivity starts.
            if(resultCode == 1){
                ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, Integer.parseInt(memberId));
                ModelHelper.setInt(GlobalModel.MemberFields.LOGIN_STATE, 1);
                ModelHelper.setString(GlobalModel.GameFields.LOGIN_KEY, loginKey);
                ModelHelper.setString(GlobalModel.MemberFields.MEMBER_ID, memberId);
                ModelHelper.setString(GlobalModel.MemberFields.NICKNAME, nickName);
                ModelHelper.setBoolean(GlobalModel.MemberFields.IS_REGISTERED, true);

                // The stored account matches whichever value was actually sent in the register
                // request.
                if (usePhoneNumber) {
                    ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT,phoneNumber);
                } else {
                    String account = accountInput.getText().toString();
                    ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, account);
                }

                // FirebaseAnalyticsHelper.isDebug acts here as a one-shot flag: the install events
                // are logged and the flag is cleared, so later successes skip them while it stays
                // false.
                if (FirebaseAnalyticsHelper.isDebug) {
                    FirebaseAnalyticsHelper.isDebug = false;
                    FirebaseAnalyticsHelper.logEvent("安裝後首創帳", "InstallWithCreateAccount");
                    FirebaseAnalyticsHelper.logEvent("安裝創帳後首登(combine)", "InstallWithLogin");

                    AppsFlyerHelper.logCpa(ProfileActivity.this, "login");
                }

                FirebaseAnalyticsHelper.logEvent("註冊成功", "All_CreateAccountSuccess");
                FirebaseAnalyticsHelper.logEventWithValue("sgt.o8app.ui.PreloadActivity", "Lobby_Event_Loading", "new");
                // Must be set before InitializeActivity returns, because onActivityResult reads it
                // to decide on registration analytics.
                isRegisterSucceeded = true;
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(accountInput.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                // The progress indicator stays shown; onActivityResult closes it when
                // InitializeActivity returns with requestCode.
                Intent intent = new Intent(ProfileActivity.this, InitializeActivity.class);
                intent.putExtra("IsWriteIntoAppsflyer", true);
                intent.putExtra("Source", 1);
                startActivityForResult(intent, requestCode);
            }else{
                dismissProgress();
                FirebaseAnalyticsHelper.logEvent("註冊失敗", "Register_Fail");
                showDialog(errorMessage, null, DialogType.REGISTER_ERROR);
                FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "register_fail_count");
            }
        }
    };

    /**
     * First step of the guest bind; on success the chain continues through memberInfoCallback,
     * logoutCallback or logoutRunnable, and then loginCallback.
     */
    private ConnectAccountRequest.ConnectAccountListener bindCallback = new ConnectAccountRequest.ConnectAccountListener() {

        @Override
        public void onConnectAccountError(String error) {
            Logger.error("receive register response Error:\n" + error);
            dismissProgress();
            // Uses the same network-versus-server error split as registerCallback.onError.
            if (error.startsWith("java.net.") || !NetworkConnectivityReceiver.isNetworkAvailable(ProfileActivity.this)) {
                showDialog(getString(R.string.network_unavailiable), null, DialogType.ERROR);
            } else {
                showDialog(error, null, DialogType.ERROR);
            }
        }

        @Override
        public void onConnectAccountSuccess(ConnectAccountData.Result result) {
            // Code 1 stores the typed account and then sends the three IM-info integers from the
            // model; the progress indicator stays up for the rest of the chain.
            if (result.code == 1) {
                    String account = accountInput.getText().toString();
                    ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, account);
                SetMemberIMInfoRequest reqMemberImInfo = new SetMemberIMInfoRequest(memberInfoCallback);
                reqMemberImInfo.setParameter(
                        ModelHelper.getInt(GlobalModel.MemberFields.IM_INFO_FIRST),
                        ModelHelper.getInt(GlobalModel.MemberFields.IM_INFO_SECOND),
                        ModelHelper.getInt(GlobalModel.MemberFields.IM_INFO_THIRD));
                reqMemberImInfo.send();
            } else {
                dismissProgress();
                showDialog(result.message, null, DialogType.REGISTER_ERROR);
            }
        }
    };

    /**
     * After the IM-info request, success and error both lead to a logout; the new account is then
     * logged in from this screen on every path except a successful request while NewMainActivity
     * is alive.
     */
    private SetMemberIMInfoRequest.SetMemberIMInfoListener memberInfoCallback = new SetMemberIMInfoRequest.SetMemberIMInfoListener() {

        @Override
        public void onSuccess(SetMemberTalkCountData.SetMemberTalkCountResult memberImInfo) {
            final NewMainActivity mainActivity = NewMainActivity
                    .getInstance();
            // While NewMainActivity is alive, the logout runs on this handler's thread through
            // that activity with a PreloadActivity intent, and this screen finishes without
            // sending a login of its own.
            if (mainActivity != null
                    && NewMainActivity.sInstanceAlive) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Logger.debug("Logout","ProfileActivity call logout , memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
                        Logger.flush();
                        OneLinkHelper.INSTANCE.setLastLink(passwordInput.getText().toString());
                        Intent intent = new Intent(ProfileActivity.this,
                                PreloadActivity.class);
                        mainActivity.doLogoutWithIntent(intent, false, true);
                        ProfileActivity.this.finish();
                    }

                });
            } else {
                LogoutRequest request = new LogoutRequest(logoutCallback);
                request.send();
            }
        }

        @Override
        public void onError(String error) {
            Logger.error("set member im info response Error:\n" + error);
            final NewMainActivity mainActivity = NewMainActivity.getInstance();
            // On error the main activity logs out with no follow-up intent, and logoutRunnable is
            // then polled every 100 ms until that activity is gone, after which it logs in.
            if (mainActivity != null && NewMainActivity.sInstanceAlive) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Logger.debug("Logout", "ProfileActivity onError call logout , memberid: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
                        Logger.flush();
                        mainActivity.doLogoutWithIntent(null, false, true);
                        handler.postDelayed(logoutRunnable, 100);
                    }
                });
            } else {
                LogoutRequest request = new LogoutRequest(logoutCallback);
                request.send();
            }
        }
    };

    /**
     * Either logout outcome leads to a DoLoginCommand with the typed account and password; a
     * successful logout waits 100 ms first, an error logs in at once, and both report to
     * loginCallback.
     */
    private LogoutRequest.LogoutListener logoutCallback = new LogoutRequest.LogoutListener() {

        @Override
        public void onLogoutResult(int memberId) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    DoLoginCommand command = new DoLoginCommand(loginCallback);
                    command.setParameter(
                            accountInput.getText().toString(),
                            passwordInput.getText().toString(), 1,
                            DeviceInfo.getInstance().getAppVersion(),
                            AppConstants.getLoginKey(),
                            AppConstants.getSystemHostname(),
                            FirebaseAnalyticsHelper.getInstanceId(),
                            MyApp.getChannel(), DeviceInfo.getInstance().getAppVersion());
                    command.execute();
                }
            }, 100);
        }

        @Override
        public void onError(String error) {
            Logger.error("Logout response Error:\n" + error);
            DoLoginCommand command = new DoLoginCommand(loginCallback);
            command.setParameter(
                    accountInput.getText().toString(),
                    passwordInput.getText().toString(), 1,
                    DeviceInfo.getInstance().getAppVersion(), AppConstants.getLoginKey(),
                    AppConstants.getSystemHostname(),
                    FirebaseAnalyticsHelper.getInstanceId(), MyApp.getChannel(),
                    DeviceInfo.getInstance().getAppVersion());
            command.execute();
        }
    };

    /**
     * Handles the login that ends a guest bind; its result and error paths decide where the screen
     * goes next.
     */
    private DoLoginCommand.LoginListener loginCallback = new DoLoginCommand.LoginListener() {
        @Override
        public void onLoginSuccess() {

        }

        @Override
        public void onError(String error) {
            Logger.error("receive login response Error:\n" + error);
            String errorMessage = "";
            // Connection-level errors show the network message; every other error shows the
            // generic HTTP error text rather than the raw error.
            if (error.startsWith("java.net.") || (!NetworkConnectivityReceiver.isNetworkAvailable(ProfileActivity.this))) {
                errorMessage = getString(R.string.network_unavailiable);
            } else {
                errorMessage = getString(R.string.network_error_500_http_error);
            }
            dismissProgress();
            showDialog(errorMessage, null, DialogType.ERROR);
        }

        @Override
        public void onLoginResponse(String result) {
        }

        @Override
        public void onLoginResult(final LoginParams.LoginResult result) {
            // Code 1 fills the model as registration does, storing registered as false only for 0,
            // then starts InitializeActivity with requestCode; isRegisterSucceeded stays false, so
            // no registration analytics follow.
            switch (result.code) {
                case 1:
                    FirebaseAnalyticsHelper.logEvent("綁定成功", "MobileBind_Success");
                    ModelHelper.setInt(GlobalModel.MemberFields.LOGIN_STATE, 1);
                    ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, Integer.parseInt(result.memberId));
                    ModelHelper.setString(GlobalModel.GameFields.LOGIN_KEY, result.loginKey);
                    ModelHelper.setString(GlobalModel.MemberFields.MEMBER_ID, result.memberId);
                    ModelHelper.setString(GlobalModel.MemberFields.NICKNAME, result.nickname);
                    ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, accountInput.getText().toString());

                        ModelHelper.setBoolean(GlobalModel.MemberFields.IS_REGISTERED, result.registered == 0 ? false : true);

                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(accountInput.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                    Intent intent = new Intent(ProfileActivity.this, InitializeActivity.class);
                    startActivityForResult(intent, requestCode);
                    break;
                // Code 39 hands the typed account and password to ForceChangePasswordActivity and
                // closes this screen.
                case 39:
                    Intent forceChangeView = new Intent(ProfileActivity.this, ForceChangePasswordActivity.class);
                    forceChangeView.putExtra("account", accountInput.getText().toString());
                    forceChangeView.putExtra("password", passwordInput.getText().toString());
                    startActivity(forceChangeView);
                    finish();
                    break;
                // Codes 7 and 19 both open the OTHER_DEVICE_LOGIN dialog with the progress
                // indicator still shown; confirm relogins and cancel clears the login key.
                case 7:
                case 19:
                    showDialog(result.message, null, DialogType.OTHER_DEVICE_LOGIN);
                    break;
                // Any other code is logged with its mapped error text, the login key is cleared
                // and the server message is shown as ERROR, whose button returns to
                // PreloadActivity.
                default:
                    ErrorMessages.logClearCode("10","執行登入回應失敗 [非 成功/後踢前/修改密碼 回應] " +
                            ErrorMessages.getErrorMessage(result.code));
                    ModelHelper.setString(GlobalModel.GameFields.LOGIN_KEY, null);
                    dismissProgress();
                    showDialog(result.message, null, DialogType.ERROR);
                    break;
            }
        }
    };

    /**
     * Handles the relogin started from the OTHER_DEVICE_LOGIN dialog; code 1 follows the same
     * model updates and InitializeActivity launch as loginCallback, and any other code is a
     * failure.
     */
    private ReloginCommand.ReloginListener reloginCallback = new ReloginCommand.ReloginListener() {
        @Override
        public void onLoginResult(final LoginParams.LoginResult result) {
            switch (result.code) {
                case 1:
                    FirebaseAnalyticsHelper.logEvent("登入成功(ReLogin)", "Login_Success");
                    FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.PreloadActivity", "login_uid_state_success");
                    AppsFlyerHelper.logEventParam(ProfileActivity.this, "marketing_login_not_first_time", "established_uid", "success");
                    ModelHelper.setInt(GlobalModel.MemberFields.LOGIN_STATE, 1);
                    ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, Integer.parseInt(result.memberId));
                    ModelHelper.setString(GlobalModel.GameFields.LOGIN_KEY, result.loginKey);
                    ModelHelper.setString(GlobalModel.MemberFields.MEMBER_ID, result.memberId);
                    ModelHelper.setString(GlobalModel.MemberFields.NICKNAME, result.nickname);
                    ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, accountInput.getText().toString());

                        ModelHelper.setBoolean(GlobalModel.MemberFields.IS_REGISTERED, result.registered == 0 ? false : true);

                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(accountInput.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                    Intent intent = new Intent(ProfileActivity.this, InitializeActivity.class);
                    startActivityForResult(intent, requestCode);
                    break;
                default:
                    ErrorMessages.logClearCode("11","執行登入時回應後踢前，執行重登但回應失敗");
                    ModelHelper.setString(GlobalModel.GameFields.LOGIN_KEY, null);
                    dismissProgress();
                    showDialog(result.message, null, DialogType.ERROR);
                    break;
            }
        }

        @Override
        public void onError(String error) {
            Logger.error("receive relogin response Error:\n" + error);
            String errorMessage = "";
            // Only the unresolved-host exception text, or no connection, counts as a network
            // failure here; other "java.net." errors fall through to the generic HTTP error text.
            if (error.startsWith("java.net.UnknownHostException: Unable to resolve host") || (!NetworkConnectivityReceiver.isNetworkAvailable(ProfileActivity.this))) {
                errorMessage = getString(R.string.network_unavailiable);
            } else {
                errorMessage = getString(R.string.network_error_500_http_error);
            }
            dismissProgress();
            showDialog(errorMessage, null, DialogType.ERROR);
        }

        @Override
        public void onLoginResponse(String result) {
        }
    };

    /**
     * Reposts itself every 100 ms for as long as a NewMainActivity instance exists and is alive,
     * and runs the login once that is no longer the case; there is no retry limit.
     */
    private Runnable logoutRunnable = new Runnable() {

        @Override
        public void run() {
            final NewMainActivity mainActivity = NewMainActivity
                    .getInstance();
            if (mainActivity != null
                    && NewMainActivity.sInstanceAlive) {
                handler.postDelayed(logoutRunnable, 100);
            } else {
                DoLoginCommand command = new DoLoginCommand(loginCallback);
                command.setParameter(
                        accountInput.getText().toString(),
                        passwordInput.getText().toString(), 1,
                        DeviceInfo.getInstance().getAppVersion(), AppConstants.getLoginKey(),
                        AppConstants.getSystemHostname(),
                        FirebaseAnalyticsHelper.getInstanceId(), MyApp.getChannel(),
                        DeviceInfo.getInstance().getAppVersion());
                command.execute();
            }
        }
    };

    //============================================================================================================
    // Private Methods
    //============================================================================================================

    private void initViews() {
        // initViews looks up the views, attaches textWatcher and sets the starting state: clear
        // icons without image or listener, and every hint hidden and empty.
        passwordInput = findViewById(R.id.profile_et_password);
        // textWatcher reads all three fields, so no text may be set on these fields before
        // accountInput is assigned further down in this method.
        passwordInput.addTextChangedListener(textWatcher);

        checkPasswordInput = findViewById(R.id.profile_et_checkPassword);
        checkPasswordInput.addTextChangedListener(textWatcher);

        passwordClearButton =  findViewById(R.id.profile_iv_password);

        passwordClearButton.setImageDrawable(null);
        checkPasswordClearButton =  findViewById(R.id.profile_iv_checkPassword);
        checkPasswordClearButton.setImageDrawable(null);

        accountHintLayout =  findViewById(R.id.profile_rl_accountHintLayout);
        accountHintLayout.setVisibility(View.INVISIBLE);
        accountHint =  findViewById(R.id.profile_tv_accountHint);
        accountHint.setText("");

        passwordHintLayout =  findViewById(R.id.profile_rl_passwordHintLayout);
        passwordHintLayout.setVisibility(View.INVISIBLE);
        passwordHint =  findViewById(R.id.profile_tv_passwordHint);
        passwordHint.setText("");

        checkPasswordHintLayout = findViewById(R.id.profile_rl_checkPasswordHitLayout);
        checkPasswordHintLayout.setVisibility(View.INVISIBLE);
        checkPasswordHint =  findViewById(R.id.profile_tv_checkPasswordHint);
        checkPasswordHint.setText("");

        defaultAccountLayout =  findViewById(R.id.profile_rl_defaultAccountLayout);
        accountText = findViewById(R.id.profile_tv_account);
        defaultPhoneNumber =  findViewById(R.id.profile_tv_defaultPhoneNumber);
        // Guest-bind mode shows the current guest account in the default-account block and hides
        // its phone hint; otherwise that block is removed and the label reads as a register
        // account.
        if (ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT).contains("@guest") && !isRegister) {
            TextView phoneHint = (TextView) findViewById(R.id.profile_tv_defaultAccount_hint);
            phoneHint.setVisibility(View.INVISIBLE);
            defaultPhoneNumber.setText(ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
        } else {
            defaultAccountLayout.setVisibility(View.GONE);
            accountText.setText(R.string.register_account);
        }

        accountInput =  findViewById(R.id.profile_et_account);
        accountInput.addTextChangedListener(textWatcher);

        contactText = findViewById(R.id.profile_tv_contact);

        // setFlags replaces the whole paint flag set with underline only, so anti-aliasing has to
        // be switched back on in the next line.
        contactText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        contactText.getPaint().setAntiAlias(true);

        contactText.setOnClickListener(clickListener);
    }

    /**
     * Requires at least 6 characters and at least one ASCII letter; "123456" fails and "a12345"
     * passes, while other characters are accepted here and only rejected by isAccountFormatValid
     * when Next is pressed.
     */
    private boolean isAccountValid() {
        String account = accountInput.getText().toString();
        if (account.length() < 6 || !containsLetter(account)) {
            accountHint.setText(R.string.profile_account_define);
            return false;
        }
        return true;
    }

    /**
     * The rules are checked in order and the first failure sets the hint: length below 6, no
     * letter, contains the phone number or the typed account (the latter only when usePhoneNumber
     * is false), then fewer than four distinct characters; for example "aaaa11" reaches the last
     * rule and fails.
     */
    private boolean isPasswordValid() {
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (password.length() < 6) {
            passwordHint.setText(R.string.profile_hint_tooShort);
            return false;
        } else if (!containsLetter(password)) {
            passwordHint.setText(R.string.profile_hint_haveOneMoreLetter);
            return false;
        } else if (containsSubstring(password, phoneNumber) || (containsSubstring(password, account) && !usePhoneNumber)) {
            passwordHint.setText(R.string.profile_hint_haveSameString);
            return false;
        } else if (!hasFourDistinctChars(password)) {
            passwordHint.setText(R.string.profile_hint_passwordFormatError);
            return false;
        }
        return true;
    }

    /**
     * Used when InitializeActivity reports failure: the model is reset first, then the login key
     * is nulled and a logout is sent with no listener attached.
     */
    private void logoutAndReset() {
        Diagnostics.setCustomKey("ModelReset", "ProfileActivity");
        ModelHelper.reset();
        ErrorMessages.logClearCode("08","初始化頁回來回應失敗，所以自動執行登出");
        ModelHelper.setString(GlobalModel.GameFields.LOGIN_KEY, null);
        new LogoutRequest().send();
    }

    /**
     * Matches ASCII letters only, so an account or password made only of digits or other scripts
     * counts as having no letter.
     */
    private boolean containsLetter(String s) {
        Pattern p = Pattern.compile("[a-zA-Z]");
        Matcher m = p.matcher(s);
        return m.find();
    }

    /**
     * A null or empty needle returns false, so a missing phone number or an empty account never
     * blocks a password.
     */
    private boolean containsSubstring(String s, String sub) {
        if (sub != null && sub.length() != 0) {
            return s.indexOf(sub) >= 0;
        }
        return false;

    }

    /**
     * Needs a non-empty string because of charAt(0), which isPasswordValid guarantees with its
     * length check; four slots are enough since it returns as soon as the fourth distinct
     * character is stored, and lower-casing makes "aAaA12" count as a, 1, 2 only, which fails.
     */
    private boolean hasFourDistinctChars(String s) {
        String lowerCaseString = s.toLowerCase(Locale.getDefault());
        int[] distinct = new int[4];
        int j = 0;
        distinct[j++] = lowerCaseString.charAt(0);
        for (int i = 1; i < lowerCaseString.length(); i++) {
            boolean store  = true;
            for (int k = 0; k < j; k++) {
                if (lowerCaseString.charAt(i) == distinct[k]) {
                    store = false;
                    break;
                }
            }
            if (store) {
                distinct[j++] = lowerCaseString.charAt(i);
                if (j == 4) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_profile;
    }

    @Override
    protected void onAfterCreate() {
        // Both string extras may be null when absent; the is_register flag is read below.
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phone_number");
        deviceUuid = intent.getStringExtra("device_UUID");
        // Must be read before initViews, which branches on it.
        isRegister = getIntent().getBooleanExtra("is_register", false);
        // The top bar is set up first so Next starts disabled before any field exists to validate.
        setupTopBar();
        initViews();
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected void onUnhandledAction(String action) {

    }

    /**
     * Next starts disabled with no click listener; only updateNextButton enables it.
     */
    private void setupTopBar() {
        setTitleResId(R.string.profile_title);
        showToastDelayed("register_step2_page", true);
        setBackClickListener(clickListener);
        setNextTextResId(R.string.topbar_btn_next);
        setNextEnabled(false);
    }

    /**
     * The click listener is removed together with disabling the button, so a disabled Next cannot
     * send a request.
     */
    private void updateNextButton() {
        if (isAccountValid && isPasswordValid && isCheckPasswordValid) {
            setNextEnabled(true);
            setNextClickListener(clickListener);
        } else {
            setNextEnabled(false);
            setNextClickListener(null);
        }
    }

    /**
     * Exact, case-sensitive comparison; two empty fields would match, but textWatcher only calls
     * this when the confirmation has text.
     */
    private boolean passwordsMatch() {
        String password = passwordInput.getText().toString();
        String checkPassword = checkPasswordInput.getText().toString();
        return checkPassword.equals(password);
    }

    /**
     * Goes to PreloadActivity without the "is_need_logout" extra that the dialog exits add.
     */
    @Override
    protected void exitActivity() {

        startActivity(new Intent(this, PreloadActivity.class));
        finish();
        getPageTag();
    }

    /**
     * Returns true only when no character lies outside ASCII letters and digits; an empty string
     * therefore returns true.
     */
    public boolean isAccountFormatValid(String pInput) {
        String regxPattern = "[^0-9a-zA-Z]";
        Pattern p = Pattern.compile(regxPattern);
        Matcher m = p.matcher(pInput);
        return !m.find();
    }

    /**
     * Does nothing once the activity is finishing; dialogType is stored before the dialog is built
     * so dialogListener sees the new type.
     */
    public void showDialog(String message, String title, DialogType dialogType) {
        if (isFinishing()) {
            return;
        }
        this.dialogType = dialogType;
        CommonDialog d = null;
        // Every DialogType constant has a case here, so d is always set before the show call
        // below.
        switch (dialogType) {
            case EXIT:
                d = showCommonDialog(this, CommonDialog.Style.SINGLE);
                d.setTitleHtml(message);
                d.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                d.setLeftButtonIcon(R.drawable.common_dialog_text_leave, R.drawable.common_btn_purple);
                d.setRightButtonIcon(R.drawable.common_dialog_text_register,R.drawable.common_btn_yell);
                d.setListener(dialogListener);
                break;
            case REGISTER_ERROR:
            case PASSWORD_ERROR:
            case ERROR:
                d = showCommonDialog(this, CommonDialog.Style.SINGLE);
                d.setTitleHtml(message);
                d.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                d.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm,R.drawable.common_btn_yell);
                d.setListener(dialogListener);
                break;
            case OTHER_DEVICE_LOGIN:
                d = showCommonDialog(this, CommonDialog.Style.SINGLE);
                d.setTitleHtml(message);
                d.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                d.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                d.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                d.setListener(dialogListener);
                d.show();
                break;
        }
        if (d != null) {
            d.show();
        }
    }

    /**
     * Results that do not carry requestCode are forwarded to ResultRouter. For the
     * InitializeActivity result, RESULT_OK leads to RosterImportActivity, and registration
     * analytics run only when this screen created the account. Any other result logs out and shows
     * the returned "error_message", or an unknown-failure text when no data came back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isServiceUnavailable()) {
            return;
        }

        if (requestCode != this.requestCode) {
            ResultRouter.RouterHolder.getInstance().onActivityResult(requestCode, resultCode, data);
            return;
        }

        dismissProgress();
        if (resultCode == RESULT_OK) {
            if (isRegisterSucceeded) {
                AppsFlyerHelper.logRegister(this);
                AppsFlyerHelper.logNewRegister(this);

                FirebaseAnalyticsHelper.logEvent("註冊成功", "Register_Done");
                AppsFlyerHelper.logEventParam(this, "marketing_login_is_first_time", "new_uid", "success");
                if (isRegister) {
                    FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.PreloadActivity", "Register_Click_NextFreind");
                } else {
                    FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.PreloadActivity", "BindMobile_Click_NextFreind");
                }
            }
            Intent intent = new Intent(this, RosterImportActivity.class);
            intent.putExtra("isRegister", isRegister);
            startActivity(intent);
            finish();
        } else {
            logoutAndReset();
            if (data != null) {
                showDialog(data.getStringExtra("error_message"), null, DialogType.ERROR);
            } else {
                showDialog(getString(R.string.network_error_399_unknown_fail), null, DialogType.ERROR);
            }
        }
    }

    /**
     * The back key opens the same exit dialog as the top-bar back button, and super.onKeyDown is
     * skipped for it, so the dialog stands in for leaving the screen directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(getString(R.string.dialog_message_exitRegister), null, DialogType.EXIT);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
