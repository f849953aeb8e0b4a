/*
 * Runs one in-app purchase for the sku named in the launching intent. onCreate reads the extras,
 * shows progress and starts billing setup through AppUtils. purchaseCallback launches the purchase
 * flow once setup succeeds, or shows a setup-failure dialog if it fails. purchaseResultCallback
 * stores the order id, signature and receipt in ModelHelper and sends CheckRechargeRequest, whose
 * callback overwrites them with the server's values. showDialog and dialogListener share
 * dialogType and commonDialog: the type recorded when a dialog is shown decides what its buttons
 * do, and the SMS path sends the entered phone number with SendPurchaseLimitSmsRequest.
 */
package sgt.o8app.ui.bank;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import app.util.Logger;
import app.util2.AppUtils;

import com.android.billingclient.api.Purchase;
import com.sgt.apk.R;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.CheckRechargeRequest;
import sgt.utils.website.request.SendPurchaseLimitSmsRequest;

public class InAppPurchaseActivity extends MainActivityBase
{
    /**
     * Chooses the dialog style in showDialog and the button handling in dialogListener;
     * BANK_TOP_UP_MAINTAIN, MESSAGE and IAB_HELP_SETUP_FAIL share the one-button style.
     */
    public enum DialogType
    {
        MESSAGE,
        IAB_HELP_SETUP_FAIL,
        BANK_TOP_UP_MAINTAIN,
        SEND_SMS,
        FIRST_RECHARGE_AUTH_MOBILE
    }

    /**
     * Holds the type of the most recently shown dialog, and the button handlers read it, so
     * showing a new dialog changes how the buttons act from then on.
     */
    private DialogType dialogType = DialogType.MESSAGE;
    /**
     * Replaced in onCreate by the "skuId" extra, which getStringExtra returns as null when the
     * intent lacks it.
     */
    private String skuId = "-1";
    private String eventId = "";
    private int gameId = 0;
    private String message = "";
    /**
     * Set true after a phone number of the wrong length or an SMS answer of -1, and false after a
     * send, a successful answer or a cancel on the SMS dialog.
     */
    private boolean pendingSmsSend = false;
    private CommonDialog commonDialog = null;

    /**
     * On success, the purchase flow is launched for skuId with the progress message still showing.
     * On failure, progress is dismissed and the setup message is shown in a one-button dialog
     * whose button closes the activity.
     */
    private AppUtils.Callback purchaseCallback = new AppUtils.Callback()
    {
        @Override
        public void onSetupFinished(boolean success, String message)
        {
            if (success) {
                AppUtils.getInstance().launchPurchase(InAppPurchaseActivity.this, skuId, purchaseResultCallback);
            } else {
                dismissProgress();
                showDialog(message, DialogType.IAB_HELP_SETUP_FAIL);
            }
        }
    };

    private AppUtils.Handler2 purchaseStatusCallback = new AppUtils.Handler2()
    {
    };
    /**
     * A successful result must carry a non-null Purchase, since its order id, signature and
     * original JSON are read. These are stored in the model before the check request is sent.
     */
    private AppUtils.Listener purchaseResultCallback = new AppUtils.Listener()
    {
        @Override
        public void onPurchaseFinished(boolean success, String message, Purchase purchase)
        {
            // Only a paid purchase goes on to the recharge check; anything else closes the page.
            if (success) {
                ModelHelper.setString(GlobalModel.GameFields.RECHARGE_ORDER_ID, purchase.getOrderId());
                ModelHelper.setString(GlobalModel.GameFields.RECHARGE_SIGNATURE, purchase.getSignature());
                ModelHelper.setString(GlobalModel.GameFields.RECHARGE_RECEIPT, purchase.getOriginalJson());
                new CheckRechargeRequest(rechargeCheckCallback).send();
            } else {
                Logger.info("purchase of " + skuId + " not paid: " + message);
                dismissProgress();
                finish();
            }
        }
    };
    /**
     * Every button dismisses the dialog and ends by calling finish(), so any choice in any dialog
     * closes this activity.
     */
    private CommonDialog.ButtonListener dialogListener = new CommonDialog.ButtonListener()
    {
        @Override
        public void onSingleClick()
        {
            dismissDialog();
            finish();
        }

        @Override
        public void onLeftClick()
        {
            dismissDialog();

            // Cancel on the SMS dialog clears the pending flag, and cancel on the first-recharge
            // prompt logs the analytics event for button 1.
            if (dialogType == DialogType.SEND_SMS || dialogType == DialogType.FIRST_RECHARGE_AUTH_MOBILE)
            {
                if (dialogType == DialogType.SEND_SMS) pendingSmsSend = false;

                if (dialogType == DialogType.FIRST_RECHARGE_AUTH_MOBILE) FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_first_recharge_alert_btn1");
            }
            finish();
        }

        @Override
        public void onRightClick()
        {
            dismissDialog();
            // "Go set" on the first-recharge prompt logs button 2 and opens RegisterActivity for
            // the existing account with comeFrom 3, using the same extras that
            // OperationWebFragment's case "11" sends with comeFrom 1.
            if (dialogType == DialogType.FIRST_RECHARGE_AUTH_MOBILE)
            {
                Intent intent = new Intent(InAppPurchaseActivity.this, RegisterActivity.class);
                if (dialogType == DialogType.FIRST_RECHARGE_AUTH_MOBILE)
                {
                    FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_first_recharge_alert_btn2");
                    intent.putExtra("comeFrom",3);
                }
                intent.putExtra("is_register", false);
                intent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
                intent.putExtra("account_existed", true);
                intent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
                startActivity(intent);
            } else if (dialogType == DialogType.SEND_SMS) {
                // A number of exactly ten characters is sent with the SMS request. Any other
                // non-empty length marks the send as pending and shows the bank_send_sms_text_4
                // message. An empty field does neither.
                if (commonDialog.getPhoneNumber().length() == 10) {
                    pendingSmsSend = false;
                    dismissDialog();
                    SendPurchaseLimitSmsRequest request = new SendPurchaseLimitSmsRequest(sendSmsCallback);
                    request.setParameter(commonDialog.getPhoneNumber());
                    request.send();
                } else if (commonDialog.getPhoneNumber().length() > 0) {
                    pendingSmsSend = true;
                    showDialog(getString(R.string.bank_send_sms_text_4), DialogType.MESSAGE);
                }
            }
            finish();
        }
    };

    /**
     * dialogType is recorded before the dialog is built, so dialogListener sees the new type.
     * SEND_SMS also keeps the message in a field, FIRST_RECHARGE_AUTH_MOBILE logs an event each
     * time it is shown, and the remaining types share one confirm button.
     */
    private void showDialog(String message, DialogType type)
    {
        dialogType = type;
        switch (dialogType)
        {
            case SEND_SMS:
                this.message = message;
                commonDialog = showCommonDialog(this, CommonDialog.Style.SEND_SMS);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                commonDialog.setListener(dialogListener);
                commonDialog.show();
                break;
            case FIRST_RECHARGE_AUTH_MOBILE:
                commonDialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_goset, R.drawable.common_btn_yell);
                commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_know, R.drawable.common_btn_purple);
                commonDialog.setListener(dialogListener);
                commonDialog.show();
                FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "phone_first_recharge_alert_click");
                break;
            case BANK_TOP_UP_MAINTAIN:
            case MESSAGE:
            case IAB_HELP_SETUP_FAIL:
                commonDialog = showCommonDialog(this, CommonDialog.Style.NORMAL);
                commonDialog.setTitleHtml(message);
                commonDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                commonDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                commonDialog.setListener(dialogListener);
                commonDialog.show();
                break;
        }
    }

    /**
     * On success, the server's amount, order id, signature and receipt replace the values stored
     * from the Purchase. On error, the message is only logged.
     */
    private CheckRechargeRequest.RechargeCallback rechargeCheckCallback = new CheckRechargeRequest.RechargeCallback()
    {
        @Override
        public void onSuccess(int amount, String status, String orderId, String signature, String receipt, String extra)
        {
            ModelHelper.setInt(GlobalModel.GameFields.RECHARGE_AMOUNT, amount);
            ModelHelper.setString(GlobalModel.GameFields.RECHARGE_ORDER_ID, orderId);
            ModelHelper.setString(GlobalModel.GameFields.RECHARGE_SIGNATURE, signature);
            ModelHelper.setString(GlobalModel.GameFields.RECHARGE_RECEIPT, receipt);
        }

        @Override
        public void onError(String errorMessage)
        {
            Logger.error("CheckRechargeRequest response Error:\n" + errorMessage);
        }
    };

    /**
     * errorCode -1 shows the failure text and marks the send pending; 0 shows the success text and
     * clears the flag; any other code shows nothing. Both messages use the MESSAGE type, whose
     * button closes the activity.
     */
    private SendPurchaseLimitSmsRequest.SendPurchaseLimitSmsListener sendSmsCallback = new SendPurchaseLimitSmsRequest.SendPurchaseLimitSmsListener() {

        @Override
        public void onSuccess(int errorCode) {
            switch (errorCode) {
                case -1:
                    pendingSmsSend = true;
                    showDialog(getString(R.string.bank_send_sms_text_3), DialogType.MESSAGE);
                    break;
                case 0:
                    pendingSmsSend = false;
                    showDialog(getString(R.string.bank_send_sms_text_2), DialogType.MESSAGE);
                    break;
            }
        }

        @Override
        public void onError(String errorMessage) {
            Logger.error("SendPurchaseLimitSMSRequest response Error:\n" + errorMessage);
            dismissProgress();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 4002:
            case 4001:

                // The billing client answers through AppUtils' purchase listener, not here.
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress message shown here covers billing setup and the purchase flow; it is
        // dismissed only on the failure paths handled in this class.
        showProgress(getString(R.string.progress_message_loading));
        skuId = getIntent().getStringExtra("skuId");
        eventId = getIntent().getStringExtra("event_id");
        gameId = getIntent().getIntExtra("game_id", 0);

        AppUtils.init(this);
        AppUtils.getInstance().startSetup(purchaseCallback);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_inapppurchaseactivity;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected String getPageTag()
    {
        // The class name serves as the page tag on the analytics events logged from the dialog
        // code.
        return getClass().getName();
    }

}
