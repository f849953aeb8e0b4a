/*
 * Lets the user type a serial code and redeem it. One click listener handles the back, clear and
 * submit buttons, and a text watcher shows the clear button only while the field has text.
 * Submitting shows a progress indicator and sends a PurchaseSerialRequest; its callback dismisses
 * the indicator and reports the outcome in a single-button dialog. A successful redemption empties
 * the field and stores purchaseState 2 in the member model.
 */
package sgt.o8app.ui.bank;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import app.base.BaseActivity;

import com.sgt.apk.R;

import data.PurchaseResponse;

import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.PurchaseSerialRequest;

//序號儲值
public class PurchaseSerialActivity extends BaseActivity {

    /**
     * Bound in initTopBar, which onAfterCreate calls; the watcher and listeners below read these
     * fields, so they must be set before any text change or click arrives.
     */
    private EditText serialInput = null;
    private ImageView removeSerialButton = null;
    private CustomButton submitButton = null;

    private TextWatcher serialWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field's current text rather than s. Empty text removes both the icon and
            // the click listener, so the clear button cannot be clicked while there is nothing to
            // clear. Clearing the field after a successful purchase also passes through here and
            // hides the button.
            if(serialInput.getText().toString().length() > 0){
                removeSerialButton.setImageResource(R.drawable.chat_image_store_btn_cancel);
                removeSerialButton.setOnClickListener(buttonListener);
            }else{
                removeSerialButton.setImageDrawable(null);
                removeSerialButton.setOnClickListener(null);
            }
        }
    };

    /**
     * Shared by the top bar back button, the clear button and the submit button; the clicked
     * view's id decides which action runs.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.topbar_btn_back) {
                finish();
            } else if (id == R.id.purchaseSerial_iv_removeSerial) {
                //移除序號內容
                serialInput.setText("");
                // Focus goes back to the emptied field and the soft keyboard is requested, so the
                // user can type a new serial at once.
                serialInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(serialInput, InputMethodManager.SHOW_IMPLICIT);
            } else if (id == R.id.purchaseSerial_btn_submit) {
                //向網頁端送出序號
                showProgress(getString(R.string.progress_message_connecting));
                PurchaseSerialRequest request = new PurchaseSerialRequest(purchaseCallback);
                // The field's text goes to the request as typed; this method does no trimming or
                // length check.
                request.setParameter(serialInput.getText().toString());
                request.send();
            }
        }
    };

    /**
     * Every dialog button only dismisses the dialog; none starts any further action.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick(){
            dismissDialog();
        }

        @Override
        public void onLeftClick(){
            dismissDialog();
        }

        @Override
        public void onRightClick(){
            dismissDialog();
        }
    };

    private void initTopBar(){
        serialInput = (EditText)findViewById(R.id.purchaseSerial_et_serial);
        serialInput.addTextChangedListener(serialWatcher);
        removeSerialButton = (ImageView)findViewById(R.id.purchaseSerial_iv_removeSerial);
        removeSerialButton.setImageDrawable(null);
        removeSerialButton.setOnClickListener(null);
        submitButton = (CustomButton)findViewById(R.id.purchaseSerial_btn_submit);
        submitButton.setOnClickListener(buttonListener);
    }

    /**
     * Skipped while the activity is finishing, so a response that arrives after the user has left
     * does not try to open a dialog on a closing activity.
     */
    public void showMessage(String message) {
        //若Activity未被中止，即顯示對話窗
        if (!isFinishing()) {
            CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
            dialog.setTitleHtml(message);
            dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
            dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
            dialog.setListener(dialogListener);
            dialog.show();
        }
    }

    private void setupTopBar(){
        setTitleResId(R.string.bank_purchase_title);
        setBackClickListener(buttonListener);
        setNextVisible(false);
    }

    PurchaseSerialRequest.PurchaseSerialCallback purchaseCallback = new PurchaseSerialRequest.PurchaseSerialCallback() {
        @Override
        public void onSuccess(PurchaseResponse.PurchaseResult success) {
            dismissProgress();
            // Success needs a result code of 1 and at least one record. The first record's own
            // code then decides between the success message and that record's error message.
            if(success.code == 1 && success.records.size() > 0){
                PurchaseResponse.PurchaseRecord record = success.records.get(0);
                if (record.code == 1) {
                    //購點/優惠活動成功
                    int reward = 0;
                    // Takes the points of the first type-6 record and stops. For example, records
                    // of types 2 and 6, where the type-6 record carries 50 points, give reward 50
                    // and the message with points. No type-6 record, or one with 0 points, leaves
                    // reward at 0 and shows the plain success message.
                    for(PurchaseResponse.PurchaseRecord r : success.records){
                        if(r.type == 6){//序號贈點
                            reward = r.points;
                            break;
                        }
                    }
                    if(reward == 0){
                        showMessage(getString(R.string.bank_purchase_success));
                    }else{
                        showMessage(getString(R.string.bank_purchase_success_with_point, reward));
                    }
                    serialInput.setText("");
                    // The field is emptied and purchaseState set to 2 only on this path; the error
                    // and failure paths leave both unchanged.
                    ModelHelper.setInt(GlobalModel.MemberFields.purchaseState, 2);
                } else {
                    //顯示錯誤訊息
                    showMessage(record.message);
                }
            }else{
                showMessage(getString(R.string.bank_purchase_fail));
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            // The errorMessage text is not shown; the user sees the same generic failure message
            // as for a rejected result.
            dismissProgress();
            //發生錯誤，顯示錯誤訊息
            showMessage(getString(R.string.bank_purchase_fail));
        }
    };

    @Override
    protected void onAfterCreate() {
        // setupTopBar sets the title, back listener and hidden next button; initTopBar then binds
        // the serial field, clear button and submit button.
        setupTopBar();
        initTopBar();
    }

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_purchase_serial;
    }

}
