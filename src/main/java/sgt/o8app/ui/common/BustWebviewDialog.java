/*
 * Shows a remote promotion page inside a frameless dialog fragment and turns the page's JavaScript
 * calls into native purchase, bank and web-view navigation. The page loads hidden behind a loading
 * indicator. onPageFinished reveals it, while a timeout or a page title without the expected
 * keyword closes the dialog. Purchase results come back through the activity-result launcher and
 * are pushed into the page with window.sysToWeb_PurchaseLimit. A second layer of CommonDialog
 * pop-ups shares the dialogType and sendSmsPending fields, and its click listener reads them to
 * decide what the buttons do.
 */
package sgt.o8app.ui.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sgt.apk.R;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.BaseDialogFragment;
import app.util.Logger;
import app.util.ScreenScale;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.RemoteConfig;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.PerformanceTracer;
import sgt.o8app.receivers.NetworkConnectivityReceiver;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.CheckRechargeRequest;
import sgt.utils.website.request.SendPurchaseLimitSmsRequest;

/**
 * Its state lives in fields shared by the page bridge, the WebView clients and the pop-up
 * listener. So each part runs only after onInit and onCreateView have set context, rootView,
 * webView and mainHandler.
 */
public class BustWebviewDialog extends BaseDialogFragment {
    private View rootView;
    private Context context;
    /**
     * Registered in onInit; each result is routed to handleActivityResult.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;

    /**
     * Chooses the layout and buttons in showCommonDialog and the branch taken in
     * dialogClickListener; AUTH_MOBILE shows nothing.
     */
    private enum DialogType {
        MESSAGE,
        AUTH_MOBILE,
        SEND_SMS,
        BANK_TOP_UP_MAINTAIN, /* 儲值維護*/
        IAB_HELP_SETUP_FAIL,
        FINISH_TOP_UP,
        BANK_MESSAGE,
        INTERNET_ERROR,
        BANK_PASSBOOK
    }

    /**
     * In the paths shown it is called only with false, from closeWebView and from onTearDown.
     */
    public interface DismissListener {
        public void onResult(boolean success);
    }
    /**
     * A page title that lacks this text makes CustomWebChromeClient close the dialog.
     */
    public final String titleKeyword = "儲值優惠";
    /**
     * Created in initWebView; onTearDown uses a non-null value to tell whether a view was ever
     * built.
     */
    private WebView webView = null;
    /**
     * Holds at most one loading fragment; showProgress reuses it and dismissProgress clears it so
     * the next call creates a new one.
     */
    private LoadingDialogFragment progressFragment = null;
    /**
     * Main-looper handler created in onCreateView; closeWebView needs it, because timer and
     * JavaScript bridge threads call that method.
     */
    private Handler mainHandler = null;
    private String url = "";

    private String lastResultCode = "-1";
    private CommonDialog commonDialog = null;
    /**
     * Type of the most recently shown pop-up; a new pop-up overwrites it, and the click listener
     * always acts on the latest one.
     */
    private DialogType dialogType = DialogType.MESSAGE;
    /**
     * Text of the last SMS prompt, kept so the prompt can be shown again after an error message.
     */
    private String pendingMessage = "";
    /**
     * True while the SMS prompt should reappear after the current MESSAGE pop-up is confirmed.
     */
    private boolean sendSmsPending = false;
    /**
     * Set by the caller before the dialog closes; null means nobody is told about the close.
     */
    private DismissListener dismissListener = null;

    // analytics
    private int bankruptcyGameId = 0;

    public BustWebviewDialog(String url_) {
        url = url_ + "&Platform=android";
    }

    private String purchaseData = ""; // Save one time purchaseData for js callback
    private String payload = ""; // Save payload for check recharge
    /**
     * One timeout per page load; onPageStarted replaces it and onPageFinished cancels it.
     */
    private Timer timeoutTimer = null;

    /**
     * Sets the redirect flag only when some game screen instance exists. Opening the bank from the
     * lobby therefore leaves the flag untouched.
     */
    private void markPendingTopUp() {
        if (
            GameActivity.getGameActivity() != null
            || H5GameWebViewActivity.getInstance() != null
            || GameWebViewActivity.getInstance() != null
        ) {
            ModelHelper.setBoolean(GlobalModel.BankFields.rechargeRedirectFlag, true);
        }
    }

    /**
     * JavaScript must be on for the MobileApp bridge and for the result callbacks injected with
     * evaluateJavascript.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initWebView() {
        webView = rootView.findViewById(R.id.webview_wv_view);
        // Stays hidden until onPageFinished so the user never sees a half-loaded page.
        webView.setVisibility(View.INVISIBLE);
        webView.setBackgroundColor(getResources().getColor(R.color.cr18_transparent_01));
        webView.getSettings().setJavaScriptEnabled(true);
        // Bypasses the cache so every load fetches the current offer from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Exposes WebAppInterface's annotated methods to the page as window.MobileApp.
        webView.addJavascriptInterface(new WebAppInterface(), "MobileApp");
        webView.setWebViewClient(new CustomWebViewClient(getActivity()));
        webView.setWebChromeClient(new CustomWebChromeClient());

        // disable scroll on touch
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        //set WebView to default fontSize
        webView.getSettings().setDefaultFontSize(16);

        //set WebView to default textZoom
        webView.getSettings().setTextZoom(100);

        // Loading is asynchronous; progress, timeout and visibility are then driven by the two
        // client callbacks.
        webView.loadUrl(url);
    }

    /**
     * Needed so the fragment can be recreated by the framework; in that case url stays empty and
     * loads nothing useful.
     */
    public BustWebviewDialog() {

    }

    /**
     * Only RESULT_OK with data counts as success; any cancel or missing data reports code 0 with
     * an empty payload. In both cases the third argument is the purchaseData saved by
     * webToSys_Purchase.
     */
    private void handleActivityResult(ActivityResult result) {
        if (result.getData() != null && result.getResultCode() == Activity.RESULT_OK) {
            // Re-checks the recharge state asynchronously; rechargeCheckCallback stores the
            // outcome in the model while the page is told right away.
            new CheckRechargeRequest(rechargeCheckCallback).send();
            payload = result.getData().getStringExtra("payLoad");
            postPurchaseResult(1, payload, purchaseData);
        } else {
            postPurchaseResult(0, "", purchaseData);
        }
    }

    /**
     * Must run on the UI thread, because evaluateJavascript requires it; postPurchaseResult
     * provides that.
     */
    private void sendPurchaseResultToJs(final int resultCode, String payLoad, String err) {
        // For resultCode 1, payLoad "ab'c" and err "x", the script becomes
        // sysToWeb_PurchaseLimit('1','ab\'c','x').
        final String script = String.format("javascript:window.sysToWeb_PurchaseLimit('%s','%s','%s')", resultCode, escapeJs(payLoad), escapeJs(err));
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                //no-op
            }
        });
        // Both values are one-shot: once reported, a later result cannot resend a stale payload.
        this.purchaseData = "";
        this.payload = "";
    }

    // Escape a value placed inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the escapes added for quotes and newlines are not
        // doubled; "it's" becomes "it\'s" and "a\b" becomes "a\\b".
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Logs only when the dialog was opened from a game, that is, when bankruptcyGameId is
     * non-zero, and sends the id as text.
     */
    private void logEvent(String actionType) {
        if (bankruptcyGameId != 0) {
            FirebaseAnalyticsHelper.logEventWithValue(this.getClass().getName(), actionType, String.valueOf(bankruptcyGameId));
        }
    }

    /**
     * Clearing the field matters because isCommonDialogShowing judges visibility only by it being
     * non-null.
     */
    public void dismissCommonDialog() {
        if (commonDialog != null) {
            commonDialog.dismiss();
            commonDialog = null;
        }
    }

    /**
     * Any earlier pop-up is closed first, so only one CommonDialog is ever tracked.
     */
    protected CommonDialog createCommonDialog(Context context, CommonDialog.Style type) {
        dismissCommonDialog();
        commonDialog = new CommonDialog(context, type, ScreenScale.getScale());
        return commonDialog;
    }

    public void dismissProgress() {
        if (progressFragment != null) {
            progressFragment.dismiss();
            progressFragment = null;
        }
    }

    /**
     * The game id must be set before showing, so onTearDown can log the close event for that game.
     */
    public void show(@NonNull @NotNull FragmentManager manager, String _tag, int gameId) {
        this.bankruptcyGameId = gameId;
        show(manager, _tag);
    }

    /**
     * The tag parameter is not read. A call made while another pop-up is tracked is silently
     * dropped, so callers dismiss the current one first.
     */
    public void showCommonDialog(String message, String tag, DialogType type) {
        if (getActivity() == null) {
            return;
        }
        if (isCommonDialogShowing()) {
            return;
        }

        // Stored before the switch so the shared click listener knows which buttons belong to this
        // pop-up.
        dialogType = type;
        dismissCommonDialog();
        switch (dialogType) {
            case MESSAGE:
            case FINISH_TOP_UP:
            case BANK_TOP_UP_MAINTAIN:
            case IAB_HELP_SETUP_FAIL:
            case INTERNET_ERROR:
                commonDialog = createCommonDialog(context, CommonDialog.Style.SINGLE);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                commonDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                commonDialog.setListener(dialogClickListener);
                commonDialog.show();
                break;
            case SEND_SMS:
                // Kept so the prompt can be shown again if the number is rejected or the SMS
                // request asks for a retry.
                pendingMessage = message;
                commonDialog = createCommonDialog(context, CommonDialog.Style.SEND_SMS);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                commonDialog.setListener(dialogClickListener);
                commonDialog.show();
                break;
            case BANK_MESSAGE:
            case BANK_PASSBOOK:
                commonDialog = createCommonDialog(context, CommonDialog.Style.SINGLE);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                commonDialog.setListener(dialogClickListener);
                commonDialog.show();
                break;
            // No pop-up is built for these types; dialogType is still updated.
            case AUTH_MOBILE:
            default:
        }
    }

    /**
     * Shared by every pop-up type; it branches on dialogType, which showCommonDialog set when the
     * pop-up was created.
     */
    private CommonDialog.NoOpButtonListener dialogClickListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onLeftClick() {
            dismissCommonDialog();
            // Cancelling the SMS prompt stops it from reappearing after later messages.
            if (dialogType == DialogType.SEND_SMS) {
                sendSmsPending = false;
            }
        }

        @Override
        public void onRightClick() {
            // Both bank pop-ups send the user to the bank screen. BANK_MESSAGE opens the top-up
            // tab and BANK_PASSBOOK opens the passbook tab.
            if (dialogType == DialogType.BANK_MESSAGE || dialogType == DialogType.BANK_PASSBOOK) {
                dismissCommonDialog();
                GameActivity gAct = GameActivity.getGameActivity();
                if (gAct != null) {
                    // Auto play is stopped only for games whose icon type maps to 6, before
                    // leaving the game for the bank.
                    if (GameIconMapping.getType(gAct.getGameId()) == 6) {
                        gAct.stopAutoPlay();
                    }
                }
                Intent intent = new Intent(BustWebviewDialog.this.getActivity(), NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("sub_page_index", dialogType == DialogType.BANK_MESSAGE ? NewBankFragment.Tab.TOP_UP.ordinal() : NewBankFragment.Tab.PASSBOOK.ordinal());
                startActivity(intent);
                return;
            } else if (dialogType == DialogType.SEND_SMS) {
                // The number is read before the pop-up is dismissed. A 10-character entry sends
                // the SMS, 1 to 9 or more than 10 characters show an error and re-arm the prompt,
                // and an empty entry does nothing.
                if (commonDialog.getPhoneNumber().length() == 10) {
                    sendSmsPending = false;
                    dismissCommonDialog();
                    SendPurchaseLimitSmsRequest request = new SendPurchaseLimitSmsRequest(smsRequestCallback);
                    request.setParameter(commonDialog.getPhoneNumber());
                    request.send();
                } else if (commonDialog.getPhoneNumber().length() > 0) {
                    sendSmsPending = true;
                    dismissCommonDialog();
                    // The pop-up was dismissed just above, so this MESSAGE is not blocked.
                    // Confirming it reopens the SMS prompt because sendSmsPending is true.
                    showCommonDialog(getString(R.string.bank_send_sms_text_4), null, DialogType.MESSAGE);
                }
            }
        }

        @Override
        public void onSingleClick() {
            dismissCommonDialog();
            // The pop-up is already dismissed here, so showCommonDialog calls in the branches
            // below are not blocked.
            if (dialogType == DialogType.FINISH_TOP_UP) {
                // The progress indicator is added only while this fragment is still attached.
                if(isAdded()){ //如果這個對話框還存在，才去更新
                    showProgressMessage(context.getString(R.string.progress_message_connecting));
                }
                GameActivity gAct = GameActivity.getGameActivity();
                if (gAct != null) {
                    // Flags the running game to refresh its points after the recharge.
                    gAct.askPointPending = true;
                    gAct.isNeedAskPoint();
                }

                // Unlike rechargeCheckCallback, this check also hides the progress indicator when
                // it finishes.
                new CheckRechargeRequest(new CheckRechargeRequest.RechargeCallback() {
                    @Override
                    public void onSuccess(int code, String message, String value1, String value2, String url, String errorDetail) {
                        ModelHelper.setInt(GlobalModel.GameFields.rechargeStatusKey, code);
                        ModelHelper.setString(GlobalModel.GameFields.rechargeValue1Key, value1);
                        ModelHelper.setString(GlobalModel.GameFields.rechargeValue2Key, value2);
                        dismissProgress();
                    }

                    @Override
                    public void onError(String errorDetail) {
                        // A failed check is stored as status 1.
                        ModelHelper.setInt(GlobalModel.GameFields.rechargeStatusKey, 1);
                        dismissProgress();
                    }
                }).send();
            } else if (dialogType == DialogType.MESSAGE) {
                // Completes the retry loop for the SMS prompt with the text saved in
                // pendingMessage.
                if (sendSmsPending) {
                    showCommonDialog(pendingMessage, null, DialogType.SEND_SMS);
                }
            } else if (dialogType == DialogType.BANK_TOP_UP_MAINTAIN) {
            } else if (dialogType == DialogType.INTERNET_ERROR && !NetworkConnectivityReceiver.isNetworkAvailable(getActivity())) {
                // Offline confirmation shows the same pop-up again, so it keeps reappearing until
                // a network is available.
                showCommonDialog(getString(R.string.network_unavailiable), null, DialogType.INTERNET_ERROR);
            }
        }
    };


    /**
     * Runs after onRightClick has dismissed the SMS prompt, so these pop-ups are not blocked.
     * Status -1 shows a retry message that leads back to the prompt, status 0 ends the flow, and
     * any other status shows nothing.
     */
    private SendPurchaseLimitSmsRequest.SendPurchaseLimitSmsListener smsRequestCallback =
        new SendPurchaseLimitSmsRequest.SendPurchaseLimitSmsListener() {
            @Override
            public void onSuccess(int status) {
                if (status == -1) {
                    sendSmsPending = true;
                    showCommonDialog(getString(R.string.bank_send_sms_text_3), null, DialogType.MESSAGE);
                } else if (status == 0){
                    sendSmsPending = false;
                    showCommonDialog(getString(R.string.bank_send_sms_text_2), null, DialogType.MESSAGE);
                }
            }

            @Override
            public void onError(String errorDetail) {
                Logger.error("SendPurchaseLimitSMSRequest response Error:\n" + errorDetail);
                dismissProgress();
            }
        };

    /**
     * Only stores the server's recharge state in the model for other screens; errors are logged
     * and the page is not told.
     */
    private CheckRechargeRequest.RechargeCallback rechargeCheckCallback = new CheckRechargeRequest.RechargeCallback() {
        @Override
        public void onSuccess(int code, String message, String value1, String value2, String url, String errorDetail) {
            ModelHelper.setInt(GlobalModel.GameFields.rechargeStatusKey, code);
            ModelHelper.setString(GlobalModel.GameFields.rechargeValue1Key, value1);
            ModelHelper.setString(GlobalModel.GameFields.rechargeValue2Key, value2);
            ModelHelper.setString(GlobalModel.GameFields.rechargeValue3Key, url);
        }

        @Override
        public void onError(String errorDetail) {
            Logger.error("CheckRechargeRequest response Error:\n" + errorDetail);
        }
    };

    public boolean isCommonDialogShowing() {
        return commonDialog != null;
    }
    public void setDismissListener(DismissListener listener) {
         dismissListener = listener;
    }
    public void showProgressMessage(String message) {
        showProgress(message, null);
    }

    /**
     * The first call adds a new loading fragment and later calls only change its text. Without an
     * attached activity requireNonNull throws.
     */
    public void showProgress(String message, DialogInterface.OnShowListener showListener) {
        if (progressFragment == null) {
            progressFragment = LoadingDialogFragment.newInstance(message, ScreenScale.getScale(), showListener);
            FragmentActivity activity = getActivity();
            Objects.requireNonNull(activity);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(progressFragment, "progressFragment");
            ft.commit();
        } else {
            progressFragment.setMessage(message);
        }
    }

    /**
     * Back or outside-touch cancel goes through closeWebView so the listener is told before
     * dismissal.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        closeWebView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_op_charge_icon_web_view, container, false);
        // rootView must be inflated first because initWebView looks up the WebView inside it.
        initWebView();
        // Created after the load has started, but before any callback that reaches closeWebView
        // can run on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());

        return rootView;
    }

    /**
     * The trace name comes from the stored recharge status; onPageFinished reads the same status
     * to stop it.
     */
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        PerformanceTracer.startTrace(PerformanceTracer.getRechargeTraceName(ModelHelper.getInt(GlobalModel.GameFields.rechargeStatusKey)));
        super.show(manager, tag);
    }

    @Override
    public void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        // Kept as the activity so postPurchaseResult can cast it for runOnUiThread.
        this.context = getActivity();
        showProgressMessage(getString(R.string.progress_message_loading));
        setStyle(STYLE_NO_FRAME, R.style.noAnimTheme);
        // Registered during initialization, because the androidx API needs launchers to be
        // registered before the fragment is started.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            (result) -> handleActivityResult(result));

    }

    /**
     * Destroys the WebView and, when one was built, reports a false result and logs the close for
     * the originating game once.
     */
    @Override
    public void onTearDown() {
        super.onTearDown();
        if (webView != null) {
            webView.destroy();
            if (dismissListener != null) dismissListener.onResult(false);

            if (bankruptcyGameId != 0) {
                logEvent("ingame_bankruptcy_close_click_gameID");
                bankruptcyGameId = 0;
            }
        }
    }

    /**
     * Posted to the main looper because callers include timer and JavaScript bridge threads, and
     * dismiss must run on the UI thread.
     */
    private void closeWebView() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dismissListener != null) dismissListener.onResult(false);
                dismiss();
            }
        });
    }

    /**
     * Hops to the UI thread so sendPurchaseResultToJs can call evaluateJavascript.
     */
    private void postPurchaseResult(final int resultCode, final String payLoad, final String err) {
        ((Activity) context).runOnUiThread(() -> sendPurchaseResultToJs(resultCode, payLoad, err));
    }

    /**
     * Methods here are called by the page on a WebView background thread, so UI work is posted or
     * handed to startActivity.
     */
    private class WebAppInterface {
        @JavascriptInterface
        public void trackEvent(String event) {
            FirebaseAnalyticsHelper.logJsonEvent(event);
        }

        @JavascriptInterface
        public void webToSys_CloseWebView() {
            closeWebView();
        }

        @JavascriptInterface
        public void webToSys_OpenWebView(String title, String url) {
            // An empty title opens the link in an in-app dialog on the UI thread; otherwise a full
            // activity shows the title and URL.
            if (title.isEmpty()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new WebViewDialogV2(getContext(), url).show();
                    }
                });
            } else {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }

        /**
         * Opens the bank's limited-offer tab on the given SKU and closes this dialog, allowing
         * state loss since the call comes from a background thread.
         */
        @JavascriptInterface
        public void webToSys_PurchaseLimit(String skuId, String data) {
            markPendingTopUp();
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.XIAN_LIANG.ordinal());
            // Stored as a String here, while webToSys_PurchaseLimitToBank stores an int under the
            // same key.
            intent.putExtra("xian_liang_skuid", skuId);
            startActivity(intent);
            dismissAllowingStateLoss();
        }

        /**
         * Expects JSON such as {"SkuID":"a","Data":"b"}; missing keys become empty strings.
         */
        @JavascriptInterface
        public void webToSys_Purchase(String data) {
            // 購買指定ID Sku組
            String skuId;
            try {
                JSONObject purchaseJson = new JSONObject(data);
                skuId = purchaseJson.optString("SkuID", "");
                purchaseData = purchaseJson.optString("Data", "");
            } catch (JSONException e) {
                // Malformed JSON becomes an unchecked exception on the bridge thread, before any
                // navigation happens.
                throw new RuntimeException(e);
            }

            // The SKU goes into the model rather than the intent; the bank top-up tab reads it
            // from there.
            markPendingTopUp();
            ModelHelper.setString(GlobalModel.MemberFields.purchaseSkuKey, skuId);

            Intent intent = new Intent(context, NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
            startActivity(intent);
            dismissAllowingStateLoss();
        }

        /**
         * Saves the order id and both JSON strings for the store screen, then picks a route by
         * which game screen is alive.
         */
        @JavascriptInterface
        public void webToSys_Limit_Store(String valueJson, String extraJson, String orderId) {
            GameActivity gAct = GameActivity.getGameActivity();
            // The order id is recorded as the event id on the shared op info.
            OpInfoHolder.INSTANCE.getOpInfo().setEvent_id(orderId);
            ModelHelper.setString(GlobalModel.GameFields.limitStoreExtraKey, extraJson);
            ModelHelper.setString(GlobalModel.GameFields.limitStoreValueKey, valueJson);
            // Inside a native game, the game activity itself opens the stored-value flow.
            if (gAct != null) {
                ModelHelper.setBoolean(GlobalModel.BankFields.rechargeRedirectFlag, true);
                gAct.gotoStoredValue(true, false);
            } else if (H5GameWebViewActivity.getInstance() != null || GameWebViewActivity.getInstance() != null){
                // In a web game the redirect flag is set before opening the bank. The last branch,
                // with no game running, opens the same tab without the flag.
                ModelHelper.setBoolean(GlobalModel.BankFields.rechargeRedirectFlag, true);

                Intent intent = new Intent(context, NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                startActivity(intent);
            } else {
                Intent intent = new Intent(context, NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                startActivity(intent);
            }
            dismissAllowingStateLoss();
        }

        /**
         * The raw gift data is stored unparsed for the product-package tab, which is opened next.
         */
        @JavascriptInterface
        public void webToSys_Gift_Purchase(String data) {
            ModelHelper.setString(GlobalModel.MemberFields.giftDataKey, data);

            Intent intent = new Intent(context, NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.PRODUCT_PACKAGE.ordinal());
            startActivity(intent);
            dismissAllowingStateLoss();
        }

        /**
         * Unlike the other bank routes, this one leaves the dialog open.
         */
        @JavascriptInterface
        public void webToSys_PurchaseLimitToBank(int sugIndex) {
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.XIAN_LIANG.ordinal());
            // Stored as an int, while webToSys_PurchaseLimit puts a String under this key, so the
            // reader gets a different type depending on the caller.
            intent.putExtra("xian_liang_skuid", sugIndex);
            context.startActivity(intent);
        }
    }

    /**
     * Drives the load lifecycle: onPageStarted starts the timeout, and onPageFinished clears it
     * and shows the page.
     */
    private class CustomWebViewClient extends WebViewClient {
        private Context context;
        public CustomWebViewClient(Context context) {
            this.context = context;
        }

        /**
         * Defers entirely to the default WebViewClient handling of certificate errors.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Logs the failing URL and keeps the loading indicator up without closing; closing is left
         * to the timeout or the title check.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            Logger.error("url: " + failingUrl + " error: " + description);
            super.onReceivedError(webView, errorCode, description, failingUrl);
            showProgressMessage(getString(R.string.progress_message_loading));
        }

        /**
         * Every navigation is loaded inside this same WebView, and returning true keeps the system
         * from opening another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("url: " + url);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skips the timeout when the fragment is already detached, so no timer is left to
            // close a dialog that is gone.
            if (getActivity() == null) {
                return;
            }
            Logger.debug("url: " + url);
            super.onPageStarted(view, url, favicon);

            // 新增逾時倒數
            if (timeoutTimer != null) {
                // The previous timer is cancelled so each navigation has exactly one pending
                // timeout.
                timeoutTimer.cancel();
            }
            timeoutTimer = new Timer();
            // The task runs on the Timer's own thread. The value read from RemoteConfig is passed
            // straight as the Timer delay, and when the task fires it hides the progress indicator
            // and closes the dialog.
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.debug("BankruptcyDialog", "逾時 " + RemoteConfig.getTimeout(0) + " 秒關閉破產彈窗");
                    dismissProgress();
                    closeWebView();
                }
            }, RemoteConfig.getTimeout(0));
        }

        /**
         * Also runs after error pages, so the timeout is cancelled whenever any load finishes.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgress();
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            // First point at which the page is shown, now that it has finished loading.
            webView.setVisibility(View.VISIBLE);

            PerformanceTracer.stopTrace(PerformanceTracer.getRechargeTraceName(ModelHelper.getInt(GlobalModel.GameFields.rechargeStatusKey))); //效能追蹤打點結束
            super.onPageFinished(view, url);
        }
    }

    /**
     * Uses the page title as a check on the content: a page whose title does not contain
     * titleKeyword is treated as unwanted and closed.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            // For example, a title containing "儲值優惠" keeps the dialog open, while any other title
            // dismisses the progress indicator and closes it.
            if (!title.contains(titleKeyword)) {
                dismissProgress();
                closeWebView();
            }
        }
    }
}
