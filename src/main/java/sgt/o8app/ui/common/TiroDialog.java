/*
 * Shows a web page in a dialog that fills the window, in a mode chosen at construction. Mode 0
 * uses the full-screen layout with a back button. Modes 1 and 2 use the smaller layout, hide that
 * button and dismiss on a tap of the background, and mode 1 also sets fixed margins. Every layout
 * set on it is scaled by the given scale first. Page start and finish, the back key and the close
 * button are reported to a TiroDialogListener, which is expected to be set before any of these
 * happen. A console message containing "referenceerror" dismisses the dialog.
 */
package sgt.o8app.ui.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sgt.apk.R;

import app.util.Logger;

import java.util.Locale;

public class TiroDialog extends Dialog {
    private final Context context;
    private final View decorView;
    private final double scale;
    private RelativeLayout backgroundLayout = null;
    private RelativeLayout dialogLayout = null;
    private CustomButton closeButton = null;
    private TextView titleView = null;
    private WebView webView = null;
    private int mode;
    private TiroDialogListener listener = null;

    //region Constructor and initialization method
    public TiroDialog(Context context, double scale, int theme, int mode) {
        super(context, theme);
        this.context = context;
        this.scale = scale;
        this.mode = mode;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Content must be set here, before initViews looks up the button, web view and title in
        // it; the setContentView overrides scale the inflated layout.
        switch (this.mode) {
            case 0:
                setContentView(R.layout.webview_dialog_full);
                break;
            case 1:
            case 2:
                setContentView(R.layout.webview_dialog);
                break;
        }
        this.decorView = getWindow().getDecorView();
        this.decorView.setBackgroundResource(android.R.color.transparent);
        WindowManager.LayoutParams parameters = getWindow().getAttributes();
        parameters.width = WindowManager.LayoutParams.MATCH_PARENT;
        parameters.height = WindowManager.LayoutParams.MATCH_PARENT;
        initViews();
        setCanceledOnTouchOutside(true);
    }//endregion

    //region Initialization
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initViews() {
        closeButton = (CustomButton) findViewById(R.id.webviewDialog_btn_close);
        closeButton.setText(context.getString(R.string.topbar_btn_back));
        closeButton.setOnClickListener(closeClickListener);
        webView = (WebView) findViewById(R.id.webviewDialog_wv_webView);
        titleView = (TextView) findViewById(R.id.webviewDialog_tv_title);
        webView.setWebViewClient(new PageWebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // ErrorChromeClient reads script console messages, which need JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load fetch from the network instead of from the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new ErrorChromeClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The setting only exists from Lollipop, hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // A default font size of 16 and a text zoom of 100 keep page text at a fixed size,
        // whatever the system font scale.
        webView.getSettings().setDefaultFontSize(16);
        webView.getSettings().setTextZoom(100);

        switch (mode) {
            case 1:
                closeButton.setVisibility(View.GONE);
                //set dialog click to close
                backgroundLayout = (RelativeLayout) findViewById(R.id.webviewDialog_rl_bg);
                backgroundLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TiroDialog.this.dismiss();
                    }
                });
                //set dialog background
                dialogLayout = (RelativeLayout) findViewById(R.id.webviewDialog_rl_bgLayout);
                dialogLayout.setBackgroundResource(R.drawable.battle_webview_dialog_bg);
                // The new LayoutParams replace the ones from the XML, so layout rules set there
                // for this view no longer apply.
                ViewGroup.MarginLayoutParams dialogParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                float dimension = this.context.getResources().getDisplayMetrics().density;
                // The margins are dp values converted by display density. At density 2.0 they
                // become 0 left, 120 px top, 320 px right and 340 px bottom.
                dialogParams.setMargins(0, (int) (60f * dimension), (int) (160f * dimension), (int) (170f * dimension));
                dialogLayout.setLayoutParams(dialogParams);
                break;
            case 2:
                closeButton.setVisibility(View.GONE);
                //set dialog
                backgroundLayout = (RelativeLayout) findViewById(R.id.webviewDialog_rl_bg);
                backgroundLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TiroDialog.this.dismiss();
                    }
                });
                dialogLayout = (RelativeLayout) findViewById(R.id.webviewDialog_rl_bgLayout);
                dialogLayout.setBackgroundResource(R.drawable.battle_webview_dialog_bg);
                break;

        }
    }//endregion

    //region Management
    public void loadUrl(String url) {
        // A string without "http" anywhere in it is ignored with no callback. The check is
        // case-sensitive and matches anywhere, not only in the scheme.
        if (url.contains("http")) {
            webView.loadUrl(url);
        }
    }//endregion

    //region Control
    @Override
    public void setContentView(int layoutResID) {
        // Inflating here routes layout IDs through the View overload below, so both paths are
        // scaled.
        setContentView(View.inflate(context, layoutResID, null));
    }

    @Override
    public void setContentView(View scaleView) {
        ViewScaler.scaleViewHierarchy(scaleView, scale);
        super.setContentView(scaleView);
    }

    public void setListener(TiroDialogListener listener) {
        this.listener = listener;
    }//endregion

    //region Helper
    public void setTitleText(String title) {
        titleView.setText(title);
    }//endregion

    //region Event listener
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The id check limits this listener to the close button.
            if (v.getId() == R.id.webviewDialog_btn_close) {
                listener.onClose();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed and reported to the listener instead of closing the dialog; every
            // other key returns false and keeps its default handling.
            case KeyEvent.KEYCODE_BACK:
                listener.onClose();
                return true;
        }
        return false;
    }//endregion

    //region Listener interface
    public interface TiroDialogListener {
        void onClose();

        void onPageStarted();

        void onPageFinished();
    }//endregion

    //region Sub-class - Page web view client
    private class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            listener.onPageFinished();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            listener.onPageStarted();
            Logger.debug("url: " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Every followed link is loaded inside this WebView rather than handed to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }//endregion

    //region Sub-class - Error Chrome Client
    private class ErrorChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Lowercasing lets any casing of the error name match, and the message is still passed
            // on to the default handler.
            String errMsg = consoleMessage.message().toLowerCase(Locale.getDefault());
            if (errMsg.contains("referenceerror")) {
                dismiss();
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }
    //endregion
}
