/*
 * Shows an operation web page in a WebView and lets the page's script drive native navigation.
 * onCreateView builds the root view once, calls initWebView unless isServiceUnavailable() is true,
 * and detaches the cached view from any old parent before returning it. onStarted then shows a
 * progress message, resets the error view and loads getPageUrl on every start. PageWebViewClient
 * keeps links on the page's own host inside the WebView, hands other links to the browser,
 * dismisses progress when a page finishes and swaps in the error text on a load error. JsBridge,
 * exposed to the script as "MobileApp", logs analytics events, opens web pages and switches app
 * tabs or screens, using the same isPageHost and openInBrowser host rule as the client.
 */
package sgt.o8app.ui.bag;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.base.BaseFragment;
import app.util.ClickGuard;
import app.util.Logger;

import com.sgt.apk.R;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.OpPageManager;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.o8app.ui.common.WebViewDialogV2;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class OperationWebFragment extends BaseFragment
{
    /**
     * Built on the first onCreateView call and returned again on later calls, so the same WebView
     * instance and its settings are reused whenever the view is recreated.
     */
    private View rootView = null;
    /**
     * The WebView and the error text are shown one at a time: onReceivedError hides the WebView
     * and shows the text, and onStarted reverses that before each load.
     */
    private WebView webView = null;
    private TextView networkErrorView = null;


    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_op;
    }

    /**
     * Needs rootView to be set, so it runs only from onCreateView after the layout is inflated.
     * JavaScript must be on for the "MobileApp" bridge and the page's own scripts, and
     * LOAD_NO_CACHE makes each onStarted load fetch the page again.
     */
    private void initWebView()
    {
        webView = rootView.findViewById(R.id.webview_op);
        networkErrorView = rootView.findViewById(R.id.webview_op_tv_networkErr);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // setMixedContentMode exists only from API 21 (LOLLIPOP), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // "MobileApp" is the object name the page script calls, as in
        // MobileApp.webToSys_ChangePage("1"); renaming it breaks every call from the page.
        webView.addJavascriptInterface(new JsBridge(), "MobileApp");
        webView.setWebViewClient(new PageWebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        //禁止系统字体和大小
        final int ZOOM = 16;
        // With ZOOM 16 and a system font scale of 1.3, zoom is (int)(16 / 1.3) = 12; only the log
        // line reads it, and the settings below use the fixed 16.
        int zoom = (int) (ZOOM / getResources().getConfiguration().fontScale);
        Logger.debug("Scaled " + zoom + " " + getResources().getConfiguration().fontScale);
        webView.getSettings().setDefaultFontSize(ZOOM);
        // A fixed default size of 16 with text zoom at 100 percent keeps page text the same size
        // whatever font scale the user picked in system settings.
        webView.getSettings().setTextZoom(100);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    private class JsBridge
    {
        @JavascriptInterface
        public void trackEvent(String eventname)
        {
            FirebaseAnalyticsHelper.logJsonEvent(eventname);
        }

        /**
         * Repeat calls inside the ClickGuard window are dropped. A url on another host goes to the
         * browser; a same-host url with an empty title opens a WebViewDialogV2 on the UI thread; a
         * same-host url with a title opens WebViewActivity with "title" and "url" extras. For a
         * same-host url the title must be non-null, because isEmpty is called on it.
         */
        @JavascriptInterface
        public void webToSys_OpenWebView(final String title, final String url)
        {
            if (ClickGuard.isFastClick())
            {
                return;
            }
            // A page on another host than this page's opens in the browser, as its links do.
            if (!isPageHost(url))
            {
                openInBrowser(url);
            } else if (title.isEmpty())
            {
                runOnUi(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        WebViewDialogV2 dialogV2 = new WebViewDialogV2(getContext(), url);
                        dialogV2.show();
                    }
                });
            } else
            {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }

        /**
         * eventType is saved under BANK_EVENT_TYPE before the intent is sent, so the bank screen
         * can read it from the model. The two flags bring an existing NewMainActivity to the front
         * instead of stacking a new one. The page and sub-page indexes are enum ordinals, so
         * reordering NewMainActivity.Tab or NewBankFragment.Tab changes where this lands.
         */
        @JavascriptInterface
        public void webToSys_OtherToBank(String eventType) {
            ModelHelper.setString(GlobalModel.UserKeys.BANK_EVENT_TYPE, eventType);
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
            startActivity(intent);
        }

        /**
         * Same navigation as webToSys_OtherToBank, but it opens the XIAN_LIANG sub-tab and passes
         * skuId as the "xian_liang_skuid" int extra instead of storing an event type.
         */
        @JavascriptInterface
        public void webToSys_PurchaseLimitToBank(int skuId) {
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.XIAN_LIANG.ordinal());
            intent.putExtra("xian_liang_skuid", skuId);
            startActivity(intent);
        }

        /**
         * pageId is a numeric string from "1" to "11"; any other value matches no case and does
         * nothing. All work runs on the UI thread, and getActivity() must be non-null when the
         * page calls in.
         */
        @JavascriptInterface
        public void webToSys_ChangePage(String pageId)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (pageId)
                    {
                        case "1":
                            // Cases "1" to "4" select the BOX, CARD, GIFT or CAMPAIGN tab of the
                            // BagFragment found by the tag NewMainActivity.Tab.BAG.toString(), so
                            // that fragment must already be added under that tag.
                            BagFragment bagFragment = (BagFragment) getActivity().getSupportFragmentManager().findFragmentByTag(NewMainActivity.Tab.BAG.toString());
                            bagFragment.selectTab(BagFragment.Tab.BOX.ordinal());
                            break;
                        case "2":
                            BagFragment bagFragment1 = (BagFragment) getActivity().getSupportFragmentManager().findFragmentByTag(NewMainActivity.Tab.BAG.toString());
                            bagFragment1.selectTab(BagFragment.Tab.CARD.ordinal());
                            break;
                        case "3":
                            BagFragment bagFragment2 = (BagFragment) getActivity().getSupportFragmentManager().findFragmentByTag(NewMainActivity.Tab.BAG.toString());
                            bagFragment2.selectTab(BagFragment.Tab.GIFT.ordinal());
                            break;
                        case "4":
                            BagFragment bagFragment3 = (BagFragment) getActivity().getSupportFragmentManager().findFragmentByTag(NewMainActivity.Tab.BAG.toString());
                            bagFragment3.selectTab(BagFragment.Tab.CAMPAIGN.ordinal());
                            break;
                        // Casting to NewMainActivity assumes the fragment is hosted there;
                        // selectTabAlt switches the main tab to GAME.
                        case "5":
                            NewMainActivity activity = ((NewMainActivity) getActivity());
                            activity.selectTabAlt(NewMainActivity.Tab.GAME);
                            break;
                        case "6":
                            // While GameActivity.getGameActivity() returns an instance, cases "6"
                            // and "7" show a bank dialog on the main activity instead of
                            // navigating; otherwise they open the bank TOP_UP or PASSBOOK sub-tab
                            // the same way as webToSys_OtherToBank.
                            if (GameActivity.getGameActivity() != null) {
                                ((NewMainActivity) getActivity()).showDialog(getString(R.string.bank_stop_auto_title), null, NewMainActivity.DialogType.BANK_MESSAGE);
                            } else {
                                Intent intent1 = new Intent(getContext(), NewMainActivity.class);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent1.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                                intent1.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                                startActivity(intent1);
                            }
                            break;
                        case "7":
                            if (GameActivity.getGameActivity() != null) {
                                ((NewMainActivity) getActivity()).showDialog(getString(R.string.bank_stop_auto_title), null, NewMainActivity.DialogType.BANK_PASSBOOK);
                            }
                            else {
                                Intent intent1 = new Intent(getContext(), NewMainActivity.class);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent1.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                                intent1.putExtra("sub_page_index", NewBankFragment.Tab.PASSBOOK.ordinal());
                                startActivity(intent1);
                            }
                            break;
                        // Case "8" opens the member portfolio screen; cases "9" and "10" open the
                        // bank SUBSCRIPTION and SERIAL_NUMBER sub-tabs.
                        case "8":
                            Intent intent = new Intent(getContext(), MemberPortfolioActivity.class);
                            startActivity(intent);
                            break;
                        case "9":
                            Intent intent2 = new Intent(getContext(), NewMainActivity.class);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent2.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                            intent2.putExtra("sub_page_index", NewBankFragment.Tab.SUBSCRIPTION.ordinal());
                            startActivity(intent2);
                            break;

                        case "10":
                            Intent intent3 = new Intent(getContext(), NewMainActivity.class);
                            intent3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent3.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                            intent3.putExtra("sub_page_index", NewBankFragment.Tab.SERIAL_NUMBER.ordinal());
                            startActivity(intent3);
                        break;
                        // Opens RegisterActivity for an existing account rather than a new
                        // sign-up, passing the stored account and source id; comeFrom 1 marks this
                        // page as the source, while InAppPurchaseActivity passes 3.
                        case "11":
                            Intent registIntent = new Intent(getContext(), RegisterActivity.class);
                            registIntent.putExtra("is_register", false);
                            registIntent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
                            registIntent.putExtra("account_existed", true);
                            registIntent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
                            registIntent.putExtra("comeFrom", 1);
                            getContext().startActivity(registIntent);
                            break;
                    }
                }
            });
        }
    }


    private class PageWebViewClient extends WebViewClient
    {

        @Override
        public void onPageFinished(WebView webView, String string)
        {
            // getActivity() is null once the fragment is detached, so the progress dismissal is
            // skipped if the page finishes after that.
            if (getActivity() != null)
            {
                ((NewMainActivity) getActivity()).dismissProgress();
            }
            super.onPageFinished(webView, string);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
        {
            // The qualified field is needed because the parameter named webView hides it. The
            // error state stays until the next onStarted makes the WebView visible again.
            OperationWebFragment.this.webView.setVisibility(View.GONE);
            networkErrorView.setVisibility(View.VISIBLE);
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView webView, String string, Bitmap bitmap)
        {
            super.onPageStarted(webView, string, bitmap);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError)
        {
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
        }

        /**
         * It returns true in both branches, so the WebView never follows a link by default. A
         * same-host link is loaded explicitly in place, so a link whose host differs only in
         * letter case stays in the WebView; any other host goes to the browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            if (isPageHost(url))
            {
                webView.loadUrl(url);
            }
            else
            {
                openInBrowser(url);
            }
            return true;
        }
    }

    @Override
    protected void onSetup()
    {
        super.onSetup();
    }

    /**
     * The progress shown here is dismissed in onPageFinished. Resetting the visibility clears any
     * error state left by an earlier failed load before the page is loaded again.
     */
    @Override
    protected void onStarted()
    {
        super.onStarted();
        if (getActivity() != null)
        {
            ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_loading));
        }
        webView.setVisibility(View.VISIBLE);
        networkErrorView.setVisibility(View.GONE);
        webView.loadUrl(getPageUrl());

    }

    /** True for a page of the operation page's own host, which this page loads itself. */
    private boolean isPageHost(String url)
    {
        // Uri.getHost is null for a url with no host part, such as a relative or opaque url, and
        // this method then returns false, so such urls are sent to openInBrowser.
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(getPageUrl()).getHost());
    }

    /** A page of another host than the operation page's: the phone's browser opens it. */
    private void openInBrowser(String url)
    {
        try
        {
            // ACTION_VIEW lets the system choose an app for the url; when none can handle it, the
            // exception is caught and only logged, and the user sees nothing.
            webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e)
        {
            Logger.debug("No activity to open " + url);
        }
    }

    /** The operation page shown: the bag's campaign page here, the lobby's bonuses page in BonusesFragment. */
    protected String getPageUrl()
    {
        return OpPageManager.getInstance().getBagUrl();
    }


    /**
     * The first call inflates the layout through the base class and sets up the WebView; later
     * calls return the cached view. A View can have only one parent, so it is removed from its old
     * container first; otherwise adding it to the new container throws IllegalStateException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null)
        {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable())
            {
                initWebView();
            }
        }
        //Detach from parent
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
        {
            parent.removeView(rootView);
        }
        return rootView;
    }
}
