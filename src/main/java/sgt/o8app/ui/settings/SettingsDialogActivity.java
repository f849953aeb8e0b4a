/*
 * Shows the lobby settings screen as a dialog-style activity in which each button opens another
 * screen, an outside page or a logout confirmation. One click listener serves all the buttons and
 * picks the action by view id. Touching the background, pressing back, or getting a
 * connection-closed or connection-error broadcast all close the screen with the same exit
 * animation pair. onStarted binds the views and registers a receiver that keeps the announcement
 * icon current, and onStopped unregisters it, with receiverRegistered keeping the two calls in
 * step. Logout goes through a confirmation screen started with request code 0, whose answer
 * onActivityResult handles.
 */
package sgt.o8app.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.ClickGuard;

import com.sgt.apk.R;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.ConfigSource;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.common.CommonSwipeBox;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import app.debug.ErrorMessages;
import listener.ClickListenerAdapter;

public class SettingsDialogActivity extends MainActivityBase implements OnTouchListener {

	/**
	 * Root layout of the dialog; initViews makes this class its touch listener so that touching
	 * outside the buttons closes the screen.
	 */
	private ConstraintLayout background = null;

	private Button backButton = null;// 回遊戲大廳
	private Button facebookButton = null;// FaceBook粉絲團
	private Button lineButton = null;// Line@
	private Button announcementButton = null;// 公告事項
	private Button chatOptionButton = null;// 大廳功能設定
	private Button cleanButton = null;// 版本檢查與除錯
	private Button questionButton = null;// Q & A
	private Button tipsButton = null;// 玩家密技
	private Button specialGameButton = null;// 加開活動
	private Button aboutButton = null;// 關於
	private Button gameVersionButton = null;// GameVersion
	private Button logoutButton = null;// logout
	private ImageView announcementIcon = null;// 公告圖示

	/**
	 * True from registration in onStarted until unregistration in onStopped, so a repeated start
	 * does not register newsReceiver twice and a stop never unregisters a receiver that is not
	 * registered, which Android rejects with an exception.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Attached to every button in initViews; a view whose id matches no case is ignored.
	 */
	private OnClickListener clickListener = new ClickListenerAdapter() {
		@Override
		public void onViewClick(View v) {

			// Drops a click that ClickGuard reports as too close to the last one, so a double tap
			// cannot open two screens.
			if (ClickGuard.isFastClick())
				return;

			switch (v.getId()) {

				case R.id.fragment_settings_btn_facebook:
					// The app's own link scheme is tried first; when no installed app handles it,
					// startActivity throws and the catch opens the web page instead, usually in a
					// browser.
					try {

						Uri uri = Uri.parse("fb://page/100000000000000");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception e) {
						Uri uri = Uri.parse("https://zh-tw.facebook.com/examplepage/");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
					break;
				case R.id.fragment_settings_btn_line:
					// Same two-step pattern as the button above: app link first, web page if
					// launching it throws.
					try {

						Uri uri = Uri.parse("line://ti/p/@exampleid");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception e) {
						Uri uri = Uri.parse("https://page.line.me/?accountId=exampleid");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
					break;
				// --- Chatting Option ------------------------------------------------
				case R.id.fragment_settings_ll_chat_option:// 訊息弹放設定
					FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "settings_option", "lobby");
					Intent intent = new Intent(SettingsDialogActivity.this, OptionActivity.class);
					SettingsDialogActivity.this.startActivity(intent);
					// Passing 0 for both animations makes the sub-screen appear with no
					// transition; the other sub-screens below do the same.
					overridePendingTransition(0, 0);
					break;
				// --- Version Clean Option ------------------------------------------------
				case R.id.fragment_settings_ll_clean:// 版本檢查與除錯
					Intent intent_version_clean = new Intent(SettingsDialogActivity.this, GameVersionCheckActivity.class);
					SettingsDialogActivity.this.startActivity(intent_version_clean);
					overridePendingTransition(0, 0);
					break;
				// --- 常見Q&A ------------------------------------------------
				case R.id.fragment_settings_ll_question:// 常見Q&A
					SettingsDialogActivity.this.showToastNow("main_qna_page");
					// The second argument is passed to ConfigSource.getString along with the key,
					// as a fallback address for the Q&A page.
					String url_qa = ConfigSource.getString("static_url_qa_android","https://static.example/mobile/Views/CSCenter/GP/contact.html");

					// The parameters built by ClickGuard are appended straight after the base
					// address, so that address must be able to take them as a plain suffix.
					String QAUrl = url_qa + ClickGuard.buildUrlParams(1);
					Intent intent_qa = new Intent(SettingsDialogActivity.this, WebViewActivity.class);
					// WebViewActivity receives the page to show through the title and url extras;
					// the tips and special-game cases fill in the same two keys.
					intent_qa.putExtra("title", getString(R.string.settings_btn_question));
					intent_qa.putExtra("url", QAUrl);
					SettingsDialogActivity.this.startActivity(intent_qa);
					overridePendingTransition(0, 0);
					break;
				// --- 玩家密技 ------------------------------------------------
				case R.id.fragment_settings_ll_tips:// 玩家密技
					SettingsDialogActivity.this.showToastNow("main_game_guide_page");
					String raidersUrl;
					raidersUrl = ConfigSource.getString("static_url_raiders","https://static.example/mobile/Views/raiders/AP/raiders.html");
					Intent intent_raiders = new Intent(SettingsDialogActivity.this, WebViewActivity.class);
					intent_raiders.putExtra("title", getString(R.string.settings_btn_tips));
					intent_raiders.putExtra("url", raidersUrl);
					SettingsDialogActivity.this.startActivity(intent_raiders);
					overridePendingTransition(0, 0);
					break;
				// --- 加開活動 ------------------------------------------------
				case R.id.fragment_settings_ll_special_game:// 加開活動
					SettingsDialogActivity.this.showToastNow("main_bf_page");
					// Unlike the Q&A and tips pages, this address is fixed in code and not read
					// from ConfigSource.
					String specialGameUrl = "https://static.example/Event/AT/2023/BFPage/";
					Intent intent_special = new Intent(SettingsDialogActivity.this, WebViewActivity.class);
					intent_special.putExtra("title", getString(R.string.settings_btn_special_game));
					intent_special.putExtra("url", specialGameUrl);
					SettingsDialogActivity.this.startActivity(intent_special);
					overridePendingTransition(0, 0);
					break;


				// --- 返回遊戲大廳 -----------------------------------------------------
				case R.id.fragment_settings_btn_back:
					// The close animation pair is applied right after finish; every closing path
					// in this class uses the same pair.
					SettingsDialogActivity.this.finish();
					overridePendingTransition(R.anim.settings_fin_anim, R.anim.settings_fout_anim);
					break;
				// --- 玩家一般設定 -----------------------------------------------------
				case R.id.fragment_settings_ll_about:// 關於
					Intent intent_about = new Intent(SettingsDialogActivity.this, AboutActivity.class);
					SettingsDialogActivity.this.startActivity(intent_about);
					overridePendingTransition(0, 0);
					break;
				case R.id.fragment_settings_ll_my_treasure:// the member's items
					SettingsDialogActivity.this.startActivity(new Intent(SettingsDialogActivity.this, TreasureTitleActivity.class));
					overridePendingTransition(0, 0);
					break;
				case R.id.fragment_settings_ll_game_version:// game version

					Intent intent_version = new Intent(SettingsDialogActivity.this, GameVersionActivity.class);
					SettingsDialogActivity.this.startActivity(intent_version);
					overridePendingTransition(0, 0);
					break;
				// --- 公告事項 -----------------------------------------------------
				case R.id.fragment_settings_ll_announcement:
					// SINGLE_TOP with REORDER_TO_FRONT brings an existing main activity forward
					// instead of stacking a new one. The is_show_new_app_dialog extra is passed
					// for it to read, and this screen then closes.
					Intent intentNullAndRoot = new Intent(SettingsDialogActivity.this, NewMainActivity.class);
					intentNullAndRoot.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentNullAndRoot.putExtra("is_show_new_app_dialog", true);
					SettingsDialogActivity.this.startActivity(intentNullAndRoot);
					SettingsDialogActivity.this.finish();
					overridePendingTransition(R.anim.settings_fin_anim, R.anim.settings_fout_anim);
					break;
				// The kick-out record with code 05 is written as soon as the button is pressed,
				// before the user confirms, so it is logged even when the logout is cancelled.
				case R.id.fragment_settings_ll_logout:// 登出

					// 增加ErrorMessage紀錄
					ErrorMessages.logKickOut("05", "\u624b\u52d5\u767b\u51fa");

					// The confirmation screen's first button gets the logout label, a red
					// background and a white text color, and its cancel button a black background.
					// Request code 0 is what onActivityResult matches.
					Intent intent_logout = new Intent(SettingsDialogActivity.this, CommonSwipeBox.class);
					intent_logout.putExtra("first_btn", getString(R.string.settings_logout));
					intent_logout.putExtra("first_btn_bg", R.drawable.common_selector_window_btn_red);
					intent_logout.putExtra("first_btn_color", R.color.c1_white_01);
					intent_logout.putExtra("cancel_btn_bg", R.drawable.common_selector_window_btn_black);
					SettingsDialogActivity.this.startActivityForResult(intent_logout, 0);
					break;

			}
		}
	};

	/**
	 * Every id here must exist in the layout with the matching widget type, or the cast or the
	 * setOnClickListener call fails. The treasure row gets the listener but is not kept in a
	 * field.
	 */
	private void initViews() {

		backButton = (Button) findViewById(R.id.fragment_settings_btn_back);

		facebookButton = (Button) findViewById(R.id.fragment_settings_btn_facebook);
		lineButton = (Button) findViewById(R.id.fragment_settings_btn_line);

		announcementButton = (Button) findViewById(R.id.fragment_settings_ll_announcement);
		announcementIcon = (ImageView) findViewById(R.id.fragment_settings_iv_announcement);

		chatOptionButton = (Button) findViewById(R.id.fragment_settings_ll_chat_option);
		cleanButton = (Button) findViewById(R.id.fragment_settings_ll_clean);
		questionButton = (Button) findViewById(R.id.fragment_settings_ll_question);
		tipsButton = (Button) findViewById(R.id.fragment_settings_ll_tips);
		specialGameButton = (Button) findViewById(R.id.fragment_settings_ll_special_game);
		aboutButton = (Button) findViewById(R.id.fragment_settings_ll_about);
		gameVersionButton = (Button) findViewById(R.id.fragment_settings_ll_game_version);
		logoutButton = (Button) findViewById(R.id.fragment_settings_ll_logout);

		background = (ConstraintLayout) findViewById(R.id.fragment_settings_rl_background);

		backButton.setOnClickListener(clickListener);
		facebookButton.setOnClickListener(clickListener);
		lineButton.setOnClickListener(clickListener);
		announcementButton.setOnClickListener(clickListener);
		chatOptionButton.setOnClickListener(clickListener);
		cleanButton.setOnClickListener(clickListener);
		questionButton.setOnClickListener(clickListener);
		tipsButton.setOnClickListener(clickListener);
		specialGameButton.setOnClickListener(clickListener);
		aboutButton.setOnClickListener(clickListener);
		gameVersionButton.setOnClickListener(clickListener);
		findViewById(R.id.fragment_settings_ll_my_treasure).setOnClickListener(clickListener);
		logoutButton.setOnClickListener(clickListener);

		background.setOnTouchListener(this);

		// The icon is hidden only when there is no news and the user is logged in, so a logged-out
		// user always sees it. newsReceiver applies the same rule, and the two copies must stay
		// alike.
		boolean is_has_news = ModelHelper.getBoolean(GlobalModel.GameFields.hasNews);
		boolean is_login = ModelHelper.isLoggedIn();
		if (!is_has_news && is_login) {
			announcementIcon.setVisibility(View.GONE);
		} else {
			announcementIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles only request code 0, the logout confirmation. RESULT_OK logs the event, starts
	 * PreloadActivity with is_need_logout set and closes this screen. RESULT_CANCELED only logs,
	 * and any other result does nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int requestResult, Intent intent) {

		super.onActivityResult(requestCode, requestResult, intent);
		if (requestCode == 0) {
			if (requestResult == RESULT_OK) {
				FirebaseAnalyticsHelper.logEventSimple(this.getPageTag(), "Lobby_Option_Click_LoginOut");// 登出

				Intent logoutIntent = new Intent(this, PreloadActivity.class);
				logoutIntent.putExtra("is_need_logout", true);
				this.startActivity(logoutIntent);
				this.finish();
			} else if (requestResult == RESULT_CANCELED) {
				FirebaseAnalyticsHelper.logEventSimple(this.getPageTag(), "event_label_logout_cancel");// 取消登出
			}
		}
	}

	/**
	 * The back key closes the screen with the exit animation and returns false without calling
	 * super. Every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			/** 開始設定關閉畫面動畫 **/
			this.finish();
			overridePendingTransition(R.anim.settings_fin_anim, R.anim.settings_fout_anim);
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Any touch event on the background, starting with the first down event, closes the screen.
	 * Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		/** 開始設定關閉畫面動畫 **/
		this.finish();
		overridePendingTransition(R.anim.settings_fin_anim, R.anim.settings_fout_anim);

		return false;
	}

	/**
	 * Receives only the three actions registered in onStarted. A news update redraws the
	 * announcement icon, and a closed or failed connection closes the screen.
	 */
	private BroadcastReceiver newsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(AppConstants.BroadcastActions.updateNewsHintAction)) {

				boolean is_has_news = ModelHelper.getBoolean(GlobalModel.GameFields.hasNews);
				boolean is_login = ModelHelper.isLoggedIn();
				if (!is_has_news && is_login) {
					announcementIcon.setVisibility(View.GONE);
				} else {
					announcementIcon.setVisibility(View.VISIBLE);
				}

			} else if (action.equals(AppConstants.BroadcastActions.connectionClosedAction)
						|| action.equals(AppConstants.BroadcastActions.connectionErrorAction)) {
				SettingsDialogActivity.this.finish();
				overridePendingTransition(R.anim.settings_fin_anim, R.anim.settings_fout_anim);
			}

		};
	};

	/**
	 * The fully qualified class name, used as the page tag on the analytics events in
	 * onActivityResult.
	 */
	@Override
	protected String getPageTag() {
		return this.getClass().getName();
	}

	@Override
	protected void onStarted() {

		// initViews runs on every start, so the views are found again, the listeners re-attached
		// and the icon refreshed for changes made while the screen was stopped.
		initViews();

		if (!this.receiverRegistered) {
			IntentFilter receiverFilter = new IntentFilter();
			receiverFilter.addAction(AppConstants.BroadcastActions.updateNewsHintAction);
			receiverFilter.addAction(AppConstants.BroadcastActions.connectionClosedAction);
			receiverFilter.addAction(AppConstants.BroadcastActions.connectionErrorAction);
			registerReceiver(newsReceiver, receiverFilter);
			this.receiverRegistered = true;
		}
	}

	@Override
	protected void onStopped() {
		// The flag is cleared first so that this block runs once per registration.
		if (this.receiverRegistered) {
			this.receiverRegistered = false;
			unregisterReceiver(newsReceiver);
		}
	}

	@Override
	protected int getLayoutId() {

		return R.layout.dialog_fragment_settings;
	}

	@Override
	protected void onResumed() {
		// setting page 標記
		showToastNow("main_lobby_option_page");
	}
}
