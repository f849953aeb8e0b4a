/*
 * Shows one web page in a WebView and exposes a bridge object named "MobileApp" that the page's
 * scripts call to navigate the app, open more pages, start purchases and close the screen.
 * onAfterCreate sets up the title bar, the WebView and its two clients, the main-thread handler, a
 * share broadcast receiver and the purchase result launcher, in that order. Bridge methods run on
 * the WebView's background bridge thread, so the ones that touch views or finish the screen post
 * their work through mainHandler. A purchase starts in webToSys_Purchase, and onPurchaseResult
 * later reports the outcome to the page through a JavaScript call, then clears the stored purchase
 * fields. PageWebViewClient reloads the static currentUrl after a load error, so that value is
 * shared by every instance.
 */
package sgt.o8app.ui.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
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

import com.sgt.apk.R;

import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.BaseActivity;
import app.util.Logger;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.NotificationQueue;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bag.BagFragment;
import sgt.o8app.ui.bank.InAppPurchaseActivity;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.CheckRechargeRequest;
import listener.ClickListenerAdapter;
import game.GameSelection;

/**
 * Screen built from activity_web_view; it reads the "title" and "url" extras of the intent that
 * started it.
 */
public class WebViewActivity extends BaseActivity {
		
	private class JavaScriptInterface {

        /**
         * Callback for the recharge check that storeSuccess sends; on success it copies status,
         * info, detail and note into the GlobalModel game fields so other screens read the
         * refreshed recharge state, and on error it only logs.
         */
        private CheckRechargeRequest.RechargeCallback checkRechargeCallback = new CheckRechargeRequest
                .RechargeCallback() {
            @Override
            public void onSuccess(int rechargeStatus, String message, String rechargeInfo, String rechargeDetail,
                    String rechargeNote, String rawResponse) {
                ModelHelper.setInt(GlobalModel.GameFields.RECHARGE_STATUS, rechargeStatus);
                ModelHelper.setString(GlobalModel.GameFields.RECHARGE_INFO, rechargeInfo);
                ModelHelper.setString(GlobalModel.GameFields.RECHARGE_DETAIL, rechargeDetail);
                ModelHelper.setString(GlobalModel.GameFields.RECHARGE_NOTE, rechargeNote);
            }

            @Override
            public void onError(String error) {
                Logger.error("CheckRechargeRequest response Error:\n" + error);
            }
        };


        @JavascriptInterface
        public void reload(){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }

		@JavascriptInterface
		public void close() {
            closeSafely();
		}

        @JavascriptInterface
        public void setTitle(final String title) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setTitleText(title);
                }
            });
        }

        @JavascriptInterface
        public void puzzleVerification(String status) {
            if (status.equals("1")) {
                FirebaseAnalyticsHelper.logEvent("驗證成功", "PuzzleVerify_Success");

                setResult(Activity.RESULT_OK);
                finish();
            } else {
                FirebaseAnalyticsHelper.logEvent("驗證失敗", "PuzzleVerify_Fail");

                showPromptDialog(getString(R.string.puzzle_verification_error), 1);
            }
        }

        @JavascriptInterface
        public void webToSys_ChangePage(String page) {
            switch (page) {
                case "1": {
                    // 到 禮物盒
                    Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
                    // SINGLE_TOP together with REORDER_TO_FRONT brings an existing NewMainActivity
                    // forward instead of stacking a new one. The extras page_index and
                    // sub_page_index carry the ordinals of the main tab and the sub-tab.
                    int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                    intent.addFlags(flag);
                    // Code "1" sends the BAG tab with the BOX sub-tab; codes "2" to "4" differ
                    // only in the sub-tab (CARD, GIFT, CAMPAIGN).
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.BOX.ordinal());
                    startActivity(intent);
                    break;
                }
                case "2": {
                    // 到 卡號
                    Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
                    int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                    intent.addFlags(flag);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.CARD.ordinal());
                    startActivity(intent);
                    break;
                }
                case "3": {
                    // 到 禮物
                    Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
                    int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                    intent.addFlags(flag);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.GIFT.ordinal());
                    startActivity(intent);
                    break;
                }
                case "4": {
                    // 到 抽獎
                    Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
                    int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                    intent.addFlags(flag);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.CAMPAIGN.ordinal());
                    startActivity(intent);
                    break;
                }
                case "5": {
                    // 到 遊戲
                    NewMainActivity instance = NewMainActivity.getInstance();
                    if (instance != null)
                        instance.selectTabAlt(NewMainActivity.Tab.GAME);
                    break;
                }
                case "6": {
                    // 到 充值
                    // 遊戲頁則跳提示窗
                    if (GameActivity.getGameActivity() != null) {
                        showPromptDialog(getString(R.string.bank_stop_auto_title), 2);
                        break;
                    }

                    Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
                    int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                    intent.addFlags(flag);
                    intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    // 切换当前显示的是哪个子Tab
                    intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                    startActivity(intent);
                    break;
                }
                case "7": {
                    // 到 存摺
                    // 遊戲頁則跳提示窗
                    if (GameActivity.getGameActivity() != null) {
                        showPromptDialog(getString(R.string.bank_stop_auto_title), 3);
                        break;
                    }

                    Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
                    int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                    intent.addFlags(flag);
                    intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    // 切换当前显示的是哪个子Tab
                    intent.putExtra("sub_page_index", NewBankFragment.Tab.PASSBOOK.ordinal());
                    startActivity(intent);
                    break;
                }
                case "8": {
                    // 跳到 個人主頁
                    Intent intent = new Intent(WebViewActivity.this, MemberPortfolioActivity.class);
                    startActivity(intent);
                    break;
                }
                case "9": {
                    // 到 訂閱
                    Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
                    int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                    intent.addFlags(flag);
                    intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    // 切换当前显示的是哪个子Tab
                    intent.putExtra("sub_page_index", NewBankFragment.Tab.SUBSCRIPTION.ordinal());

                    startActivity(intent);
                    break;
                }
                case "10": {
                    // 到 序號遊戲點數
                    Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
                    int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                    intent.addFlags(flag);
                    intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    // 切换当前显示的是哪个子Tab
                    intent.putExtra("sub_page_index", NewBankFragment.Tab.SERIAL_NUMBER.ordinal());
                    startActivity(intent);
                    break;
                }
                case "11": {
                    // 綁定帳號
                    Intent intent = new Intent(WebViewActivity.this, RegisterActivity.class);
                    intent.putExtra("is_register", false);
                    intent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
                    intent.putExtra("account_existed", true);
                    intent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));

                    intent.putExtra("comeFrom", 1);
                    startActivity(intent);
                    break;
                }
            }
            finish();
        }

        @JavascriptInterface
        public void webToSys_OpenWebView(String title, String url) {
            if (title.isEmpty()) {
                new WebViewDialogV2(WebViewActivity.this, url).show();
            } else {
                Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void webToSys_JoinGame(int gameid, int groupid){
            GameActivity activity = GameActivity.getGameActivity();
            GameWebViewActivity webGameActivity = GameWebViewActivity.getInstance();
            H5GameWebViewActivity h5GameActivity = H5GameWebViewActivity.getInstance();
            if (activity != null || webGameActivity != null || h5GameActivity != null) {
                // 遊戲頁不再開啟
                showMessageDialog(getString(R.string.op_page_index_text_01));
                return;
            }

            if(gameid <= 0 || groupid <= 0)
                return;

            // Only when the normalized id is 1194 are the ids also stored in GameSelection; for
            // other games only the intent extras carry them.
            if(GameIconMapping.normalizeGameId(gameid) == 1194) {
                //存入遊戲id群組id
                GameSelection.INSTANCE.setGameId(gameid);
                GameSelection.INSTANCE.setGroupId(groupid);
            }

            Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
            int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            intent.addFlags(flag);

            intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
            intent.putExtra("gameid", gameid);
            intent.putExtra("groupid", groupid);
            startActivity(intent);

            closeSafely();
        }

        @JavascriptInterface
        public void webToSys_OtherToBank(String skuid) {
            ModelHelper.setString(GlobalModel.MemberFields.SKU_ID, skuid);

            Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
            int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            intent.addFlags(flag);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            // 切换当前显示的是哪个子Tab
            intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());

            startActivity(intent);
        }

        @JavascriptInterface
        public void webToSys_PurchaseLimit(String skuid, String data) {
            Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
            int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            intent.addFlags(flag);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            // 切换当前显示的是哪个子Tab
            intent.putExtra("sub_page_index", NewBankFragment.Tab.XIAN_LIANG.ordinal());
            intent.putExtra("xian_liang_skuid", skuid);

            startActivity(intent);
        }

        @JavascriptInterface
        public void webToSys_PurchaseLimitToBank(int indexId) {
            Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
            int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            intent.addFlags(flag);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            // 切换当前显示的是哪个子Tab
            intent.putExtra("sub_page_index", NewBankFragment.Tab.XIAN_LIANG.ordinal());
            intent.putExtra("xian_liang_skuid", indexId);

            startActivity(intent);
        }

        @JavascriptInterface
        public void webToSys_Purchase(String data) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(data);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            String skuid = jsonObject.optString("SkuID", "");

            purchaseData = jsonObject.optString("Data", "");

            ModelHelper.setString(GlobalModel.MemberFields.SKU_ID, skuid);
            // the store's purchase of the sku; its result goes back to the page (onPurchaseResult)
            Intent intent = new Intent(WebViewActivity.this, InAppPurchaseActivity.class);
            intent.putExtra("skuId", skuid);
            // Needs the launcher that onAfterCreate registers; the result returns on the main
            // thread once InAppPurchaseActivity finishes.
            activityResultLauncher.launch(intent);
        }

        @JavascriptInterface
        public void webToSys_OpenBrowser(String url) {
            if (url == null || url.isEmpty()) return;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        @JavascriptInterface
        public void trackEvent(String data) {
            FirebaseAnalyticsHelper.logJsonEvent(data);
        }

        @JavascriptInterface
        public void storeSuccess() {
            // 儲值成功
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    new CheckRechargeRequest(checkRechargeCallback).send();


                    // 遊戲頁則顯示返回遊戲按鈕
                    GameActivity gameActivity = GameActivity.getGameActivity();
                    if (gameActivity != null &&
                            GameIconMapping.isRegularType(gameActivity.getGameId())) {
                        gameActivity.askPointPending = true;
                        gotoGameButton.setVisibility(View.VISIBLE);
                        // 隱藏返回按鈕
                        setBackVisible(false);
                    }
                }
            });
        }
	}
	
	/**
	 * Treats console output as a close signal: any message containing "goBack", or containing
	 * "referenceerror" in any letter case, finishes the screen. So an uncaught ReferenceError on
	 * the page also closes it.
	 */
	private class ConsoleWatcherChromeClient extends WebChromeClient {
        public ConsoleWatcherChromeClient() {
            super();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String msg = consoleMessage.message();
            if (msg.contains("goBack") || msg.toLowerCase(Locale.getDefault()).contains("referenceerror")) closeSafely();

            return super.onConsoleMessage(consoleMessage);
        }
    }

	/**
	 * Shows a loading indicator while pages load and routes links: special schemes go to other
	 * apps, and everything else loads in this WebView.
	 */
	private class PageWebViewClient extends WebViewClient {
		private Context context;

		public PageWebViewClient(Context context) {
			this.context = context;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgress();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // No progress dialog is shown once the activity is finishing.
            if(isFinishing()) return;

			showProgress(getString(R.string.progress_message_loading));
			Logger.debug("url: " + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Logger.error("url: " + failingUrl + " error: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);

			showProgress(getString(R.string.progress_message_loading));
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(currentUrl);
				}
			}, 3000);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			Uri uri = Uri.parse(url);

			if (url.indexOf("tel:") == 0) {
				final Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Logger.error(e.toString());
				}
			} else if (url.indexOf("mailto:") == 0) {
				final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Logger.error(e.toString());
				}
			} else if (url.startsWith("market://details?id=")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    String replacedUrl = url.replace("market://details?id=", "https://play.google.com/store/apps/details?id=");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(replacedUrl)));
                }
			} else if (url.startsWith("intent://")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        view.stopLoading();

                        String fallbackUrl  = intent.getStringExtra("browser_fallback_url");
                        view.loadUrl(fallbackUrl);
                    }
                } catch (URISyntaxException e) {
                    Logger.error(e.toString());
                }
            } else {
				view.loadUrl(url);
                // Navigating within the page hides the return-to-game button that storeSuccess
                // shows.
                gotoGameButton.setVisibility(View.GONE);
			}
			return true;
		}

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
	}

	// 類物件
	private Handler mainHandler = null;
	/**
	 * Created in onAfterCreate and started by shareReceiver with the picture and text from the
	 * broadcast.
	 */
	private RewardToast shareHelper = null;

	// 使用來顯示的UI物件
    private WebView webView = null;
	/**
	 * Hidden at start, shown by storeSuccess and hidden again on in-page navigation; clicking it
	 * closes the screen, as back does.
	 */
	private CustomButton gotoGameButton;
	
	/**
	 * Static, so every instance shares it: the most recently created instance overwrites it, and
	 * error retries in any instance load that value.
	 */
	private static String currentUrl = "";
	/**
	 * Last mode passed to showPromptDialog, -1 before any call; dialogListener's right button
	 * reads it. It is set before the finishing check, so it changes even when no dialog appears.
	 */
	private int dialogMode = -1;
    /**
     * Data field of the pending purchase, echoed to the page in sysToWeb_PurchaseLimit and reset
     * to empty after each report.
     */
    private String purchaseData = "";

	/**
	 * Acts only on opNotifyBoxAction, and only when NotificationQueue's pending id equals this
	 * screen's local class name, which onResumed sets. The share toast therefore appears only in
	 * the screen that resumed most recently.
	 */
	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					AppConstants.BroadcastActions.opNotifyBoxAction)) {
				String pendingId = NotificationQueue.getPendingId();
				boolean isPageStatic = pendingId.equals(getLocalClassName());
				if (!isPageStatic) return;

				String pictureUrl = intent.getStringExtra("picture_url");
				String text = intent.getStringExtra("text");
				shareHelper.setContent(pictureUrl, text);
				shareHelper.start();
			}
		}
	};

	@Override
	protected String getPageTag() {
		return this.getClass().getName();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_web_view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initViews() {
		webView = findViewById(R.id.webview_wv_view);
		gotoGameButton = findViewById(R.id.goto_game_btn);
		gotoGameButton.setVisibility(View.GONE);
		gotoGameButton.setOnClickListener(clickListener);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// "MobileApp" is the global name page scripts use to reach the bridge.
		webView.addJavascriptInterface(new JavaScriptInterface(), "MobileApp");
		webView.setWebViewClient(new PageWebViewClient(this));
        webView.setWebChromeClient(new ConsoleWatcherChromeClient());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		//disable font scale
		float scaledValue = 16f / getResources().getConfiguration().fontScale;
		int scaledFontSize = (int)scaledValue;
		Logger.debug("Scaled "+scaledFontSize+" "+getResources().getConfiguration().fontScale);
		// A fixed default size of 16 and a text zoom of 100 percent keep page text independent of
		// the system font scale.
		webView.getSettings().setDefaultFontSize(16);
		webView.getSettings().setTextZoom(100);

		Intent intent = getIntent();
		// A missing or empty url extra leaves the WebView blank, though the static field still
		// takes the value, which may be null.
		currentUrl = intent.getStringExtra("url");
		if (currentUrl != null && currentUrl.length() > 0)
			webView.loadUrl(currentUrl);
	}

	private void initTitleBar() {
		// Wires back to clickListener and hides the next button; the title comes from the "title"
		// extra and may be null.
		String title = getIntent().getStringExtra("title");

		// TopBar Common功能
		setTitleText(title);
		setBackClickListener(clickListener);
		setBackVisible(true);
		setNextVisible(false);
	}
	
	/**
	 * Registered in onAfterCreate; onPurchaseResult handles its results.
	 */
	private ActivityResultLauncher<Intent> activityResultLauncher;

    /**
     * Missing data or any result code other than RESULT_OK reports status 0 with an empty payload.
     * Otherwise it reports status 1 with the payLoad extra from the purchase screen. purchaseData
     * supplies the third value in both cases.
     */
    private void onPurchaseResult(ActivityResult result) {
        if (result.getData() == null || result.getResultCode() != Activity.RESULT_OK) {
            sendPurchaseResultOnUi(0, "", purchaseData);
            return;
        }
        Intent data = result.getData();

        String scratchPayLoad = data.getStringExtra("payLoad");
        purchasePayload = scratchPayLoad;
        sendPurchaseResultOnUi(1, purchasePayload, purchaseData);
    }

    private void sendPurchaseResultOnUi(int status, String thingId, String purchaseData) {
        // Hands the report to the UI thread, because evaluateJavascript must run on the WebView's
        // thread.
        runOnUiThread(() -> sendPurchaseResult(status, thingId, purchaseData));
    }

    private String purchasePayload = "";
    private void sendPurchaseResult(int status, String thingId, String purchaseData) {
        // With status 1, payload p and data d, the call becomes
        // javascript:window.sysToWeb_PurchaseLimit('1','p','d'); all three values reach the page
        // as strings.
        String jsonFormat = "javascript:window.sysToWeb_PurchaseLimit('%s','%s','%s')";
        String jsCall = String.format(jsonFormat, status, thingId, purchaseData);
        webView.evaluateJavascript(jsCall, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });

        // Both fields are cleared after sending, so a report without a new purchase carries empty
        // data.
        this.purchaseData = "";
        purchasePayload = "";
    }
	
	/**
	 * Single-button dialog wired to dialogListener, whose single click only dismisses; skipped
	 * while the activity is finishing.
	 */
	public void showMessageDialog(String message) {
        if(isFinishing()) return;

		CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
		dialog.setTitleHtml(message);
		dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
		dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm,
				R.drawable.common_btn_yell);
		dialog.setListener(dialogListener);

		dialog.show();
	}

	// 對話窗模式：1是單按鈕提示，2、3是停止自動<雙按鈕>
	public void showPromptDialog(String message, int mode) {
		// Mode 1 builds a confirm dialog wired to dialogListener. Modes 2 and 3 build a
		// cancel/how-to-use pair. Any other mode records dialogMode and shows nothing.
		dialogMode = mode;

        if(isFinishing()) return;

		switch (dialogMode) {
			case 1:
				CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
				dialog.setTitleHtml(message);
				dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
				dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm,
						R.drawable.common_btn_yell);
				dialog.setListener(dialogListener);

				dialog.show();
				break;
			case 2:
			case 3:
					CommonDialog dialog1 = showCommonDialog(this, CommonDialog.Style.SINGLE);
				dialog1.setTitleHtml(message);
				dialog1.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
				dialog1.setLeftButtonIcon(R.drawable.common_dialog_text_cancel,
						R.drawable.common_btn_purple);
				dialog1.setRightButtonIcon(R.drawable.common_dialog_text_howtouse,
						R.drawable.common_btn_yell);
				dialog1.show();
				break;
		}
	}

	/**
	 * The right button acts only when dialogMode is 2 or 3: it stops auto play on a regular-type
	 * game, then opens the bank on TOP_UP for 2 or PASSBOOK for 3.
	 */
	private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onLeftClick() {
            dismissDialog();
        }

        @Override
        public void onRightClick() {
            if (dialogMode == 2 || dialogMode == 3) {
                dismissDialog();
                // 停止自動玩
                GameActivity gameActivity = GameActivity.getGameActivity();
                if (gameActivity != null
                        && GameIconMapping.isRegularType(gameActivity.getGameId())) {
                    gameActivity.stopAutoPlay();
                }

                Intent intent = new Intent(WebViewActivity.this, NewMainActivity.class);
                int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                intent.addFlags(flag);
                intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                // 切换当前显示的是哪个子Tab
                intent.putExtra("sub_page_index", dialogMode == 2 ?
                        NewBankFragment.Tab.TOP_UP.ordinal() : NewBankFragment.Tab.PASSBOOK.ordinal());
                startActivity(intent);
            }
        }

        @Override
        public void onSingleClick() {
            dismissDialog();
        }
    };

	/**
	 * Back and go-to-game both close the screen through mainHandler; only back logs the leave
	 * event under getPageTag.
	 */
	private View.OnClickListener clickListener = new ClickListenerAdapter() {
        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            if (id == R.id.goto_game_btn || id == R.id.topbar_btn_back) {
                if (id == R.id.topbar_btn_back)
                    FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "EventPage_Click_Leave");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeSafely();
                    }
                });
            }
        }
    };

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeSafely();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * finish is posted to mainHandler so it runs on the main thread even when called from bridge
	 * methods.
	 */
	private void closeSafely() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				WebViewActivity.this.finish();
			}
		});
	}

	@Override
	protected void onAfterCreate() {
		initTitleBar();
		initViews();
		mainHandler = new Handler(getMainLooper());

		// share
		shareHelper = new RewardToast(this, 4);

		IntentFilter filter = new IntentFilter();
		filter.addAction(AppConstants.BroadcastActions.opNotifyBoxAction);
        registerReceiver(shareReceiver, filter);

		activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				this::onPurchaseResult);
	}

	@Override
	protected void onCleanup() {
		// The unregister and destroy run only when initViews found the WebView; no WebView call
		// may follow destroy.
		if (webView != null) {
            unregisterReceiver(shareReceiver);

			webView.destroy();
		}
	}

	@Override
	protected void onResumed() {
		NotificationQueue.setPendingId(getLocalClassName());
	}
}
