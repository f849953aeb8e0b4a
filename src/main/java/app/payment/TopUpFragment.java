/*
 * Shows the top-up web page in a WebView and connects it to the app. The view is built once by
 * initWebView and reused. The page URL comes in through a fragment result and is kept in the
 * static currentUrl, which is reloaded on resume and after load errors. TopUpWebViewClient
 * controls the activity's progress indicator and the background image. It also hands intent-style
 * links to installed apps. From the second finished load on, it forwards a pending skuid extra to
 * the page through JavaScript. WebAppBridge, exposed to page scripts as MobileApp, lets the page
 * log analytics, reload itself and open a reward details screen.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentResultListener;

import app.base.BaseFragment;

import app.util.Logger;

import com.sgt.apk.R;

import java.net.URISyntaxException;


import org.json.JSONObject;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.RewardDetailsDialog;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.utils.website.WebsiteFacade;

public class TopUpFragment extends BaseFragment {
  private WebView webView = null;
  private View rootView = null;
  private Handler mainHandler = null;
  private String pendingText = "";
  /**
   * Stays false until the first onPageFinished, so the skuid extra is never forwarded on the first
   * finished load, only on later ones.
   */
  private boolean firstPageLoaded = false;
  /** cash flow背景圖 */
  private ImageView backgroundImage = null;

  private CustomButton gotoGameButton;
  /**
   * Static, so the URL outlives this instance and is shared by all instances of the fragment; the
   * result listener sets it only while it is still empty, so once set it keeps its first value.
   */
  private static String currentUrl = "";

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_product_package;
  }

  private View.OnClickListener gotoGameClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v.getId() == R.id.goto_game_btn) {
        // Posts instead of calling launchGameTab directly, so the activity start runs on a later
        // turn of the main loop.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            launchGameTab();
          }
        });
      }
    }
  };

  private void launchGameTab() {
    Intent intent = new Intent(getActivity(), NewMainActivity.class);
    // SINGLE_TOP with REORDER_TO_FRONT brings an existing NewMainActivity forward instead of
    // stacking a new copy, and page_index carries the GAME tab's ordinal for it to select.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
    startActivity(intent);
  }

  private class TopUpChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      return super.onConsoleMessage(consoleMessage);
    }
  }

  private class TopUpWebViewClient extends WebViewClient {
    private Context context;

    public TopUpWebViewClient(Context context) {
      this.context = context;
    }

    /**
     * Opens the link in an app only if the package checked here is installed with versionCode 230
     * or higher; an older version or a missing package sends the user to its store listing through
     * a market URI instead.
     */
    private void openLineApp(WebView view, String url) {
      try {
        PackageInfo packageInfo = WebsiteFacade.getInstance().getContext().getPackageManager().
            getPackageInfo("jp.naver.line.android", 0);

        if (230 <= packageInfo.versionCode) {
          openIntentUrl(view, url);
        } else {
          String market = "market://details?id=jp.naver.line.android";
          openIntentUrl(view, market);
        }
      } catch (PackageManager.NameNotFoundException e) {
        String market = "market://details?id=jp.naver.line.android";
        openIntentUrl(view, market);
      }
    }

    /**
     * Parses the URI into an Intent, clears its component and selector and adds the browsable
     * category, so it reaches only an activity matched by its action and data. If no activity
     * resolves, the URI's browser_fallback_url extra is loaded in the WebView. A malformed URI is
     * logged and nothing else happens.
     */
    private void openIntentUrl(WebView view, String url) {
      try {
        Context context = view.getContext();
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

        if (intent != null) {
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          intent.setComponent(null);
          intent.setSelector(null);
          view.stopLoading();

          // check whether there's an app to handle this url
          PackageManager packageManager = context.getPackageManager();

          if (packageManager.resolveActivity(intent,
              PackageManager.MATCH_DEFAULT_ONLY) != null) {
            context.startActivity(intent);
          } else {
            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
            view.loadUrl(fallbackUrl);
          }
        }
      } catch (URISyntaxException e) {
        Logger.error(e.toString());
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      ((NewMainActivity) getActivity()).dismissProgress();
      // On the first finished load this only sets the flag. On later loads, a non-empty
      // xian_liang_skuid extra on the activity's intent is sent to the page and then removed from
      // the intent, so later loads do not send it again.
      if (firstPageLoaded) {
        String deeplinkExtraInfo = getActivity().getIntent()
            .getStringExtra("xian_liang_skuid");
        if (deeplinkExtraInfo != null && !deeplinkExtraInfo.isEmpty()) {
          refreshWithSkuId(deeplinkExtraInfo);
          getActivity().getIntent().removeExtra("xian_liang_skuid");
        }
      } else {
        firstPageLoaded = true;
      }

      super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // While the activity is finishing, no progress or background changes are made.
      if (getActivity().isFinishing()) {
        return;
      }

      ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_loading));
      Logger.info("url: " + url);

      // The background image is visible only while a URL containing this exact prefix loads; any
      // other URL hides it.
      if (url.contains("https://www.focas.fisc.com.tw/FOCAS_MPI/mpi/VE/")) {
        backgroundImage.setVisibility(View.VISIBLE);
      } else {
        backgroundImage.setVisibility(View.GONE);
      }

      super.onPageStarted(view, url, favicon);
    }

    /**
     * Logs the failure, keeps the progress indicator up and reloads currentUrl after 3000 ms. The
     * retry loads the fragment's URL rather than failingUrl, so an error on any linked page goes
     * back to the top-up URL.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      Logger.error("url: " + failingUrl + " error: " + description);

      super.onReceivedError(view, errorCode, description, failingUrl);
      ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_loading));
      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          webView.loadUrl(currentUrl);
        }
      }, 3000);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url.contains("MyCard_Billing_rule.html")) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("title", "交易條款");
        intent.putExtra("url", url);
        startActivity(intent);
      } else if (url.startsWith("intent://") || url.startsWith("android-app://")) {
        openLineApp(view, url);
      } else {
        view.loadUrl(url);
      }
      return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

      super.onReceivedSslError(view, handler, error);
    }
  }

  /**
   * Needs rootView already inflated. Keeps the go-to-game button hidden and sets up the WebView:
   * it is transparent so the background image behind it shows through. JavaScript is on and
   * caching is off, so each load goes to the network. Font size is fixed at 16 with 100% text
   * zoom, so the system font scale does not change the page layout. The MobileApp bridge and both
   * clients are attached.
   */
  private void initWebView() {
    backgroundImage = rootView.findViewById(R.id.fragment_topUp_background);
    webView = rootView.findViewById(R.id.webview_wv_view);
    gotoGameButton = rootView.findViewById(R.id.goto_game_btn);
    gotoGameButton.setVisibility(View.GONE);
    gotoGameButton.setOnClickListener(gotoGameClickListener);

    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    // setMixedContentMode exists only from API 21, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(
          WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }
    webView.addJavascriptInterface(new WebAppBridge(), "MobileApp");
    webView.setWebViewClient(new TopUpWebViewClient(getContext()));
    webView.setWebChromeClient(new TopUpChromeClient());
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.getSettings().setDefaultFontSize(16);
    webView.getSettings().setTextZoom(100);
  }

  private class WebAppBridge {
    public WebAppBridge() {
    }

    @JavascriptInterface
    public void storeSuccess() {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // Records for analytics that this user has now recharged.
          FirebaseAnalyticsHelper.setUserProperty("unrecharged_users", "false");
        }
      });
    }

    @JavascriptInterface
    public void webToSys_PurchaseLimit(String couponNo, String sell) {
    }

    @JavascriptInterface
    public void reload() {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // WebView calls must run on the main thread, so the reload is posted rather than run on
          // the bridge thread.
          webView.reload();
        }
      });
    }

    @JavascriptInterface
    public void trackEvent(String eventName) {
      // Runs directly on the bridge thread and passes eventName unchanged to logJsonEvent.
      FirebaseAnalyticsHelper.logJsonEvent(eventName);
    }

    @JavascriptInterface
    public void bonusOfferInfo(String detailUrl) {
      // detailUrl is appended to WebsiteFacade's URL at index 0 to build the address the dialog
      // opens.
      Intent intent = new Intent(getContext(), RewardDetailsDialog.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      intent.putExtra("url", WebsiteFacade.getInstance().getUrl(0) + detailUrl);
      startActivity(intent);
    }
  }

  /**
   * Calls the page's sysToWeb_PurchaseLimitToBank with the id as its argument. JSONObject.quote
   * adds surrounding double quotes and escapes quotes, backslashes and control characters, so an
   * id of ab"c becomes "ab\"c" and stays a single string argument.
   */
  private void sendPurchaseLimitToBank(String skuId) {
    // the sku id is passed as an escaped JS string literal
    String func = String.format("javascript:window.sysToWeb_PurchaseLimitToBank(%s)",
        JSONObject.quote(skuId));
    // The empty callback means any value the script returns is ignored.
    webView.evaluateJavascript(func, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String msg) {
      }
    });
  }

  private void refreshWithSkuId(String skuId) {
    // Uses runOnUi because evaluateJavascript must be called on the UI thread.
    runOnUi(() -> {
      sendPurchaseLimitToBank(skuId);
    });
  }

  @Override
  protected void onResumed() {
    super.onResumed();

    // Reloads currentUrl and hides the button and background only when the BANK tab's
    // NewBankFragment exists and reports its purchase tab as selected; otherwise resuming leaves
    // the page as it was.
    NewMainActivity activity = (NewMainActivity) getActivity();
    // parent fragment must be focused and we in purchase tab
    if (activity != null) {
      NewBankFragment bankFragment = (NewBankFragment) activity.getSupportFragmentManager()
          .findFragmentByTag(NewMainActivity.Tab.BANK.toString());
      if (bankFragment != null && bankFragment.isPurchaseTabSelected()) {
        webView.loadUrl(currentUrl);
        gotoGameButton.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);
      }
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // The root view is inflated and set up only once, then reused when the view is recreated, so
    // the WebView and its loaded page survive. mainHandler and the WebView setup are skipped
    // entirely when the service is unavailable.
    if (rootView == null) {
      rootView = super.onCreateView(inflater, container, savedInstanceState);
      if (!isServiceUnavailable()) {
        initWebView();
        mainHandler = new Handler(getActivity().getMainLooper());
      }
    }
    // Detach the reused rootView from its previous parent view.

    ViewGroup parent = (ViewGroup) rootView.getParent();
    // A view that still has a parent cannot be added to another; without this removal, returning
    // the reused view would throw IllegalStateException.
    if (parent != null) {
      parent.removeView(rootView);
    }

    // Registered on every view creation with this fragment as lifecycle owner. The first non-empty
    // bundleKey string becomes currentUrl and is loaded. Later results are ignored, because the
    // static currentUrl is no longer empty.
    getParentFragmentManager().setFragmentResultListener("requestKey", this, new FragmentResultListener() {
      @Override
      public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
        String result = bundle.getString("bundleKey");
        if (!result.isEmpty() && currentUrl.isEmpty()) {
          currentUrl = bundle.getString("bundleKey");
          webView.loadUrl(currentUrl);
        }
      }
    });

    return rootView;
  }
}
