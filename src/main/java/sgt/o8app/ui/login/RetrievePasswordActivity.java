/*
 * Runs the forgotten-password screen: the user picks a reset channel and a country code, enters a
 * phone number and, optionally, an account or nickname, then submits a retrieval request. Text
 * watchers on the phone and account fields set validity flags, and the submit button is enabled
 * and given its click listener only while the country, phone and account flags are all true.
 * Submitting opens a progress dialog whose show listener builds and runs a
 * DoRetrievePasswordCommand. Its listener closes the progress and shows a single-button dialog.
 * That dialog's button either closes the page with RESULT_OK or only dismisses itself, depending
 * on the dialog type and the network-error flag.
 */
package sgt.o8app.ui.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sgt.apk.R;

import java.util.ArrayList;

import app.base.BaseActivity;
import app.util.Logger;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.CountryCodes;
import sgt.o8app.receivers.NetworkConnectivityReceiver;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.utils.website.command.DoRetrievePasswordCommand;

/**
 * 忘記密碼頁面
 */
public class RetrievePasswordActivity extends BaseActivity
{
    /**
     * 所有 Views 的容器
     */
    private ScrollView scrollView = null;

    /**
     * 選擇回復密碼方式 Button
     */
    private CustomButton reclaimWayButton = null;

    /**
     * 選擇國碼 Button
     */
    private CustomButton countryButton = null;

    /**
     * 手機國碼 EditText
     */
    private EditText countryCodeEdit = null;

    /**
     * 手機號碼 EditText
     */
    private EditText phoneEdit = null;

    /**
     * 帳號、暱稱 顯示 layout
     */
    private RelativeLayout accountBackground = null;

    /**
     * 輸入帳號 EditText
     */
    private EditText accountEdit = null;

    /**
     * 清除手機號碼 ImageView
     */
    private ImageView clearPhoneImage = null;

    /**
     * 移除輸入帳號 ImageView
     */
    private ImageView removeAccountImage = null;

    /**
     * 輸入個人資料 TextView
     */
    private TextView accountLabel = null;

    /**
     * 輸入帳號 LinearLayout
     */
    private LinearLayout accountLayout = null;

    /**
     * 輸入暱稱 LinearLayout
     */
    private LinearLayout nickNameLayout = null;

    /**
     * 輸入帳號 ImageView
     */
    private ImageView accountCheckImage = null;

    /**
     * 輸入暱稱 ImageView
     */
    private ImageView nickNameCheckImage = null;

    /**
     * 送出按鈕
     */
    private CustomButton submitButton = null;

    /**
     * 聯絡客服按鈕
     */
    private TextView contactView = null;

    /**
     * 回復密碼方式選項
     */
    private int reclaimWayIndex = 0;

    /**
     * Dialog 顯示模式
     */
    private DialogType dialogType = DialogType.SEND;

    /**
     * 國碼欄位值有效性
     */
    private boolean countryValid = true;

    /**
     * 電話號碼欄位值有效性
     */
    private boolean phoneValid = false;

    /**
     * 帳號或暱稱欄位值有效性
     */
    private boolean accountValid = false;

    /**
     * 輸入個人資料選項開關狀態 for 帳號
     */
    private boolean accountSelected = false;

    /**
     * 輸入個人資料選項開關狀態 for 暱稱
     */
    private boolean nickNameSelected = false;

    /**
     * 網路連線錯誤
     */
    private boolean networkError = false;

    /**
     * 國碼清單
     */
    private ArrayList<String> countryCodes = new ArrayList<String>();

    /**
     * 0:phone, 1: account, 2: nickname
     */
    private int searchMode = 0;

    /**
     * 這個 Activity 所有按鈕的 Listener
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        // Routes every click on this page by view id; the same listener is shared by the title-bar
        // back button, the selector buttons, the contact text, the submit button, the clear icons
        // and both toggle rows.
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                // Leaving by the back arrow reports RESULT_CANCELED to the caller, the same as the
                // hardware back key and exitActivity.
                case R.id.topbar_btn_back: // 返回鍵
                    RetrievePasswordActivity.this.setResult(RESULT_CANCELED);
                    finish();
                    break;
                // The current channel index goes out under "ReclaimWay"; the chosen label and
                // index come back through onActivityResult with request code 1.
                case R.id.retrievePassword_btn_chooseReclaimPasswordWay:
                    Intent reclaimIntent = new Intent(RetrievePasswordActivity.this, ReclaimPasswordActivity.class);
                    reclaimIntent.putExtra("ReclaimWay", RetrievePasswordActivity.this.reclaimWayIndex);
                    startActivityForResult(reclaimIntent, 1);
                    break;
                case R.id.retrievePassword_btn_chooseCountry:
                    // The country picker opens only when the code list is already loaded; the
                    // reply arrives in onActivityResult with request code 0.
                    if (CountryCodes.isLoaded())
                    {
                        Intent intent = new Intent(RetrievePasswordActivity.this, CountrySelectActivity.class);
                        intent.putExtra("CountryList", CountryCodes.getCodes());
                        startActivityForResult(intent, 0);
                    }
                    else
                    {
                        // Starts a new load and tells the user that the data could not be fetched,
                        // so a later tap can open the picker once loading has finished.
                        CountryCodes.fetch();
                        showDialog(getString(R.string.bank_top_up_get_data_fail), null, DialogType.ERROR);
                    }
                    break;
                case R.id.retrievePassword_tv_contact: // 聯絡客服
                    // ACTION_DIAL only opens the dialer with the support number filled in; a
                    // device with no dialer throws ActivityNotFoundException, which is turned into
                    // a short toast.
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(RetrievePasswordActivity.this.getString(R.string.cs_telephone)));
                        RetrievePasswordActivity.this.startActivity(intent);
                    }
                    catch(ActivityNotFoundException e)
                    {
                        Toast.makeText(RetrievePasswordActivity.this, RetrievePasswordActivity.this.getString(R.string.contact_fail), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // This case is reached only while updateSubmitButton has attached this listener,
                // which happens only when all three validity flags are true.
                case R.id.retrievePassword_btn_retrievePassword: // 送出
                    submitRetrieve();
                    break;
                // Clearing the text fires the phone watcher, which hides this icon, removes its
                // listener, marks the phone invalid and disables submit.
                case R.id.retrievePassword_iv_clearAndCheck:
                    phoneEdit.setText("");
                    phoneEdit.requestFocus();
                    InputMethodManager im = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.showSoftInput(phoneEdit, InputMethodManager.SHOW_IMPLICIT);
                    break;
                // Same as the phone clear icon: the account watcher reacts to the empty text by
                // hiding the icon and marking the account invalid.
                case R.id.retrievePassword_iv_removeAccount:
                    accountEdit.setText("");
                    accountEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(accountEdit, InputMethodManager.SHOW_IMPLICIT);
                    break;
                // Toggles account search mode; selecting it always turns nickname mode off, so at
                // most one of the two modes is on at a time.
                case R.id.retrievePassword_ll_inputAccountLayout:
                    accountSelected = !accountSelected;
                    nickNameSelected = false;
                    accountLabel.setText(R.string.retrievePassword_account);
                    updateAccountBackground();

                    if (accountSelected)
                    {
                        // searchMode 1 is sent to the server and used for the analytics label
                        // "Account".
                        RetrievePasswordActivity.this.searchMode = 1;
                        accountCheckImage.setImageResource(R.drawable.system_btn_check_cube_0001);
                        nickNameCheckImage.setImageResource(R.drawable.system_btn_check_cube_0002);
                        accountEdit.setText("");
                        accountEdit.setHint(getString(R.string.retrievePassword_hintAccount));
                        accountEdit.setTextColor(getResources().getColor(R.color.c2_black_01));
                        accountEdit.requestFocus();
                        InputMethodManager imc = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imc.showSoftInput(RetrievePasswordActivity.this.accountEdit,
                                InputMethodManager.SHOW_FORCED);
                        accountEdit.setEnabled(true);
                    }
                    else
                    {
                        // Turning account mode off falls back to phone mode 0: the account field
                        // is disabled, shown in gray, and filled with the phone number as it would
                        // be sent.
                        RetrievePasswordActivity.this.searchMode = 0;
                        accountCheckImage.setImageResource(R.drawable.system_btn_check_cube_0002);
                        removeAccountImage.setImageDrawable(null);
                        removeAccountImage.setOnClickListener(null);
                        // buildPhoneNumber adds a leading zero in some cases, so the gray text
                        // shows the value that will be submitted rather than the raw phone text.
                        accountEdit.setText(buildPhoneNumber());
                        accountEdit.setTextColor(getResources().getColor(R.color.c6_gray_04));
                        phoneEdit.requestFocus();
                        InputMethodManager imc = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imc.showSoftInput(phoneEdit,
                                InputMethodManager.SHOW_FORCED);
                        accountEdit.setEnabled(false);
                    }

                    // The scroll to the bottom and the refocus run about 110 ms later on the main
                    // thread, after this click handling and the keyboard requests above have
                    // returned.
                    Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            if (accountSelected)
                                accountEdit.requestFocus();
                            else
                                phoneEdit.requestFocus();
                        }
                    }, 110);
                    break;
                // Toggles nickname search mode (searchMode 2); it turns account mode off and uses
                // the same account field with a nickname hint.
                case R.id.retrievePassword_ll_inputNickNameLayout:
                    nickNameSelected = !nickNameSelected;
                    accountSelected = false;
                    accountLabel.setText(R.string.retrievePassword_nickName);
                    updateAccountBackground();

                    if (nickNameSelected)
                    {
                        RetrievePasswordActivity.this.searchMode = 2;
                        nickNameCheckImage.setImageResource(R.drawable.system_btn_check_cube_0001);
                        accountCheckImage.setImageResource(R.drawable.system_btn_check_cube_0002);
                        accountEdit.setText("");
                        accountEdit.setHint(getString(R.string.retrievePassword_hintNickName));
                        accountEdit.requestFocus();
                        InputMethodManager imc = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imc.showSoftInput(RetrievePasswordActivity.this.accountEdit,
                                InputMethodManager.SHOW_FORCED);
                        accountEdit.setEnabled(true);
                    }
                    else
                    {
                        // When nickname mode is turned off, the field reverts to the gray,
                        // disabled phone-number copy, as in the account case.
                        RetrievePasswordActivity.this.searchMode = 0;
                        nickNameCheckImage.setImageResource(R.drawable.system_btn_check_cube_0002);
                        accountEdit.setText(buildPhoneNumber());
                        accountEdit.setTextColor(getResources().getColor(R.color.c6_gray_04));
                        accountEdit.requestFocus();
                        InputMethodManager imc = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imc.showSoftInput(RetrievePasswordActivity.this.accountEdit,
                                InputMethodManager.SHOW_FORCED);
                        accountEdit.setEnabled(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * accountEdit & phoneEdit touch events
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        // On finger lift, focuses the touched field (the account field by id, any other view falls
        // to the phone field) and forces the soft keyboard open.
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(final View view, MotionEvent motionEvent)
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                if (view.getId() == R.id.retrievePassword_et_account)
                {
                    accountEdit.requestFocus();
                    InputMethodManager imc = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imc.showSoftInput(accountEdit,
                            InputMethodManager.SHOW_FORCED);
                }
                else
                {
                    phoneEdit.requestFocus();
                    InputMethodManager imc = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imc.showSoftInput(RetrievePasswordActivity.this.phoneEdit,
                            InputMethodManager.SHOW_FORCED);
                }

                // After about 110 ms the page scrolls to the bottom and the same field is focused
                // again.
                Handler handler = new Handler(getMainLooper());
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        if (view.getId() == R.id.retrievePassword_et_account)
                        {
                            accountEdit.requestFocus();
                        }
                        else
                        {
                            phoneEdit.requestFocus();
                        }
                    }
                }, 110);
            }
            // Returning false lets the EditText still handle the touch itself, such as placing the
            // cursor.
            return false;
        }
    };

    /**
     * 提示對話框顯示模式
     */
    private enum DialogType
    {
        /**
         * SEND marks a successful request, whose dialog closes the page; ERROR keeps the page open
         * unless a network error was recorded.
         */
        SEND, ERROR,
    }

    /**
     * The request is sent only once the progress dialog is actually on screen, so the dialog is
     * visible before any result callback can close it.
     */
    private DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener()
    {
        @Override
        public void onShow(DialogInterface dialog)
        {
            String phoneNumber = phoneEdit.getText().toString();
            DoRetrievePasswordCommand command = new
                    DoRetrievePasswordCommand(retrieveListener);
            // The country code text is expected to start with "+" as set by onActivityResult;
            // substring(1) drops it, so "+44" is sent as "44".
            command.setParameter(accountEdit.getText().toString(),
                    phoneNumber,
                    countryCodeEdit.getText().toString().substring(1),
                    searchMode,
                    reclaimWayIndex + 1);
            command.execute();
        }
    };

    /**
     * Handles the single confirm button of the result dialog; the left and right buttons only
     * dismiss.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener()
    {
        @Override
        public void onSingleClick()
        {
            dismissDialog();
            // A SEND dialog, or any dialog after a network error, closes the page with RESULT_OK;
            // a plain ERROR dialog only closes itself so the user can correct the input.
            if (dialogType == DialogType.SEND || networkError)
            {
                Intent intent = new Intent();
                if (dialogType == DialogType.SEND)
                {
                    RetrievePasswordActivity.this.setResult(RESULT_OK, intent);
                }
                else if (networkError)
                {
                    RetrievePasswordActivity.this.setResult(RESULT_OK, intent);
                }
                finish();
            }
        }

        @Override
        public void onLeftClick() { dismissDialog(); }

        @Override
        public void onRightClick() { dismissDialog(); }
    };

    /**
     * 回復密碼回應監聽者
     */
    private DoRetrievePasswordCommand.RetrievePasswordListener retrieveListener = new DoRetrievePasswordCommand.RetrievePasswordListener()
    {
        // Result 0 means the server accepted the request; any other value is a rejection whose
        // message is shown as an ERROR dialog.
        @Override
        public void onResult(int result, String message)
        {
            dismissProgress();
            // Logs three analytics events on success: the channel (index 0 is "Sms", any other
            // index is "Mail"), the search mode, and a valid-input marker.
            if (result == 0)
            {
                // 回復密碼成功
                FirebaseAnalyticsHelper
                        .logEvent(
                                (RetrievePasswordActivity.this.reclaimWayIndex == 0) ? "Sms" : "Mail",
                                "RetrievePassword_GetMode");
                // Maps searchMode 0 to "Phone", 1 to "Account" and any other value to "Nickname".
                FirebaseAnalyticsHelper
                        .logEvent(
                                (RetrievePasswordActivity.this.searchMode == 0) ? "Phone"
                                        : (RetrievePasswordActivity.this.searchMode == 1) ?
                                        "Account" : "Nickname",
                                "RetrievePassword_SearchMode");
                FirebaseAnalyticsHelper.logEvent("資料填寫正確", "RetrievePassword_Valid");
                showDialog(message, null, DialogType.SEND);
            }
            else
            {
                // 回復密碼失敗
                FirebaseAnalyticsHelper.logEvent("資料填寫錯誤", "RetrievePassword_Invalid");
                showDialog(message, null, DialogType.ERROR);
            }
        }

        // Called when the request itself fails rather than being answered.
        @Override
        public void onError(String message)
        {
            FirebaseAnalyticsHelper.logEvent("回應失敗", "RetrievePassword_Fail");
            // A message from a java.net exception, or no connectivity at all, is replaced by the
            // generic network text and sets networkError. Nothing in this class clears that flag,
            // so the dialog button will then close the page.
            if (message.startsWith("java.net.")
                    || !NetworkConnectivityReceiver.isNetworkAvailable(RetrievePasswordActivity.this))
            {
                message = getString(R.string.network_unavailiable);
                networkError = true;
            }
            // The progress dialog is closed before the error dialog opens, as in onResult.
            dismissProgress();
            showDialog(message, null, DialogType.ERROR);
        }
    };

    /**
     * The full class name serves as this page's tag for the base class.
     */
    @Override
    protected String getPageTag()
    {
        return this.getClass().getName();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_retrieve_password;
    }

    /**
     * Sets up the title bar first, then the submit button, then the remaining views and listeners.
     */
    @Override
    protected void onAfterCreate()
    {
        Logger.error("component RetrievePasswordActivity", "RetrievePasswordActivity.onCreate ...");
        initTitleBar();
        // The submit button is looked up before initViews attaches the text watchers, because
        // every watcher callback updates it.
        initSubmitButton();
        initViews();
    }

    /**
     * Passes this page's key to the base class's toast display when the page resumes.
     */
    @Override
    protected void onResumed() { this.showToastNow("retrieve_password_page"); }

    /**
     * Leaving through the base class's exit path also reports RESULT_CANCELED.
     */
    @Override
    protected void exitActivity()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 顯示提示對話框
     */
    public void showDialog(String message, String title, DialogType type)
    {
        // Results can arrive after the page has started closing; no dialog is opened on a
        // finishing activity.
        if (isFinishing())
        {
            return;
        }
        // dialogType is stored before showing so that dialogListener can later decide whether to
        // finish the page.
        this.dialogType = type;
        Dialog dialog;
        // SEND and ERROR build the same single-button dialog; they differ only in the type stored
        // above.
        switch (type)
        {
            case SEND:
            case ERROR:
                CommonDialog commonDialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                commonDialog.setTitleText(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                commonDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                commonDialog.setListener(this.dialogListener);
                dialog = commonDialog;
                break;
            default:
                dialog = null;
                break;
        }
        if (dialog != null)
        {
            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers change nothing; only RESULT_OK replies update the form.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 0:
                    // The picker answers "name:code", e.g. "Name:44" puts "Name" on the button and
                    // "+44" in the code field, and marks the country valid.
                    String country = data.getStringExtra("Country");
                    String[] cStrings = country.split(":");
                    if (cStrings != null)
                    {
                        countryButton.setText(cStrings[0]);
                        countryCodeEdit.setText("+" + cStrings[1]);
                        countryValid = true;
                    }
                    break;
                // The reclaim picker returns both the label to show and the new index; if the
                // index extra is missing, the current index is kept.
                case 1:
                    reclaimWayButton.setText(data.getStringExtra("ReclaimWay"));
                    reclaimWayIndex = data.getIntExtra("ReclaimSelected", reclaimWayIndex);
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The hardware back key also cancels and finishes; it returns false instead of passing the
        // event on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            RetrievePasswordActivity.this.setResult(RESULT_CANCELED);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up all form views, attaches the watchers and listeners, and applies the initial dimmed
     * state of the account area.
     */
    private void initViews()
    {
        this.scrollView = (ScrollView) findViewById(
                R.id.retrievePassword_sv_root);
        this.reclaimWayButton = (CustomButton) findViewById(
                R.id.retrievePassword_btn_chooseReclaimPasswordWay);
        this.countryButton = (CustomButton) findViewById(
                R.id.retrievePassword_btn_chooseCountry);
        this.countryCodeEdit = (EditText) findViewById(
                R.id.retrievePassword_et_countryCode);
        this.phoneEdit = (EditText) findViewById(
                R.id.retrievePassword_et_phoneNumber);
        this.accountEdit = (EditText)findViewById(R.id.retrievePassword_et_account);
        this.accountLabel = (TextView)findViewById(R.id.retrievePassword_tv_account);
        this.clearPhoneImage = (ImageView) findViewById(
                R.id.retrievePassword_iv_clearAndCheck);
        this.removeAccountImage = (ImageView) findViewById(
                R.id.retrievePassword_iv_removeAccount);
        this.accountBackground = (RelativeLayout)findViewById(R.id.retrievePassword_accountBackground);
        this.accountLayout = (LinearLayout)findViewById(R.id.retrievePassword_ll_inputAccountLayout);
        this.accountCheckImage = (ImageView) findViewById(
                R.id.retrievePassword_iv_inputAccount);
        this.nickNameLayout = (LinearLayout)findViewById(R.id.retrievePassword_ll_inputNickNameLayout);
        this.nickNameCheckImage = (ImageView) findViewById(
                R.id.retrievePassword_iv_inputNickName);

        // Both clear icons start hidden; the watchers show them once their fields contain text.
        this.clearPhoneImage.setImageDrawable(null);
        this.removeAccountImage.setImageDrawable(null);

        // Each watcher is keyed by the id of the field it watches, so one watcher class serves
        // both fields.
        this.phoneEdit.addTextChangedListener(
                new InputTextWatcher(this.phoneEdit.getId()));
        this.phoneEdit.requestFocus();

        // Only the account field gets the touch listener here.
        this.accountEdit.addTextChangedListener(new InputTextWatcher(this.accountEdit.getId()));
        this.accountEdit.setOnTouchListener(this.touchListener);

        this.contactView = (TextView) findViewById(R.id.retrievePassword_tv_contact);
        this.contactView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.contactView.getPaint().setAntiAlias(true);
        this.contactView.setOnClickListener(this.clickListener);

        this.countryButton.setOnClickListener(this.clickListener);

        this.reclaimWayButton.setOnClickListener(this.clickListener);

        this.accountLayout.setOnClickListener(this.clickListener);

        this.nickNameLayout.setOnClickListener(this.clickListener);
        // Neither toggle is selected at start, so this applies the dimmed filter.
        updateAccountBackground();
    }

    /**
     * The title bar's back button shares the page click listener, and its next button is hidden on
     * this page.
     */
    private void initTitleBar()
    {
        setTitleResId(R.string.retrievePassword_title);
        setBackClickListener(this.clickListener);
        setNextTextResId(R.string.topbar_btn_next);
        setNextVisible(false);
    }

    private void initSubmitButton()
    {
        this.submitButton = (CustomButton) findViewById(
                R.id.retrievePassword_btn_retrievePassword);
        // Submit starts disabled; the initial flags (phone and account invalid) keep it so until
        // both fields have text.
        this.submitButton.setEnabled(false);
    }

    /**
     * True only when the exact code-field text, including its "+", is an entry in countryCodes.
     */
    private boolean isCountryCodeListed()
    {
        String country_code = this.countryCodeEdit.getText().toString();
        return this.countryCodes.contains(country_code);
    }

    /**
     * When the code is not listed and the number does not start with '0', a zero is prefixed:
     * "912345678" becomes "0912345678". Empty text, or text already starting with '0', is returned
     * unchanged.
     */
    private String buildPhoneNumber()
    {
        String sNumber = this.phoneEdit.getText().toString();
        if (sNumber != null && sNumber.length() > 0)
        {
            if (!isCountryCodeListed() && sNumber.charAt(0) != '0')
            {
                return "0" + sNumber;
            }
            else
            {
                return sNumber;
            }
        }
        return sNumber;
    }

    /**
     * Only opens the progress dialog; showListener sends the request once the dialog has been
     * shown.
     */
    private void submitRetrieve()
    {
        showProgressDialog(getString(R.string.progress_message_connecting), this.showListener);
    }

    /**
     * The click listener is attached and detached together with the enabled state, so a disabled
     * submit button cannot trigger a send.
     */
    private void updateSubmitButton()
    {
        if (countryValid && phoneValid && accountValid)
        {
            this.submitButton.setEnabled(true);
            this.submitButton.setOnClickListener(this.clickListener);
        }
        else
        {
            this.submitButton.setEnabled(false);
            this.submitButton.setOnClickListener(null);
        }
    }

    /**
     * Full brightness while account or nickname mode is on; otherwise the background is dimmed.
     * The lighting multiplier 0x80 per channel (alpha is ignored) turns a white pixel of 255 into
     * about 128.
     */
    private void updateAccountBackground()
    {
        boolean bAccountFocus = accountSelected | nickNameSelected;
        if(bAccountFocus)
            accountBackground.getBackground().setColorFilter(
                    new LightingColorFilter(0xFFFFFFFF, 0x00000000));
        else if(!accountSelected && !nickNameSelected)
            accountBackground.getBackground().setColorFilter(
                    new LightingColorFilter(0x88808080, 0x00000000));
    }

    /**
     * Recomputes the validity flag, clear-icon state and submit state for one field after each
     * edit.
     */
    private class InputTextWatcher implements TextWatcher
    {
        private int viewId;

        public InputTextWatcher(int id)
        {
            this.viewId = id;
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            switch (this.viewId)
            {
                // Any non-empty account text counts as valid, but the clear icon appears only in
                // account mode. In phone and nickname modes the icon stays hidden.
                case R.id.retrievePassword_et_account:
                    if (RetrievePasswordActivity
                            .this.accountEdit.getText().toString().length() > 0)
                    {
                        if(RetrievePasswordActivity.this.accountSelected)
                        {
                            removeAccountImage.setImageResource(R.drawable.chat_image_store_btn_cancel);
                            removeAccountImage.setOnClickListener(clickListener);
                        }
                        accountValid = true;
                    }
                    else
                    {
                        removeAccountImage.setImageDrawable(null);
                        removeAccountImage.setOnClickListener(null);
                        accountValid = false;
                    }
                    break;
                case R.id.retrievePassword_et_phoneNumber:
                    // Unless account mode is on, each phone edit is copied into the account field
                    // with the same zero rule as buildPhoneNumber. In nickname mode this copy also
                    // replaces the typed nickname.
                    if(!accountSelected) {
                        String sNumber = RetrievePasswordActivity.this.phoneEdit.getText().toString();
                        if (sNumber != null && sNumber.length() > 0) {
                            if (!isCountryCodeListed() && sNumber.charAt(0) != '0') {
                                sNumber = "0" + sNumber;
                            }
                        }
                        // This setText fires the account watcher, so in phone mode accountValid
                        // follows whether the phone number is empty.
                        RetrievePasswordActivity.this.accountEdit.setText(sNumber);
                    }

                    // The phone field's own validity is simply non-empty text; the clear icon
                    // follows the same condition.
                    if (RetrievePasswordActivity
                            .this.phoneEdit.getText().toString().length() > 0)
                    {
                        clearPhoneImage.setImageResource(R.drawable.chat_image_store_btn_cancel);
                        clearPhoneImage.setOnClickListener(clickListener);
                        phoneValid = true;
                    }
                    else
                    {
                        clearPhoneImage.setImageDrawable(null);
                        clearPhoneImage.setOnClickListener(null);
                        phoneValid = false;
                    }
                    break;
            }
            // Runs after either branch, so the submit button always reflects the latest flags.
            updateSubmitButton();
        }

        /**
         * Only afterTextChanged is used; the other two callbacks are left empty.
         */
        @Override
        public void beforeTextChanged(CharSequence charSequence,
                                      int i, int i1, int i2)
        {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i,
                                  int i1, int i2)
        {
        }

    }
}
