/*
 * Collects a name, phone number and delivery address for a gift exchange and sends them to the
 * server. loadSavedData fills the form from stored user data. The two text fields and the address
 * picker then update the name, phone, address and zoneId fields, and each change re-runs
 * isFormComplete to enable or disable the Send button. The address comes back from AddressActivity
 * through onActivityResult. The request outcome, success or failure, is shown in a single-button
 * dialog whose button closes the page.
 */
package sgt.o8app.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.Logger;

import app.base.BaseActivity;

import com.sgt.apk.R;

import data.ExchangeResult;

import sgt.o8app.ui.common.CommonDialog;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.GiftExchangeRequest2;

public class GiftRecordExchangeActivity extends BaseActivity {

    private EditText nameEdit, phoneEdit;
    private RelativeLayout addressLayout;
    private TextView addressText;

    // data
    private String name = null;
    private String phone = null;
    private String address = null;
    /**
     * zoneId is always set together with address, either from the saved member fields or from the
     * picker result.
     */
    private String zoneId = null;

    /**
     * Both fields are read on every edit, so a change in either one refreshes both values and the
     * Send button state.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The hint is cleared only when the field held text before this edit and is now empty.
            // After erasing their own entry the user sees a blank field rather than the "not set"
            // hint. This check must run before name and phone are overwritten below.
            if (phone != null && !phone.isEmpty()) {
                if (phoneEdit.getText().toString().length() < 1) {
                    phoneEdit.setHint("");
                }
            }
            if (name != null && !name.isEmpty()) {
                if (nameEdit.getText().toString().length() < 1) {
                    nameEdit.setHint("");
                }
            }

            phone = phoneEdit.getText().toString();
            name = nameEdit.getText().toString();
            setNextEnabled(isFormComplete());
        }
    };

    /**
     * Draws the focused field in black and an unfocused one in gray; views other than the two
     * fields are ignored.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocus) {
            int id = view.getId();
            if (isFocus) {
                if (id == R.id.giftRecordExchange_et_name) {
                    nameEdit.setTextColor(getResources().getColor(R.color.c2_black_01));
                } else if (id == R.id.giftRecordExchange_et_phone) {
                    phoneEdit.setTextColor(getResources().getColor(R.color.c2_black_01));
                }
            } else {
                if (id == R.id.giftRecordExchange_et_name) {
                    nameEdit.setTextColor(getResources().getColor(R.color.c4_gray_02));
                } else if (id == R.id.giftRecordExchange_et_phone) {
                    phoneEdit.setTextColor(getResources().getColor(R.color.c4_gray_02));
                }
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int id = view.getId();
            if (id == R.id.topbar_btn_back) {
                finish();
            } else if (id == R.id.topbar_btn_next) {
                // Both extras default to 0 when the launching intent lacks them. The Send button
                // is enabled only while isFormComplete holds.
                long id_act = getIntent().getLongExtra("act_id", 0);
                int type = getIntent().getIntExtra("type", 0);

                GiftExchangeRequest2 request2 = new GiftExchangeRequest2(exchangeCallback);
                request2.setParameter(id_act, type, zoneId, address, name, phone, "");
                request2.send();
            } else if (id == R.id.giftRecordExchange_ll_address) {
                Intent intent = new Intent(GiftRecordExchangeActivity.this, AddressActivity.class);
                intent.putExtra("Source", 1);
                // Request code RESULT_FIRST_USER (1) is the value onActivityResult matches to read
                // the chosen zone and address.
                startActivityForResult(intent, Activity.RESULT_FIRST_USER);
            }
        }
    };

    /**
     * Closing the result dialog also finishes the page, after either success or failure.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick() {
            dismissDialog();
            finish();
        }
    };

    /**
     * Both outcomes end in the same dialog. On success its title is the server's message; on
     * failure it is a fixed string, and the error is only logged.
     */
    GiftExchangeRequest2.ExchangeCallback exchangeCallback = new GiftExchangeRequest2.ExchangeCallback() {
        @Override
        public void onSuccess(ExchangeResult.ExchangeResultItem res) {
            showErrorDialog(res.message);
        }

        @Override
        public void onFail(String err) {
            Logger.debug("gift exchange fail: " + err);
            showErrorDialog(getString(R.string.giftRecord_exchange_fail));
        }
    };

    /**
     * loadSavedData runs before the listeners are attached, so its setText calls do not reach the
     * text watcher.
     */
    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.giftRecordExchange_et_name);
        phoneEdit = (EditText) findViewById(R.id.giftRecordExchange_et_phone);
        addressLayout = (RelativeLayout) findViewById(R.id.giftRecordExchange_ll_address);
        addressText = (TextView) findViewById(R.id.giftRecordExchange_tv_address);

        loadSavedData();

        nameEdit.setOnFocusChangeListener(focusListener);
        nameEdit.addTextChangedListener(textWatcher);
        phoneEdit.setOnFocusChangeListener(focusListener);
        phoneEdit.addTextChangedListener(textWatcher);

        addressLayout.setOnClickListener(clickListener);
    }

    /**
     * True only when all four values are non-null and non-empty. For example, a saved address with
     * no saved zone id keeps Send disabled until an address is picked.
     */
    private boolean isFormComplete() {
        if (name == null || name.isEmpty()) {
            return false;
        }

        if (phone == null || phone.isEmpty()) {
            return false;
        }

        if (address == null || address.isEmpty()) {
            return false;
        }

        if (zoneId == null || zoneId.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Send starts disabled; loadSavedData then sets its real state.
     */
    private void setupTopBar() {
        setTitleResId(R.string.myFile_giftRecord);
        setBackClickListener(clickListener);

        setNextTextResId(R.string.topbar_btn_send);
        setNextClickListener(clickListener);
        setNextEnabled(false);
    }

    /**
     * An empty or missing name or phone shows the "not set" hint instead of text, and a missing
     * address shows that string in the address label. Unfocused fields are drawn gray, matching
     * the focus listener.
     */
    private void loadSavedData() {
        name = ModelHelper.getString(GlobalModel.UserInfoKeys.NAME);
        phone = ModelHelper.getString(GlobalModel.UserInfoKeys.PHONE);
        address = ModelHelper.getString(GlobalModel.MemberFields.ADDRESS);
        zoneId = ModelHelper.getString(GlobalModel.MemberFields.ZONE_ID);

        if (!nameEdit.isFocused()) {
            nameEdit.setTextColor(getResources().getColor(R.color.c4_gray_02));
        }
        if (name != null && !name.isEmpty()) {
            nameEdit.setText(name);
        } else {
            nameEdit.setHintTextColor(getResources().getColor(R.color.c4_gray_02));
            nameEdit.setHint(R.string.myData_noSet);
        }

        if (!phoneEdit.isFocused()) {
            phoneEdit.setTextColor(getResources().getColor(R.color.c4_gray_02));
        }
        if (phone != null && !phone.isEmpty()) {
            phoneEdit.setText(phone);
        } else {
            phoneEdit.setHintTextColor(getResources().getColor(R.color.c4_gray_02));
            phoneEdit.setHint(R.string.myData_noSet);
        }

        addressText.setTextColor(getResources().getColor(R.color.c4_gray_02));
        if (address != null && !address.isEmpty()) {
            addressText.setText(address);
        } else {
            addressText.setText(R.string.myData_noSet);
        }

        setNextEnabled(isFormComplete());
    }

    /**
     * Nothing is shown once the page is finishing. The dialog is built inside runOnUiThread, so
     * callers such as the request callback need not be on the UI thread.
     */
    private void showErrorDialog(String title) {
        if (isFinishing()) {
            Logger.debug("wanna show dialog when GiftRecordActivity has been finished.");
            return;
        }

        runOnUiThread(new Runnable() {
              @Override
              public void run ()
              {
                  dismissDialog();
                  CommonDialog dialog = showCommonDialog(GiftRecordExchangeActivity.this, CommonDialog.Style.SINGLE);
                  dialog.setTitleHtml(title);
                  dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                  dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                  dialog.setListener(dialogListener);
                  dialog.show();
              }
          });
    }

    @Override
    protected void onActivityResult(int resultId, int returnId, Intent retData) {
        super.onActivityResult(resultId, returnId, retData);

        if (isServiceUnavailable()) {
            return;
        }

        switch (returnId) {
            case Activity.RESULT_OK:
                switch (resultId) {
                    case Activity.RESULT_FIRST_USER: //RESULT_FIRST_USER 1
                        zoneId = retData.getStringExtra("OutZoneId");
                        address = retData.getStringExtra("OutAddress");
                        addressText.setText(address);
                        setNextEnabled(isFormComplete());
                        break;
                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_gift_record_exchange;
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    /**
     * setupTopBar must run before initViews. Otherwise its setNextEnabled(false) would override
     * the state that loadSavedData computes from the saved data.
     */
    @Override
    protected void onAfterCreate() {
        setupTopBar();
        initViews();
    }
}
