/*
 * Shows a full-screen, transparent dialog holding a WebView that loads one page and lets that
 * page's script drive the app through a bridge registered as "MobileApp". Bridge calls mostly
 * start NewMainActivity with page_index and sub_page_index extras naming a tab and sub-tab, and
 * many then close the dialog. JavascriptInterface methods run on a WebView background thread, so
 * UI work is posted to the main-thread handler or the decor view. The page URL sits in a static
 * field, and the page client compares each link's host with it: same-host links stay in this
 * WebView and others go to the phone's browser. A nested CommonDialog asks before changing game,
 * with GameSelection holding the chosen ids until the user answers.
 */
package sgt.o8app.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.Locale;

import game.GameSelection;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.bag.BagFragment;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/**
 * Owns one WebView and at most one nested CommonDialog at a time. Both closing paths, the Back key
 * and closeWebView, destroy the WebView, set the field to null, then dismiss.
 */
public class WebViewDialogV2 extends Dialog {
    /**
     * The Context given to the constructor. Code checks whether it is a NewMainActivity or an
     * Activity before casting it to show progress, show dialogs or switch tabs.
     */
    private Context context = null;
    private WebView webView = null;
    private CommonDialog commonDialog = null;
    /**
     * Static, so every instance sees the URL of the most recently constructed dialog.
     * PageViewClient copies its host once, when it is created, while webToSys_OpenWebView reads it
     * each time it runs.
     */
    private static String url = "";
    /**
     * Kept so postReplayInfo can queue work on the UI thread through View.post.
     */
    private final View decorView;
    /**
     * Bound to the main looper in initWebView and null before that. closeWebView, reload and
     * several bridge calls post through it.
     */
    private Handler handler = null;

    /**
     * webToSys_JoinGame reads this. When true, it asks first with the CHANGE_GAME dialog; when
     * false, it switches game at once. It starts false.
     */
    private boolean changeGamePending = false;

    /**
     * The last type passed to showDialog that got past its early return.
     */
    private DialogType dialogType = DialogType.MESSAGE;
    /**
     * Button handler for the CHANGE_GAME dialog: the left button cancels and the right button
     * confirms.
     */
    private CommonDialog.ButtonListener dialogListener = new CommonDialog.ButtonListener() {
        @Override
        public void onLeftClick() {
            // Clears the ids that webToSys_JoinGame stored before asking, so the cancelled choice
            // is not kept.
            GameSelection.INSTANCE.setGameId(0);
            GameSelection.INSTANCE.setGroupId(0);
            dismissCommonDialog();
        }

        @Override
        public void onSingleClick() {
        }

        @Override
        public void onRightClick() {
            dismissCommonDialog();
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
            // The ids are read from GameSelection here, before they are reset to 0 at the end. If
            // the reset came first, the intent would carry 0 for both ids.
            intent.putExtra("gameid", GameSelection.INSTANCE.getGameId());
            intent.putExtra("groupid", GameSelection.INSTANCE.getGroupId());
            context.startActivity(intent);
            // closeWebView only posts its work, so the dismissal runs after startActivity has been
            // sent.
            closeWebView();
            GameSelection.INSTANCE.setGameId(0);
            GameSelection.INSTANCE.setGroupId(0);
        }
    };

    /**
     * Construct a dialog and open a webView with url
     *
     * @param context
     */
    public WebViewDialogV2(Context context, String url) {
        // The full_screen_dialog style, together with the MATCH_PARENT sizes below, is what lets
        // the dialog cover the whole screen.
        super(context, R.style.full_screen_dialog);
        this.context = context;
        // A window feature must be requested before any content is added, which is why this call
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This goes through the overridden setContentView, which inflates with this.context, so
        // the assignment above must come first.
        setContentView(R.layout.activity_web_view_no_title);
        decorView = getWindow().getDecorView();
        decorView.setBackgroundResource(android.R.color.transparent);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // This assignment writes the shared static field. It must happen before initWebView,
        // because PageViewClient's field initializer reads it there and loadUrl uses it.
        this.url = url;
        initWebView();
    }

    private void initWebView() {
        // Created before the bridge is registered, because bridge methods post through it.
        handler = new Handler(Looper.getMainLooper());
        webView = (WebView) findViewById(R.id.webview_wv_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to call the MobileApp bridge and for
        // evaluateJavascript to work.
        settings.setJavaScriptEnabled(true);
        // Pages bypass the cache, so every load is fetched again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting exists only from API 21, hence the version check.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Page script reaches JsBridge as window.MobileApp, for example
        // window.MobileApp.webToSys_CloseWebView().
        webView.addJavascriptInterface(new JsBridge(), "MobileApp");
        webView.setWebViewClient(new PageViewClient(context));
        webView.setWebChromeClient(new ConsoleChromeClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Only logs the size that would offset the system font scale; for example, fontScale 1.3
        // gives (int)(16/1.3) = 12. The settings below keep a fixed size of 16 and a text zoom of
        // 100 percent.
        Logger.debug("Scaled " + (int) (16f / context.getResources().getConfiguration().fontScale) + " " +
                context.getResources().getConfiguration().fontScale);

        settings.setDefaultFontSize(16);
        settings.setTextZoom(100);
        settings.setDomStorageEnabled(true);
        // A null or empty URL leaves the WebView blank.
        if (null != url && url.length() > 0) {
            webView.loadUrl(url);
        }
    }


    /**
     * Calls the page's window.sysToWeb_ReplayInfo with the mode that GameIconMapping gives for
     * replayInfo, quoted as a string. evaluateJavascript must run on the UI thread, which is why
     * callers reach this through postReplayInfo. The null check skips the call once the WebView
     * has been destroyed.
     */
    private void sendReplayInfo(int replayInfo) {
        final String js = String.format("javascript:window.sysToWeb_ReplayInfo('%s')", GameIconMapping.getMode(replayInfo));
        if (null != webView)
            webView.evaluateJavascript(js, result -> {
                onJsResult(result);
            });
    }

    /**
     * Setting the field to null is what makes isDialogShowing return false afterwards.
     */
    public void dismissCommonDialog() {
        if (commonDialog != null) {
            commonDialog.dismiss();
            commonDialog = null;
		}
	}

	/**
	 * Dismisses any nested dialog first, so only one is ever held. The new dialog is sized with
	 * ScreenScale's factor.
	 */
	protected CommonDialog createCommonDialog(Context context, CommonDialog.Style style) {
		dismissCommonDialog();
        commonDialog = new CommonDialog(context, style, ScreenScale.getScale());
        return commonDialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back destroys the WebView and dismisses the dialog. Returning true keeps the default
        // Back handling from running as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webView.destroy();
            webView = null;
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives the return value of the script run by sendReplayInfo, which is ignored.
     */
    private static void onJsResult(String result) {
    }

    public void showDialog(String text, String buttonText, DialogType type) {
        //有dialog 時 不顯示
        if (isDialogShowing()) {
            return;
        }

        dialogType = type;

        dismissCommonDialog();
        // Only CHANGE_GAME builds a dialog; a MESSAGE type is stored but shows nothing.
        switch (dialogType) {
            case CHANGE_GAME:
                commonDialog = createCommonDialog(context, CommonDialog.Style.SINGLE);
                commonDialog.setTitleHtml(text);
                // OK_AND_CANCEL maps the right button to confirm and the left to cancel in
                // dialogListener.
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                commonDialog.setListener(dialogListener);
                commonDialog.show();
                break;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every constructor and layout call goes through here, so each view in the layout is
        // scaled by ScreenScale's factor before it becomes the content.
        View view = View.inflate(context, layoutResID, null);
        ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
        setContentView(view);
    }

    private void closeWebView() {
        // Posted so that destroying the WebView and dismissing happen on the main thread even when
        // a bridge method calls this. The null check means a second call only dismisses again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.destroy();
                    webView = null;
                }
                dismiss();
            }
        });
    }

    private void postReplayInfo(int replayInfo) {
        // Moves the call from the bridge thread onto the UI thread, where sendReplayInfo may touch
        // the WebView.
        decorView.post(() -> sendReplayInfo(replayInfo));
    }

    public boolean isDialogShowing() {
        // Reports the nested CommonDialog, not this dialog itself.
        return commonDialog != null;
    }

    /** A page of another host than the dialog's: the phone's browser opens it. */
    private void openInBrowser(String url) {
        // If no app can handle the URL, the error is logged instead of thrown.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.error("url: " + url + " error: " + e.getMessage());
        }
    }

    /**
     * Shows the host activity's progress while a page loads and keeps navigation on this dialog's
     * host.
     */
    private class PageViewClient extends WebViewClient {
        private Context context = null;
        /**
         * Computed once, when the client is created. A later dialog changing the static URL does
         * not affect this instance.
         */
        private final String allowedHost = WebViewDialogV2.url == null ? null : Uri.parse(WebViewDialogV2.url).getHost();

        public PageViewClient(Context context) {
            this.context = context;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Progress shown in onPageStarted is hidden here, but only when the host is a
            // NewMainActivity.
            if (context instanceof NewMainActivity) {
                ((NewMainActivity) context).dismissProgress();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (context instanceof NewMainActivity) {
                ((NewMainActivity) context).showProgress(context.getString(R.string.progress_message_loading));
            }
            Logger.debug("url: " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors are only logged; the WebView's own error handling still runs through super.
            Logger.error("url: " + failingUrl + " error: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Defers to the default handler, which cancels the load on an SSL error.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Schemes without a host, such as tel:, give null here. equalsIgnoreCase(null) is
            // false, so they go to the browser, and so does every link when allowedHost is null.
            String host = Uri.parse(url).getHost();
            if (allowedHost != null && allowedHost.equalsIgnoreCase(host)) {
                view.loadUrl(url);
            } else {
                openInBrowser(url);
            }
            // Returns true in both branches, so the WebView never loads the link by itself:
            // same-host links are loaded explicitly and the rest leave the app.
            return true;
        }
    }

    /**
     * Treats console output as a signal. Any message hides the progress, and some messages close
     * the dialog.
     */
    private class ConsoleChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (context instanceof NewMainActivity) {
                ((NewMainActivity) context).dismissProgress();
            }

            // The "goBack" match is case-sensitive. The error match is made on a lowercased copy,
            // so "ReferenceError: x is not defined" also closes the dialog.
            boolean isGoBackKey = consoleMessage.message().contains("goBack");
            String errorMessage = consoleMessage.message().toLowerCase(Locale.getDefault());
            boolean isError = errorMessage.contains("referenceerror");
            if (isGoBackKey || isError) {
                closeWebView();
            }

            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Only CHANGE_GAME makes showDialog build a dialog.
     */
    public enum DialogType {
        MESSAGE,
        CHANGE_GAME
    }

    public interface Listener {
    }

    /**
     * Every public method here is callable from page script as window.MobileApp.<name>. Methods
     * that touch views post to the handler; starting an activity is done directly.
     */
    private class JsBridge {

        @JavascriptInterface
        public void trackEvent(String eventJson) {
            // The JSON string is passed to the analytics helper unchanged.
            FirebaseAnalyticsHelper.logJsonEvent(eventJson);
        }

        @JavascriptInterface
        public void webToSys_ChangePage(String pageKey) {
            Intent intent;
            switch (pageKey) {
                // 盒子
                case "1": {
                    intent = new Intent(context, NewMainActivity.class);
                    // SINGLE_TOP with CLEAR_TOP reuses an existing NewMainActivity, which then
                    // receives these extras through onNewIntent instead of being created again.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.BOX.ordinal());
                    getContext().startActivity(intent);
                }
                break;
                // 卡片
                case "2": {
                    intent = new Intent(context, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.CARD.ordinal());
                    getContext().startActivity(intent);
                }
                break;
                // 贈品
                case "3": {
                    intent = new Intent(context, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.GIFT.ordinal());
                    getContext().startActivity(intent);
                }
                break;
                // 活動紀錄
                case "4": {
                    intent = new Intent(context, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.CAMPAIGN.ordinal());
                    getContext().startActivity(intent);
                }
                break;
                // 遊戲列表
                case "5":
                    if (context instanceof NewMainActivity) {
                        // selectTabAlt changes the UI, so it is posted, and no intent is started.
                        handler.post(() -> ((NewMainActivity) context).selectTabAlt(NewMainActivity.Tab.GAME));
                    }
                    break;
                // 充值
                case "6":
                    //關閉遊戲自動停止
                    if (GameActivity.getGameActivity() != null) {
                        String stop_auto_title = getContext().getString(R.string.bank_stop_auto_title);
                        if (context instanceof NewMainActivity) {
                            handler.post(() -> ((NewMainActivity) context).showDialog(stop_auto_title, null, NewMainActivity.DialogType.BANK_MESSAGE));
                        }
                    } else {
                        intent = new Intent(context, NewMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                        intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                        getContext().startActivity(intent);
                    }
                    break;
                // 對獎
                case "7":
                    //關閉遊戲自動停止
                    if (GameActivity.getGameActivity() != null) {
                        String stop_auto_title = getContext().getString(R.string.bank_stop_auto_title);
                        if (context instanceof NewMainActivity) {
                            handler.post(() -> ((NewMainActivity) context).showDialog(stop_auto_title, null, NewMainActivity.DialogType.BANK_PASSBOOK));
                        }
                    } else {
                        intent = new Intent(context, NewMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                        intent.putExtra("sub_page_index", NewBankFragment.Tab.PASSBOOK.ordinal());
                        getContext().startActivity(intent);
                    }
                    break;
                // 會員資料中心
                case "8": {
                    intent = new Intent(context, MemberPortfolioActivity.class);
                    getContext().startActivity(intent);
                }
                break;
                // 訂閱
                case "9": {
                    intent = new Intent(context, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    intent.putExtra("sub_page_index", NewBankFragment.Tab.SUBSCRIPTION.ordinal());
                    getContext().startActivity(intent);
                }
                break;
                // 序號
                case "10": {
                    intent = new Intent(context, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    intent.putExtra("sub_page_index", NewBankFragment.Tab.SERIAL_NUMBER.ordinal());
                    getContext().startActivity(intent);
                }
                break;

                //註冊認證
                case "11": {
                    intent = new Intent(context, RegisterActivity.class);
                    // Opens RegisterActivity for an existing account, filled with the stored
                    // account and source id from GlobalModel.
                    intent.putExtra("is_register", false);
                    intent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
                    intent.putExtra("account_existed", true);
                    intent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
                    intent.putExtra("comeFrom", 1);
                    getContext().startActivity(intent);
                }
                break;
            }
            // Runs for every key, including ones that match no case, so an unknown key just closes
            // the dialog.
            closeWebView();
        }

        // 進入其他存提款, 儲值金額
        @JavascriptInterface
        public void webToSys_OtherToBank(String pointAmount) {
            // The amount is stored as text in the model before the bank top-up tab is opened. This
            // call leaves the dialog open.
            ModelHelper.setString(GlobalModel.UserKeys.TOP_UP_AMOUNT, pointAmount);
            Intent i = new Intent(getContext(), NewMainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            i.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
            getContext().startActivity(i);
        }

        @JavascriptInterface
        public void webToSys_PurchaseLimitToBank(int skuId) {
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.XIAN_LIANG.ordinal());
            // The sku id travels as the xian_liang_skuid extra. The dialog stays open.
            intent.putExtra("xian_liang_skuid", skuId);
            context.startActivity(intent);
        }

        @JavascriptInterface
        public void webToSys_DisableMember(int act) {
            // act 0 closes the dialog, act 1 dismisses it and restarts at PreloadActivity with
            // is_need_logout, and act 2 opens the dialer. Other values do nothing, and acts 1 and
            // 2 need an Activity context.
            switch (act) {
                case 0: {
                    closeWebView();
                    break;
                }
                case 1: {
                    if (context instanceof Activity) {
                        dismiss();
                        Activity activity = (Activity) context;
                        Intent i = new Intent(activity, PreloadActivity.class);
                        i.putExtra("is_need_logout", true);
                        activity.startActivity(i);
                    }
                    break;
                }
                case 2: {
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL only fills the number into the dialer; it does not place the
                        // call.
                        intent.setData(Uri.parse(String.format("tel:%1$s", "0400000000")));
                        activity.startActivity(intent);
                    }
                    break;
                }
            }
        }

        @JavascriptInterface
        public void webToSys_ReplayInfo(int replayInfo) {
            // Moves the value to the UI thread, where it is sent back to the page as a mode
            // through sysToWeb_ReplayInfo.
            postReplayInfo(replayInfo);
        }

        @JavascriptInterface
        public void webToSys_ReplayIsPlay(int isPlay) {
        }

        @JavascriptInterface
        public void webToSys_ReplayShare(String replayId) {
            // ClickGuard drops repeated calls that come too quickly, so one tap opens one share
            // sheet.
            if (ClickGuard.isFastClick()) {
                return;
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, replayId);
            sendIntent.setType("text/plain");
            // Started without a chooser, so the system resolves the ACTION_SEND target.
            getContext().startActivity(sendIntent);
        }

        @JavascriptInterface
        public void webToSys_OpenWebView(String title, String url) {
            // The host check reads the static URL when the posted task runs, so it uses whichever
            // dialog was constructed last.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A page on another host than this dialog's opens in the browser, as its links do.
                    String host = Uri.parse(url).getHost();
                    if (host == null || !host.equalsIgnoreCase(Uri.parse(WebViewDialogV2.url).getHost())) {
                        openInBrowser(url);
                    } else if (title.isEmpty()) {
                        // An empty title opens a nested dialog, whose constructor overwrites the
                        // static URL with this same-host URL.
                        WebViewDialogV2 webViewDialogV2 = new WebViewDialogV2(getContext(), url);
                        webViewDialogV2.show();
                    } else {
                        // A non-empty title opens WebViewActivity with the title and URL as
                        // extras.
                        Intent intent = new Intent(getContext(), WebViewActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("url", url);
                        getContext().startActivity(intent);
                    }
                }
            });
        }

        @JavascriptInterface
        public void webToSys_CloseWebView() {
            closeWebView();
        }

        @JavascriptInterface
        public void webToSys_JoinGame(int gameId, int groupId) {
            // If any game screen is open, the join is refused with a message on NewMainActivity,
            // and the ids are neither stored nor used.
            if (GameActivity.getGameActivity() != null || GameWebViewActivity.getInstance() != null || H5GameWebViewActivity.getInstance() != null) {
                ((NewMainActivity) context).showDialog(context.getString(R.string.op_page_index_text_01), null, NewMainActivity.DialogType.MESSAGE);
                return;
            }
            // Non-positive ids are ignored; for example, gameId 5 with groupId 0 returns here.
            if (gameId <= 0 || groupId <= 0) {
                return;
            }
            if (changeGamePending) {
                // The ids wait in GameSelection until dialogListener reads them on confirm or
                // clears them on cancel.
                GameSelection.INSTANCE.setGameId(gameId);
                GameSelection.INSTANCE.setGroupId(groupId);
                showDialog("是否確定離開遊戲", null, DialogType.CHANGE_GAME);
            } else {
                // Only this one normalized id has its ids stored in GameSelection as well. All ids
                // are still passed as intent extras.
                if (GameIconMapping.normalizeGameId(gameId) == 1194) {
                    GameSelection.INSTANCE.setGameId(gameId);
                    GameSelection.INSTANCE.setGroupId(groupId);
                }
                Intent intent = new Intent(getContext(), NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
                intent.putExtra("gameid", gameId);
                intent.putExtra("groupid", groupId);
                context.startActivity(intent);
                closeWebView();
            }
        }

        @JavascriptInterface
        public void reload() {
            // WebView methods must be called on the UI thread, so the reload is posted rather than
            // run on the bridge thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }

        public JsBridge() {
        }
    }

}
