/*
 * Runs a forced password change that is confirmed by an SMS code, then logs the user in with the
 * new password. One shared TextWatcher re-checks the old, new, confirm and SMS fields on every
 * edit, and checkSubmit turns those results into the enabled state of the submit and Next buttons.
 * Submit sends MotpChangePasswordCommand; on status 1 the password fields lock and the submit
 * button becomes a countdown. Next sends SmsVerifyCommand; on status 0 it logs in through
 * DoLoginCommand, then opens InitializeActivity for request 999 and routes by start flags.
 * Failures show dialogs, and _dialogType with _promptedGo2Prload decide whether dismissing one
 * goes back to PreloadActivity.
 */
package sgt.o8app.ui.login;

import android.app.Activity;
import app.util.DeviceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import app.debug.Diagnostics;
import app.util.ClickGuard;
import app.util.Logger;

import com.more.laozi.MyApp;
import com.sgt.apk.R;

import protocol.LoginParams;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.AppsFlyerHelper;
import sgt.o8app.main.StartupFlags;
import sgt.o8app.receivers.NetworkConnectivityReceiver;
import sgt.o8app.ui.InitializeActivity;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.ReelGameWebViewActivity;
import sgt.o8app.ui.teach.TeachingActivity;
import sgt.utils.website.command.DoLoginCommand;
import sgt.utils.website.command.MotpChangePasswordCommand;
import sgt.utils.website.command.ReloginCommand;
import sgt.utils.website.command.SmsVerifyCommand;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.LogoutRequest;

public class ForceChangePasswordActivity extends BaseActivity {
	/**
	 * Chooses which buttons showErrorDialog builds and how dialogListener reacts. FINISH and ERROR
	 * get one confirm button; OTHER_DEVICE_LOGIN gets a cancel and a confirm button.
	 */
	private enum DialogType {
		FINISH,
		ERROR,
		/**
		 * Another device login detected. Ask the user if they want to login with this device.
		 */
		OTHER_DEVICE_LOGIN
	}

	private TextView _defaultAccountView = null;
	private EditText _passwordEdit = null;
	private EditText _newPasswordEdit = null;
	private EditText _checkPasswordEdit = null;
	private EditText _smsCheckEdit = null;
	private ImageView _passwordClearIcon = null;
	private ImageView _newPasswordClearIcon = null;
	private ImageView _checkPasswordClearIcon = null;
	private ImageView _smsCheckClearIcon = null;
	private RelativeLayout _passwordHintLayout = null;
	private RelativeLayout _newPasswordHintLayout = null;
	private RelativeLayout _checkPasswordHintLayout = null;

	private CustomButton _submitButton = null;
	private TextView _passwordHintView = null;
	private TextView _newPasswordHintView = null;
	private TextView _checkPasswordHintView = null;

	/**
	 * Type of the dialog most recently shown; dialogListener reads it when a button is pressed.
	 */
	private DialogType _dialogType = DialogType.FINISH;
	/**
	 * Becomes true the first time the old-password field loses focus. After that the watcher can
	 * accept it while another field has focus.
	 */
	private boolean _passwordEditChange = false;

	/**
	 * Per-field validity flags. The text watcher (and, for the old password, the focus listener)
	 * writes them, and checkSubmit combines them.
	 */
	private boolean _passwordCorrect = false;
	private boolean _newPasswordCorrect = false;
	private boolean _checkPasswordCorrect = false;
	private boolean _smsCheckCorrect = false;
	/**
	 * Set once the new password has held text different from the old one, so that emptying it
	 * later shows the empty hint instead of staying silent.
	 */
	private boolean _newPasswordWrongPass = false;
	/**
	 * Set once the confirm field has held text, so that clearing it later shows its empty hint.
	 */
	private boolean _checkPasswordWrongPass = false;
	/**
	 * Seconds left in the current SMS countdown. It goes back to 60 each time it reaches zero.
	 */
	private int _time = 60;
	/**
	 * Countdown rounds allowed. Each finished countdown takes one away, and when it hits zero
	 * resending is disabled; starting from 99, the 99th finished countdown is the last.
	 */
	private int _countTimes = 99;
	/**
	 * Bound to the looper of the thread that builds the activity. It posts _countdownRunnable, and
	 * onCleanup removes any pending tick.
	 */
	private Handler _handler12 = new Handler();
	/**
	 * The countdown keeps ticking only while both this and _countdown are true. Both are set only
	 * when the change-password reply has status 1.
	 */
	private boolean _timerRun = false;
	private boolean _countdown = false;
	/**
	 * Code from the starting intent. When it is non-empty, both commands receive it in place of
	 * the account with the flag true, and the old password is not prefilled.
	 */
	private String _code = null;

	// true if user prompted to go to PreloadActivity
	private boolean _promptedGo2Prload = false;

	/**
	 * All four inputs share this watcher, so a keystroke in any field re-evaluates every field.
	 * For example, editing the new password re-checks a confirmation that was already typed.
	 */
	private TextWatcher _passwordTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The old password counts as valid only when it is non-empty and the field either has
			// focus or has lost it once; otherwise its empty hint is shown.
			if ((_passwordEditChange || _passwordEdit.hasFocus()) && _passwordEdit.getText().toString().length() > 0) {
				_passwordCorrect = false;
				_passwordClearIcon.setImageResource(R.drawable.chat_image_store_btn_cancel);
				_passwordClearIcon.setOnClickListener(_clickListener);
				_passwordHintView.setText("");
				_passwordHintLayout.setVisibility(View.INVISIBLE);
				_passwordCorrect = true;
			} else {
				_passwordHintLayout.setVisibility(View.VISIBLE);
				_passwordHintView.setText(R.string.profile_hint_passwordCanNotBeEmpty);
				_passwordCorrect = false;
				_passwordClearIcon.setImageDrawable(null);
				_passwordClearIcon.setOnClickListener(null);
			}

			// The new password is judged only when non-empty. It must differ from the old one and
			// then pass validatePassword, which writes its own failure hint into
			// _newPasswordHintView.
			if (_newPasswordEdit.getText().toString().length() > 0) {
				if (_passwordEdit.getText().toString().length() == 0) {
					_passwordHintLayout.setVisibility(View.VISIBLE);
					_passwordHintView.setText(R.string.profile_hint_passwordCanNotBeEmpty);
				}

				if (_newPasswordEdit.getText().toString().equals(_passwordEdit.getText().toString())) {
					_newPasswordCorrect = false;
					_newPasswordHintLayout.setVisibility(View.VISIBLE);
					_newPasswordHintView.setText(R.string.profile_hint_newPasswordWithOldPasswordSame);
				} else {
					_newPasswordWrongPass = true;
					_newPasswordCorrect = false;
					_newPasswordClearIcon.setImageResource(R.drawable.chat_image_store_btn_cancel);
					_newPasswordClearIcon.setOnClickListener(_clickListener);

					boolean isPasswordCorrect = validatePassword(_newPasswordEdit.getText().toString(), _newPasswordHintView);
					if (isPasswordCorrect) {
						_newPasswordHintView.setText("");
						_newPasswordHintLayout.setVisibility(View.INVISIBLE);
						_newPasswordCorrect = true;
					} else {
						_newPasswordHintLayout.setVisibility(View.VISIBLE);
						_newPasswordCorrect = false;
					}
				}
			} else {
				// An empty new-password field shows the empty hint only after it once held a value
				// different from the old password, so an untouched field stays quiet.
				if (_newPasswordWrongPass) {
					_newPasswordHintLayout.setVisibility(View.VISIBLE);
					_newPasswordHintView.setText(R.string.profile_hint_passwordCanNotBeEmpty);
				}
				_newPasswordCorrect = false;
				_newPasswordClearIcon.setImageDrawable(null);
				_newPasswordClearIcon.setOnClickListener(null);
			}

			// The confirmation is valid only when it exactly equals the new password.
			if (_checkPasswordEdit.getText().toString().length() > 0) {
				_checkPasswordWrongPass = true;
				_checkPasswordCorrect = false;
				_checkPasswordClearIcon.setImageResource(R.drawable.chat_image_store_btn_cancel);
				_checkPasswordClearIcon.setOnClickListener(_clickListener);

				boolean isPasswordSame = checkPasswordMatches();
				if (isPasswordSame) {
					_checkPasswordHintLayout.setVisibility(View.INVISIBLE);
					_checkPasswordHintView.setText("");
					_checkPasswordCorrect = true;
				} else {
					_checkPasswordHintLayout.setVisibility(View.VISIBLE);
					_checkPasswordHintView.setText(R.string.profile_hint_checkPasswordError);
					_checkPasswordCorrect = false;
				}
			} else {
				if (_checkPasswordWrongPass) {
					_checkPasswordHintLayout.setVisibility(View.VISIBLE);
					_checkPasswordHintView.setText(R.string.profile_hint_checkCanNotBeEmpty);
				}
				_checkPasswordCorrect = false;
				_checkPasswordClearIcon.setImageDrawable(null);
				_checkPasswordClearIcon.setOnClickListener(null);
			}

			// The SMS code only has to be non-empty; its content is not checked here.
			if (_smsCheckEdit.getText().toString().length() > 0) {
				_smsCheckClearIcon.setImageResource(R.drawable.chat_image_store_btn_cancel);
				_smsCheckClearIcon.setOnClickListener(_clickListener);
				_smsCheckCorrect = true;
			} else {
				_smsCheckCorrect = false;
				_smsCheckClearIcon.setImageDrawable(null);
				_smsCheckClearIcon.setOnClickListener(null);
			}

			// Runs after every field has been re-evaluated, so the button states always reflect
			// all current flags.
			checkSubmit();
		}
	};

	/**
	 * Handles the clear icons, the submit button and the title-bar back and next buttons,
	 * dispatching on the view id.
	 */
	private View.OnClickListener _clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			// 防連續重複點擊
			if (ClickGuard.isFastClick()) {
				return;
			}

			if (id == R.id.forceChangePassword_iv_password) {
				_passwordEdit.setText("");
			} else if (id == R.id.forceChangePassword_iv_newPassword) {
				_newPasswordEdit.setText("");
			} else if (id == R.id.forceChangePassword_iv_checkPassword) {
				_checkPasswordEdit.setText("");
			} else if (id == R.id.forceChangePassword_iv_smsCheck) {
				_smsCheckEdit.setText("");
			} else if (id == R.id.forceChangePassword_btn_submit) {
				// Sends the old and new passwords with either the intent code (flag true) or the
				// shown account (flag false). The same id is clicked again to resend once the
				// countdown re-enables the button.
				showProgress(getString(R.string.progress_message_processing));

				MotpChangePasswordCommand dc = new MotpChangePasswordCommand(_motpChangePassword);
				if (null != _code && _code.length() > 0) {
					dc.setParameter(_code, _passwordEdit.getText().toString(), _newPasswordEdit.getText().toString(), true);
				} else {
					dc.setParameter(_defaultAccountView.getText().toString(), _passwordEdit.getText().toString(), _newPasswordEdit.getText().toString(), false);
				}
				dc.execute();
			} else if (id == R.id.topbar_btn_back) {
				Intent intent = new Intent(ForceChangePasswordActivity.this, PreloadActivity.class);
				startActivity(intent);
				finish();
			} else if (id == R.id.topbar_btn_next) {
				showProgress(getString(R.string.progress_message_processing));

				// Sends the same identity and passwords plus the typed SMS code.
				// _smsVerifyCallback handles the reply and goes on to log in.
				SmsVerifyCommand smsVerifyCommand = new SmsVerifyCommand(_smsVerifyCallback);
				if (null != _code && _code.length() > 0) {
					smsVerifyCommand.setParameter(_code, _passwordEdit.getText().toString(), _newPasswordEdit.getText().toString(), true, _smsCheckEdit.getText()
							.toString());
				} else {
					smsVerifyCommand.setParameter(_defaultAccountView.getText().toString(), _passwordEdit.getText().toString(), _newPasswordEdit.getText().toString(), false,
							_smsCheckEdit.getText().toString());
				}
				smsVerifyCommand.execute();
			}
		}
	};

	/**
	 * Binds the views and fills the account from the "account" extra and, only without a code, the
	 * old password from the "password" extra. It also attaches the shared watcher and starts with
	 * hints hidden and submit disabled.
	 */
	private void initViews() {
		Intent startIntent = getIntent();

		// 預設帳號
		_defaultAccountView = (TextView) findViewById(R.id.forceChangePassword_tv_defaultAccount);
		_defaultAccountView.setText(startIntent.getStringExtra("account"));

		// 密碼
		_passwordEdit = (EditText) findViewById(R.id.forceChangePassword_et_password);
		// Depends on _code already being read in onAfterCreate.
		if (null == _code || _code.length() == 0) {
			_passwordEdit.setText(startIntent.getStringExtra("password"));
		}

		// Initial focus lets the watcher treat the first edits of the old password as focused
		// edits.
		_passwordEdit.requestFocus();

		// 設置監聽
		_passwordEdit.addTextChangedListener(_passwordTextWatcher);
		// 設置監聽
		_passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus does nothing. On losing focus the field is marked as visited, its
				// hint is hidden and it is set valid; the clear icon appears only if text remains.
				if (hasFocus) {
				} else {
					_passwordEditChange = true;
					if (_passwordEdit.getText().toString().length() > 0) {
						_passwordClearIcon.setImageResource(R.drawable.chat_image_store_btn_cancel);
						_passwordClearIcon.setOnClickListener(_clickListener);
					} else {
						_passwordClearIcon.setOnClickListener(null);
						_passwordClearIcon.setImageDrawable(null);
					}

					_passwordHintView.setText("");
					_passwordHintLayout.setVisibility(View.INVISIBLE);
					_passwordCorrect = true;
				}
			}
		});

		// 新密碼
		_newPasswordEdit = (EditText) findViewById(R.id.forceChangePassword_et_newPassword);
		// 設置監聽
		_newPasswordEdit.addTextChangedListener(_passwordTextWatcher);

		// 確認密碼
		_checkPasswordEdit = (EditText) findViewById(R.id.forceChangePassword_et_checkPassword);
		// 設置監聽
		_checkPasswordEdit.addTextChangedListener(_passwordTextWatcher);

		// sms check
		_smsCheckEdit = (EditText) findViewById(R.id.forceChangePassword_et_smsCheck);
		_smsCheckEdit.addTextChangedListener(_passwordTextWatcher);

		// 清除密碼
		_passwordClearIcon = (ImageView) findViewById(R.id.forceChangePassword_iv_password);
		// A prefilled password gets a working clear icon at once. The other icons start without an
		// image until the watcher sets one.
		if (_passwordEdit.getText().toString().length() > 0) {
			_passwordClearIcon.setImageResource(R.drawable.chat_image_store_btn_cancel);
			_passwordClearIcon.setOnClickListener(_clickListener);
		} else {
			_passwordClearIcon.setOnClickListener(null);
			_passwordClearIcon.setImageDrawable(null);
		}

		// 清除新密碼
		_newPasswordClearIcon = (ImageView) findViewById(R.id.forceChangePassword_iv_newPassword);
		_newPasswordClearIcon.setOnClickListener(_clickListener);
		_newPasswordClearIcon.setImageDrawable(null);

		// 清除確認密碼
		_checkPasswordClearIcon = (ImageView) findViewById(R.id.forceChangePassword_iv_checkPassword);
		_checkPasswordClearIcon.setOnClickListener(_clickListener);
		_checkPasswordClearIcon.setImageDrawable(null);

		// 清除驗證碼
		_smsCheckClearIcon = (ImageView) findViewById(R.id.forceChangePassword_iv_smsCheck);
		_smsCheckClearIcon.setOnClickListener(_clickListener);
		_smsCheckClearIcon.setImageDrawable(null);

		// 提示訊息
		_passwordHintLayout = (RelativeLayout) findViewById(R.id.forceChangePassword_rl_passwordHintLayout);
		_passwordHintLayout.setVisibility(View.INVISIBLE);
		_passwordHintView = (TextView) findViewById(R.id.forceChangePassword_tv_passwordHint);
		_passwordHintView.setText(R.string.profile_hint_passwordCanNotBeEmpty);

		// 提示訊息
		_newPasswordHintLayout = (RelativeLayout) findViewById(R.id.forceChangePassword_rl_newPasswordHintLayout);
		_newPasswordHintLayout.setVisibility(View.INVISIBLE);
		_newPasswordHintView = (TextView) findViewById(R.id.forceChangePassword_tv_newPasswordHint);
		_newPasswordHintView.setText(R.string.profile_hint_passwordCanNotBeEmpty);

		// 提示訊息
		_checkPasswordHintLayout = (RelativeLayout) findViewById(R.id.forceChangePassword_rl_checkPasswordHintLayout);
		_checkPasswordHintLayout.setVisibility(View.INVISIBLE);
		_checkPasswordHintView = (TextView) findViewById(R.id.forceChangePassword_tv_checkPasswordHint);
		_checkPasswordHintView.setText(R.string.profile_hint_checkCanNotBeEmpty);

		_submitButton = (CustomButton) findViewById(R.id.forceChangePassword_btn_submit);
		_submitButton.setOnClickListener(_clickListener);
		// Stays disabled until checkSubmit finds all three password flags true.
		_submitButton.setEnabled(false);
	}

	/**
	 * Validate input values and enable or disable the submit and Next buttons.
	 *
	 */
	private void checkSubmit() {
		// Submit needs the three password flags. Next also needs a non-empty SMS code, and its
		// click listener is removed while it is disabled.
		if (_passwordCorrect && _newPasswordCorrect && _checkPasswordCorrect) {
			_submitButton.setEnabled(true);
		} else {
			_submitButton.setEnabled(false);
		}

		if (_passwordCorrect && _newPasswordCorrect && _checkPasswordCorrect && _smsCheckCorrect) {
			setNextEnabled(true);
			setNextClickListener(_clickListener);
		} else {
			setNextEnabled(false);
			setNextClickListener(null);
		}
	}

	/**
	 * Applies the rules in order, and the first failure writes its hint and returns false. For
	 * example, "abc12" fails the length rule (5 < 6), "123456" has no letter, and "aaaaaa" fails
	 * the distinct-character rule.
	 */
	private boolean validatePassword(String passwordValue, TextView passwordHintView) {
		if (passwordValue.length() < 6) {
			passwordHintView.setText(R.string.profile_hint_tooShort);
			return false;
		}

		if (!containsLetter(passwordValue)) {
			passwordHintView.setText(R.string.profile_hint_haveOneMoreLetter);
			return false;
		}

		// Case-sensitive substring test against the shown account; an empty account never fails
		// this rule.
		if (containsAccount(passwordValue, _defaultAccountView.getText().toString())) {
			passwordHintView.setText(R.string.profile_hint_contain_account);
			return false;
		}

		if (!hasEnoughDistinctChars(passwordValue)) {
			passwordHintView.setText(R.string.profile_hint_passwordFormatError);
			return false;
		}

		return true;
	}

	/**
	 * Exact, case-sensitive comparison of the confirmation with the new password.
	 */
	private boolean checkPasswordMatches() {
		String newPassword = _newPasswordEdit.getText().toString();
		String checkPassword = _checkPasswordEdit.getText().toString();
		return checkPassword.equals(newPassword);
	}

	/**
	 * Reset client application session data.
	 *
	 */
	private void resetSession() {
		// Tags diagnostics with this screen, then clears the shared model and sends a logout
		// request.
		Diagnostics.setCustomKey("ModelReset", "ForceChangePasswordActivity");
		ModelHelper.reset();
		new LogoutRequest().send();
	}

	/**
	 * check string contain latin letter
	 *
	 */
	private boolean containsLetter(String s) {
		// Matches any single ASCII letter anywhere in the string; letters outside A–Z and a–z do
		// not count.
		Pattern p = Pattern.compile("[a-zA-Z]");
		Matcher m = p.matcher(s);
		return m.find();
	}

	private boolean containsAccount(String password, String account) {
		if (null == account || account.length() == 0) {
			return false;
		}

		return password.indexOf(account) >= 0;
	}

	/**
	 * True once the password contains at least four different characters, ignoring case.
	 *
	 */
	private boolean hasEnoughDistinctChars(String password) {
		// Collects distinct characters into four slots and returns true as soon as the fourth
		// appears, so the array never overflows. For example, "aAbB12" lowercases to "aabb12" and
		// gives a, b, 1, 2, which is true; "aAaA11" gives only a and 1, which is false. charAt(0)
		// needs a non-empty string, which the length check in validatePassword guarantees.
		String lower = password.toLowerCase(Locale.getDefault());
		int[] distinctChars = new int[4];
		distinctChars[0] = lower.charAt(0);
		int distinctCount = 1;
		for (int i = 1; i < lower.length(); i++) {
			boolean seen = false;
			for (int j = 0; j < distinctCount; j++) {
				if (lower.charAt(i) == distinctChars[j]) {
					seen = true;
					break;
				}
			}
			if (!seen) {
				distinctChars[distinctCount] = lower.charAt(i);
				if (++distinctCount == 4) {
					return true;
				}
			}
		}
		return false;
	}

	private void initTitleBar() {
		// 設置標題
		setTitleResId(R.string.accountSettings_changePassword);

		// 設置后退功能
		setBackClickListener(_clickListener);

		// 設置完成按鈕顯示文字
		setNextTextResId(R.string.topbar_btn_next);

		// 設置完成按鍵功能
		setNextClickListener(_clickListener);

		// Next starts disabled even though its listener is set; checkSubmit later sets both the
		// state and the listener.
		setNextEnabled(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (isServiceUnavailable()) {
			return;
		}

		switch (requestCode) {
		// 999 is the request code used when a successful login or relogin starts
		// InitializeActivity.
		case 999:
			dismissProgress();

			if (resultCode == Activity.RESULT_OK) {
				FirebaseAnalyticsHelper.logEvent("初始化成功(Force)", "Initial_Success");

				// Start flags from the model choose the destination: teaching first, then reel or
				// web game, otherwise the main screen, reusing an existing instance if there is
				// one.
				long t = ModelHelper.getLong(GlobalModel.UserKeys.START_FLAGS);
				Intent intent = null;
				if (StartupFlags.isTeachingMode(t)) {
					intent = new Intent(this, TeachingActivity.class);
				} else if (StartupFlags.isReelGameMode(t) || StartupFlags.isWebGameMode(t)) {
					intent = new Intent(this, ReelGameWebViewActivity.class);
				} else {
					intent = new Intent(this, NewMainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}

				startActivity(intent);
				finish();
			} else {
				FirebaseAnalyticsHelper.logEvent("初始化失敗(Force)", "Initial_Fail");

				// On failure the session is reset and the dialog is set to return to
				// PreloadActivity. The "error_message" extra is shown when a result intent exists.
				resetSession();

				_promptedGo2Prload = true;
				if (data != null) {
					String message = data.getStringExtra("error_message");
					showErrorDialog(message, null, DialogType.ERROR);
				} else {
					showErrorDialog(getString(R.string.network_error_399_unknown_fail), null, DialogType.ERROR);
				}
				break;
			}
		}
	}

	@Override
	protected void onAfterCreate() {
		// _code must be read before initViews, which uses it to decide whether to prefill the old
		// password from the intent.
		_code = getIntent().getStringExtra("code");

		initTitleBar();
		initViews();
	}

	@Override
	protected void onCleanup() {
		// Drops any pending countdown tick so it cannot update views after cleanup.
		_handler12.removeCallbacks(_countdownRunnable);

	}

	@Override
	protected String getPageTag() {
		return getClass().getName();
	}

	/**
	 * A single-button dialog leaves for PreloadActivity only for FINISH or when _promptedGo2Prload
	 * is set, so a plain ERROR dialog keeps the user on the form.
	 */
	private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {

		@Override
		public void onSingleClick() {
			dismissDialog();

			if (_dialogType == DialogType.FINISH || _promptedGo2Prload) {
				Intent intent = new Intent(ForceChangePasswordActivity.this, PreloadActivity.class);
				startActivity(intent);
				finish();
			}
		}

		@Override
		public void onLeftClick() {
			dismissDialog();

			switch (_dialogType) {
			case OTHER_DEVICE_LOGIN:
				// Declining the other-device prompt clears the token, removes the progress
				// indicator still shown from the login attempt, and returns to PreloadActivity.
				ModelHelper.setString(GlobalModel.GameFields.TOKEN, null);

				dismissProgress();
				Intent intent = new Intent(ForceChangePasswordActivity.this, PreloadActivity.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;

			}
		}

		@Override
		public void onRightClick() {
			dismissDialog();

			switch (_dialogType) {
			case OTHER_DEVICE_LOGIN:
				// Try to login with the new device.
				ReloginCommand rc = new ReloginCommand(_reloginCallback);
				rc.execute();
				break;
			default:
				break;

			}
		}
	};

	/**
	 * Does nothing while the activity is finishing. It stores the type before showing the dialog
	 * so the listener reads the matching type.
	 */
	protected void showErrorDialog(String message, String errorCode, DialogType dialogType) {
		if (isFinishing()) {
			return;
		}

		_dialogType = dialogType;
		CommonDialog nd = null;
		switch (dialogType) {
		case FINISH:
		case ERROR:
			nd = showCommonDialog(this, CommonDialog.Style.SINGLE);
			nd.setTitleHtml(message);
			nd.setButtonMode(CommonDialog.ButtonMode.SINGLE);
			nd.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
			nd.setListener(dialogListener);
			break;
		case OTHER_DEVICE_LOGIN:
			nd = showCommonDialog(this, CommonDialog.Style.SINGLE);
			nd.setTitleHtml(message);
			nd.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
			nd.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
			nd.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
			nd.setListener(dialogListener);
			break;
		}

		nd.show();
	}

	/**
	 * On error, a message starting with "java.net." or the absence of a network shows the generic
	 * network message; otherwise the raw error text is shown.
	 */
	private MotpChangePasswordCommand.Listener _motpChangePassword = new MotpChangePasswordCommand.Listener() {
		@Override
		public void onError(String errorMessage) {
			Logger.debug("receive phone check response Error:\n" + errorMessage);
			dismissProgress();

			if (errorMessage.startsWith("java.net.")
					|| !NetworkConnectivityReceiver.isNetworkAvailable(ForceChangePasswordActivity.this)) {
				showErrorDialog(getString(R.string.network_unavailiable), null, DialogType.ERROR);
			} else {
				showErrorDialog(errorMessage, null, DialogType.ERROR);
			}
		}

		@Override
		public void onResponse(int statusCode, String message) {
			dismissProgress();
			// Status 1 locks the three password fields, swaps their clear icons for a static icon,
			// turns submit into a countdown label and starts ticking. Any other status shows the
			// server message and leaves the form editable.
			if (statusCode == 1) {
				_smsCheckEdit.requestFocus();
				_passwordEdit.setEnabled(false);
				_newPasswordEdit.setEnabled(false);
				_checkPasswordEdit.setEnabled(false);
				_passwordClearIcon.setImageResource(R.drawable.system_input_icon_leg);
				_passwordClearIcon.setOnClickListener(null);
				_newPasswordClearIcon.setImageResource(R.drawable.system_input_icon_leg);
				_newPasswordClearIcon.setOnClickListener(null);
				_checkPasswordClearIcon.setImageResource(R.drawable.system_input_icon_leg);
				_checkPasswordClearIcon.setOnClickListener(null);
				_submitButton.setTextColor(getResources().getColor(R.color.c1_white_01));
				_submitButton.setText(getString(R.string.sms_countdown, _time));
				_submitButton.setBackgroundResource(R.drawable.common_selector_btn_orange);
				_submitButton.setOnClickListener(null);
				_submitButton.setClickable(false);
				_timerRun = true;
				_countdown = true;
				_handler12.post(_countdownRunnable);
			} else {
				showErrorDialog(message, null, DialogType.ERROR);
			}
		}
	};

	private SmsVerifyCommand.Listener _smsVerifyCallback = new SmsVerifyCommand.Listener() {
		@Override
		public void onError(String errorMessage) {
			Logger.debug("receive phone check response Error:\n" + errorMessage);
			dismissProgress();

			if (errorMessage.startsWith("java.net.")
					|| !NetworkConnectivityReceiver.isNetworkAvailable(ForceChangePasswordActivity.this)) {
				showErrorDialog(getString(R.string.network_unavailiable), null, DialogType.ERROR);
			} else {
				showErrorDialog(errorMessage, null, DialogType.ERROR);
			}
		}

		@Override
		public void onResponse(int statusCode, String message) {
			// Here success is status 0, unlike the change-password reply, which uses 1. Progress
			// stays visible until the login callback dismisses it.
			if (statusCode == 0) {
				DoLoginCommand dc = new DoLoginCommand(_loginCallback);
				dc.setParameter(_defaultAccountView.getText().toString(), _newPasswordEdit.getText().toString(), 1,
						MyApp.getClientId(), AppConstants.getLoginKey(), AppConstants.getSystemHostname(),
						FirebaseAnalyticsHelper.getInstanceId(), DeviceInfo.getInstance().getAppVersion(), MyApp.getClientId());
				dc.execute();
			} else {
				dismissProgress();
				showErrorDialog(message, null, DialogType.ERROR);
			}
		}
	};

	/**
	 * Code 1 stores the member state and opens InitializeActivity for request 999. Codes 7 and 19
	 * show the other-device prompt. Code 39 and any other code show an error that returns to
	 * PreloadActivity, and only the other codes also clear the token.
	 */
	private DoLoginCommand.LoginListener _loginCallback = new DoLoginCommand.LoginListener() {
		@Override
		public void onLoginResult(LoginParams.LoginResult loginResult) {
			if (loginResult.code == 1) {
				FirebaseAnalyticsHelper.logEvent("登入成功(Force)", "Login_Success");
				FirebaseAnalyticsHelper.logEventWithValue("sgt.o8app.ui.PreloadActivity", "Lobby_Event_Loading", "old");
				AppsFlyerHelper.logEventParam(ForceChangePasswordActivity.this, "marketing_login_not_first_time",
						"established_uid", "success");

				ModelHelper.setInt(GlobalModel.MemberFields.LOGIN_STATE, 1);
				// The member id is parsed as an int and also stored as a string; a non-numeric id
				// makes parseInt throw here.
				ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, Integer.parseInt(loginResult.memberId));
				ModelHelper.setString(GlobalModel.GameFields.TOKEN, loginResult.token);
				ModelHelper.setString(GlobalModel.MemberFields.MEMBER_ID, loginResult.memberId);
				ModelHelper.setString(GlobalModel.MemberFields.NICKNAME, loginResult.nickname);
				ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, _defaultAccountView.getText().toString());
				// Any non-zero flag from the login result is stored as true.
				ModelHelper.setBoolean(GlobalModel.UserKeys.EXTRA_FLAG, loginResult.flag != 0);

				// Hides the keyboard before leaving for initialization.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_defaultAccountView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				Intent intent = new Intent(ForceChangePasswordActivity.this, InitializeActivity.class);
				startActivityForResult(intent, 999);

			} else if (loginResult.code == 7 || loginResult.code == 19) {
				// Progress is left showing here; declining dismisses it, and confirming starts a
				// relogin whose callback dismisses it.
				showErrorDialog(loginResult.message, null, DialogType.OTHER_DEVICE_LOGIN);
			}
			else if(loginResult.code == 39){
				_promptedGo2Prload = true;
				dismissProgress();
				showErrorDialog(loginResult.message, null, DialogType.ERROR);
			}else {
				FirebaseAnalyticsHelper.logEvent("登入失敗(Force)", "Login_Fail");

				_promptedGo2Prload = true;
				ModelHelper.setString(GlobalModel.GameFields.TOKEN, null);

				dismissProgress();
				showErrorDialog(loginResult.message, null, DialogType.ERROR);
			}
		}

		@Override
		public void onLoginSuccess() {

		}

		@Override
		public void onLoginResponse(String json) {

		}

		@Override
		public void onError(String errorMessage) {
			FirebaseAnalyticsHelper.logEvent("登入失敗(Force)", "Login_Fail");

			Logger.debug("receive login response Error:\n" + errorMessage);
			// Starts from the HTTP error message and switches to the network message when the
			// error text starts with "java.net." or no network is available.
			String tempMsg = getString(R.string.network_error_500_http_error);
			if (errorMessage.startsWith("java.net.") || !NetworkConnectivityReceiver.isNetworkAvailable(ForceChangePasswordActivity.this)) {
				tempMsg = getString(R.string.network_unavailiable);
			}

			_promptedGo2Prload = true;
			dismissProgress();
			showErrorDialog(tempMsg, null, DialogType.ERROR);
		}
	};

	/**
	 * Success is handled as in _loginCallback. Any result code other than 1 clears the token and
	 * returns to PreloadActivity after the dialog.
	 */
	private ReloginCommand.ReloginListener _reloginCallback = new ReloginCommand.ReloginListener() {
		@Override
		public void onLoginResult(LoginParams.LoginResult loginResult) {
			if (loginResult.code == 1) {
				FirebaseAnalyticsHelper.logEvent("登入成功(Force_ReLogin)", "Login_Success");
				FirebaseAnalyticsHelper.logEventWithValue("sgt.o8app.ui.PreloadActivity", "Lobby_Event_Loading", "old");
				AppsFlyerHelper.logEventParam(ForceChangePasswordActivity.this, "marketing_login_not_first_time",
						"established_uid", "success");

				ModelHelper.setInt(GlobalModel.MemberFields.LOGIN_STATE, 1);
				ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, Integer.parseInt(loginResult.memberId));
				ModelHelper.setString(GlobalModel.GameFields.TOKEN, loginResult.token);
				ModelHelper.setString(GlobalModel.MemberFields.MEMBER_ID, loginResult.memberId);
				ModelHelper.setString(GlobalModel.MemberFields.NICKNAME, loginResult.nickname);
				ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, _defaultAccountView.getText().toString());
				ModelHelper.setBoolean(GlobalModel.UserKeys.EXTRA_FLAG, loginResult.flag != 0);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_defaultAccountView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				Intent intent = new Intent(ForceChangePasswordActivity.this, InitializeActivity.class);
				startActivityForResult(intent, 999);

			} else {
				FirebaseAnalyticsHelper.logEvent("登入失敗(Force_ReLogin)", "Login_Fail");

				_promptedGo2Prload = true;
				ModelHelper.setString(GlobalModel.GameFields.TOKEN, null);

				dismissProgress();
				showErrorDialog(loginResult.message, null, DialogType.ERROR);
			}
		}

		@Override
		public void onLoginResponse(String json) {

		}

		@Override
		public void onError(String errorMessage) {
			FirebaseAnalyticsHelper.logEvent("登入失敗(Force_ReLogin)", "Login_Fail");

			Logger.debug("receive relogin response Error:\n" + errorMessage);
			String tempMsg = getString(R.string.network_error_500_http_error);
			// Matches only the unresolved-host prefix, which is narrower than the "java.net."
			// check used by the other callbacks.
			if (errorMessage.startsWith("java.net.UnknownHostException: Unable to resolve host")
					|| !NetworkConnectivityReceiver.isNetworkAvailable(ForceChangePasswordActivity.this)) {
				tempMsg = getString(R.string.network_unavailiable);
			}

			_promptedGo2Prload = true;
			dismissProgress();
			showErrorDialog(tempMsg, null, DialogType.ERROR);
		}
	};

	/**
	 * Each tick shows the remaining seconds, decrements them and reposts itself one second later.
	 * Starting at 60, the label shows 60 down to 1; the next tick finds 0, resets to 60, uses up
	 * one round and, if rounds remain, turns the button into a green resend button bound to the
	 * click listener.
	 */
	private Runnable _countdownRunnable = new Runnable() {
		@Override
		public void run() {
			// Removing pending copies first stops two tick chains from running at once when the
			// runnable is posted again.
			_handler12.removeCallbacks(_countdownRunnable);
			if (_time == 0) {
				_time = 60;
				_countTimes--;
				if (_countTimes != 0) {
					_submitButton.setTextColor(getResources().getColor(R.color.c1_white_01));
					_submitButton.setText(R.string.register_reSendCode);
					_submitButton.setBackgroundResource(R.drawable.common_selector_btn_green);
					_submitButton.setOnClickListener(_clickListener);
					_submitButton.setClickable(true);
				} else {
					_submitButton.setTextColor(getResources().getColor(R.color.c1_white_01));
					_submitButton.setText(R.string.sms_try_later);
					_submitButton.setBackgroundResource(R.drawable.common_selector_btn_orange);
					_submitButton.setOnClickListener(null);
					_submitButton.setClickable(false);
				}
			} else {
				// Without both flags set, the tick stops without reposting.
				if (_countdown && _timerRun) {
					_submitButton.setText(getString(R.string.sms_countdown, _time));
					_time--;
					_handler12.postDelayed(_countdownRunnable, 1000);
				}
			}
		}
	};

	@Override
	protected int getLayoutId() {
		// Layout inflated for this screen.
		return R.layout.activity_force_change_password;
	}
}
