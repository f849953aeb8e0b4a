/*
 * Wraps a WebView in a ConstraintLayout with JavaScript on, caching off and a "MobileApp" bridge
 * object exposed to page scripts. Page load errors are logged and forwarded to an optional
 * UrlCallback registered by the owner. Every navigation the page itself attempts is swallowed, so
 * only setUrl changes the loaded page. The bridge lets page script log analytics events and ask
 * the app to open another page, either in a WebViewDialogV2 or a WebViewActivity. Because bridge
 * methods run off the UI thread, those open requests are posted to a main-looper Handler.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.Logger;

import com.sgt.apk.R;

import org.jetbrains.annotations.NotNull;

import sgt.o8app.main.FirebaseAnalyticsHelper;

/**
 * 遊戲 webView 共用 component，回調通知需要透過設置 listener 來實作
 */
public class CommonWebView extends ConstraintLayout {
    private WebView webView = null;
    private Handler mainHandler = null;
    private UrlCallback urlCallback = null;

    public CommonWebView(@NonNull @NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    private void initWebView() {
        // Created before the bridge is registered, since JsBridge posts UI work through it.
        mainHandler = new Handler(Looper.getMainLooper());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the returned view is this container and the WebView is found
        // inside it.
        View view = inflater.inflate(R.layout.common_web_view, this, true);
        webView = view.findViewById(R.id.common_wv_web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Page script calls the JsBridge methods as window.MobileApp; only methods marked
        // @JavascriptInterface are reachable.
        webView.addJavascriptInterface(new JsBridge(), "MobileApp");

        webView.setWebViewClient(new CustomWebViewClient(getContext()));
        webView.setWebChromeClient(new CustomChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * 支援外部連結的讀取
     * @param url 要加載的網址
     */
    public void setUrl(String url) {
        // Expects a non-null url; an empty one is ignored and the current page stays.
        if (!url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    /**
     * 讓這個 component 的擁有者接收讀取資料時的回調
     * @param callback 自行實作 callback 的地方
     */
    public void setUrlCallBack(UrlCallback callback) {
        this.urlCallback = callback;
    }

    private class CustomWebViewClient extends WebViewClient {

        public CustomWebViewClient(Context context) {}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.info("url: " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.error("url: " + failingUrl + " error: " + description);

            // The callback is optional; with none set, errors are only logged.
            if (urlCallback != null) {
                urlCallback.onLoadError();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);

        }

        /**
         * Returning true tells the WebView the app handled the request, so clicked links and
         * script redirects inside the page never navigate.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ///攔截網址 這個要回應true
            return true;
        }
    }

    private class CustomChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

    }


    private class JsBridge {
        @JavascriptInterface
        public void trackEvent(String eventName) {
            FirebaseAnalyticsHelper.logJsonEvent(eventName);
        }

        @JavascriptInterface
        public void webToSys_OpenWebView(String title, String url) {
            // Bridge calls arrive on a WebView background thread, so the dialog or Activity start
            // is posted to the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty title opens the URL in a dialog; a non-empty one opens a full
                    // WebViewActivity that shows that title.
                    if (title.isEmpty()) {
                        new WebViewDialogV2(getContext(), url).show();
                    } else {
                        Intent intent = new Intent(getContext(), WebViewActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("url", url);
                        getContext().startActivity(intent);
                    }
                }
            });
        }
    }

    public interface UrlCallback {
        void onLoadError();
    }
}
