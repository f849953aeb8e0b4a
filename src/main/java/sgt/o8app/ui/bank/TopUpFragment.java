/*
 * Hosts the bank top-up purchase page in a WebView and links it to native app behaviour.
 * initWebView sets up the view, installs a JavaScript bridge named MobileApp, and loads the base
 * purchase URL. onResumed rebuilds that URL with product or limited-store parameters read from
 * ModelHelper, then clears them so they apply once. Page scripts call back through JsBridge, whose
 * methods mostly post work to the main-thread handler; for example, a recharge check whose
 * rechargeCallback updates gift fields and the parent bank fragment's bag info. The static
 * currentUrl is shared by all these paths and holds the page to load next.
 */
package sgt.o8app.ui.bank;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import app.util.Logger;

import com.sgt.apk.R;

import java.net.URISyntaxException;
import java.util.Locale;


import sgt.o8app.main.FirebaseAnalyticsHelper;
import app.base.BaseFragment;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.OpInfoHolder;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.o8app.ui.game.GameActivity;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.CheckRechargeRequest;

public class TopUpFragment extends BaseFragment {
    // Minimum LINE version code that can handle the intent URL directly
    private static final int LINE_LIBRARY_VERSION = 230;
    /**
     * Store page opened through handleIntentUrl when the required app package is missing or older
     * than LINE_LIBRARY_VERSION.
     */
    private static final String MARKET_URL = "market://details?id=jp.naver.line.android";
    private View rootView = null;
    private WebView webView = null;
    private Handler handler = null;
    private ImageView backgroundImage = null;
    /**
     * Static, so the last built purchase URL is shared by every instance of this fragment and kept
     * across view recreation; refresh reloads whatever it holds.
     */
    private static String currentUrl = "";
    private CustomButton gotoGameButton;
    /**
     * Called once from onCreateView when the root view is first built, so rootView must already be
     * inflated before the lookups below. The go-to-game button starts hidden and is shown only
     * after storeSuccess finds a running game.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initWebView () {
        backgroundImage = rootView.findViewById(R.id.fragment_topUp_background);
        webView = rootView.findViewById(R.id.webview_wv_view);
        gotoGameButton = rootView.findViewById(R.id.goto_game_btn);
        gotoGameButton.setVisibility(View.GONE);
        gotoGameButton.setOnClickListener(clickListener);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Page scripts reach JsBridge under the name MobileApp; its methods run on a WebView
        // background thread, which is why most of them post their work to handler.
        webView.addJavascriptInterface(new JsBridge(), "MobileApp");
        webView.setWebViewClient(new TopUpWebViewClient(getContext()));
        webView.setWebChromeClient(new TopUpChromeClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // A fixed default font size and 100% text zoom keep the page layout independent of the
        // device's text size setting.
        webView.getSettings().setDefaultFontSize(16);
        webView.getSettings().setTextZoom(100);

        // The first load uses the plain purchase path with no query; onResumed may add parameters
        // on a later resume.
        currentUrl = WebsiteFacade.getInstance().getUrl(0)
                + "/MVC/DynamicPages/MobileApp/Bank/PointBuyType";
        webView.loadUrl(currentUrl);

    }
    /**
     * The back key is forwarded to the page as a call to its goBack script function rather than
     * leaving the fragment; if the page has no such function, the resulting console error is
     * caught by TopUpChromeClient, which opens the game.
     */
    public void handleKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webView != null) {
                    webView.loadUrl(String.format("javascript:%s()", "goBack"));
                }
                break;
        }
    }

    /**
     * Pending posted runnables, such as the delayed reload after a load error, are dropped before
     * the WebView is destroyed so none of them run against a destroyed view.
     */
    @Override
    protected void onTearDown() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (webView != null) {
            Logger.debug("TopUpFragment doDestroy");
            webView.destroy();
        }
    }

    /**
     * Handles the go-to-game button and a top-bar back button; the back case sends the same goBack
     * call as handleKeyDown.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.goto_game_btn:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openGame();
                        }
                    });

                    break;
                case R.id.topbar_btn_back:
                    webView.loadUrl(String.format("javascript:%s()", "goBack"));
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_top_up;
    }
    /**
     * Rebuilds the URL only while the parent bank fragment has its top-up tab selected. A pending
     * product ID takes priority; otherwise limited-store parameters are used only when both the
     * store-request value and the distribution ID are non-empty. Example: product ID A1 gives the
     * base path plus ?Platform=android&ProductName=apk&id=A1. With neither set, the plain page is
     * loaded.
     */
    @Override
    protected void onResumed() {
        NewMainActivity activity = (NewMainActivity)getActivity();
        if (activity != null) {
            NewBankFragment bankFragment = (NewBankFragment) activity.getSupportFragmentManager().
                    findFragmentByTag(NewMainActivity.Tab.BANK.toString());
            if (bankFragment != null && bankFragment.isTopUpTabSelected()){

                currentUrl = WebsiteFacade.getInstance().getUrl(0)
                        + "/MVC/DynamicPages/MobileApp/Bank/PointBuyType";
                if (!ModelHelper.getString(GlobalModel.UserKeys.PRODUCT_ID).isEmpty()) {
                    currentUrl = WebsiteFacade.getInstance().getUrl(0)
                            + "/MVC/DynamicPages/MobileApp/Bank/PointBuyType";
                    currentUrl = currentUrl + "?Platform=android&ProductName=apk&id="
                            + ModelHelper.getString(GlobalModel.UserKeys.PRODUCT_ID);
                } else if (
                        !ModelHelper.getString(GlobalModel.GameFields.LIM_STORE_REQUEST).isEmpty()&&
                                !ModelHelper.getString(GlobalModel.GameFields.LIM_DIST_ID).isEmpty()){
                    currentUrl = WebsiteFacade.getInstance().getUrl(0)
                            + "/MVC/DynamicPages/MobileApp/Bank/PointBuyType";
                    currentUrl = currentUrl + "?Platform=android&ProductName=apk&LimDistId="
                            + ModelHelper.getString(GlobalModel.GameFields.LIM_DIST_ID)
                            + "&LimEventId=" + OpInfoHolder.INSTANCE.getOpInfo().getEvent_id();
                }

                webView.loadUrl(currentUrl);
                backgroundImage.setVisibility(View.GONE);
                // Clearing these values after the load makes each set of deep-link parameters
                // apply to a single load.
                ModelHelper.setString(GlobalModel.UserKeys.PRODUCT_ID,"");
                OpInfoHolder.INSTANCE.getOpInfo().setEvent_id("");
                ModelHelper.setString(GlobalModel.GameFields.LIM_STORE_REQUEST,"");
                ModelHelper.setString(GlobalModel.GameFields.LIM_DIST_ID,"");
            }
            // Hide the bag info when the bank feature is disabled or there is nothing to show
            if (bankFragment != null)
                ((NewBankFragment)getParentFragment()).setBagInfoVisibility (
                        (!bankFragment.isBankFeatureEnabled()) || (ModelHelper.getString(GlobalModel.GameFields.GIFT_ITEM_NAME).isEmpty() ) ?
                                View.GONE : View.VISIBLE);
        }
        // The go-to-game button is hidden on every resume, whichever branch ran above;
        // storeSuccess shows it again.
        this.gotoGameButton.setVisibility(View.GONE);
    }

    @Override
    public void onPaused() {

    }

    public void reset() {

    }

    /** The lobby is closing: a recharge check still on its way reaches no listener. */
    public void removeListener() {
        rechargeCallback = null;
    }

    /** Loads the purchase page again, as after a top-up made elsewhere. */
    public void refresh() {
        // Guarded because webView stays null when the service was unavailable when the view was
        // created.
        if (webView != null) {
            loadPurchaseUrl();
        }
    }

    /**
     * Reuses the first inflated root view across recreations, detaching it from any old parent
     * before returning it, since a view can have only one parent. The WebView and handler are set
     * up only when the service is available, so both may remain null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null){
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable()) {
                initWebView();
                handler = new Handler(getActivity().getMainLooper());
            }
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Brings an already running GameActivity to the front and clears the in-bank flag; if no game
     * activity exists, nothing happens. Posting to handler lets the bridge and console callbacks
     * call this from a non-main thread.
     */
    private void openGame(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (GameActivity.getGameActivity() != null) {
                    ModelHelper.setBoolean (GlobalModel.BankFields.IN_BANK,false);
                    Intent intent = new Intent(getActivity(), GameActivity.class);
                    // SINGLE_TOP with REORDER_TO_FRONT brings the existing game activity forward
                    // instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            }
        });
    }
    /**
     * Loads whatever currentUrl holds, so callers set the URL first.
     */
    private void loadPurchaseUrl(){
        webView.loadUrl(currentUrl);
    }

    /**
     * Methods exposed to page scripts as MobileApp; only those annotated with JavascriptInterface
     * can be called from the page.
     */
    private class JsBridge {
        @JavascriptInterface
        public void close(){
            openGame();
        }

        /**
         * After a purchase, starts a recharge check whose result goes to rechargeCallback, which
         * is null after removeListener. If a game is running, it flags that game to ask for
         * pending points and shows the go-to-game button. A non-zero bankrupt extra on the
         * activity intent is logged as a recharge-success event and then removed, so later
         * purchases do not log it again.
         */
        @JavascriptInterface
        public void storeSuccess(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new CheckRechargeRequest(rechargeCallback).send();
                    GameActivity gameActivity = GameActivity.getGameActivity();
                    if (gameActivity != null){
                        gameActivity.askPointPending = true;
                        gotoGameButton.setVisibility(View.VISIBLE);
                    }

                    // Zero is the default when the extra is absent, so 0 means there is no
                    // bankrupt game ID to report.
                    int gameID = requireActivity().getIntent().getIntExtra("bankrupt",0);
                    if (gameID != 0) {
                        FirebaseAnalyticsHelper.logEventWithValue("sgt.o8app.ui.bank.TopUpFragment",
                                "ingame_bankruptcy_recharge_success_gameID"
                                , String.valueOf(gameID));
                        requireActivity().getIntent().removeExtra("bankrupt");
                    }
                }
            });
        }

        @JavascriptInterface
        public void reload(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }

        @JavascriptInterface
        public void setTitle(String title) {

        }

        /**
         * Opens the given path in WebViewActivity; filePath is joined directly onto the site base
         * URL, with no separator added here.
         */
        @JavascriptInterface
        public void bonusOfferInfo(String filePath) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("title", getString(R.string.top_bar_bank_mystery_grab_bag_description));
            intent.putExtra("url", WebsiteFacade.getInstance().getUrl(0) + filePath);
            startActivity(intent);
        }

        /**
         * Builds a URL carrying product, distribution and event IDs, then loads it on the main
         * thread. Example: P, D and E give the base path plus
         * ?Platform=android&ProductName=apk&id=P&LimDistId=D&LimEventId=E.
         */
        @JavascriptInterface
        public void webToSys_Limit_Store(String productId, String limDistId, String limEventId)
        {
            currentUrl = WebsiteFacade.getInstance().getUrl(0)
                        + "/MVC/DynamicPages/MobileApp/Bank/PointBuyType";
            currentUrl = currentUrl + "?Platform=android&ProductName=apk&id="
                        + productId+"&LimDistId="+limDistId+"&LimEventId="+limEventId;
            handler.post(() -> loadPurchaseUrl());
        }
    }
    /**
     * Stores the recharge-check results in ModelHelper, where onResumed later reads
     * GIFT_ITEM_NAME, and shows the parent's bag info only when a gift item name exists. A remind
     * mode of 2 sets the unrecharged_users analytics property to true. If the fragment is no
     * longer attached to an activity, the visibility update is skipped.
     */
    private CheckRechargeRequest.RechargeCallback rechargeCallback = new CheckRechargeRequest.RechargeCallback() {
        @Override
        public void onSuccess(int remindMode, String bagDetail, String giftItems, String gainWithPoint, String giftItemName, String mCardNo) {
            ModelHelper.setInt(GlobalModel.GameFields.REMIND_MODE,remindMode);
            ModelHelper.setString(GlobalModel.GameFields.GIFT_ITEMS,giftItems);
            ModelHelper.setString(GlobalModel.GameFields.GAIN_WITH_POINT,gainWithPoint);
            ModelHelper.setString(GlobalModel.GameFields.GIFT_ITEM_NAME,giftItemName);

            FirebaseAnalyticsHelper.setUserProperty("unrecharged_users", remindMode == 2);

            NewMainActivity activity = (NewMainActivity) TopUpFragment.this.getActivity();
            if (activity == null) {
                return;
            }
            NewBankFragment fragment = (NewBankFragment) activity.getSupportFragmentManager().findFragmentByTag(NewMainActivity.Tab.BANK.toString());
            ((NewBankFragment)getParentFragment()).setBagInfoVisibility( ModelHelper.getString(GlobalModel.GameFields.GIFT_ITEM_NAME).isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onError(String message) {
            Logger.error("CheckRechargeRequest response Error:\n" + message);
        }
    };
    /**
     * Shows the host activity's progress dialog on each page start and dismisses it on finish,
     * decides where each navigation goes, and retries the base page after load errors.
     */
    private class TopUpWebViewClient extends WebViewClient {
        private Context context;
        public TopUpWebViewClient(Context context){
            this.context = context;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ((NewMainActivity)getActivity()).dismissProgress();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Once the activity is finishing, no progress dialog is shown and the background image
            // is left as it is.
            if (getActivity().isFinishing())
                return;
            ((NewMainActivity)getActivity()).showProgress(getString(R.string.progress_message_loading));
            Logger.debug("url: "+url);

            // The background image is shown only while the URL contains the fixed address tested
            // here, and hidden for every other page.
            backgroundImage.setVisibility(url.contains("https://www.focas.fisc.com.tw/FOCAS_MPI/mpi/VE/")? View.VISIBLE :View.GONE);

            super.onPageStarted(view, url, favicon);
        }

        /**
         * After reporting the failure, resets currentUrl to the plain purchase page and reloads it
         * three seconds later while the progress dialog stays up. onTearDown cancels this retry if
         * the fragment is torn down first.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.report("APK WebView onReceivedError",
                    "MemberID: " + ModelHelper.getInt (GlobalModel.MemberFields.MEMBER_ID) +"url: " + failingUrl + " error: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            ((NewMainActivity)getActivity()).showProgress(getString(R.string.progress_message_loading));
            currentUrl = WebsiteFacade.getInstance().getUrl(0) + "/MVC/DynamicPages/MobileApp/Bank/PointBuyType";

           handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(currentUrl);
                }
           }, 3000);

        }

        /**
         * Returns true for every non-null URL, so the WebView never navigates on its own. Dial and
         * mail links go to system activities, app-intent URLs go through launchLineOrStore, and
         * the billing-rule page opens in WebViewActivity. Everything else is loaded here
         * explicitly, which also hides the go-to-game button.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("url: "+url);
            if (url == null){
                return false;
            }

            Uri uri = Uri.parse(url);
            // indexOf equal to 0 is a prefix test, the same as startsWith.
            if (url.indexOf("tel:") == 0){
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(e.toString());
                }
            } else if (url.indexOf("mailto:") == 0){
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(e.toString());
                }
            } else if (url.startsWith("intent://") || url.startsWith("android-app://")){
                launchLineOrStore(view, url);
            } else if (url.contains("MyCard_Billing_rule.html")){
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", "交易條款");
                intent.putExtra("url", url);
                startActivity(intent);
            } else {
                view.loadUrl(url);
                gotoGameButton.setVisibility(View.GONE);
            }

            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Opens the intent URL only when the package checked here is installed with a version code
         * of at least LINE_LIBRARY_VERSION, for example 230 or higher. An older version, or a
         * package that is not installed, sends the user to the store page instead.
         */
        private void launchLineOrStore(WebView view, String url) {
            try {
                PackageInfo packageInfo = WebsiteFacade.getInstance().getContext().getPackageManager().getPackageInfo("jp.naver.line.android", 0);
                if (LINE_LIBRARY_VERSION <= packageInfo.versionCode) {
                    // LINE installed
                    handleIntentUrl(view, url);
                } else {
                    // for update LINE
                    handleIntentUrl(view, MARKET_URL);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // go to store
                handleIntentUrl(view, MARKET_URL);
            }
        }

        /**
         * Parses the URL as an intent, clears its component and selector so the target is resolved
         * through intent filters rather than a named class, and adds the browsable category. If no
         * activity resolves, the browser_fallback_url extra is loaded in the WebView. A malformed
         * URL is only logged.
         */
        private void handleIntentUrl(WebView view, String url) {
            try {
                Context context = view.getContext();
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }
                    // Stops the current navigation before handing the intent to another app.
                    view.stopLoading();
                    // check if have any app can handle
                    PackageManager packageManager = context.getPackageManager();
                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (info != null) {
                        context.startActivity(intent);
                    } else {
                        // no app can handle this intent, go to fallback url
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        view.loadUrl(fallbackUrl);
                    }
                }
            } catch (URISyntaxException e) {
                Logger.error(e.toString());
            }
        }
    }
    /**
     * Treats a console message that mentions goBack, or any reference error in any letter case, as
     * the page having no way back, and returns to the game. The message is still passed on to the
     * default handler.
     */
    private class TopUpChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = consoleMessage.message();
            if (message.contains("goBack") || message.toLowerCase(Locale.getDefault()).contains("referenceerror")){
                openGame();
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }


}
