/*
 * Activity that shows the page from its "url" intent extra inside a transparent WebView, in a
 * panel-type window with a close button. onAfterCreate sets up the WebView and its client before
 * loading, because loadContent uses the WebView. Every link opens in the same WebView. Each load
 * shows progress, and a load error schedules a reload of lastUrl after three seconds, repeating as
 * long as errors continue.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.Logger;
import com.sgt.apk.R;
import sgt.o8app.ui.MainActivityBase;

public class RewardDetailsDialog extends MainActivityBase {
	//邏輯宣告
	private WebView webView = null;														//網頁控制項
	/**
	 * Static, so all instances share it, and each loadContent overwrites it. Links followed in
	 * shouldOverrideUrlLoading don't update it, so a retry reloads the intent URL, not the last
	 * link clicked.
	 */
	private static String lastUrl = "";													//網頁記憶
	private sgt.o8app.ui.common.CustomButton closeButton = null;									//關閉按鈕
	private Handler handler = null;														//Handler

	@Override
	protected String getPageTag() {
		return this.getClass().getName();
	}

	@Override
	protected int getLayoutId(){return R.layout.dialog_reward_details;}

	@Override
	protected void onCleanup() {
		super.onCleanup();
	}

	@Override
	protected void onAfterCreate() {
		super.onAfterCreate();
		// Makes the window an application panel attached to its parent window.
		getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);						//設定視窗性質

		// Runs the delayed reloads scheduled in onReceivedError.
		handler = new Handler(getMainLooper());
		// Must come before loadContent, which calls loadUrl on the WebView created here.
		setupWebView();
		loadContent();
	}

	private void loadContent() {
		final String url = getIntent().getStringExtra("url");										//接收中獎訊息網址
		lastUrl = url;
		webView.loadUrl(url);
	}

    // -----------------------------------------------------------------------------------------
    // [Functions] Controls
    // -----------------------------------------------------------------------------------------
	private void setupWebView() {																//webViewStart
		webView = (WebView) findViewById(R.id.webview_wv_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		webView.setWebViewClient(new RewardDetailsDialog.RewardWebViewClient(this));
		// A transparent page background lets the dialog layout show around and behind the web
		// content.
		webView.setBackgroundColor(Color.TRANSPARENT);
		closeButton = (sgt.o8app.ui.common.CustomButton) findViewById(R.id.rewardDetialsDialog_btn_close);
		closeButton.setOnClickListener(closeListener);										//關閉按鈕控制監聽
	}
    // -----------------------------------------------------------------------------------------
    // [Functions] WebView
    // -----------------------------------------------------------------------------------------
	private class RewardWebViewClient extends WebViewClient {
		private Context context;														//目前頁面內容

		public RewardWebViewClient(Context context) {									//目前頁面
			this.context = context;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {				//頁面監控
			// Loads each link in this WebView and returns true, so the navigation stays here and
			// isn't handled elsewhere.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the progress shown when the page started loading.
			dismissProgress();														//初始化頭部

			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// No progress is shown for loads that start while the activity is closing.
			if (isFinishing()) {
				return;
			}

			showProgress(getString(R.string.progress_message_loading));
			Logger.debug("url: " + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.error("url: " + failingUrl + " error: " + description);

			super.onReceivedError(view, errorCode, description, failingUrl);
			showProgress(getString(R.string.progress_message_loading));
			// Clearing pending callbacks first means that, for example, three errors inside three
			// seconds leave one reload, three seconds after the last error.
			handler.removeCallbacksAndMessages(null);
			// 3 秒後重新載入最後的網址
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Skips the reload if the activity is closing by the time the delay ends.
					if (isFinishing()) {
						return;
					}
					webView.loadUrl(lastUrl);
				}
			}, 3000);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

	}

    // -----------------------------------------------------------------------------------------
    // [Events] Controls
    // -----------------------------------------------------------------------------------------
	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// The id check is redundant with the single button that uses this listener, but it
			// keeps other views from closing the activity.
			if (id == R.id.rewardDetialsDialog_btn_close) {
				finish();
			}
		}
	};
}
