/*
 * Shows a web page inside a dialog fragment and lets that page drive native screens through a
 * JavaScript bridge registered as "MobileApp". The constructor stores the title, URL and live-show
 * flag, onInit takes the host activity as context and registers the activity-result launcher, and
 * onCreateView inflates one of two layouts, runs setupWebView to configure and load the WebView,
 * then creates the main-thread handler that some bridge methods post to. Bridge calls open bank,
 * bag or other screens, usually calling exitGameScreens first and dismissing the dialog
 * afterwards. Results go back to the page by evaluating sysToWeb_ functions, with purchaseData and
 * purchaseLoad holding purchase state between a request and its result.
 */
package sgt.o8app.ui.op;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;


import app.base.BaseDialogFragment;

import com.sgt.apk.R;

import androidx.activity.result.contract.ActivityResultContracts;

import game.GameSelection;

import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bag.BagFragment;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.o8app.ui.common.WebViewDialogV2;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.game.BattleNewHallActivity;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.o8app.ui.game.ScratchCardActivity;
import sgt.o8app.ui.game.fishLobby.FishKingLobbyActivity;
import sgt.o8app.ui.game.seriesHall.SeriesHallWebViewActivity;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.CheckRechargeRequest;

import app.util.ClickGuard;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import app.util.ScreenScale;

/**
 * Dialog fragment whose content is a WebView; the page's console output, navigation and bridge
 * calls all feed back into this class.
 */
public class PurchaseDialog extends BaseDialogFragment {

    /**
     * MESSAGE makes showChangeGameDialog show nothing, while CHANGE_GAME builds the confirm/cancel
     * dialog and makes its left button also call closeListener.
     */
    public enum DialogType {
        MESSAGE, CHANGE_GAME,
    }

    /**
     * When set, the close button calls this instead of dismissing the fragment, and the
     * CHANGE_GAME left button calls it after closing the confirmation.
     */
    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Set in onCreateView; setupWebView looks views up in it and sendReplayInfoAsync posts to it,
     * so both need onCreateView to have run.
     */
    private View rootView;
    /**
     * Taken from getActivity() in onInit; bridge methods cast it to Activity or NewMainActivity,
     * so those paths expect a host of that type.
     */
    private Context context = null;

    private OnCloseListener closeListener = null;

    private WebView webView = null;

    /**
     * Created in onCreateView on the main looper; storeSuccess and webToSys_OpenWebView post to it
     * because JavaScript interface methods are called on a WebView background thread.
     */
    private Handler handler = null;

    /**
     * The "Data" field of the last webToSys_Purchase call, echoed back to the page by
     * notifyPurchaseLimit and then cleared.
     */
    private String purchaseData = "";

    /**
     * The "payLoad" extra of the last successful activity result, passed to the page and cleared
     * with purchaseData.
     */
    private String purchaseLoad = "";

    private String title = "";

    private String url = "";

    /**
     * Chooses the layout in onCreateView, adds the title bar and close button in setupWebView and
     * extends the URL in the constructors.
     */
    private boolean liveShow = false;

    private TextView titleView = null;

    private CustomButton closeButton = null;

    private RelativeLayout contentView = null;

    /**
     * Non-null exactly while a confirmation exists; isDialogShowing depends on dismissDialog
     * setting it back to null.
     */
    private CommonDialog commonDialog = null;

    private DialogType dialogType = DialogType.MESSAGE;

    /**
     * Holds the GameIconMapping mode computed in sendReplayInfo; webToSys_ReplayIsPlay treats the
     * value 2 as landscape while playing.
     */
    private int replayState = 0;

    /**
     * Set only by the four-argument constructor and 0 otherwise; mapped through
     * GameIconMapping.getMode when playback stops.
     */
    private int replayMode = 0;

    /**
     * Registered in onInit with handleActivityResult as its callback, so any launch through it
     * reports back to the page via notifyPurchaseResult.
     */
    private ActivityResultLauncher<Intent> resultLauncher = null;

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks the id so the listener reacts only to the live-show close button.
            if (v.getId() == R.id.activityDialog_btn_close) {
                if (closeListener != null) {
                    closeListener.onClose();
                } else {
                    dismissAllowingStateLoss();
                }
            }
        }
    };

    /**
     * Copies status, message, detail and note from a successful recharge check into GlobalModel;
     * the result and extra arguments are not stored, and errors are only logged.
     */
    private CheckRechargeRequest.RechargeCallback rechargeCheckCallback = new CheckRechargeRequest.RechargeCallback() {
        @Override
        public void onSuccess(int status, String result, String message, String detail, String note, String extra) {
            ModelHelper.setInt(GlobalModel.GameFields.RECHARGE_STATUS, status);
            ModelHelper.setString(GlobalModel.GameFields.RECHARGE_MESSAGE, message);
            ModelHelper.setString(GlobalModel.GameFields.RECHARGE_DETAIL, detail);
            ModelHelper.setString(GlobalModel.GameFields.RECHARGE_NOTE, note);
        }

        @Override
        public void onError(String errorMessage) {
            Logger.debug("CheckRechargeRequest response Error:\n" + errorMessage);
        }
    };

    private CommonDialog.NoOpButtonListener commonDialogCallback = new CommonDialog.NoOpButtonListener() {

        // Resets the game and group ids that webToSys_JoinGame stored to 0 and closes the
        // confirmation.
        @Override
        public void onRightClick() {
            GameSelection.INSTANCE.setGameId(0);
            GameSelection.INSTANCE.setGroupId(0);

            dismissDialog();
        }

        @Override
        public void onLeftClick() {
            // Acts only for CHANGE_GAME: closes the confirmation, then calls closeListener, which
            // relies on setCloseListener having been called.
            if(dialogType == DialogType.CHANGE_GAME){
                dismissDialog();
                closeListener.onClose();
            }
        }

        @Override
        public void onSingleClick() {

        }
    };

    /**
     * Closes the whole dialog when the page logs a reference error, e.g. a console line "Uncaught
     * ReferenceError: foo is not defined" triggers dismissAllowingStateLoss.
     */
    private class ConsoleLogChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = consoleMessage.message();

            // Both sides are lowercased with the same locale, so "referenceerror" in any letter
            // case matches.
            if (message.toLowerCase(Locale.getDefault()).contains("ReferenceError".toLowerCase(Locale.getDefault()))) {
                dismissAllowingStateLoss();
            }
            // Still passes the message to the default handling after deciding whether to close.
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class JsBridge {

        @JavascriptInterface
        public void storeSuccess() {
            // Posted to the main thread; it refreshes recharge status through
            // rechargeCheckCallback and then broadcasts changeLaozinightGroupAction so other
            // screens can react.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new CheckRechargeRequest(rechargeCheckCallback).send();

                    Intent intent = new Intent(AppConstants.BroadcastActions.changeLaozinightGroupAction);
                    context.sendBroadcast(intent);
                }
            });
        }

        @JavascriptInterface
        public void webToSys_OpenWebView(final String title, final String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // An empty title opens the lightweight WebViewDialogV2; any other title opens
                    // WebViewActivity with the title and URL as extras.
                    if (title.isEmpty()) {
                        WebViewDialogV2 webViewDialogV2 = new WebViewDialogV2(getContext(), url);
                        webViewDialogV2.show();
                    } else {
                        Intent intent = new Intent(getContext(), WebViewActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("url", url);
                        getContext().startActivity(intent);
                    }
                }
            });
        }

        /**
         * Maps page codes sent as strings to native destinations and always dismisses afterwards;
         * e.g. "3" opens the bag tab on its GIFT sub-tab.
         */
        @JavascriptInterface
        public void webToSys_ChangePage(String page) {
            // Codes 1 to 4 pick bag sub-tabs, 5 switches to the game tab, 6, 7, 9 and 10 pick bank
            // sub-tabs, 8 opens the member portfolio and 11 the account screen; other strings do
            // nothing but dismiss.
            switch (page) {
                case "1":
                    Intent boxIntent = new Intent(context, NewMainActivity.class);
                    // SINGLE_TOP with REORDER_TO_FRONT brings an existing NewMainActivity forward;
                    // page_index and sub_page_index carry enum ordinals, so reordering those enums
                    // changes where each code lands.
                    boxIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    boxIntent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    boxIntent.putExtra("sub_page_index", BagFragment.Tab.BOX.ordinal());
                    getContext().startActivity(boxIntent);
                    break;
                case "2":
                    Intent cardIntent = new Intent(context, NewMainActivity.class);
                    cardIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    cardIntent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    cardIntent.putExtra("sub_page_index", BagFragment.Tab.CARD.ordinal());
                    getContext().startActivity(cardIntent);
                    break;
                case "3":
                    Intent giftIntent = new Intent(context, NewMainActivity.class);
                    giftIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    giftIntent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    giftIntent.putExtra("sub_page_index", BagFragment.Tab.GIFT.ordinal());
                    getContext().startActivity(giftIntent);
                    break;
                case "4":
                    Intent campaignIntent = new Intent(context, NewMainActivity.class);
                    campaignIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    campaignIntent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    campaignIntent.putExtra("sub_page_index", BagFragment.Tab.CAMPAIGN.ordinal());
                    getContext().startActivity(campaignIntent);
                    break;
                case "5":
                    // 切換到遊戲tab
                    ((NewMainActivity) context).selectTabAlt(NewMainActivity.Tab.GAME);
                    break;
                case "6":
                    // While a game activity is alive, code 6 shows a bank message dialog on
                    // NewMainActivity instead of opening the top-up page.
                    if (GameActivity.getGameActivity() != null) {
                        ((NewMainActivity) context).showDialog(getContext().getString(R.string.bank_stop_auto_title), null, NewMainActivity.DialogType.BANK_MESSAGE);
                    } else {
                        // 到銀行儲值頁面
                        Intent bankTopUpIntent = new Intent(context, NewMainActivity.class);
                        bankTopUpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        bankTopUpIntent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                        bankTopUpIntent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                        getContext().startActivity(bankTopUpIntent);
                    }
                    break;
                case "7":
                    // Same guard as code 6, but the dialog type asks for the passbook instead of
                    // top-up.
                    if (GameActivity.getGameActivity() != null) {
                        ((NewMainActivity) context).showDialog(getContext().getString(R.string.bank_stop_auto_title), null, NewMainActivity.DialogType.BANK_PASSBOOK);
                    } else {
                        // 到銀行存摺頁面
                        Intent bankTopUpIntent = new Intent(context, NewMainActivity.class);
                        bankTopUpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        bankTopUpIntent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                        bankTopUpIntent.putExtra("sub_page_index", NewBankFragment.Tab.PASSBOOK.ordinal());
                        getContext().startActivity(bankTopUpIntent);
                    }
                    break;
                case "8":
                    Intent profileIntent = new Intent(context, MemberPortfolioActivity.class);
                    getContext().startActivity(profileIntent);
                    break;
                case "9":
                    // 到銀行訂閱頁面
                    Intent bankShopIntent = new Intent(context, NewMainActivity.class);
                    bankShopIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    bankShopIntent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    bankShopIntent.putExtra("sub_page_index", NewBankFragment.Tab.SUBSCRIPTION.ordinal());
                    getContext().startActivity(bankShopIntent);
                    break;
                case "10": // 序號儲值
                    Intent serialIntent = new Intent(context, NewMainActivity.class);
                    serialIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    serialIntent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    serialIntent.putExtra("sub_page_index", NewBankFragment.Tab.SERIAL_NUMBER.ordinal());
                    getContext().startActivity(serialIntent);
                    break;
                case "11":
                    // Opens RegisterActivity in non-registration mode with the stored account and
                    // source id and marks the account as existing.
                    Intent intent = new Intent(context, RegisterActivity.class);
                    intent.putExtra("is_register", false);
                    intent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
                    intent.putExtra("account_existed", true);
                    intent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
                    intent.putExtra("comeFrom", 1);
                    getContext().startActivity(intent);
                    break;
                default:
                    break;
            }

            // Runs after every branch, including unknown codes, so the dialog never stays open
            // after a page change request.
            dismissAllowingStateLoss();
        }

        @JavascriptInterface
        public void webToSys_CloseWebView() {
            dismissAllowingStateLoss();
        }

        @JavascriptInterface
        public void trackEvent(String eventJsonString) {
            FirebaseAnalyticsHelper.logJsonEvent(eventJsonString);
        }

        @JavascriptInterface
        public void webToSys_PurchaseLimit(String jSkuId, String replayCode) {
            // Opens the bank XIAN_LIANG sub-tab with the page's sku id as a String extra and
            // closes the dialog.
            exitGameScreens();
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.XIAN_LIANG.ordinal());
            intent.putExtra("xian_liang_skuid", jSkuId);
            startActivity(intent);
            dismissAllowingStateLoss();
        }

        @JavascriptInterface
        public void webToSys_PurchaseLimitToBank(int type, String replayCode) {
            // Puts an int under the same xian_liang_skuid key that webToSys_PurchaseLimit fills
            // with a String, so the receiver's getter type decides which one it reads; this
            // variant leaves the dialog open.
            exitGameScreens();
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.XIAN_LIANG.ordinal());
            intent.putExtra("xian_liang_skuid", type);
            startActivity(intent);
        }

        @JavascriptInterface
        public void webToSys_OtherToBank(String replayCode) {
            // Stores replayCode as the member SKU_ID before opening the bank top-up tab, so that
            // page can read it from GlobalModel.
            exitGameScreens();
            ModelHelper.setString(GlobalModel.MemberFields.SKU_ID, replayCode);
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
            startActivity(intent);
            dismissAllowingStateLoss();
        }

        @JavascriptInterface
        public void webToSys_JoinGame(int mainId, int subId){
            // Debounced by ClickGuard; both ids must be positive, e.g. (12, 0) is ignored,
            // otherwise they are stored and a leave-game confirmation is shown.
            if (ClickGuard.isFastClick()) {
                return;
            }

            if(mainId > 0 && subId > 0) {

                GameSelection.INSTANCE.setGameId(mainId);
                GameSelection.INSTANCE.setGroupId(subId);

                showChangeGameDialog(
                        "是否確定離開遊戲",
                        null,
                        DialogType.CHANGE_GAME);
            }
        }

        @JavascriptInterface
        public void webToSys_ReplayInfo(int replayCode) {

            // Hops to the UI thread through rootView because the reply is evaluated in the
            // WebView.
            sendReplayInfoAsync(replayCode);
        }

        @JavascriptInterface
        public void webToSys_ReplayIsPlay(int command) {

            // PLAYING has ordinal 0, so the page sends 0 for playing and any other int, such as 1
            // for PLAYOFF, restores the orientation from replayMode.
            if (command == Replay.PLAYING.ordinal()) {
                if (replayState == 2) {
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                try {
                    // Modes 0 and 1 give portrait, 2 sensor landscape and 3 free sensor rotation;
                    // any other mode leaves the orientation as it is, and an exception falls back
                    // to portrait.
                    switch (GameIconMapping.getMode(replayMode)) {
                        case 0:
                        case 1:
                            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                        case 2:
                            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            break;
                        case 3:
                            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            break;
                    }
                } catch (Exception e) {
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    e.printStackTrace();
                }
            }

        }

        @JavascriptInterface
        public void webToSys_Purchase(String jsonData) {
            // Expects JSON like {"SkuID":"a1","Data":"x"}: "a1" becomes the member SKU_ID and "x"
            // is kept for the later result call; missing fields become empty strings and malformed
            // JSON is rethrown unchecked.
            try {
                JSONObject jsonObject = new JSONObject(jsonData);

                String skuId = jsonObject.optString("SkuID", "");
                purchaseData = jsonObject.optString("Data", "");
                exitGameScreens();

                ModelHelper.setString(GlobalModel.MemberFields.SKU_ID, skuId);
                Intent intent = new Intent(context, NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                startActivity(intent);
                dismissAllowingStateLoss();

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @JavascriptInterface
        public void webToSys_ReplayShare(String shareLink) {
            if (ClickGuard.isFastClick()) {
                return;
            }

            // Debounced, then hands the link to the system share sheet as plain text.
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
            shareIntent.setType("text/plain");

            getContext().startActivity(shareIntent);
        }

        @JavascriptInterface
        public void webToSys_OpenBrowser(String url){
            // Null or empty URLs are ignored; anything else is opened with ACTION_VIEW by
            // whichever app handles its scheme.
            if(url == null || url.isEmpty()){
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

    }


    /**
     * The page refers to these by ordinal in webToSys_ReplayIsPlay.
     */
    public enum Replay {
        PLAYING,  // 播放
        PLAYOFF  // 關閉
    }

    /**
     * Routes every navigation in the page; the context argument is not kept.
     */
    private class BillingWebViewClient extends WebViewClient {

        public BillingWebViewClient(Context context) {

        }

        /**
         * Always returns true, so the WebView never navigates on its own and ordinary links are
         * reloaded here through loadUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The billing-rule page opens in a separate WebViewActivity with a fixed title instead
            // of replacing the current page.
            if(url.contains("MyCard_Billing_rule.html")) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", "交易條款");
                intent.putExtra("url", url);
                startActivity(intent);
            }
            else if (url.startsWith("intent://") || url.startsWith("android-app://")) {
                openIntentUrl(view, url);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Defers to the default WebViewClient handling, which cancels the load.
            super.onReceivedSslError(view, handler, error);
        }

    }

    @Override
    public void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        // Stored once here; later bridge calls use this activity even if getContext() changes.
        context = getActivity();
        setStyle(1, R.style.noAnimTheme);

        PurchaseDialog dialog = this;
        // Every result of the launcher is handed to handleActivityResult on this dialog.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), dialog::handleActivityResult);
    }

    public PurchaseDialog(String title, String url, boolean isLiveShow) {
        this.title = title;
        this.url = url;
        this.liveShow = isLiveShow;

        // Live-show URLs get ClickGuard.buildUrlParams(1) and then "&liveshow=1" appended, so the
        // base URL is expected to accept further query parameters.
        if (isLiveShow)
            this.url = this.url +
                    ClickGuard.buildUrlParams(1) +
                    "&liveshow=1";
    }

    public PurchaseDialog(String title, String url, boolean isLiveShow, int replayMode) {
        this.title = title;
        this.url = url;
        this.liveShow = isLiveShow;

        if (isLiveShow)
            this.url = this.url +
                    ClickGuard.buildUrlParams(1) +
                    "&liveshow=1";

        // Only this constructor sets replayMode, which decides the orientation once replay
        // playback stops.
        this.replayMode = replayMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Live show uses the generic dialog frame with a title and close button; otherwise the
        // layout holds the WebView directly.
        if (liveShow) {
            rootView = inflater.inflate(R.layout.activity_dialog, container, false);
        } else {
            rootView = inflater.inflate(R.layout.activity_op_charge_icon_web_view, container, false);
        }

        setupWebView();

        // Created after setupWebView has started loading, and used only by bridge methods that
        // post work.
        handler = new Handler(Looper.getMainLooper());

        return rootView;
    }

    /**
     * Finds or inflates the WebView, applies settings and clients, and loads the URL; it needs
     * rootView and context to be set.
     */
    private void setupWebView() {
        if (liveShow) {
            titleView = rootView.findViewById(R.id.activityDialog_tv_title);
            closeButton = rootView.findViewById(R.id.activityDialog_btn_close);
            contentView = rootView.findViewById(R.id.activityDialog_rl_contentView);

            // Inflates the shared web view layout into contentView and hides its go-to-game
            // button, which this dialog does not use.
            View webViewInflaterView = View.inflate(context, R.layout.activity_web_view, contentView);
            webView = webViewInflaterView.findViewById(R.id.webview_wv_view);
            webViewInflaterView.findViewById(R.id.goto_game_btn).setVisibility(View.GONE);
            closeButton.setOnClickListener(closeClickListener);
            titleView.setText(title);
        } else {
            webView = rootView.findViewById(R.id.webview_wv_view);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(getContext().getResources().getColor(R.color.cr18_transparent_01));

        // Scales every view under rootView by the screen scale so sizes match the design.
        ViewScaler.scaleViewHierarchy(rootView, ScreenScale.getScale());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // The bridge name must match what page script calls, window.MobileApp.
        webView.addJavascriptInterface(new JsBridge(), "MobileApp");
        webView.setWebViewClient(new BillingWebViewClient(context));
        webView.setWebChromeClient(new ConsoleLogChromeClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Fixed font size and 100% text zoom keep the page layout independent of the system font
        // scale.
        webView.getSettings().setDefaultFontSize(16);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setDomStorageEnabled(true);

        // Loaded after both clients are attached so the first navigation already goes through
        // BillingWebViewClient.
        webView.loadUrl(url);

        if (liveShow) {
            // Replaces the transparent background set above with the cT color for live show.
            webView.setBackgroundColor(this.getResources().getColor(R.color.cT));
        }
    }

    // 對話框是否存在
    public boolean isDialogShowing() {
        return (commonDialog != null);
    }

    /**
     * Closes any existing confirmation first, so at most one CommonDialog is referenced at a time.
     */
    protected CommonDialog createCommonDialog(Context context, CommonDialog.Style style) {
        dismissDialog();
        commonDialog = new CommonDialog(context, style,
                ScreenScale.getScale());
        return commonDialog;
    }

    public void showChangeGameDialog(String title, String msg, DialogType type) {

        // Does nothing when detached or when a confirmation already exists, which stops repeated
        // join requests from stacking dialogs.
        if (getActivity() == null) {
            return;
        }

        if (this.isDialogShowing()) {
            return;
        }

        dialogType = type;

        dismissDialog();
        switch (dialogType) {
            case MESSAGE:
                break;
            case CHANGE_GAME:
                commonDialog = createCommonDialog(context, CommonDialog.Style.SINGLE);
                // The title is rendered as HTML; msg is not shown by this dialog type.
                commonDialog.setTitleHtml(title);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                commonDialog.setListener(commonDialogCallback);
                commonDialog.show();
                break;

        }
    }

    public void dismissDialog() {

        // Setting the field to null is what lets isDialogShowing report false and a new
        // confirmation appear.
        if (commonDialog != null) {
            commonDialog.dismiss();
            commonDialog = null;
        }
    }

    public void setCloseListener(OnCloseListener closeListener) {
        this.closeListener = closeListener;
    }


    /**
     * Flags the bank to leave a running game when any game activity instance exists, then handles
     * at most one hall, in this priority: fish lobby leaves its room, battle hall returns to the
     * game tab, otherwise series or scratch-card screens get the exitHall flag.
     */
    private void exitGameScreens() {
        if ((GameActivity.getGameActivity() != null) || (H5GameWebViewActivity.getInstance() != null) || (GameWebViewActivity.getInstance() != null)) {
            ModelHelper.setBoolean(GlobalModel.BankFields.exitGame, true);
        }

        if (FishKingLobbyActivity.getInstance() != null) {
            // 魚王立即退出
            FishKingLobbyActivity.getInstance().leaveRoom();
        } else if (BattleNewHallActivity.getInstance() != null) {
            BattleNewHallActivity.getInstance().exitToGameTab();
        } else if ((SeriesHallWebViewActivity.getInstance() != null) || (ScratchCardActivity.getInstance() != null)) {
            ModelHelper.setBoolean(GlobalModel.GameFields.exitHall, true);
        }
    }

    /**
     * evaluateJavascript has to run on the UI thread, so the call is posted through the activity.
     */
    private void notifyPurchaseResult(int isSuccess, String payLoad, String data) {
        Activity activity = (Activity) context;
        activity.runOnUiThread(() -> notifyPurchaseLimit(isSuccess, payLoad, data));
    }

    private void notifyPurchaseLimit(int isSuccess, String payLoad, String data) {
        // Builds a call such as javascript:window.sysToWeb_PurchaseLimit('1','p','d') for
        // isSuccess 1, payLoad "p" and data "d"; values are inserted inside single quotes as
        // given.
        String jsCallback = String.format("javascript:window.sysToWeb_PurchaseLimit('%s','%s','%s')", isSuccess, payLoad, data);

        webView.evaluateJavascript(jsCallback, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // JS running in web, in result of eval
            }
        });

        // Clearing both fields keeps a later result from echoing stale data.
        purchaseData = "";
        purchaseLoad = "";
    }

    /**
     * 回應網頁狀態
     *
     * @param replayState 錄影狀態
     */
    private void sendReplayInfoAsync(int replayState) {
        // Posting to rootView moves the reply from the bridge thread onto the UI thread.
        rootView.post(() -> sendReplayInfo(replayState));
    }

    /**
     * 回應網頁狀態
     *
     * @param replayState 錄影狀態
     */
    private void sendReplayInfo(int replayState) {
        // Stores the mapped mode, which webToSys_ReplayIsPlay reads when playback starts.
        PurchaseDialog.this.replayState = GameIconMapping.getMode(replayState);

        // A mode of 2, for example, produces javascript:window.sysToWeb_ReplayInfo('2').
        String jsCallback = String.format("javascript:window.sysToWeb_ReplayInfo('%s')", PurchaseDialog.this.replayState);

        if (webView != null) {
            // The WebView may already be gone when the posted task runs, so the call is skipped
            // then.
            webView.evaluateJavascript(jsCallback, s -> {
                onReplayInfoResult(s);
            });
        }
    }

    /**
     * The value returned by the page script is ignored.
     */
    private static void onReplayInfoResult(String s) {
        // JS running in web, in result of eval
    }

    private void handleActivityResult(ActivityResult result) {
        // Only RESULT_OK with data counts as success: recharge status is refreshed and the payLoad
        // extra is sent with 1; anything else sends 0 with an empty payload, and purchaseData is
        // passed in both cases.
        if ((result.getData() != null) && (result.getResultCode() == Activity.RESULT_OK)) {
            new CheckRechargeRequest(rechargeCheckCallback).send();

            purchaseLoad = result.getData().getStringExtra("payLoad");
            notifyPurchaseResult(1, purchaseLoad, purchaseData);
        } else {
            notifyPurchaseResult(0, "", purchaseData);
        }
    }

    /**
     * Opens the deep link only when the package checked below is installed with version code at
     * least 230; an older or missing install sends the user to its store page instead.
     */
    private void openIntentUrl(WebView webview, final String url) {
        try {
            int lineVersionCode = WebsiteFacade.getInstance().getContext().getPackageManager()
                    .getPackageInfo("jp.naver.line.android", 0).versionCode;
            if (230 <= lineVersionCode) {
                loadIntentUrl(webview, url);
            } else {
                loadIntentUrl(webview, "market://details?id=jp.naver.line.android");
            }
        } catch (PackageManager.NameNotFoundException e) {
            loadIntentUrl(webview, "market://details?id=jp.naver.line.android");
        }
    }

    private void loadIntentUrl(WebView webview, String deepLink) {
        try {
            Context context = webview.getContext();
            Intent intent = Intent.parseUri(deepLink, Intent.URI_INTENT_SCHEME);
            if (null != intent) {
                // Only let the web page reach browsable activities
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // Stops the current page load before leaving it for another app or a fallback.
                webview.stopLoading();
                // Starts the intent only if an activity can take it; otherwise the page's
                // browser_fallback_url extra is loaded in the WebView.
                if ((context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)) != null) {
                    context.startActivity(intent);
                } else {
                    webview.loadUrl(intent.getStringExtra("browser_fallback_url"));
                }
            }
        } catch (URISyntaxException ex) {
            // A malformed deep link is only logged and nothing is opened.
            Logger.debug(ex.toString());
        }
    }
}
