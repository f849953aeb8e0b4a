package sgt.o8app.ui.member;

import android.content.pm.ActivityInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sgt.apk.R;

import sgt.o8app.ui.MainActivityBase;

/**
 * A game's video (an honor record's replay) as a web page, full screen: extras "url", "isHorizontal"
 * (landscape for a landscape game), "type" (true: the video starts without a tap), "gameID".
 */
public class VideoWebViewActivity extends MainActivityBase {

    private WebView webView;

    @Override
    protected String getPageTag() {
        return "VideoWebViewActivity";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view_no_title;
    }

    @Override
    protected void onAfterCreate() {
        setRequestedOrientation(getIntent().getBooleanExtra("isHorizontal", false)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        webView = findViewById(R.id.webview_wv_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(!getIntent().getBooleanExtra("type", false));
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onCleanup() {
        webView.destroy();
    }
}
