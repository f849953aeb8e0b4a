/*
 * Shows the online package purchase page in a WebView whose address is built from the website's
 * base URL, sometimes with a package id that is taken from the user model once and then cleared.
 * The page calls back through a JavaScript object named MobileApp. Those calls arrive on a WebView
 * thread, so the ones that touch views post their work to handler3 on the main looper. PageClient
 * keeps every navigation inside the WebView, shows the progress dialog while a page loads, and
 * after a load error loads the package page again three seconds later. packageUrl is static, so
 * every instance shares the last address built.
 */
package app.payment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.base.BaseFragment;
import app.util.Logger;

import com.sgt.apk.R;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.RewardDetailsDialog;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/**
 * Fragment showing the product package purchase page in a WebView.
 */
public class ProductPackageFragment extends BaseFragment {

    // Members //
    private WebView webView = null;
    /**
     * Stays hidden until the page reports a purchase through storeSuccess, and is hidden again
     * whenever onResumed reloads the page.
     */
    private CustomButton gotoGameButton;
    private View rootView = null;
    /**
     * Runs work on the main thread for the bridge, the button and the error retry. It is created
     * in onCreateView after setupWebView, and only when the service is available.
     */
    private Handler handler3 = null;
    private static String packageUrl="";
    /**
     * Visible only while the WebView is on an address that contains a fixed prefix, as checked in
     * onPageStarted.
     */
    private android.widget.ImageView backgroundView = null;


    /**
     * REORDER_TO_FRONT together with SINGLE_TOP brings an existing NewMainActivity forward instead
     * of stacking a new one. page_index carries the ordinal of the game tab.
     */
    private void openGameTab() {
        android.content.Intent intent = new android.content.Intent(
                getActivity(), NewMainActivity.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
        startActivity(intent);
    }

    private void setupWebView() {
        backgroundView = (android.widget.ImageView) rootView.findViewById(R.id.fragment_topUp_background);
        webView = rootView.findViewById(R.id.webview_wv_view);

        gotoGameButton = rootView.findViewById(R.id.goto_game_btn);
        gotoGameButton.setVisibility(View.GONE);
        gotoGameButton.setOnClickListener(buttonClickListener);

        // Uses a transparent background behind the page and a hardware layer for drawing.
        webView.setBackgroundColor(0);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        webView.getSettings().setJavaScriptEnabled(true);
        // With no cache, each load fetches the page again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The mixed content mode exists only from Lollipop on, so older versions keep their
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Exposes JsBridge to page scripts as window.MobileApp. This depends on JavaScript being
        // enabled above.
        webView.addJavascriptInterface(new JsBridge(), "MobileApp");
        webView.setWebViewClient(new PageClient(getContext()));
        webView.setWebChromeClient(new ConsoleChromeClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setDefaultFontSize(16);
        webView.getSettings().setTextZoom(100);
        // The first load has no package id. onResumed may load the page again with one.
        packageUrl=WebsiteFacade.getInstance().getUrl(0)
                + "/MVC/DynamicPages/MobileApp/Bank/PackageBuyOnline";

        webView.loadUrl(packageUrl);
    }

    /**
     * Loads the last address built again. It does nothing before the WebView exists, for example
     * when the service was unavailable at creation.
     */
    public void reloadPage() {
        Logger.debug("ProductPackageFragment init");
        if (webView != null) {
            webView.loadUrl(packageUrl);
        }
    }

    @Override
    protected void onResumed() {
        super.onResumed();
        // Loads the page only while the bank fragment, found by its tag, has the purchase tab
        // selected. Otherwise the WebView keeps its current page.
        NewMainActivity activity = (NewMainActivity) getActivity();
        if (activity != null) {
            NewBankFragment bankFragment = (NewBankFragment) activity.getSupportFragmentManager().findFragmentByTag(NewMainActivity.Tab.BANK.toString());
            if (null != bankFragment && bankFragment.isPurchaseTabSelected()) {
                packageUrl=WebsiteFacade.getInstance().getUrl(0)
                        + "/MVC/DynamicPages/MobileApp/Bank/PackageBuyOnline";

                // An empty packageId loads the plain page. Otherwise the platform, the product
                // name and the id are added as query parameters.
                if (ModelHelper.getString(GlobalModel.UserKeys.packageId).isEmpty()) {
                    packageUrl=WebsiteFacade.getInstance().getUrl(0)
                            + "/MVC/DynamicPages/MobileApp/Bank/PackageBuyOnline";
                } else {
                    packageUrl=WebsiteFacade.getInstance().getUrl(0)
                            + "/MVC/DynamicPages/MobileApp/Bank/PackageBuyOnline?Platform=android&ProductName=apk&id="
                            + ModelHelper.getString(GlobalModel.UserKeys.packageId);
                }
                webView.loadUrl(packageUrl);
                // Clears the id after one use, so the next resume loads the plain page unless a
                // new id has been stored.
                ModelHelper.setString(GlobalModel.UserKeys.packageId, "");
                // Every load from the purchase tab starts with the go-to-game button and the
                // background hidden.
                gotoGameButton.setVisibility(View.GONE);
                backgroundView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_product_package;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built and set up only once and reused later. It is detached from any
        // previous parent before being returned, because a view can belong to only one parent.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable()) {
                setupWebView();
                handler3 = new Handler(getActivity().getMainLooper());
            }
        }
        ViewGroup vg = ((ViewGroup) rootView.getParent());
        if (vg != null) {
            vg.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Handle on click event.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.goto_game_btn) {
                handler3.post(new Runnable() {
                    @Override
                    public void run() {
                        openGameTab();
                        // jump to game tab
                    }
                });
            }
        }
    };

    /**
     * Methods marked JavascriptInterface can be called by the page's scripts. close and setTitle
     * do nothing, while trackEvent and bonusOfferInfo run directly on the calling thread.
     */
    private class JsBridge {
        public JsBridge() {
        }

        @android.webkit.JavascriptInterface
        public void close() {
        }

        @android.webkit.JavascriptInterface
        public void reload() {
            // Posted to the main thread, because the page's request arrives on a WebView thread.
            handler3.post(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void setTitle(final String newTitle) {
        }

        @android.webkit.JavascriptInterface
        public void storeSuccess() {
            // Called by the page after a successful purchase. It marks the user as recharged in
            // analytics and shows the go-to-game button.
            handler3.post(new Runnable() {
                @Override
                public void run() {
                    FirebaseAnalyticsHelper.setUserProperty("unrecharged_users", "false");
                    gotoGameButton.setVisibility(View.VISIBLE);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void trackEvent(String eventJsonString) {
            // Passes the page's JSON string to analytics unchanged.
            FirebaseAnalyticsHelper.logJsonEvent(eventJsonString);
        }

        @android.webkit.JavascriptInterface
        public void bonusOfferInfo(String url) {
            // url is a path appended to the website's base URL. It opens in RewardDetailsDialog,
            // which is brought forward if it is already open.
            android.content.Intent chargeDetailDialog=new android.content.Intent(getContext(), RewardDetailsDialog.class);
            chargeDetailDialog.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
            chargeDetailDialog.putExtra("url",WebsiteFacade.getInstance().getUrl(0)+url);
            startActivity(chargeDetailDialog);
        }
    }

    private class PageClient extends WebViewClient {
        private Context context;

        public PageClient(Context context) {
            this.context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every link in this WebView, and returning true marks the navigation as
            // handled, so no outside browser opens.
            view.loadUrl(url);
            return true;
        }

        /**
         * Dismisses the progress dialog that onPageStarted showed once any page finishes loading.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            ((NewMainActivity) getActivity()).dismissProgress();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap facicon) {
            // Skips the progress dialog and the background update when the activity is finishing.
            if (getActivity().isFinishing())
                return;
            ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_loading));
            Logger.debug("url: " + url);
            // Shows the background image only while the address contains a fixed prefix, and hides
            // it for every other page.
            backgroundView.setVisibility(url.contains("https://www.focas.fisc.com.tw/FOCAS_MPI/mpi/VE/") ? View.VISIBLE : View.GONE);
            super.onPageStarted(view, url, facicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Logs the error, shows the progress dialog and loads packageUrl again after 3000 ms.
            // Each further error schedules another attempt, so a page that keeps failing keeps
            // being retried, and the user returns to the package page instead of the failed
            // address.
            Logger.error("url: " + failingUrl + " error: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_loading));
            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(packageUrl);
                }
            }, 3000);
        }

        @Override
        public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler,
                                       android.net.http.SslError error) {
            // Leaves SSL errors to the base WebViewClient behavior.
            super.onReceivedSslError(view, handler, error);
        }
    }

    private class ConsoleChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
            // Console messages go to the default handling.
            return super.onConsoleMessage(consoleMessage);
        }
    }
}
