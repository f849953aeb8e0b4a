/*
 * Imports the phone's contacts as friends. On submit with SourcePage 0 it gets READ_CONTACTS
 * (asked at runtime on API 23 and up) and reads each phone row into contactList as a name and a
 * digits-only number, capped so that friends plus imports stay under 999. It then sends them with
 * ImportFriendListRequest. When the server replies with code 0, it fetches the friend list, stores
 * it in FriendManager on an AsyncTask, marks the button done and shows the server's message.
 * dialogType records which dialog is open, so the shared ButtonListener knows whether to resume
 * the permission request, open the permission settings (request code 1) or just close.
 */
package sgt.o8app.ui.settings;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseDialogActivity;
import app.util.Logger;

import com.sgt.apk.R;


import java.util.ArrayList;
import java.util.List;

import com.facebook.CallbackManager;
import protocol.FriendListModel;
import sgt.o8app.main.FriendManager;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CommonDialog.ButtonListener;
import sgt.o8app.ui.common.CommonDialog.ButtonMode;
import sgt.o8app.ui.common.CommonDialog.Style;
import sgt.o8app.ui.common.CustomButton;
import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.request.GetFriendListRequest;
import sgt.utils.website.request.ImportFriendListRequest;

/**
 * 匯入通訊錄好友
 */
public class SynchronousActivity extends BaseDialogActivity {

	/**
	 * SHOW_RATIONALE and ALWAYS_DENIED dialogs have cancel and authorize buttons; MESSAGE has one
	 * confirm button.
	 */
	public enum DialogType {
		SHOW_RATIONALE,
		ALWAYS_DENIED,
		MESSAGE
	}

	// ================================================
	// Private Fields
	// ================================================
	private TextView hintText;
	private CustomButton submitButton;
	private ImageView facebookIcon;

	/**
	 * Read from the SourcePage extra, 1 when missing. Only 0 runs the contact import; any other
	 * value goes to startImport.
	 */
	private int sourcePage;
	/**
	 * Set by importContacts when the cap cuts the import short. uploadContacts or rosterCallback
	 * reads it and resets it, so the limit notice is shown once per import.
	 */
	private boolean friendLimitExceeded = false;

	/**
	 * The executor AndPermission handed to the rationale callback; the rationale dialog's buttons
	 * either execute it or cancel it.
	 */
	private RequestExecutor permissionRequest = null;

	private DialogType dialogType = DialogType.SHOW_RATIONALE;

	/**
	 * Rows read by importContacts, sent as the import request's parameter.
	 */
	private List<FriendListModel.FriendEntry> contactList = new ArrayList<FriendListModel.FriendEntry>();

	/**
	 * Every activity result is forwarded to it in onActivityResult.
	 */
	CallbackManager permissionHelper = CallbackManager.Factory.create();

	/**
	 * 確認鈕點擊監聽
	 */
	private OnClickListener submitClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Shared by the toolbar back button (through setupToolbar) and the submit button, so
			// the handler branches on the view id.
			int viewID = v.getId();
			if (viewID == R.id.common_dialog_fragment_topbar_btn_back) {
				finish();
				overridePendingTransition(0,0);
			} else if (viewID == R.id.synchronous_btn_sumbit) {

				// Cleared before each attempt so that a second submit never re-sends rows from an
				// earlier read.
				contactList.clear();
				if (sourcePage == 0) {
					requestContactPermission();
				} else {
					showProgress(getString(R.string.progress_message_loading));
					startImport();
				}

			}
		}
	};

	/**
	 * Dialog按鈕回呼
	 */
	private ButtonListener dialogListener = new ButtonListener() {

		@Override
		public void onSingleClick() {
			dismissDialog();
		}

		// The dialog closes first. For a rationale, the held request continues to the system
		// prompt; for a permanent denial, the app's permission settings open with request code 1,
		// which onActivityResult checks again.
		@Override
		public void onRightClick() {
			dismissDialog();

			switch(dialogType){
			case SHOW_RATIONALE:
				permissionRequest.execute();
				break;
			case ALWAYS_DENIED:
				AndPermission.with(SynchronousActivity.this).runtime().setting().start(1);
				break;
			}
		}

		@Override
		public void onLeftClick() {
			// Only a rationale dialog has a pending request to cancel; in the other modes the
			// dialog just closes.
			dismissDialog();

			switch(dialogType){
			case SHOW_RATIONALE:
				permissionRequest.cancel();
				break;
			}
		}
	};

	/**
	 * 授權時的callback方法
	 */
	private Action<List<String>> permissionGrantedCallback = new Action<List<String>>() {
		@Override
		public void onAction(List<String> permissions) {
			// Contacts are read and the upload is started on this thread, behind the progress
			// indicator.
			showProgress(getString(R.string.progress_message_loading));
			importContacts();
		}
	};

	/**
	 * 授權被拒絕時的callback方法
	 */
	private Action<List<String>> permissionDeniedCallback = new Action<List<String>>() {
		@Override
		public void onAction(List<String> permissions) {

			// When AndPermission.hasAlwaysDeniedPermission returns false the denial ends with no dialog, and the submit button stays
			// usable.
			if (AndPermission.hasAlwaysDeniedPermission(SynchronousActivity.this, permissions)) {
				showDialog(getString(R.string.permission_dialog_contact),
						DialogType.ALWAYS_DENIED);
			}
		}
	};

	// ================================================
	// Override Methods
	// ================================================
	@Override
	protected int getLayoutId() {
		// 一般dialog版型
		return R.layout.activity_synchronous;
	}

	@Override
	protected String getPageTag() {
		return getClass().getName();
	}

	@Override
	protected void onAfterCreate() {
		// 根據intent取得sourcePage
		sourcePage = getIntent().getIntExtra("SourcePage", 1);

		setupToolbar();
		initViews();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-applies the toolbar title and back listener and re-binds the hint and submit button
		// after a configuration change.
		setupToolbar();
		initViews();
	}

	@Override
	public void onActivityResult(int requestCode, int requestResult, Intent intent) {
		super.onActivityResult(requestCode, requestResult, intent);

		// While isServiceUnavailable is true, neither the callback manager nor the settings result
		// is processed.
		if (this.isServiceUnavailable()) {
			return;
		}

		permissionHelper.onActivityResult(requestCode, requestResult, intent);

		// Return from the permission settings: the permission is checked again, and the import
		// runs if it is now held; otherwise the denial dialog appears again.
		if (requestCode == 1) {
			if (AndPermission.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
				showProgress(getString(R.string.progress_message_loading));
				importContacts();
			} else {
				showDialog(getString(R.string.permission_dialog_contact),
						DialogType.ALWAYS_DENIED);
			}
		}
	}

	@Override
	protected void onResumed() {

		showMessage("main_im_setting_friend_page");
	}

	/**
	 * 將UI進行初始化設定
	 */
	private void initViews() {

		hintText = (TextView) findViewById(R.id.synchronous_tv_hint);
		submitButton = (CustomButton) findViewById(R.id.synchronous_btn_sumbit);
		facebookIcon = (ImageView) findViewById(R.id.synchronous_iv_fb);


		// setup contents
		hintText.setText(R.string.synchronous_hintContact);

		submitButton.setOnClickListener(this.submitClickListener);

	}


	/**
	 * 檢查通訊錄權限，
	 * 如果已經授權則執行匯入，否則彈出提示視窗
	 */
	private void requestContactPermission() {

		// Below API 23, permissions are granted at install time, so contacts are read directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			AndPermission.with(this)
			.runtime()
			.permission(Manifest.permission.READ_CONTACTS)
			.rationale(new Rationale<List<String>>() {

				@Override
				public void showRationale(Context context, List<String> permissions, RequestExecutor executor) {
					// The executor is kept so that the rationale dialog's buttons can continue or
					// cancel this request.
					permissionRequest = executor;
					showDialog(getString(R.string.permission_dialog_contact),
							DialogType.SHOW_RATIONALE);
				}
			})
			.onGranted(permissionGrantedCallback)
			.onDenied(permissionDeniedCallback)
			.start();

		} else {
			showProgress(getString(R.string.progress_message_loading));
			importContacts();
		}

	}

	/**
	 * 根據不同模式彈出Dialog，並設定UI
	 * 
	 * @param message 訊息內容
	 * @param type 模式
	 */
	private void showDialog(String message, DialogType type) {
		// Stored before the dialog is shown, so dialogListener acts on the type of the dialog now
		// open; a newer dialog replaces it.
		dialogType = type;
		CommonDialog d = this.showCommonDialog(this, Style.SINGLE);
		d.setTitleHtml(message);

		switch(type){
		case MESSAGE:
			// MESSAGE gets a single confirm button, so its answer arrives in onSingleClick.
			d.setButtonMode(ButtonMode.SINGLE);
			d.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
			break;
		case ALWAYS_DENIED:
		case SHOW_RATIONALE:
			d.setButtonMode(ButtonMode.OK_AND_CANCEL);
			d.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
			d.setRightButtonIcon(R.drawable.common_dialog_text_authorized, R.drawable.common_btn_yell);
			break;
		}

		d.setListener(dialogListener);
		d.show();
	}


	/**
	 * 開始將暫存的通訊錄送給server
	 */
	private void uploadContacts() {

		// An empty list means there were no phone rows, or the friend list was already at 999.
		// With the flag set, the limit message is shown (for example, 999 friends and 5 contacts);
		// otherwise the generic error is shown.
		if (contactList.size() > 0) {
			final ImportFriendListRequest wapi = new ImportFriendListRequest(rosterCallback);
			wapi.setParameter(contactList);
			wapi.send();

		} else {
			dismissProgress();
			if (friendLimitExceeded) {
				friendLimitExceeded = false;
				showDialog(getString(R.string.synchronous_exceed_friend_list),
						DialogType.MESSAGE);
			} else {
				showDialog(getString(R.string.synchronous_error),
						DialogType.MESSAGE);
			}
		}


	}

	/**
	 * 匯入完成後，標記目前已匯入完成
	 */
	private void markImportDone(){

		// The button is made unclickable and restyled as finished, so the import cannot be
		// repeated from this screen.
		submitButton.setClickable(false);
		submitButton.setText(R.string.synchronous_finish);
		submitButton.setTextColor(getResources().getColor(R.color.c5_gray_03));
		submitButton.setBackgroundResource(R.drawable.system_btn_none);

	}

	// ================================================
	// Private Methods
	// ================================================


	/**
	 * 設定Toolbar
	 */
	private void setupToolbar(){
		setTitleResId(R.string.settings_friendOption);
		setBackClickListener(submitClickListener);
	}

	/**
	 * Built in rosterCallback.onSuccess and shown by FriendListUploadTask.onPostExecute once the
	 * refreshed list is stored.
	 */
	private String resultMessage = null;

	private ImportFriendListRequest.ImportFriendListCallback rosterCallback = new ImportFriendListRequest.ImportFriendListCallback() {

		@Override
		public void onError(String error) {

			Logger.error("receive roster import response Error:\n" + error);
			// Errors starting with java.net., such as an UnknownHostException text, are replaced
			// by the network-unavailable string; any other error text is shown as it is.
			String message = error.startsWith("java.net.") ? getString(R.string.network_unavailiable) : error;
			dismissProgress();

			showDialog(message, DialogType.MESSAGE);

		}

		@Override
		public void onSuccess(int MessageCode, String message) {

			// On code 0 the progress stays visible while the friend list is fetched with parameter
			// 1. It is dismissed by the upload task or by friendListCallback.onError.
			if (MessageCode == 0) { //成功取得結果

				GetFriendListRequest plwapi = new GetFriendListRequest(friendListCallback);
				plwapi.setParameter(1);
				plwapi.send();

				if (friendLimitExceeded) {
					friendLimitExceeded = false;
					// The limit notice is appended on a new line below the server's message, and
					// the flag is reset.
					resultMessage = message + "\n" + getString(R.string.synchronous_exceed_friend_list);
				} else {
					resultMessage = message;
				}

			} else {
				dismissProgress();
				showDialog(message, DialogType.MESSAGE);
			}

		}
	};

	/**
	 * 從server取得最新的好友清單並更新到手機
	 */
	private GetFriendListRequest.FriendListListener friendListCallback = new GetFriendListRequest.FriendListListener() {

		@Override
		public void onError(String error) {
			Logger.error("receive friend list error:\n" + error);
			dismissProgress();
			showDialog(getString(R.string.network_error_402_get_friend_list_fail),
					DialogType.MESSAGE);
		}

		@Override
		public void onResult(List<ContactInfo> friendList) {
			// 將取得的好友清單存至手機
			new FriendListUploadTask().execute(friendList);
		}

		@Override
		public void onRawResponse(String message) {
		}
	};


	/**
	 * 好友清單更新的Async
	 */
	private class FriendListUploadTask extends AsyncTask<List<ContactInfo>, Void, Void> {

		@Override
		protected Void doInBackground(List<ContactInfo>... params) {

			List<ContactInfo> friendList = params[0];
			// A null list leaves FriendManager unchanged, but onPostExecute still marks the import
			// done and shows the message.
			if(friendList != null){
				// Clearing first makes the server's list replace the stored one instead of being
				// merged into it.
				FriendManager.clear();
				FriendManager.setFriends(friendList);

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, so the button and the dialog can be touched
			// here.
			markImportDone();
			dismissProgress();

			showDialog(resultMessage, DialogType.MESSAGE);
		}
	}

	private void startImport() {

	}

	/**
	 * 取得手機內的聯絡人名稱和號碼
	 */
	private void importContacts() {
		// Each phone number is its own row in this table, so a contact with two numbers produces
		// two entries.
		Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
		String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;

		String[] projection = new String[] { DISPLAY_NAME, NUMBER };

		// 查詢匯入聯絡人
		Cursor cursor = getContentResolver().query(CONTENT_URI, projection, null, null, null);
		if (cursor.getCount() > 0) {

			// Reset at the start of each read, so only this import can set it.
			friendLimitExceeded = false;

			// 取得顯示名稱與電話號碼
			int indexDisplayName = cursor.getColumnIndex(DISPLAY_NAME);
			int indexPhoneNumber = cursor.getColumnIndex(NUMBER);

			List<ContactInfo> friendList = FriendManager.getFriendList();

			// The flag is set when the current list plus the contacts would pass 999. Example:
			// 990 friends and 20 contacts make 1010 > 999, so the flag is set.
			if (friendList.size() + cursor.getCount() > 999) { // 如果聯絡人達到限制上界
				friendLimitExceeded = true;
			}


			// The do-while runs only when the list is under 999, and then adds the first row before
			// the loop's limit check. In the 990 example it stops after 9 contacts, since 990 + 9 = 999.
			cursor.moveToFirst();
			if (friendList.size() < 999) do {
				FriendListModel.FriendEntry contact = new FriendListModel.FriendEntry();
				contact.type = 3;	// mobile
				// Every non-digit is stripped, so "12-34 (56)" becomes "123456".
				contact.phone = cursor.getString(indexPhoneNumber).replaceAll("\\D", ""); // 過濾非數字
				contact.name = cursor.getString(indexDisplayName);

				contactList.add(contact);

			} while (cursor.moveToNext()
					&& (contactList.size() < 999)
					&& (friendList.size() + contactList.size() < 999));
		}
		// The cursor is closed before uploadContacts runs, which happens even when no rows were
		// read, so the empty-list dialog is shown.
		cursor.close();

		uploadContacts();
	}
}
