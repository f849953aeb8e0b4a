/*
 * Shows a recharge page in a WebView inside a dialog and lets that page drive the app through a
 * JavaScript bridge registered as "MobileApp". The bridge calls store values in ModelHelper, open
 * NewMainActivity on a bank or bag sub tab and usually close the dialog. The loading overlay goes
 * up when the fragment initialises and comes down when the page finishes, when its title lacks
 * titleKeyword, on a ChangePage call or when the load times out. Purchase results that come back
 * through resultLauncher start a recharge check and are reported to the page with
 * evaluateJavascript. closeDialog posts through handler, so it needs onCreateView to have run
 * first.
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.sgt.apk.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.BaseDialogFragment;
import app.debug.Diagnostics;
import app.util.Logger;
import app.util.ScreenScale;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.RemoteConfig;
import sgt.o8app.main.OpPageManager;
import sgt.o8app.main.PerformanceTracer;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bag.BagFragment;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.o8app.ui.game.fishLobby.FishKingLobbyActivity;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.o8app.ui.tools.TrackException;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.CheckRechargeRequest;

/**
 * The WebView, the overlay, the timer and the two purchase strings are instance state shared
 * between the fragment, its bridge and its web clients.
 */
public class WebRechargeDialogFragment extends BaseDialogFragment {

    /**
     * Created in initWebView and destroyed in onTearDown; it stays invisible until onPageFinished.
     */
    private WebView webView = null;
    private View rootView;
    /**
     * Null means this fragment has no loading overlay; showProgressDialog and dismissProgress keep
     * at most one in place at a time.
     */
    private LoadingDialogFragment progressFragment = null;
    /**
     * Host activity captured in onInit; later cast to NewMainActivity, AppCompatActivity or
     * FishKingLobbyActivity, depending on the caller.
     */
    private Context context;
    /**
     * PageChromeClient closes the dialog when a received page title does not contain this text.
     */
    public final String titleKeyword = "儲值優惠";
    /**
     * Bound to the main looper, so work posted from the bridge thread or the Timer thread runs on
     * the UI thread.
     */
    private Handler handler = null;
    /**
     * Data field of the last webToSys_Purchase message, echoed back to the page with the purchase
     * result and then reset to "".
     */
    private String pendingData = "";
    /**
     * Holds the "payLoad" extra of a successful purchase result until it is sent to the page.
     */
    private String payload = "";
    /**
     * Armed in onPageStarted only when the pageLoadPending flag is set, and cancelled in
     * onPageFinished.
     */
    private Timer loadingTimer = null;
    /**
     * Results of activities started through this launcher arrive in onPurchaseResult.
     */
    private ActivityResultLauncher<Intent> resultLauncher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        // attachToRoot is false because the dialog attaches the returned view itself.
        rootView = inflater.inflate(
                R.layout.activity_op_charge_icon_web_view,
                parent,
                false
        );
        //set web view data
        initWebView();
        // Created after initWebView; nothing in initWebView uses it.
        handler = new Handler(Looper.getMainLooper());

        return rootView;
    }

    @Override
    public void onInit(Bundle bundle) {
        super.onInit(bundle);
        context = getActivity();
        // The overlay is shown before any page exists and stays up until a load finishes or one of
        // the dismissal paths runs.
        showLoading(getString(R.string.progress_message_loading));
        setStyle(2, R.style.noAnimTheme);

        // Activity result launchers must be registered before the fragment is started, or
        // registerForActivityResult throws IllegalStateException.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onPurchaseResult
        );
    }

    @Override
    public void onTearDown() {
        super.onTearDown();
        // Null when the view was never created, so there is no WebView to release.
        if(webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only delegates to the base class; purchase results are handled through resultLauncher
        // instead.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the bank gameRunning flag to true when any of the three game screens has a live
     * instance, and never resets it to false.
     */
    private void flagGameRunning() {
        //reflect the game running flag of bank
        if(    GameActivity.getGameActivity() != null
            || H5GameWebViewActivity.getInstance() != null
            || GameWebViewActivity.getInstance() != null)
        {
            ModelHelper.setBoolean(GlobalModel.BankFields.gameRunning, true);
        }
    }

    /**
     * Shared close path for the bridge, the back key or outside touch, and the load timeout; the
     * analytics event is logged on each of these routes.
     */
    private void closeDialog() {

        FirebaseAnalyticsHelper.logEventSimple(getClass().getName(),"popup_first_recharge");

        // Posted because callers run on the WebView bridge thread or on the Timer thread, while
        // tab changes and dismiss need the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //選擇儲值tab
                if(context != null && context instanceof NewMainActivity
                   && context != null
                   && ((NewMainActivity) context).getTabHelper() != null)
                {
                    ((NewMainActivity) context).getTabHelper()
                            .setStep(999,true,true);
                }

                // dismiss on a fragment with no fragment manager would throw, so that case is only
                // logged.
                if(isAdded()) {
                    if (NewMainActivity.getInstance() != null
                        && !NewMainActivity.isRechargeFlagSet)
                    {
                        // The static flag is set before the request, so requestFdsEvent fires only
                        // once however often the dialog closes.
                        NewMainActivity.isRechargeFlagSet = true;
                        NewMainActivity.getInstance().requestFdsEvent();
                    }
                    dismiss();
                }
                else{
                    Logger.warn("OpDialog", "dismiss: not associated with a fragment manager.");
                }
            }
        });
    }

    /**
     * Configures the WebView, attaches the bridge and clients, then loads the charge URL when the
     * model is ready.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = (WebView) rootView.findViewById(R.id.webview_wv_view);
        // Hidden so that nothing shows until onPageFinished makes it visible.
        webView.setVisibility(View.INVISIBLE);
        webView.setBackgroundColor(getResources().getColor(R.color.cr18_transparent_01));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);             //設定 JS 的 Cache 功能：完全不使用快取資料，每一次瀏覽的組件都需到伺服器下載
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);      //一律允許 https 頁面載入 http 內容
        }
        // Page scripts reach the JsBridge methods as window.MobileApp.<name>; only methods marked
        // @JavascriptInterface are exposed.
        webView.addJavascriptInterface(new JsBridge(), "MobileApp");
        webView.setWebViewClient(new PageWebViewClient(getActivity()));
        webView.setWebChromeClient(new PageChromeClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // The scaled value is only logged; for example, a fontScale of 1.3 gives (int)(16 / 1.3) =
        // 12.
        float systemScale = getResources().getConfiguration().fontScale;
        int originSize = 16;
        int scaledsize = (int) (originSize/systemScale);
        Logger.debug("Scaled " + scaledsize + " " + systemScale);
        //Keep 16sp as default font size with screen scaling settings.(remember to assign relative size to your font-size/"sp" )
        webView.getSettings().setDefaultFontSize(16);
        // A text zoom of 100 stops the system font scale from enlarging page text, so the 16
        // default stays as set.
        webView.getSettings().setTextZoom(100);


        // When the model is not initialised, the URL is "" and nothing loads, leaving the WebView
        // hidden and the overlay showing.
        if(ModelHelper.isInitialized() == false){
            Diagnostics.logKeyValue("OpChargeIconFragmentDialog ModelHelper.isInitialized()", Boolean.FALSE);
        }
        String chargeUrl = !ModelHelper.isInitialized() ? "" : OpPageManager.getInstance().buildChargeUrl();

        if (!chargeUrl.isEmpty() && WebsiteFacade.getInstance() != null) {
            webView.loadUrl(chargeUrl);
        }
    }

    // 1: Success / 0: Cancel
    private void onPurchaseResult(ActivityResult fResult) {
        // A result without data counts as cancelled even if the code is RESULT_OK.
        if(fResult.getData() != null && fResult.getResultCode() == Activity.RESULT_OK){
            //去查單
            CheckRechargeRequest request = new CheckRechargeRequest(mRechargeCallback);
            // The recharge check runs on its own; its response reaches mRechargeCallback whenever
            // it arrives, independent of the page update below.
            request.send();
            payload = fResult.getData().getStringExtra("payLoad");
            // The page receives 1, then the payLoad extra in the skuId argument, then pendingData
            // in the payload argument.
            sendResultToWeb(1, payload, this.pendingData);
        }
        else {
            sendResultToWeb(0, "", this.pendingData);
        }
    }

    /**
     * Builds a javascript: call with three single-quoted strings; for example, 1, "abc", "d" gives
     * javascript:window.sysToWeb_PurchaseLimit('1','abc','d').
     */
    private void sendPurchaseLimitToWeb(int result, String skuId, String payload) {
        // 直接傳結果給H5
        String js = String.format("javascript:window.sysToWeb_PurchaseLimit('%s','%s','%s')", result, skuId, payload);
        // The value the page function returns is ignored.
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
        // Cleared after each send so a later result cannot echo data from an earlier purchase.
        this.pendingData = "";
        this.payload = "";
    }
    private void sendResultToWeb(int result, String skuId, String payload) {
        // evaluateJavascript must run on the UI thread, so the call is posted to the activity.
        getActivity().runOnUiThread(() -> sendPurchaseLimitToWeb(result, skuId, payload));
    }

    /**
     * The WebView calls these methods on its own background thread, not the UI thread. Most of
     * them open NewMainActivity with SINGLE_TOP and REORDER_TO_FRONT, so an existing instance
     * comes forward and reads page_index and sub_page_index.
     */
    private class JsBridge {

        @JavascriptInterface
        public void trackEvent(String message) {
            // The JSON text from the page goes to analytics unchanged.
            FirebaseAnalyticsHelper.logJsonEvent(message);
        }
        @JavascriptInterface
        public void webToSys_Purchase(String message){
            String skuid = "";
            String data = "";
            try {
                JSONObject jsonObject = new JSONObject(message);
                skuid = jsonObject.optString("SkuID", "");
                data = jsonObject.optString("Data", "");
                // Kept so that onPurchaseResult can send it back to the page.
                pendingData = data;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            flagGameRunning();
            // The bank screen picks up the SKU through bankTarget.
            ModelHelper.setString(GlobalModel.UserKeys.bankTarget, skuid);
            Intent intent = new Intent(context, NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
            startActivity(intent);
            // dismissAllowingStateLoss avoids the exception a plain dismiss throws if the activity
            // is already saving state after startActivity.
            dismissAllowingStateLoss();
        }
        @JavascriptInterface
        public void webToSys_PurchaseLimit(String opInfo, String data){
            flagGameRunning();
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.XIAN_LIANG.ordinal());
            intent.putExtra("xian_liang_skuid", opInfo);
            startActivity(intent);
            dismissAllowingStateLoss();
        }
        @JavascriptInterface
        public void webToSys_PurchaseLimitToBank(int skuID, String data) {
            flagGameRunning();
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.XIAN_LIANG.ordinal());
            intent.putExtra("xian_liang_skuid", skuID);
            startActivity(intent);
        }
        @JavascriptInterface
        public void webToSys_ChangePage(String message){

            dismissProgress();
            switch (message) {
                case "1":
                    Intent intent = new Intent(context, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.BOX.ordinal());
                    startActivity(intent);
                    break;
                case "2":
                    Intent intent2 = new Intent(context, NewMainActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent2.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent2.putExtra("sub_page_index", BagFragment.Tab.CARD.ordinal());
                    startActivity(intent2);
                    break;
                case "3":
                    Intent intent3 = new Intent(context, NewMainActivity.class);
                    intent3.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent3.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent3.putExtra("sub_page_index", BagFragment.Tab.GIFT.ordinal());
                    startActivity(intent3);
                    break;
                case "4":
                    Intent intent4 = new Intent(context, NewMainActivity.class);
                    intent4.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent4.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent4.putExtra("sub_page_index", BagFragment.Tab.CAMPAIGN.ordinal());
                    startActivity(intent4);
                    break;
                case "5":
                    ((NewMainActivity)context).selectTabAlt(NewMainActivity.Tab.GAME);
                    break;
                case "6":
                // While a GameActivity is alive, a BANK_MESSAGE dialog is shown in place of the
                // top-up tab.
                if(GameActivity.getGameActivity() != null){
                    ((NewMainActivity) context).showDialog(
                            getString(R.string.bank_stop_auto_title),
                            null,
                            NewMainActivity.DialogType.BANK_MESSAGE
                    );
                }
                else{
                    Intent intent6 = new Intent(context, NewMainActivity.class);
                    intent6.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent6.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    intent6.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                    startActivity(intent6);
                }
                break;
                case "7":
                    // Same game check as code "6", with a BANK_PASSBOOK dialog instead of the
                    // passbook tab.
                    if(GameActivity.getGameActivity() != null){
                        ((NewMainActivity) context).showDialog(
                                getString(R.string.bank_stop_auto_title),
                                null,
                                NewMainActivity.DialogType.BANK_PASSBOOK
                        );
                    }
                    else{
                        Intent intent7 = new Intent(context, NewMainActivity.class);
                        intent7.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent7.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                        intent7.putExtra("sub_page_index", NewBankFragment.Tab.PASSBOOK.ordinal());
                        startActivity(intent7);
                    }
                    break;
                case "8":
                    Intent intent8 = new Intent(getContext(), MemberPortfolioActivity.class);
                    startActivity(intent8);
                    break;
                case "9":
                    //訂閱專區
                    Intent intent9 = new Intent(getContext(), NewMainActivity.class);
                    intent9.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent9.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    intent9.putExtra("sub_page_index", NewBankFragment.Tab.SUBSCRIPTION.ordinal());
                    startActivity(intent9);
                    break;
                case "10":
                    Intent intent10 = new Intent(getContext(), NewMainActivity.class);
                    intent10.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent10.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    intent10.putExtra("sub_page_index", NewBankFragment.Tab.SERIAL_NUMBER.ordinal());
                    startActivity(intent10);
                    break;
                case "11":
                    // Opens RegisterActivity for an existing account: is_register false and
                    // account_existed true, with the stored account and source id.
                    Intent intentRegister = new Intent(context, RegisterActivity.class);
                    intentRegister.putExtra("is_register", false);

                    intentRegister.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
                    intentRegister.putExtra("account_existed", true);
                    intentRegister.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
                    intentRegister.putExtra("comeFrom", 1);
                    getContext().startActivity(intentRegister);
                    break;
            }
            // Runs for every code, including unknown ones.
            dismissAllowingStateLoss();
        }
        @JavascriptInterface
        public void webToSys_OpenWebView(String title, String url){
            // An empty title opens a WebViewDialogV2 on the UI thread; any other title opens a
            // WebViewActivity. Neither closes this dialog.
            if(title.isEmpty()){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new WebViewDialogV2(getContext(), url).show();
                    }
                });
            }else {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void webToSys_OtherToBank(String memMorderno){
            ModelHelper.setString(GlobalModel.UserKeys.bankTarget, memMorderno);
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
            getContext().startActivity(intent);
        }

        @JavascriptInterface
        public void webToSys_CloseWebView(){
            // closeDialog moves the work to the UI thread itself.
            closeDialog();
        }

        @JavascriptInterface
        public void webToSys_Gift_Purchase(String data){
            flagGameRunning();

            //儲存資料 之後傳給商城
            ModelHelper.setString(GlobalModel.UserKeys.giftPurchase, data);

            //跳轉activity
            Intent intent = new Intent(context, NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.PRODUCT_PACKAGE.ordinal());
            startActivity(intent);
            dismissAllowingStateLoss();
        }

        @JavascriptInterface
        public void webToSys_Limit_Store(String opInfo, String id, String name){

            flagGameRunning();

            // name becomes the event id; then id is stored as limitStoreName and opInfo as
            // limitStoreId.
            OpInfoHolder.INSTANCE.getOpInfo().setEvent_id(name);
            //儲存資料 之後傳給商城
            ModelHelper.setString(GlobalModel.GameFields.limitStoreName, id);
            ModelHelper.setString(GlobalModel.GameFields.limitStoreId, opInfo);

            //跳轉activity
            Intent intent = new Intent(context, NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());

            // Only when hosted by the fish lobby are the flag and lobby id recorded before
            // navigating.
            if (context instanceof FishKingLobbyActivity) {
                ModelHelper.setBoolean(GlobalModel.GameFields.fishKingFlag, true);
                ModelHelper.setInt(GlobalModel.GameFields.fishKingLobbyId, ((FishKingLobbyActivity)context).getLobbyId());
            }
            startActivity(intent);
            dismissAllowingStateLoss();
        }

        @JavascriptInterface
        public String webToSys_activeShow(int arg) {
            // Stores arg and answers "true" only when it exceeds the stored value; with 3 stored,
            // 5 gives "true" and a repeated 5 gives "false".
            if(ModelHelper.getInt(GlobalModel.UserKeys.activeShow) < arg){
                ModelHelper.setInt(GlobalModel.UserKeys.activeShow, arg);
                return "true";
            }
            return "false";
        }

        @JavascriptInterface
        public String webToSys_newsShow(int arg) {
            // Same rule as webToSys_activeShow, applied to the newsShow counter.
            if(ModelHelper.getInt(GlobalModel.UserKeys.newsShow) < arg){
                ModelHelper.setInt(GlobalModel.UserKeys.newsShow, arg);
                return "true";
            }
            return "false";
        }
    }

    /**
     * Receives the check started in onPurchaseResult; onSuccess stores the code and three strings,
     * and RECHARGE_CODE later picks the trace name in onPageFinished.
     */
    private CheckRechargeRequest.RechargeCallback mRechargeCallback = new CheckRechargeRequest.RechargeCallback()
    {

        @Override
        public void onSuccess(int code, String data, String iconTitle , String iconText, String updateBagBox, String source)
        {

            ModelHelper.setInt(GlobalModel.GameFields.RECHARGE_CODE, code);
            ModelHelper.setString(GlobalModel.GameFields.rechargeValue1, iconTitle);
            ModelHelper.setString(GlobalModel.GameFields.rechargeValue2, iconText);
            ModelHelper.setString(GlobalModel.GameFields.rechargeValue3, updateBagBox);
        }

        @Override
        public void onError(String message)
        {
            // Only logged; the page has already been told the purchase succeeded.
            Logger.error("CheckRechargeRequest response Error:\n" + message);
        }
    };

    public void showLoading(String message) {
        // Passes no show listener to the overlay.
        showProgressDialog(message, null);
    }

    /**
     * The first call adds an overlay through the host activity's fragment manager, which requires
     * an AppCompatActivity host; later calls only change the message.
     */
    public void showProgressDialog(String message, DialogInterface.OnShowListener OnShowListner) {
        if (progressFragment == null) {
            progressFragment = LoadingDialogFragment.newInstance(message, ScreenScale.getScale(), OnShowListner);
            FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(progressFragment, "progressFragment");
            fragmentTransaction.commit();
        }
        else {
            progressFragment.setMessage(message);
        }
    }

    public void dismissProgress() {
        if (progressFragment != null) {
            // Cleared afterwards so the next showLoading creates a fresh overlay.
            progressFragment.dismiss();
            progressFragment = null;
        }
    }


    public void onRefreshEvent(String action) {

        // Closes on connection closed or connection error actions; any other action is ignored.
        if( (action.equals(AppConstants.BroadcastActions.connectionClosedAction))
            ||
            action.equals(AppConstants.BroadcastActions.connectionErrorAction))
        {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel( DialogInterface dialog)
    {
        // Back key or outside touch takes the same close path as the page's close call.
        closeDialog();
    }

    private class PageWebViewClient extends WebViewClient {

        private Context context;

        public PageWebViewClient(Context c) {
            context = c;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String fUrl)
        {
            // Every navigation is loaded in this WebView and true is returned, so links never
            // leave the dialog.
            Logger.debug("url: " + fUrl);
            view.loadUrl(fUrl);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Without a NewMainActivity instance this returns early, before the timer and the
            // super call.
            if(NewMainActivity.getInstance() == null) return;
            Logger.debug("url: " + url);
            if(ModelHelper.getBoolean(GlobalModel.GameFields.pageLoadPending))
            {
                // Cleared so only the first page start after the flag was set arms a timeout.
                ModelHelper.setBoolean(GlobalModel.GameFields.pageLoadPending, false);
                //create timer
                loadingTimer = new Timer();
                // The task runs on the Timer thread; if the page has not finished in time, it
                // records an exception, removes the overlay and closes the dialog.
                loadingTimer.schedule(new TimerTask() {
                    @Override
                    public void run()
                    {
                        Diagnostics.recordExceptionWithKeys(new TrackException("OpDialogLoadingError"), null);
                        dismissProgress();
                        closeDialog();
                    }
                }, RemoteConfig.getTimeout(1));
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Runs for every finished load, so the overlay goes down and the view shows even for a
            // page reached by a later navigation.
            dismissProgress();
            // Cancelling stops the timeout from closing a dialog whose page did load.
            if(loadingTimer != null) loadingTimer.cancel();
            webView.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
            PerformanceTracer.stopTrace(PerformanceTracer.getRechargeTraceName(ModelHelper.getInt(GlobalModel.GameFields.RECHARGE_CODE)));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // The default handling cancels the load.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            Logger.error("url: " + failingUrl + " error: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Puts the overlay back instead of closing; it stays until another path dismisses it.
            showLoading(getString(R.string.progress_message_loading));
        }

    } //end class PageWebViewClient


    /**
     * Watches page titles to close the dialog when the loaded page is not the expected one.
     */
    private class PageChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            //close the dialog and the loading when the page title lacks the keyword
            if(title.contains(titleKeyword) == false) {
                // Runs on the UI thread, so dismiss can be called directly here.
                dismiss();
                dismissProgress();
            }
        }
    }
}
