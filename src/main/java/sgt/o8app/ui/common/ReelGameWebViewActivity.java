/*
 * Hosts a web reel game in a WebView with JavaScript on and caching off. The game URL is the
 * site's base URL plus a fixed path and a vipLevel parameter taken from the member's award flags.
 * Page scripts call a JsBridge exposed as "MobileApp". Its "MonthlyDrawBackToLobby" event shows a
 * toast, logs analytics, returns to NewMainActivity and closes this screen. The WebViewClient
 * shows progress while a page loads and keeps in-page links from navigating. The chrome client
 * watches console output; a ReferenceError opens a one-button dialog that sends the user to
 * PreloadActivity.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import app.ui.binding.ReelGameWebviewBinding;
import app.util.ClickGuard;
import app.util.Logger;
import com.sgt.apk.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppsFlyerHelper;
import sgt.o8app.main.AwardHelper;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class ReelGameWebViewActivity extends MainActivityBase {
	//邏輯宣告
	private long awardType = 0;
	private ReelGameWebviewBinding binding;
	private Handler handler = null;
	private String gameUrl = "";

	@Override
	protected String getPageTag() {
		return this.getClass().getName();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_reel_game_webview;
	}

	//初始化內容
	@Override
	protected void onAfterCreate() {
		super.onAfterCreate();
		// Inflating through data binding and making its root the content view gives typed access
		// to the WebView as binding.webView.
		binding = DataBindingUtil.inflate( getLayoutInflater(), R.layout.activity_reel_game_webview, null, false);
		setContentView(binding.getRoot());
		handler = new Handler(getMainLooper());

		// set up webView
		binding.webView.getSettings().setJavaScriptEnabled(true);

		// Every load goes to the network, so a stale cached game page is never used.
		binding.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Lets an https page load http resources; the setter only exists from API 21.
			binding.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// add javascript interface
		binding.webView.addJavascriptInterface(new JsBridge(), "MobileApp");
		// The client takes the activity as its Context, though none of its callbacks shown here
		// read it.
		binding.webView.setWebViewClient(new GameWebViewClient(this));
		binding.webView.setWebChromeClient(new GameChromeClient());

		// set web view
		binding.webView.setVerticalScrollBarEnabled(false);
		binding.webView.setHorizontalScrollBarEnabled(false);

		// For a base URL B and award type 16, this loads B plus the game path ending in
		// "index.aspx?vipLevel=16"; if no flag matches, vipLevel is 0.
		gameUrl = WebsiteFacade.getInstance().getUrl(0) + "/Html/GameFlash/cocos/MarioCard_aspx/index.aspx?vipLevel=" + getAwardType();
		binding.webView.loadUrl(gameUrl);
	}

	/**
	 * Tests the stored award flags in the order 32, 16, 2, 1, and the first match wins: if both
	 * isType16 and isType2 hold, the result is 16. The value is also kept in the awardType field.
	 * When nothing matches, the field keeps its value, initially 0, and that case is logged.
	 */
	private long getAwardType() {
		long awardTypeLong = ModelHelper.getLong(GlobalModel.MemberFields.AWARD_TYPE);

		if(AwardHelper.isType32(awardTypeLong)) {
			awardType = 32;
		}else if (AwardHelper.isType16(awardTypeLong)) {
			awardType = 16;
		} else if (AwardHelper.isType2(awardTypeLong)) {
			awardType = 2;
		} else if (AwardHelper.isType1(awardTypeLong)) {
			awardType = 1;
		}

		if (awardType == 0) {
			Logger.info("ReelGameWebViewActivity", "awardType error or manager init error");
		}

		return awardType;
	}

	//監聽 Web
	private class JsBridge {
		/**
		 * Called from page JavaScript as MobileApp.MonthlyDrawToLobby(json). Malformed JSON is
		 * caught and printed; a missing "event" reads as "" and, like any other unknown event, is
		 * ignored.
		 */
		@JavascriptInterface
		public void MonthlyDrawToLobby(String text) {
			try {
				JSONObject jsonObject = new JSONObject(text);
				String eventName = jsonObject.optString("event", "");
				switch (eventName) {
					case "MonthlyDrawBackToLobby":
						//每月領取遊戲結束
						if (!ClickGuard.isFastClick()) {
							// Reached only when ClickGuard reports no recent tap, so a repeated
							// event doesn't open the lobby twice.
							Toast.makeText(ReelGameWebViewActivity.this, getString(R.string.getGift_alreadyGet), Toast.LENGTH_SHORT).show();
							//回到大廳
							FirebaseAnalyticsHelper.logEvent("進入大廳", "NewMainActivity");
							AppsFlyerHelper.logCpa(ReelGameWebViewActivity.this, "lobby");
							Intent intent = new Intent(ReelGameWebViewActivity.this, NewMainActivity.class);
							// With these flags, an existing lobby instance is brought forward
							// instead of stacking a new one; finish then removes this game screen.
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
							finish();
						}
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	//監聽 webView
	private class GameWebViewClient extends WebViewClient {
		private Context context;

		public GameWebViewClient(Context context) {
			this.context = context;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {		//第一次創建網頁不會觸發,網頁連結才會
			// Returning true without loading anything drops any link the page tries to follow.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the progress shown in onPageStarted.
			dismissProgress();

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
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Keeps the default WebViewClient handling, which cancels the load on a certificate
			// error.
			super.onReceivedSslError(view, handler, error);
		}

	}

	//監聽 console 訊息
	private class GameChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			String consoleString = consoleMessage.message();
			// Lowercasing makes the match ignore case: "ReferenceError: x is not defined" contains
			// "referenceerror".
			consoleString = consoleString.toLowerCase(Locale.getDefault());

			if (consoleString.contains("referenceerror")) {
				showErrorDialog(getString(R.string.reelgame_get_mary_gift_error), ReelGameWebViewActivity.DialogType.ERROR);
			}
			// The message still goes on to the default console handling.
			return super.onConsoleMessage(consoleMessage);
		}
	}

	public enum DialogType{
		ERROR
	}

	private DialogType dialogType = DialogType.ERROR;

	private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
		@Override
		public void onSingleClick() {
			// Confirming the error dialog leaves the game for PreloadActivity and finishes this
			// screen.
			dismissDialog();
			if(dialogType == DialogType.ERROR) {
				Intent intent = new Intent(ReelGameWebViewActivity.this, PreloadActivity.class);
				startActivity(intent);
				finish();
			}
		}

		@Override
		public void onLeftClick() {
			dismissDialog();
		}

		@Override
		public void onRightClick() {
			dismissDialog();
		}
	};

	public void showErrorDialog(String message, DialogType type) {
		// Returns without showing anything while finishing or while a dialog is already up, so
		// repeated console errors produce only one dialog.
		if (isFinishing()) {
			return;
		}
		if(isDialogShowing()) {
			return;
		}

		dialogType = type;

		switch (dialogType) {
			case ERROR:
				CommonDialog dialog = showCommonDialog(ReelGameWebViewActivity.this, CommonDialog.Style.SINGLE);
				dialog.setTitleHtml(message);
				dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
				dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
				dialog.setListener(dialogListener);
				dialog.show();
				break;
		}
	}

}
