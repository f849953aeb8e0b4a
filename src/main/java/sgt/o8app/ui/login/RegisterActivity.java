/*
 * Runs the SMS phone verification screen, used either as the first step of a new registration or
 * to bind a phone to an existing or guest account. The user picks a country, enters a number and
 * confirms it. The confirmation opens a progress dialog, and only once that dialog is shown is the
 * CheckPhoneCommand sent. A successful check locks the number, opens the code field and starts a
 * Handler-driven resend countdown. Entering the code and pressing Next sends AuthenticateRequest2.
 * After that, registration goes to ProfileActivity, while binding goes through BonusPointRequest
 * and then login, register or the profile page; a successful login or register opens
 * InitializeActivity, whose result leads to RosterImportActivity or to a reset and logout.
 */
package sgt.o8app.ui.login;

import android.content.ActivityNotFoundException;
import app.util.DeviceInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.util.Logger;

import com.facebook.login.LoginManager;
import com.more.laozi.MyApp;
import com.sgt.apk.R;

import df.BalanceResponse;
import protocol.LoginParams;
import protocol.SmsResponse;

import java.util.ArrayList;
import java.util.UUID;

import app.debug.Diagnostics;
import app.debug.ErrorMessages;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.AppsFlyerHelper;
import sgt.o8app.main.ConnectivityManager2;
import sgt.o8app.main.CountryCodes;
import sgt.o8app.receivers.NetworkConnectivityReceiver;
import sgt.o8app.ui.InitializeActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.OneLinkHelper;
import sgt.o8app.ui.common.QuestionnaireData;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.utils.website.command.CheckPhoneCommand;
import sgt.utils.website.command.DoLoginCommand;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.AuthenticateRequest2;
import sgt.utils.website.request.BonusPointRequest;
import sgt.utils.website.request.DoRegisterRequest;
import sgt.utils.website.request.LogoutRequest;

public class RegisterActivity extends BaseActivity
{
	private CustomButton chooseCountryButton = null;
	private CustomButton submitButton = null;
	private EditText countryCodeEdit = null;
	private EditText phoneNumberEdit = null;
	private EditText authCodeEdit = null;
	private TextView authCodeBackground = null;
	private ImageView clearPhoneButton = null;
	private ImageView clearCodeButton = null;
	private TextView privacyLinkView = null; // 隱私權政策超連結文字
	private RelativeLayout contactLayout = null; // 聯繫我們視圖物件
	private TextView contactView = null; // 聯繫我們文字

	/**
	 * Records which dialog was opened last, so the shared dialogListener knows what its buttons
	 * mean; showDialog sets it before showing anything.
	 */
	private DialogType dialogType = DialogType.EXIT_REGISTER;

	/**
	 * Filled only when the submit button is pressed, by parsing the text of countryCodeEdit, so it
	 * is 0 until the first submit.
	 */
	private int countryCode = 0; // 使用者目前國別碼
	/**
	 * Counts down one step per countdownTask run and is set back to 60 both when it reaches zero
	 * and after a successful verification.
	 */
	private int countdownSeconds = 60; // 重新發送簡訊倒數秒數
	/**
	 * Decremented once each time a countdown reaches zero; when it hits 0 the resend button is
	 * locked with the try-later text instead of being re-enabled.
	 */
	private int resendRemaining = 99; // 剩下重發次數
	private String phoneNumber = ""; // 使用者填寫的電話號碼
	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so it
	 * posts countdownTask to the main looper, where touching views is allowed.
	 */
	private Handler countdownHandler = new Handler();

	private boolean isRegister = false; // 是否為註冊流程
	private String account = null; // 使用者帳號
	private String password = null; // 使用者密碼
	private int sourceId = 1; // 註冊輸入渠道
	private boolean accountExisted = false;
	/**
	 * Once true, phoneTextWatcher stops managing the submit button, so countdownTask alone decides
	 * whether resending is possible.
	 */
	private boolean smsSent = false; // 是否已送簡訊倒數中
	/**
	 * countdownTask only shows the next number and re-posts itself while both this flag and
	 * smsSent are true.
	 */
	private boolean countdownRunning = false;
	private ArrayList<String> stringList = new ArrayList<>();
	/**
	 * A new random value is made for each creation of the activity; in the registration-style flow
	 * it is sent to the server in place of an account and is passed on to ProfileActivity.
	 */
	private String deviceUuid = null;
	/**
	 * Set after a successful DoRegisterRequest; onActivityResult reads it after InitializeActivity
	 * succeeds and then repeats the AppsFlyer registration log.
	 */
	private boolean appsFlyerPending = false;

	/**
	 * The intent extras are read before setupTopBar and initViews, because both setupTopBar and
	 * the later requests branch on isRegister, accountExisted and sourceId.
	 */
	@Override
	protected void onAfterCreate()
	{
		// 初始化UUID
		deviceUuid = UUID.randomUUID().toString();

		// 接收前頁傳遞過來的參數
		isRegister = getIntent().getBooleanExtra("is_register", false);
		sourceId = getIntent().getIntExtra("source_id", 1);
		account = getIntent().getStringExtra("account");
		password = getIntent().getStringExtra("password");
		accountExisted = getIntent().getBooleanExtra("account_existed", false);
		countdownRunning = false;

		setupTopBar();
		initViews();
	}

	@Override
	protected void onResumed()
	{
		super.onResumed();
		// When the helper holds a link matched as "questionnaire", the screen logs an AppsFlyer
		// event, pre-fills the phone number and shows a welcome dialog on every resume until the
		// button resets the helper.
		if (OneLinkHelper.INSTANCE.matchesKeyName("questionnaire"))
		{
			final OneLinkHelper oneLinkHelper = OneLinkHelper.INSTANCE;
			AppsFlyerHelper.logEventParam(this, "marketing_phone_verify", "success", "yes");
			// setText fires phoneTextWatcher, so a number of two or more characters enables the
			// submit button at once.
			phoneNumberEdit.setText(oneLinkHelper.getKeyPart(QuestionnaireData.TEL.ordinal()));
			final CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
			// Each link part is HTML-escaped before being wrapped in tags, so text from the link
			// is shown as text rather than as markup; the Spanned result is turned back into a
			// plain string by the "" concatenation.
			dialog.setTitleHtml("" + Html.fromHtml(
					"<![CDATA[<p><br/><br/>"
							+ "<strong>" + TextUtils.htmlEncode(String.valueOf(oneLinkHelper.getKeyPart(QuestionnaireData.TITLE.ordinal()))) + "</strong></span><br/><br/>"
							+ "<small><small>" + TextUtils.htmlEncode(String.valueOf(oneLinkHelper.getKeyPart(QuestionnaireData.MSG1.ordinal()))) + "</small></small>"
							+ "<br/><small><small>" + TextUtils.htmlEncode(String.valueOf(oneLinkHelper.getKeyPart(QuestionnaireData.MSG2.ordinal()))) + "</small></small>"
							+ "</p>]]>"));
			dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
			dialog.setSingleButtonIcon(R.drawable.common_dialog_text_start, R.drawable.common_btn_yell);
			dialog.setListener(new CommonDialog.NoOpButtonListener() {
				@Override
				public void onSingleClick() {
					oneLinkHelper.reset();
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	@Override
	protected void onCleanup()
	{
		// Drops any pending countdown step, so the runnable does not update the submit button
		// after the activity is torn down.
		countdownHandler.removeCallbacks(countdownTask);
	}

	@Override
	protected String getPageTag()
	{
		return getClass().getName();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_register;
	}

	/**
	 * 初始化電話號碼認證輸入欄內的各項物件
	 */
	private void initViews()
	{
		// Both input fields share phoneTextWatcher, so a change in either one re-evaluates the
		// submit, clear and Next buttons together. The code field stays disabled until the server
		// confirms the SMS was sent.
		authCodeEdit = (EditText)findViewById(R.id.register_et_authenticateCode);
		authCodeEdit.setEnabled(false);
		authCodeEdit.addTextChangedListener(phoneTextWatcher);
		authCodeBackground = (TextView)findViewById(R.id.register_tv_authenticateCodeBg);
		phoneNumberEdit = (EditText)findViewById(R.id.register_et_phoneNumber);
		phoneNumberEdit.requestFocus();
		phoneNumberEdit.addTextChangedListener(phoneTextWatcher);
		countryCodeEdit = (EditText)findViewById(R.id.register_et_countryCode);
		clearPhoneButton = (ImageView)findViewById(R.id.register_iv_clearAndCheck);
		// Both clear icons start empty and have no listener; the watcher adds the icon and
		// listener only when its field has text.
		clearPhoneButton.setImageDrawable(null);
		clearCodeButton = (ImageView)findViewById(R.id.register_iv_clearCode);
		clearCodeButton.setImageDrawable(null);
		chooseCountryButton = (CustomButton)findViewById(R.id.register_btn_chooseCountry);
		chooseCountryButton.setOnClickListener(clickListener);
		submitButton = (CustomButton)findViewById(R.id.register_btn_submit);
		// The submit button stays disabled until the watcher sees at least two digits in the phone
		// field.
		submitButton.setEnabled(false);
		privacyLinkView = (TextView)findViewById(R.id.register_tv_privacy_link_privacy);
		privacyLinkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		privacyLinkView.getPaint().setAntiAlias(true);
		privacyLinkView.setOnClickListener(clickListener);
		contactLayout = (RelativeLayout)findViewById(R.id.register_rl_contact);
		contactLayout.setOnClickListener(clickListener);
		contactView = (TextView)findViewById(R.id.register_tv_contact);
		contactView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		contactView.getPaint().setAntiAlias(true);
	}

	/**
	 *  發送簡訊前, 顯示確認對話視窗
	 */
	private void showConfirmDialog()
	{
        // For example, countryCode 886 and the digits 912345678 give "+886912345678", which goes
        // on its own line below the header text.
        String phone = "+" + countryCode + phoneNumberEdit.getText().toString();

        String header = getString(R.string.dialog_message_sendSMSToPhone);
        String msg = header + "\n" + "" + phone;
		// A CONFIRM dialog has two buttons; only its right button goes on to send the SMS request,
		// through dialogListener.onRightClick.
		showDialog(getString(R.string.dialog_message_certainPhoneNumber), msg, DialogType.CONFIRM);
	}

	/**
	 *  事件監聽器
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// One listener serves the clear icons, country button, submit, top-bar back and next,
			// the contact row and the privacy link, told apart by view id.
			switch (v.getId())
			{
			case R.id.register_iv_clearAndCheck:
				phoneNumberEdit.setText("");
				break;
			case R.id.register_iv_clearCode:
				authCodeEdit.setText("");
				break;
			case R.id.register_btn_chooseCountry:
				// When the list is not loaded yet, a fetch is started and a single-button notice
				// is shown; the user has to press the button again once the data arrives.
				if (CountryCodes.isLoaded())
				{
					Intent intent = new Intent(RegisterActivity.this, CountrySelectActivity.class);
					intent.putExtra("CountryList", CountryCodes.getCodes());
					startActivityForResult(intent, 0);
				}
				else
				{
					CountryCodes.fetch();
					// The ALREADY_REGISTERED type is used here only to get a single-button dialog
					// whose button just closes it.
					showDialog(getString(R.string.bank_top_up_get_data_fail), null, DialogType.ALREADY_REGISTERED);
				}
				break;
			case R.id.register_btn_submit:
				// The first character of the code field is dropped before parsing, so "+886"
				// becomes 886; onActivityResult always writes the field with a leading "+".
				countryCode = Integer.parseInt(countryCodeEdit.getText().toString().substring(1));
				phoneNumber = phoneNumberEdit.getText().toString();
				// The same case also handles resending, because countdownTask re-attaches
				// clickListener to this button after the countdown expires.
				showConfirmDialog();
					if (isRegister) FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "Register_Click_SendSMS"); else FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "BindMobile_Click_SendSMS");
				break;
			case R.id.topbar_btn_back:
				// This condition picks the registration-style flow, either an explicit
				// registration or a sourceId of 2 without an existing account. Every other case is
				// treated as phone binding.
				if(isRegister || (!accountExisted && sourceId == 2))
				{
					showDialog(getString(R.string.dialog_message_exitRegister), null, DialogType.EXIT_REGISTER);
				} else
				{
					FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_verify_page_return_click");
					showDialog(getString(R.string.dialog_message_exitBindPhone), null, DialogType.EXIT_BIND_PHONE);
				}
				break;
			case R.id.topbar_btn_next:
				// 認證碼認證
				if (!isRegister) {
					FirebaseAnalyticsHelper.logEventWithValue(getPageTag(), "phone_number_verification_method", "after_binding");
					FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_verify_next_click");
				}
				showProgress(getString(R.string.progress_message_connecting));
				// The progress indicator stays up until authenticateCallback dismisses it, or, on
				// the binding path, until a later login or register callback does.
				final AuthenticateRequest2 authRequest = new AuthenticateRequest2(authenticateCallback);
				if(isRegister || (!accountExisted && sourceId == 2))
				{
					// In the registration-style flow there is no account yet, so deviceUuid is
					// sent in both the account slot and the final slot; binding sends the account
					// and null.
					authRequest.setParameter(authCodeEdit.getText().toString(), deviceUuid, sourceId, deviceUuid);
				} else
				{
					authRequest.setParameter(authCodeEdit.getText().toString(),account, sourceId, null);
				}
				authRequest.send();
				break;
			case R.id.register_rl_contact:
				// ACTION_DIAL only opens the dialer with the number filled in. When no app can
				// handle it, a short toast is shown instead of crashing.
				try	// 開啟預設電話撥號程式
				{
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(getString(R.string.cs_telephone)));
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(RegisterActivity.this, getString(R.string.contact_fail), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.register_tv_privacy_link_privacy:
				// Opens the privacy policy in the in-app WebViewActivity, with the title and
				// address passed as extras.
				Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
				intent.putExtra("title", getString(R.string.register_privacy_policy_link));
				intent.putExtra("url", "https://static.portal.example/mobile/Views/CSCenter/GP/userRule.html");
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 *  輸入電話號碼與認證碼字串長度變化觸發與進入下頁
	 */
	private TextWatcher phoneTextWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// The submit button is managed here only before the SMS is sent; after that, the
			// countdown owns it, so typing cannot re-enable it early.
			if (!smsSent)
			{
				submitButton.setEnabled(false);
				submitButton.setOnClickListener(null);

				// One character shows the clear icon; two or more also enable submit. An empty
				// field hides the icon and removes its listener.
				if (phoneNumberEdit.getText().toString().length() > 0)
				{
					clearPhoneButton.setImageResource(R.drawable.chat_image_store_btn_cancel);
					clearPhoneButton.setOnClickListener(clickListener);
					if (phoneNumberEdit.getText().toString().length() >= 2)
					{
						submitButton.setEnabled(true);
						submitButton.setOnClickListener(clickListener);
					}
				}
				else
				{
					clearPhoneButton.setImageDrawable(null);
					clearPhoneButton.setOnClickListener(null);
				}
			}

			// Next is detached first and re-attached only when the code is long enough, so a
			// shortened code cannot start verification.
			setNextClickListener(null);
			if (authCodeEdit.getText().toString().length() > 0)
			{
				clearCodeButton.setOnClickListener(clickListener);
				// For example, typing "123" keeps Next disabled, and a fourth digit enables it and
				// attaches clickListener.
				if (authCodeEdit.getText().toString().length() >= 4)
				{
					setNextEnabled(true);
					setNextClickListener(clickListener);
				}
				else
					setNextEnabled(false);
			}
			else
			{
				setNextEnabled(false);
				clearCodeButton.setOnClickListener(null);
			}
		}
	};

	/**
	 * Every dialog shown by showDialog uses this listener; each button first dismisses the dialog
	 * and then acts according to dialogType.
	 */
	private CommonDialog.ButtonListener dialogListener = new CommonDialog.ButtonListener()
	{
		@Override
		public void onSingleClick()
		{
			dismissDialog();
			// Only an ERROR dialog leaves the screen from its single button, returning to
			// PreloadActivity with a logout request. The other single-button types just close.
			if (dialogType == DialogType.ERROR) {
				Intent errorIntent = new Intent(RegisterActivity.this, PreloadActivity.class);
				errorIntent.putExtra("is_need_logout", true);
				startActivity(errorIntent);
				finish();
			}
		}

		@Override
		public void onLeftClick()
		{
			dismissDialog();

			switch (dialogType)
			{
				case EXIT_REGISTER:
					// Leaving registration also logs out of the Facebook login session and sends
					// the user back to PreloadActivity with a logout flag; leaving binding only
					// finishes this screen.
					LoginManager.getInstance().logOut();
					Intent intent = new Intent(RegisterActivity.this, PreloadActivity.class);
					intent.putExtra("is_need_logout", true);
					startActivity(intent);
					finish();
					break;
				case EXIT_BIND_PHONE:
					FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_verify_alert_btn1");
					finish();
					break;
				default:
					break;
			}
		}

		@Override
		public void onRightClick()
		{
			dismissDialog();

			switch(dialogType)
			{
				case CONFIRM:
				{
					// The SMS request is not sent here. It is sent from dialogShowListener once
					// this progress dialog is on screen.
					showProgressDialog(getString(R.string.progress_message_connecting), dialogShowListener);
				}
				break;
				case AUTHENTICATE_FAIL:
				case ALREADY_REGISTERED:
				case WRONG_NUMBER_FORMAT:
				case ERROR:
					break;
				case EXIT_REGISTER:
					break;
				case EXIT_BIND_PHONE:
					FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_verify_alert_btn2");
					break;
				default:
					break;
			}

		}

	};

	// 送出電話驗證要求
	private DialogInterface.OnShowListener dialogShowListener = new DialogInterface.OnShowListener()
	{
		@Override
		public void onShow(DialogInterface dialog)
		{
			// Runs when the progress dialog appears and sends the phone check with the country
			// code as text, using the same flow split and identity arguments as the verification
			// request.
			CheckPhoneCommand checkPhone = new CheckPhoneCommand(checkPhoneCallback);
			if(isRegister || (!accountExisted && sourceId == 2))
				checkPhone.setParameter(String.valueOf(countryCode), phoneNumber, deviceUuid, sourceId, deviceUuid, MyApp.getClientId());
			else
				checkPhone.setParameter(String.valueOf(countryCode), phoneNumber, account, sourceId, null, MyApp.getClientId());
			checkPhone.execute();
		}

	};

	/**
	 *  驗證電話號碼回傳
	 */
	private CheckPhoneCommand.CheckPhoneListener checkPhoneCallback = new CheckPhoneCommand.CheckPhoneListener()
	{
		@Override
		public void onResult(SmsResponse.SmsResult result)
		{
			// A result code of 0 means the SMS was sent; -2 shows an ERROR dialog, which sends the
			// user back to PreloadActivity, and any other code shows the server message in a
			// dialog that only closes.
			dismissProgress();

			int resultCode = result.resultCode;
			if (resultCode == 0)
			{
				FirebaseAnalyticsHelper.logEvent("發送簡訊", "Register_Sms");
				// The UI switches to the code step: the phone field and country button are locked,
				// and the submit button becomes a disabled countdown label.
				authCodeEdit.setEnabled(true);
				authCodeEdit.requestFocus();
				authCodeBackground.setBackgroundResource(R.drawable.system_input_box);
				phoneNumberEdit.setEnabled(false);
				clearPhoneButton.setImageResource(R.drawable.system_input_icon_leg);
				clearPhoneButton.setOnClickListener(null);
				clearCodeButton.setImageResource(R.drawable.chat_image_store_btn_cancel);
				clearCodeButton.setOnClickListener(clickListener);
				chooseCountryButton.setOnClickListener(null);
				submitButton.setTextColor(getResources().getColor(R.color.c1_white_01));
				submitButton.setText(getString(R.string.sms_countdown, countdownSeconds));
				submitButton.setBackgroundResource(R.drawable.common_selector_btn_orange);
				submitButton.setOnClickListener(null);
				submitButton.setClickable(false);
				smsSent = true;
				// With both flags set, posting countdownTask starts the chain that ticks once per
				// second.
				countdownRunning = true;
				// 更新倒數計時值
				countdownHandler.post(countdownTask);

				// A non-empty number returned by the server replaces the typed one; that value is
				// later passed to ProfileActivity.
				String getPhone = result.phoneNumber;
				if (getPhone != null && getPhone.length() > 0)
					phoneNumber = result.phoneNumber;

				// When the response carries a code, it is shown and written into the code field,
				// and the watcher then enables Next if the code is four or more characters long.
				String getAuCode = result.authCode;
				if (getAuCode != null && getAuCode.length() > 0)
				{
					Toast.makeText(RegisterActivity.this, result.authCode, Toast.LENGTH_LONG).show();
					authCodeEdit.setText(result.authCode);
				}
			}
			else if (resultCode == -2)
			{
				showDialog(result.message, null, DialogType.ERROR);
			}
			else
			{
				showDialog(result.message, null, DialogType.ALREADY_REGISTERED);
			}
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive phone check response Error:\n" + errorMessage);
			dismissProgress();

			// Messages starting with "java.net." come from networking exceptions. These, and any
			// error while no network is available, show the generic network text; other errors
			// show the raw message.
			if(errorMessage.startsWith("java.net.") || !NetworkConnectivityReceiver.isNetworkAvailable(RegisterActivity.this))
				showDialog(getString(R.string.network_unavailiable), null, DialogType.ERROR);
			else
				showDialog(errorMessage, null, DialogType.ERROR);
		}

	};
	
	/**
	 *  認證碼認證回傳
	 */
	private AuthenticateRequest2.AuthenticateListener authenticateCallback = new AuthenticateRequest2.AuthenticateListener()
	{

		@Override
		public void onResult(int resultCode, String errorMessage)
		{
			// On success, the countdown is stopped and reset before the screen moves on, so no
			// pending tick changes the button afterwards.
			if (resultCode == 0)
			{
				countdownSeconds = 60;
				countdownHandler.removeCallbacks(countdownTask);
				submitButton.setEnabled(false);

				AppsFlyerHelper.logEventParam(RegisterActivity.this, "marketing_phone_number_verification", "success", "yes");
				FirebaseAnalyticsHelper.logEventWithValue(getPageTag(), "phone_number_verification_success_method", isRegister ? "pre_binding" : "after_binding");

				if (isRegister)
				{
					FirebaseAnalyticsHelper.logEvent("驗證成功", "Register_Valid");
					if (isRegister) FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "Register_Click_NextAccountPassword"); else FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "BindMobile_Click_NextAccountPassword");
					Intent intent = new Intent(RegisterActivity.this, ProfileActivity.class);
					intent.putExtra("phone_number", phoneNumber);
					intent.putExtra("device_UUID", deviceUuid);
					intent.putExtra("is_register", true);
					startActivity(intent);
					finish();
					dismissProgress();
				}
				else
				{
					// Binding continues with a bonus point request. Both of its callbacks then
					// choose between login, register and the profile page, so the progress dialog
					// stays up meanwhile.
					BonusPointRequest bonusRequest = new BonusPointRequest(bonusPointCallback);
					// The same constant is subtracted from the stored event flags when this
					// request answers with code 301.
					bonusRequest.setParameter(131072L);
					bonusRequest.send();
				}
			}
			else
			{
				// The failure event name depends on the "comeFrom" extra: the values 0 to 4 each
				// have their own event, and a missing or other value uses the generic one.
				int comeFrom = getIntent().getIntExtra("comeFrom", -1);
				if (comeFrom == 0)
					FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_gamemenu_alert_btn3");
				else if (comeFrom == 1)
					FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_gameicon_alert_btn3");
				else if (comeFrom == 2)
					FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_bank_alert_btn3");
				else if (comeFrom == 3)
					FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_first_recharge_alert_btn3");
				else if (comeFrom == 4)
					FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_chessgameicon_alert_btn3");
				else
					FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_verify_alert_btn3");

				dismissProgress();
				// A failed code shows a single-button dialog that only closes, leaving the
				// countdown and the code field as they were so the user can retry.
				showDialog(getString(R.string.dialog_message_codeError), null, DialogType.AUTHENTICATE_FAIL);
			}
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive authenticate check response Error:\n" + errorMessage);
			dismissProgress();

			if(errorMessage.startsWith("java.net.") || !NetworkConnectivityReceiver.isNetworkAvailable(RegisterActivity.this))
				showDialog(getString(R.string.network_unavailiable), null, DialogType.ERROR);
			else
				showDialog(errorMessage, null, DialogType.ERROR);
		}
	};

	/**
	 *  真正註冊步驟，將資料送回後台
	 */
	private DoRegisterRequest.DoRegisterListener registerCallback = new DoRegisterRequest.DoRegisterListener()
	{
		@Override
		public void onResult(int registerResult, String errorMessage, String memberId, String salt, String sessionKey)
		{
			// A result of 1 means registered. The member id is stored both as an int, parsed from
			// the string, and as the string itself, and the phone is marked as bound.
			if (registerResult == 1)
			{
				ModelHelper.setInt(GlobalModel.MemberFields.SOURCE_ID, sourceId);
				ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, Integer.parseInt(memberId));
				ModelHelper.setString(GlobalModel.GameFields.SESSION_KEY, sessionKey);
				ModelHelper.setString(GlobalModel.MemberFields.MEMBER_ID, memberId);
				ModelHelper.setString(GlobalModel.ProfileKeys.SALT, salt);
				ModelHelper.setBoolean(GlobalModel.MemberFields.PHONE_BOUND, true);
				AppsFlyerHelper.logCompleteRegistration(RegisterActivity.this, sourceId, account);
				// InitializeActivity's result is handled in onActivityResult under request code
				// 999.
				appsFlyerPending = true;
				Intent intent = new Intent(RegisterActivity.this, InitializeActivity.class);
				intent.putExtra("IsWriteIntoAppsflyer", true);
				intent.putExtra("Source", sourceId);
				// The progress dialog is not dismissed here; onActivityResult dismisses it when
				// request 999 returns.
				startActivityForResult(intent, 999);
			}
			else
			{
				dismissProgress();
				showDialog(errorMessage, null, DialogType.ERROR);
			}
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive register response Error:\n" + errorMessage);
			// Networking exception messages are replaced by the localized network text before the
			// error dialog is shown.
			if(errorMessage.startsWith("java.net.")) {
				errorMessage = getString(R.string.network_unavailiable);
			}

			dismissProgress();
			showDialog(errorMessage, null, DialogType.ERROR);
		}

	};


	/**
	 *  以既有帳號登入回傳
	 */
	private DoLoginCommand.LoginListener registerCommandCallback = new DoLoginCommand.LoginListener()
	{
		@Override
		public void onLoginResult(LoginParams.LoginResult apiResult)
		{
			// Code 1 stores the session as registerCallback does, and also stores the account.
			// phoneBound counts as true for any non-zero value.
			if (apiResult.code == 1)
			{
				ModelHelper.setInt(GlobalModel.MemberFields.SOURCE_ID, sourceId);
				ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, Integer.parseInt(apiResult.memberId));
				ModelHelper.setString(GlobalModel.GameFields.SESSION_KEY, apiResult.sessionKey);
				ModelHelper.setString(GlobalModel.MemberFields.MEMBER_ID, apiResult.memberId);
				ModelHelper.setString(GlobalModel.ProfileKeys.SALT, apiResult.salt);
				ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, account);
				ModelHelper.setBoolean(GlobalModel.MemberFields.PHONE_BOUND, apiResult.phoneBound != 0);
				Intent intent = new Intent(RegisterActivity.this, InitializeActivity.class);
				startActivityForResult(intent, 999);
			}
			else if(apiResult.code == 39)
			{
				// Code 39 hands the same account and password to ForceChangePasswordActivity and
				// closes this screen without dismissing the progress indicator.
				Intent changeIntent = new Intent(RegisterActivity.this, ForceChangePasswordActivity.class);
				changeIntent.putExtra("account", account);
				changeIntent.putExtra("password", password);
				startActivity(changeIntent);
				finish();
			}
			else
			{
				dismissProgress();
				showDialog(apiResult.message, null, DialogType.ERROR);
			}
		}

		@Override
		public void onLoginSuccess() {}

		@Override
		public void onLoginResponse(String body) {}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive register response Error:\n" + errorMessage);
			if(errorMessage.startsWith("java.net.")) {
				errorMessage = getString(R.string.network_unavailiable);
			}

			dismissProgress();
			showDialog(errorMessage, null, DialogType.ERROR);
		}
	};

	/**
	 *  查詢活動紅利回傳，之後登入或註冊
	 */
	private BonusPointRequest.BonusPointListener bonusPointCallback = new BonusPointRequest.BonusPointListener()
	{
		@Override
		public void onSuccess(BalanceResponse.BalanceResult result)
		{
			int resultCode = result.code;

			// Code 301 clears one flag value from the stored event flags by subtraction; for
			// example, a stored 131077 becomes 5.
			if(resultCode == 301)
			{
				long eventFlags = ModelHelper.getLong(GlobalModel.MemberFields.EVENT_FLAGS);
				ModelHelper.setLong(GlobalModel.MemberFields.EVENT_FLAGS, eventFlags - 131072L);
			}

			// Existing accounts log in again or continue to the profile page; otherwise a new
			// account is registered with the account and password received in the intent.
			if (accountExisted)
			{
				String sessionKey = ModelHelper.getString(GlobalModel.GameFields.SESSION_KEY);
				// With no stored session key, login uses the account and password; with a key, it
				// uses the key instead.
				if (sessionKey.equals(""))
				{
					ConnectivityManager2.release();
					DoLoginCommand loginCmd = new DoLoginCommand(registerCommandCallback);
					loginCmd.setParameter(account, password, sourceId, MyApp.getClientId(),
							AppConstants.getLoginKey(), AppConstants.getSystemHostname(), FirebaseAnalyticsHelper.getInstanceId(),
							DeviceInfo.getInstance().getAppVersion(), MyApp.getClientId());
					loginCmd.doLogout(true);
					loginCmd.execute();
				}
				else if(ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT).contains("@guest"))
				{
					if (isRegister) FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "Register_Click_NextAccountPassword"); else FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "BindMobile_Click_NextAccountPassword");
					// Guest accounts, whose stored account contains "@guest", go to
					// ProfileActivity with is_register false instead of logging in again.
					Intent intent = new Intent(RegisterActivity.this, ProfileActivity.class);
					intent.putExtra("phone_number", phoneNumber);
					intent.putExtra("device_UUID", deviceUuid);
					intent.putExtra("is_register", false);
					startActivity(intent);
					finish();
				}
				else {
					ConnectivityManager2.release();
					DoLoginCommand loginCmd = new DoLoginCommand(registerCommandCallback);
					loginCmd.setParameter(sessionKey, MyApp.getClientId(),
							AppConstants.getLoginKey(), AppConstants.getSystemHostname(), FirebaseAnalyticsHelper.getInstanceId(),
							DeviceInfo.getInstance().getAppVersion(), MyApp.getClientId());
					loginCmd.doLogout(true);
					loginCmd.execute();
				}
			}
			else
			{
				// The registration uses deviceUuid as the device identifier, and its result
				// arrives in registerCallback.
				DoRegisterRequest register = new DoRegisterRequest(registerCallback);
				register.setParameter(account, password, sourceId, deviceUuid,
						MyApp.getClientId(), FirebaseAnalyticsHelper.getInstanceId(), DeviceInfo.getInstance().getAppVersion(), MyApp.getClientId());
				register.send();
			}

		}

		@Override
		public void onError(String errorMessage)
		{
			// A failed bonus query does not stop the flow. The same branching as onSuccess runs,
			// only without the event flag adjustment.
			Logger.error("get event bonus point response Error:\n" + errorMessage);
			if (accountExisted)
			{
				String sessionKey = ModelHelper.getString(GlobalModel.GameFields.SESSION_KEY);
				if (sessionKey.equals(""))
				{
					ConnectivityManager2.release();
					DoLoginCommand loginCmd = new DoLoginCommand(registerCommandCallback);
					loginCmd.setParameter(account, password, sourceId, MyApp.getClientId(),
							AppConstants.getLoginKey(), AppConstants.getSystemHostname(), FirebaseAnalyticsHelper.getInstanceId(),
							DeviceInfo.getInstance().getAppVersion(), MyApp.getClientId());
					loginCmd.doLogout(true);
					loginCmd.execute();
				}
				else if(ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT).contains("@guest"))
				{
					if (isRegister) FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "Register_Click_NextAccountPassword"); else FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "BindMobile_Click_NextAccountPassword");
					Intent intent = new Intent(RegisterActivity.this, ProfileActivity.class);
					intent.putExtra("phone_number", phoneNumber);
					intent.putExtra("device_UUID", deviceUuid);
					intent.putExtra("is_register", false);
					startActivity(intent);
					finish();
				}
				else {
					ConnectivityManager2.release();
					DoLoginCommand loginCmd = new DoLoginCommand(registerCommandCallback);
					loginCmd.setParameter(sessionKey, MyApp.getClientId(),
							AppConstants.getLoginKey(), AppConstants.getSystemHostname(), FirebaseAnalyticsHelper.getInstanceId(),
							DeviceInfo.getInstance().getAppVersion(), MyApp.getClientId());
					loginCmd.doLogout(true);
					loginCmd.execute();
				}
			}
			else
			{
				DoRegisterRequest register = new DoRegisterRequest(registerCallback);
				register.setParameter(account, password, sourceId, deviceUuid,
						MyApp.getClientId(), FirebaseAnalyticsHelper.getInstanceId(), DeviceInfo.getInstance().getAppVersion(), MyApp.getClientId());
				register.send();
			}
		}

	};

	/**
	 *  設置topBar標題、按鈕
	 */
	private void setupTopBar()
	{
		// The title and the delayed toast tag follow the same registration-versus-binding test
		// used by the requests and dialogs.
		if(isRegister || (!accountExisted && sourceId == 2)) // 註冊流程
		{
			setTitleResId(R.string.register_title);
			showToastDelayed("register_step1_page", true);
		}
		else // 認證流程
		{
			setTitleResId(R.string.authenticate_title);
			showToastDelayed("phone_verify_page", true);
		}

		setBackClickListener(clickListener);
		setNextTextResId(R.string.topbar_btn_next);
		// Next starts disabled; phoneTextWatcher enables it once the code field holds four or more
		// characters.
		setNextEnabled(false);
	}

	/**
	 *  驗證碼重發倒數計時器
	 */
	private Runnable countdownTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Removing pending posts first keeps at most one chain running, even when the task is
			// posted again after a resend.
			countdownHandler.removeCallbacks(countdownTask);

			// Trace from 60: each run shows the current value and then decrements, so runs show 60
			// down to 1, and the 61st run, about 60 seconds later, takes this branch.
			if (countdownSeconds == 0)
			{
				// reset countdown
				countdownSeconds = 60;
				// Decrease resend times
				resendRemaining--;

				// With the starting value of 99, the 99th expired countdown locks the button;
				// before that, each expiry offers a resend.
				if (resendRemaining == 0)
				{
					submitButton.setTextColor(getResources().getColor(R.color.c1_white_01));
					submitButton.setText(R.string.sms_try_later);
					submitButton.setBackgroundResource(R.drawable.common_selector_btn_orange);
					submitButton.setOnClickListener(null);
					submitButton.setClickable(false);
				}
				else
				{
					submitButton.setTextColor(getResources().getColor(R.color.c1_white_01));
					submitButton.setText(R.string.register_reSendCode);
					submitButton.setBackgroundResource(R.drawable.common_btn_yell);
					submitButton.setOnClickListener(clickListener);
					submitButton.setClickable(true);
				}
			}
			else if (countdownRunning && smsSent)
			{
				// The task re-posts itself only in this branch, so clearing countdownRunning or
				// smsSent ends the chain after the current tick.
				submitButton.setText(getString(R.string.sms_countdown, countdownSeconds));

				countdownSeconds--;
				// 更新計時值
				countdownHandler.postDelayed(countdownTask, 1000);
			}
		}
	};

	/**
	 * Tells dialogListener which buttons the dialog now showing has and what each one does.
	 */
	private enum DialogType
	{
		CONFIRM, ALREADY_REGISTERED, WRONG_NUMBER_FORMAT, EXIT_REGISTER, AUTHENTICATE_FAIL, ERROR, EXIT_BIND_PHONE
	}

	/**
	 * 回到啟動頁
	 */
	@Override
	protected void exitActivity()
	{
		// Returns to PreloadActivity and closes this screen.
		startActivity(new Intent(this, PreloadActivity.class));
		finish();
	}

	/**
	 *  顯示對話.
	 *  @param msg 對話標題
	 *  @param subMsg 對話子標題
	 *  @param type 對話類型
	 */
	public void showDialog(String msg, String subMsg, DialogType type) {
		// No dialog is built while the activity is finishing, and dialogType is then left
		// unchanged.
		if (isFinishing())
		{
			// Do not notify user when activity is already finishing.
			return;
		}

		// Set before the dialog is built, so button presses on this dialog read the matching type.
		dialogType = type;

		CommonDialog dialog = null;
		switch(type) {
			case CONFIRM:
				// The first 18 characters of the message are drawn at 0.9 of the normal size and
				// the rest at 1.1.
				SpannableString message = new SpannableString(subMsg);
				message.setSpan(new RelativeSizeSpan(0.9F), 0, 18,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				message.setSpan(new RelativeSizeSpan(1.1F), 18, message.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				dialog = showCommonDialog(this, CommonDialog.Style.NORMAL);
				dialog.setTitleHtml(msg);
				dialog.setMessageSpanned(message);
				dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
				dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
				dialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
				dialog.setListener(dialogListener);
				break;
			case ALREADY_REGISTERED:
			case WRONG_NUMBER_FORMAT:
			case AUTHENTICATE_FAIL:
			case ERROR:
				dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
				dialog.setTitleHtml(msg);
				dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
				dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
				dialog.setListener(dialogListener);
				break;
			case EXIT_REGISTER:
				// Both exit dialogs put Leave on the left. The right button only closes the
				// dialog, so the user stays on this screen.
				dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
				dialog.setTitleHtml(msg);
				dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
				dialog.setLeftButtonIcon(R.drawable.common_dialog_text_leave, R.drawable.common_btn_purple);
				dialog.setRightButtonIcon(R.drawable.common_dialog_text_register, R.drawable.common_btn_yell);
				dialog.setListener(dialogListener);
				break;
			case EXIT_BIND_PHONE:
				dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
				dialog.setTitleHtml(msg);
				dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
				dialog.setLeftButtonIcon(R.drawable.common_dialog_text_leave, R.drawable.common_btn_purple);
				dialog.setRightButtonIcon(R.drawable.common_dialog_text_continuebind, R.drawable.common_btn_yell);
				dialog.setListener(dialogListener);
				break;
		}

		if(dialog != null){
			dialog.show();
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
		// Returns at once, before any request code is handled, when isServiceUnavailable() reports
		// true.
		if (isServiceUnavailable())
			return;

        // Request 999 is InitializeActivity, started after a login or registration. Success moves
        // on to RosterImportActivity, passing the register flag.
        if (requestCode == 999)
        {
			dismissProgress();
            if (resultCode == RESULT_OK)
			{
				if(appsFlyerPending)
					AppsFlyerHelper.logCompleteRegistration(RegisterActivity.this, sourceId, account);

				Intent intent = new Intent(this, RosterImportActivity.class);
				intent.putExtra("isRegister", isRegister);
				startActivity(intent);
				finish();
            }
            else
            {
				// initialize fail
				resetAndLogout();
				// After a failure the model is reset and the user logged out, and then the error
				// message from the result is shown, or the unknown-failure text when there is no
				// data.
				if (data != null)
					showDialog(data.getStringExtra("error_message"), null, DialogType.ERROR);
				else
					showDialog(getString(R.string.network_error_399_unknown_fail), null, DialogType.ERROR);
            }
        }
        else if (resultCode == RESULT_OK)
        {
            // The country picker returns "name:code"; for example "Name:886" sets the button text
            // to "Name" and the code field to "+886".
            String result = data.getStringExtra("Country");
            String[] arr = result.split(":");
            if (arr != null)
            {
                chooseCountryButton.setText(arr[0]);
                countryCodeEdit.setText("+" + arr[1]);
            }
        }

	}

	/**
	 * The model is cleared, the session key is removed, a logout request is sent and the Facebook
	 * login session is logged out, so InitializeActivity can be retried from a clean state.
	 */
	private void resetAndLogout()
	{
		Diagnostics.setCustomKey("ModelReset",  "RegisterActivity");
		ModelHelper.reset();
		ErrorMessages.logClearCode("12", "初始化頁回來回應失敗，所以自動執行登出");
		ModelHelper.setString(GlobalModel.GameFields.SESSION_KEY, null);
		final LogoutRequest logoutRequest = new LogoutRequest();
		logoutRequest.send();
		LoginManager.getInstance().logOut();
	}

	// 實體返回鍵
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware back key shows the same exit dialog as the top-bar back button and is not
		// passed to the superclass, so back alone never closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
        {
			if(isRegister || (!accountExisted && sourceId == 2)) {
				showDialog(getString(R.string.dialog_message_exitRegister), null, DialogType.EXIT_REGISTER);
			}
            else
            {
				showDialog(getString(R.string.dialog_message_exitBindPhone), null, DialogType.EXIT_BIND_PHONE);
            }
            return false;
        }

		return super.onKeyDown(keyCode, event);
	}
}
