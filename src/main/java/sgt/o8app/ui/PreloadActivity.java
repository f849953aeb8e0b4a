package sgt.o8app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.util.DeviceInfo;
import app.util.Logger;

import com.sgt.apk.R;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import line.LineLoginActivity;
import parser.GoogleIdParser;
import parser.LineUidParser;
import protocol.LoginParams;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.CountryCodes;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.StartupFlags;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.ReelGameWebViewActivity;
import sgt.o8app.ui.common.OneLinkHelper;
import sgt.o8app.ui.common.ShareLinkHelper;
import sgt.o8app.ui.login.LoginActivity;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.ui.login.phone.PhoneVerifyActivity;
import sgt.o8app.ui.teach.InitTeachingActivity;
import sgt.o8app.ui.teach.TeachingActivity;
import sgt.utils.website.command.DoLoginCommand;
import sgt.utils.website.command.GetDpsDataInfoUrlCommand;
import sgt.utils.website.request.DeviceClickTraceCommand;
import sgt.utils.website.command.GetGoogleIdInfoCommand;
import sgt.utils.website.command.GetLineUidCommand;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.LogoutRequest;

import com.more.laozi.AppInitializer;
import com.more.laozi.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher page. It asks the chosen environment (GameFields.ENVIRONMENT) for the website's
 * URLs; then a stored token logs in again at once; otherwise it offers the login routes: account
 * (LoginActivity), register, phone, Google and LINE (their sign-in names the member's account to the
 * website, which answers with its token) and guest. After each login it runs InitializeActivity for result 999 and goes on by the start flags to the
 * tutorial (its video fetched first by InitTeachingActivity), back into a game, or the lobby; a failed start-up shows InitializeActivity's
 * "error_message". Started with "is_need_logout" it logs the member out first and forgets the token.
 * Started by a tapped link (AppLinkActivity) it keeps a table link pending and hands a campaign link to the lobby.
 * Its last button opens EnvironmentActivity; the chosen environment's URLs are looked up on return.
 * When the website names a newer version of the app ("AppVersionCode" in the same reply), it is
 * downloaded and installed (ApkDownloadController) before any login.
 */
public class PreloadActivity extends MainActivityBase {
    public static final String EXTRA_DEEP_LINK_SUB1 = "deep_link_sub1";
    public static final String EXTRA_DEEP_LINK_VALUE = "deep_link_value";
    public static final String EXTRA_DEEP_LINK_SOURCE = "deep_link_source";
    public static final String EXTRA_KEY_NAME = "key_name";
    public static final String EXTRA_KEY_VALUE = "key_value";
    public static final String EXTRA_QUESTIONNAIRE_TYPE = "questionnaire_type";
    public static final String EXTRA_QUESTIONNAIRE_TITLE = "questionnaire_title";

    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_LINE = 2;
    private static final int REQUEST_GOOGLE = 3;
    private static final int REQUEST_ENVIRONMENT = 4;
    private static final int REQUEST_TEACHING_VIDEO = 5;
    private static final int REQUEST_INITIALIZE = 999;
    /** Where LINE's sign-in answers with its authorization code. */
    private static final String LINE_REDIRECT_URI = "com.sgt.apk://line-login";
    /** Login type of a guest account: the device's id, "@guest". */
    private static final int LOGIN_TYPE_GUEST = 3;

    private boolean errorHandlingDisabled = false;
    /** The newest version of the app the website names (its version code; 0: none). */
    private long newestVersionCode = 0;

    @Override
    protected String getPageTag() {
        return "PreloadActivity";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_preload;
    }

    @Override
    protected void onAfterCreate() {
        findViewById(R.id.btnAccountLogin).setOnClickListener(v ->
                startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN));
        findViewById(R.id.btnRegister).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class).putExtra("is_register", true)));
        findViewById(R.id.btnPhoneLogin).setOnClickListener(v ->
                startActivity(new Intent(this, PhoneVerifyActivity.class)));
        findViewById(R.id.btnGoogleLogin).setOnClickListener(v -> startActivityForResult(
                GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent(), REQUEST_GOOGLE));
        findViewById(R.id.btnLineLogin).setOnClickListener(v ->
                startActivityForResult(LineLoginActivity.authorize(this, LINE_REDIRECT_URI), REQUEST_LINE));
        findViewById(R.id.btnGuestLogin).setOnClickListener(v -> {
            String account = MyApp.getClientId() + "@guest";
            ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, account); // the lobby and the account linking tell a guest by it
            logIn(command -> command.setParameter(account, MyApp.getClientId(), LOGIN_TYPE_GUEST,
                    DeviceInfo.getInstance().getAppVersion(), AppConstants.getLoginKey(), AppConstants.getSystemHostname(),
                    FirebaseAnalyticsHelper.getInstanceId(), MyApp.getChannel(), MyApp.getClientId()));
        });
        findViewById(R.id.btnEnvironment).setOnClickListener(v ->
                startActivityForResult(new Intent(this, EnvironmentActivity.class), REQUEST_ENVIRONMENT));

        NewMainActivity lobby = NewMainActivity.getInstance();
        if (getIntent().getStringExtra("from_jid") != null && NewMainActivity.sInstanceAlive) {
            // a chat push tapped while the lobby runs: the lobby opens a push's chat only when it is created, so it
            // closes keeping the token (as its relogin does) and hands the push back here (onNewIntent) to log in anew
            lobby.doLogoutWithIntent(new Intent(lobby, PreloadActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(getIntent()), true, true);
            return;
        }
        if (getIntent().getBooleanExtra("is_need_logout", false)) {
            if (lobby != null && !lobby.isFinishing()) {
                // a lobby left below logs out in full (its LogoutRequest included) and closes
                lobby.doLogoutWithIntent(null, false, true);
            } else {
                new LogoutRequest().send();
            }
            ModelHelper.setString(GlobalModel.GameFields.TOKEN, null);
            MyApp.clearSession();
        }
        if ("joinTableGame".equals(getIntent().getStringExtra("params"))) {
            // a tapped table link started the app: it waits in this process until the game menu resumes
            ShareLinkHelper.INSTANCE.setPendingLink(Integer.parseInt(getIntent().getStringExtra("applink_gameid")),
                    Integer.parseInt(getIntent().getStringExtra("applink_groupid")),
                    getIntent().getStringExtra("shareLinkParamsString"), true);
        }
        AppInitializer.fetchRemoteConfig(this);
        lookUpUrls();
        if (OneLinkHelper.INSTANCE.getLastLink() != null) {
            // a guest account was just linked: LoginActivity logs in with its account and the password typed for it
            startActivityForResult(new Intent(this, LoginActivity.class)
                    .putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT)), REQUEST_LOGIN);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getStringExtra("from_jid") != null) {
            // a chat push's tap: the log-in creates a lobby for it, which opens its chat as on a cold start
            setIntent(intent);
            lookUpUrls();
        } else if (intent.getBooleanExtra("launchByNotification", false)) {
            // a server push's tap with this screen up: the website counts the click, as at a start from it
            new DeviceClickTraceCommand(null).setPushIdAndClick(intent.getStringExtra("msgid"), true).execute();
        }
    }

    /** The website's URL slots come from the chosen environment's DPS reply before any login. */
    private void lookUpUrls() {
        String[] environment = GlobalModel.ENVIRONMENTS[ModelHelper.getInt(GlobalModel.GameFields.ENVIRONMENT)];
        GetDpsDataInfoUrlCommand dps = new GetDpsDataInfoUrlCommand(dpsListener);
        dps.setParameter(environment[1]);
        dps.execute();
    }

    private final GetDpsDataInfoUrlCommand.DpsDataListener dpsListener = new GetDpsDataInfoUrlCommand.DpsDataListener() {
        @Override
        public void onError(String error) {
            showError(error);
        }

        @Override
        public void onSuccess(String rn, String etag, String dpsUrl) {
            if (getIntent().getBooleanExtra("launchByNotification", false)) {
                // opened by a tap on a push's notification (FCMService): the website counts the click
                new DeviceClickTraceCommand(null).setPushIdAndClick(getIntent().getStringExtra("msgid"), true).execute();
            }
            CountryCodes.fetch(); // the phone screens' country pickers open with the list loaded
            if (newestVersionCode > DeviceInfo.getInstance().getAppVersionCode()) {
                offerUpdate();
                return;
            }
            String token = ModelHelper.getString(GlobalModel.GameFields.TOKEN);
            if (!token.isEmpty()) {
                logInWithToken(token);
            }
        }

        @Override
        public void onRawResponse(String response) {
            try {
                newestVersionCode = new JSONObject(response).optLong("AppVersionCode");
            } catch (JSONException e) {
                newestVersionCode = 0;
            }
        }
    };

    /** The update dialog: its one button downloads the new version, whose installer then opens. */
    private void offerUpdate() {
        CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.VERSION_UPDATE);
        dialog.setTitleText(getString(R.string.version_update_title));
        dialog.setMessage(getString(R.string.version_update_message));
        dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
        dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
        dialog.setListener(new CommonDialog.NoOpButtonListener() {
            @Override
            public void onSingleClick() {
                dialog.dismiss();
                new ApkDownloadController(PreloadActivity.this).showProgressDialog(
                        getString(R.string.version_update_download_title),
                        getString(R.string.version_update_download_message),
                        getString(R.string.version_update_download_description));
            }
        });
        dialog.show();
    }

    /** Logs in with a token: the stored one, or the one the website gave for a third-party sign-in. */
    private void logInWithToken(String token) {
        logIn(command -> command.setParameter(token, DeviceInfo.getInstance().getAppVersion(),
                AppConstants.getLoginKey(), AppConstants.getSystemHostname(), FirebaseAnalyticsHelper.getInstanceId(),
                MyApp.getChannel(), MyApp.getClientId()));
    }

    /** A third-party sign-in's answer: its account is stored and its token logs the member in, or its message shows. */
    private void onSignedIn(int code, String message, String account, String token) {
        dismissProgress();
        if (code == 1) {
            ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, account); // the member page names it, as after an account log-in
            logInWithToken(token);
        } else {
            showError(message);
        }
    }

    private final GetGoogleIdInfoCommand.GoogleIdListener googleListener = new GetGoogleIdInfoCommand.GoogleIdListener() {
        @Override
        public void onError(String error) {
            dismissProgress();
            showError(error);
        }

        @Override
        public void onSuccess(GoogleIdParser.GoogleIdInfo info) {
            onSignedIn(info.code, info.message, info.account, info.token);
        }
    };

    private final GetLineUidCommand.LineUidListener lineListener = new GetLineUidCommand.LineUidListener() {
        @Override
        public void onError(String error) {
            dismissProgress();
            showError(error);
        }

        @Override
        public void onSuccess(LineUidParser.LineUidInfo info) {
            onSignedIn(info.code, info.message, info.account, info.token);
        }
    };

    private interface LoginSetup {
        void apply(DoLoginCommand command);
    }

    private void logIn(LoginSetup setup) {
        showProgress(getString(R.string.preload_logging_in));
        DoLoginCommand command = new DoLoginCommand(loginListener);
        setup.apply(command);
        command.execute();
    }

    private final DoLoginCommand.LoginListener loginListener = new DoLoginCommand.LoginListener() {
        @Override
        public void onError(String message) {
            dismissProgress();
            showError(message);
        }

        @Override
        public void onLoginSuccess() {
        }

        @Override
        public void onLoginResponse(String json) {
        }

        @Override
        public void onLoginResult(LoginParams.LoginResult result) {
            if (result.code != 1) {
                dismissProgress();
                // A refused token is forgotten, so the next start offers the login routes.
                ModelHelper.setString(GlobalModel.GameFields.TOKEN, null);
                showError(result.message);
                return;
            }
            ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, Integer.parseInt(result.memberId));
            ModelHelper.setString(GlobalModel.MemberFields.NICKNAME, result.nickname);
            ModelHelper.setString(GlobalModel.GameFields.TOKEN, result.token);
            ModelHelper.setLong(GlobalModel.UserKeys.START_FLAGS, result.flag);
            ModelHelper.setBoolean(GlobalModel.UserKeys.isAuthMobile, result.phoneBound != 0);
            ModelHelper.setInt(GlobalModel.MemberFields.LOGIN_STATE, 1);
            startActivityForResult(new Intent(PreloadActivity.this, InitializeActivity.class), REQUEST_INITIALIZE);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TEACHING_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                startActivity(new Intent(this, TeachingActivity.class).putExtras(getIntent()));
                finish();
            } else {
                showError(data.getStringExtra("error_message"));
            }
        } else if (requestCode == REQUEST_ENVIRONMENT) {
            lookUpUrls(); // the environment chosen there (or kept) answers from now on
        } else if (requestCode == REQUEST_LOGIN) {
            // LoginActivity has logged in and stored the member: the start-up runs next.
            if (resultCode == Activity.RESULT_OK) {
                ModelHelper.setInt(GlobalModel.MemberFields.LOGIN_STATE, 1);
                showProgress(getString(R.string.preload_logging_in));
                startActivityForResult(new Intent(this, InitializeActivity.class), REQUEST_INITIALIZE);
            }
        } else if (requestCode == REQUEST_GOOGLE) {
            // Google's sign-in names the device's Google account; the website turns its id into the member's account.
            Task<GoogleSignInAccount> signedIn = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (signedIn.isSuccessful()) {
                showProgress(getString(R.string.preload_logging_in));
                GetGoogleIdInfoCommand command = new GetGoogleIdInfoCommand(googleListener);
                command.setParameter(signedIn.getResult().getId());
                command.execute();
            }
        } else if (requestCode == REQUEST_LINE) {
            // LINE's answer carries the authorization code; the website turns it into the member's account.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                showProgress(getString(R.string.preload_logging_in));
                GetLineUidCommand command = new GetLineUidCommand(lineListener);
                command.setParameter(data.getData().getQueryParameter("code"), LINE_REDIRECT_URI);
                command.execute();
            }
        } else if (requestCode == REQUEST_INITIALIZE) {
            dismissProgress();
            if (resultCode == Activity.RESULT_OK) {
                long flags = ModelHelper.getLong(GlobalModel.UserKeys.START_FLAGS);
                Intent intent;
                if (StartupFlags.isTeachingMode(flags)) {
                    // the tutorial's video is fetched first
                    startActivityForResult(new Intent(this, InitTeachingActivity.class), REQUEST_TEACHING_VIDEO);
                    return;
                } else if (StartupFlags.isReelGameMode(flags) || StartupFlags.isWebGameMode(flags)) {
                    intent = new Intent(this, ReelGameWebViewActivity.class);
                } else {
                    intent = new Intent(this, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                intent.putExtras(getIntent());
                if (getIntent().getStringExtra("from_jid") != null) {
                    // a chat push's tap: the lobby opens on its chat, which opens the push's chat once connected
                    intent.putExtra("page_index", NewMainActivity.Tab.CHAT.ordinal());
                }
                intent.removeExtra("applink_gameid"); // pending in ShareLinkHelper
                // a campaign link's name and value are the link the lobby takes up (its questionnaire extras)
                intent.putExtra(EXTRA_QUESTIONNAIRE_TYPE, getIntent().getStringExtra(EXTRA_DEEP_LINK_SUB1));
                intent.putExtra(EXTRA_QUESTIONNAIRE_TITLE, getIntent().getStringExtra(EXTRA_DEEP_LINK_VALUE));
                startActivity(intent);
                finish();
            } else {
                MyApp.clearSession();
                String message = data == null ? null : data.getStringExtra("error_message");
                showError(message != null ? message : getString(R.string.network_error_405_connect_timeout));
            }
        }
    }

    private void showError(String message) {
        Logger.warn("PreloadActivity", message);
        CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
        dialog.setTitleHtml(message);
        dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
        dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
        dialog.show();
    }

    /** Public for ApkDownloadController, which shows its update messages on this page. */
    @Override
    public CommonDialog showCommonDialog(Context ctx, CommonDialog.Style style) {
        return super.showCommonDialog(ctx, style);
    }

    /** The self-update failed and its message was confirmed: the app cannot go on without it. */
    public void onUpdateErrorConfirmed() {
        finish();
    }

    /** True while the page is closing, when the update controller shows no more errors. */
    public boolean isErrorHandlingDisabled() {
        return errorHandlingDisabled || isFinishing();
    }

    @Override
    protected void onCleanup() {
        errorHandlingDisabled = true;
    }
}
