/*
 * Shows the member's stored profile (birthday, email, receipt type, name, phone, address), lets
 * the user edit it and sends the edits with EditMemberDetailDataRequest. Edits are held in the
 * pending *Value fields and the stored values in the saved* fields; hasChanges compares the two
 * after each edit to enable or disable the modify button. Birthday and receipt type come from a
 * WheelPickerDialog, and the address comes back from MemberFillInAddressActivity through
 * onActivityResult. On a success response, persistValues writes pending values to ModelHelper and
 * moves them into the saved fields, then showSavedValues redraws. The host activity must be a
 * MemberPortfolioActivity, since the callbacks and submit cast getActivity() to it.
 */
package app.gamerecord;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseFragment;
import app.util.ClickGuard;
import app.util.EmailValidator;
import app.util.Logger;
import app.util.ScreenScale;
import listener.ClickListenerAdapter;

import com.sgt.apk.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.WheelPickerDialog;
import sgt.o8app.ui.member.MemberFillInAddressActivity;
import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.EditMemberDetailDataRequest;

/**
 * The data information of the member fragment.
 * @see R.layout#member_data_info
 */
public class MemberDataInfoFragment extends BaseFragment {
    /** Root view. */
    private View rootView = null;
    /** Wheel picker dialog. */
    private WheelPickerDialog wheelDialog = null;
    /** Information, 1st text view: birthday display. */
    private TextView birthdayText = null;
    /** Information, 2nd text: email input. */
    private EditText emailEdit = null;
    /** Information, 3rd text: receipt. */
    private Button receiptButton = null;
    /** Information, 4th text: name, input. */
    private EditText nameEdit = null;
    /** Information, 5th text: phone, input. */
    private EditText phoneEdit = null;
    /** Information, 6th text: address. */
    private Button addressButton = null;
    /** Save modifications button. */
    private CustomButton modifyButton = null;
    /** Frame of birthday. */
    private RelativeLayout birthdayFrame = null;
    /** Frame of email edit. */
    private RelativeLayout emailFrame = null;
    /** Frame of receipt. */
    private RelativeLayout receiptFrame = null;
    /** Frame of name edit. */
    private RelativeLayout nameFrame = null;
    /** Frame of phone edit. */
    private RelativeLayout phoneFrame = null;
    /** Frame of address. */
    private RelativeLayout addressFrame = null;
    /** Warning icon of email. */
    private ImageView emailWarnIcon = null;
    /** Warning icon of name. */
    private ImageView nameWarnIcon = null;
    /** Warning icon of phone. */
    private ImageView phoneWarnIcon = null;
    /** Warning icon of address. */
    private ImageView addressWarnIcon = null;
    /** New birthday value. */
    private String birthdayValue = null;
    /** New email value. */
    private String emailValue = null;
    /** New receipt value. */
    private int receiptType = -999;
    /** New name value. */
    private String nameValue = null;
    /** New phone number value. */
    private String phoneValue = null;
    /** New address value. */
    private String addressValue = null;
    /** New extra address value. */
    private String extraValue = null;
    /** Minimum selectable year of birthday. */
    private final int minYear = 1900;
    /** Current year. */
    private int currentYear = minYear;
    /** The array of displaying birthday dates in right order. */
    private int[] birthParts = {0, 0, 0};
    /** E-mail validator. */
    private final EmailValidator emailValidator = new EmailValidator();
    // Saved values
    /** Saved birthday. */
    private String savedBirthday = null;
    /** Saved email. */
    private String savedEmail = null;
    /** Saved receipt type. */
    private int savedReceiptType = -999;
    /** Saved name. */
    private String savedName = null;
    /** Saved phone number. */
    private String savedPhone = null;
    /** Saved address. */
    private String savedAddress = null;
    /** Saved extra address. */
    private String savedExtra = null;
    /** Receipt options. */
    private List<String> receiptOptions = new ArrayList<>();
    /** Address request code. */
    private int addressRequestCode = 999;
    /**
     * Handles {@link View.OnClickListener#onClick(View)} of those views.
     * @see #textWatcher
     * @see #clickListener
     */
    private View.OnClickListener clickListener = new ClickListenerAdapter() {
        // Routes each click by view id: the birthday text opens the wheel in mode 0, the receipt
        // frame opens it in mode 1, the modify button runs submit, and the address frame starts
        // the address activity.
        @Override
        public void onViewClick(View view) {
            // The click is dropped whenever ClickGuard.isFastClick() returns true, before any id
            // is examined.
            if (ClickGuard.isFastClick()) {
                return;
            }
            switch (view.getId()) {
                case R.id.member_data_info_tv_birthday:
                    showWheelDialog(0);
                    break;
                case R.id.member_data_info_btn_modify:
                    submit();
                    break;
                case R.id.member_data_info_rl_receipt_frame:
                    showWheelDialog(1);
                    break;
                case R.id.member_data_info_rl_address_frame:
                    // The chosen address arrives in onActivityResult as the "address" extra of the
                    // result Intent.
                    Intent addressIntent = new Intent(getActivity(), MemberFillInAddressActivity.class);
                    startActivityForResult(addressIntent, addressRequestCode);
                    break;
                default:
                    break;
            }
        }
    };
    /** Focus change listener. */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        // Logs an analytics event each time the email, name or phone field gains focus, using the
        // view's resource entry name as the label. Inside this anonymous class, this.getClass() is
        // the listener's own class, so that class name is what is passed first.
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if(hasFocus) {
                FirebaseAnalyticsHelper.logEventSimple(this.getClass().getName(), view.getContext().getResources().getResourceEntryName(view.getId()));
            }
        }
    };
    /**
     * Handles {@link TextWatcher#afterTextChanged(Editable)} of email, phone and name field.
     * @see #clickListener
     * @see #textWatcher
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        // Runs after a change to any of the three edit texts, so it refreshes all three pending
        // values at once, not just the one that changed.
        @Override
        public void afterTextChanged(Editable s) {
            if(emailValue != null && emailValue.length() > 0) {
                if(emailEdit.getText().toString().length() < 1) {
                    emailEdit.setHint("");
                }
            }
            if(phoneValue != null && phoneValue.length() > 0) {
                if(phoneEdit.getText().toString().length() < 1) {
                    phoneEdit.setHint("");
                }
            }
            if(nameValue != null && nameValue.length() > 0) {
                if(nameEdit.getText().toString().length() < 1) {
                    nameEdit.setHint("");
                }
            }
            // Typing in the email field removes its red frame and warning icon. The phone and name
            // warnings are not reset here.
            if(emailEdit.getText().length() > 0) {
                emailFrame.setBackgroundResource(R.drawable.system_frame_input);
                emailWarnIcon.setVisibility(View.GONE);
            }
            // showSavedValues fills the fields with setText, which also fires this watcher. So
            // after loading, the pending values equal the saved ones, and hasChanges finds no
            // difference for them.
            emailValue = emailEdit.getText().toString();
            phoneValue = phoneEdit.getText().toString();
            nameValue = nameEdit.getText().toString();
            modifyButton.setEnabled(hasChanges());
        }
    };
    /**
     * Profile callback.
     * @see #modifyButton
     */
    private EditMemberDetailDataRequest.EditMemberDetailDataCallback profileCallback = new EditMemberDetailDataRequest.EditMemberDetailDataCallback() {

        // A message that starts with "java.net." is replaced by the network-unavailable string;
        // any other message is shown as received. The pending values are kept, so the user can
        // press modify again.
        @Override
        public void onError(String message_) {
            Logger.error("receive change profile response Error:\n" + message_);
            String msg = message_;
            if(message_.startsWith("java.net.")) {
                msg = getString(R.string.network_unavailiable);
            }
            ((MemberPortfolioActivity)getActivity()).dismissProgress();
            ((MemberPortfolioActivity)getActivity()).showDialog(msg, null);
        }

        // The progress dialog is dismissed first in both branches. Code 0 is the only result
        // treated as success; any other code shows the server message and keeps the pending edits.
        @Override
        public void onSuccess(int code_, String message_) {
            ((MemberPortfolioActivity)getActivity()).dismissProgress();
            if(code_ == 0) {
                // Must run before showSavedValues, which reads only the saved* fields that
                // persistValues has just updated.
                persistValues();
                showSavedValues();
                Toast.makeText(getContext(), getString(R.string.settings_ok), Toast.LENGTH_SHORT).show();
                sgt.o8app.main.FirebaseAnalyticsHelper.logEventSimple(getClass().getName(), "event_label_save_action");
            } else {
                ((MemberPortfolioActivity)getActivity()).showDialog(message_, null);
            }
        }
        
    };

    // ==================================================
    // Initialization
    // ==================================================

    @Override
    protected int getLayoutId() {
        // The layout id that BaseFragment inflates in super.onCreateView.
        return R.layout.member_data_info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated and bound once and then reused each time onCreateView runs.
        // The widgets, pending edits and saved values therefore survive the fragment's view being
        // rebuilt.
        if(rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            // When isServiceUnavailable() is true, bindViews is skipped: no view fields are looked
            // up and no listeners are attached.
            if(!isServiceUnavailable()) {
                bindViews();
            }
        }
        // A reused rootView may still belong to the previous container. It must be detached first,
        // because Android throws IllegalStateException when a view that already has a parent is
        // added to another container.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }
    
    // ==================================================
    // Private
    // ==================================================
    /**
     * Submit modification. If invalid, show the corresponding warning messages. Send request otherwise.
     * @see #modifyButton
     */
    private void submit() {
        // Every check below runs even after an earlier one fails, so every invalid field gets its
        // own red frame, hint and icon. The flag only decides whether the request is sent.
        boolean flag = true;
        // Only a non-empty email is validated. On failure, setText("") fires textWatcher, which
        // empties emailValue, so the invalid address is dropped from the pending values before the
        // red error hint is set.
        if(emailValue != null && emailValue.length() > 0) {
            if(!emailValidator.isValid(emailValue)) {
                flag = false;
                emailEdit.setText("");
                emailEdit.setHintTextColor(getResources().getColor(R.color.c8_red_01));
                emailEdit.setHint(R.string.myData_emailError);
                emailFrame.setBackgroundResource(R.drawable.system_frame_input_red);
                emailWarnIcon.setVisibility(View.VISIBLE);
            } else {
                emailFrame.setBackgroundResource(R.drawable.system_frame_input);
                emailWarnIcon.setVisibility(View.GONE);
            }
        }
        if(phoneValue != null && phoneValue.length() > 0) {
            // Only the length is checked: "12345678" (8 characters) is rejected, and "123456789"
            // passes. As with email, clearing the text empties phoneValue through textWatcher.
            if(phoneValue.length() < 9) {
                flag = false;
                phoneEdit.setText("");
                phoneEdit.setHintTextColor(getResources().getColor(R.color.c8_red_01));
                phoneEdit.setHint(R.string.myData_phoneError);
                phoneFrame.setBackgroundResource(R.drawable.system_frame_input_red);
                phoneWarnIcon.setVisibility(View.VISIBLE);
            } else {
                phoneFrame.setBackgroundResource(R.drawable.system_frame_input);
                phoneWarnIcon.setVisibility(View.GONE);
            }
        }
        // Catches a field the user emptied after it held text, because textWatcher blanked its
        // hint. A field that was never set keeps the non-empty "not set" hint and passes this
        // check.
        if(emailEdit.getHint().toString().length() == 0 && emailValue.length() == 0) {
            flag = false;
            emailEdit.setText("");
            emailEdit.setHintTextColor(getResources().getColor(R.color.c8_red_01));
            emailEdit.setHint(R.string.myData_emailError);
            emailFrame.setBackgroundResource(R.drawable.system_frame_input_red);
            emailWarnIcon.setVisibility(View.VISIBLE);
        }
        if(phoneEdit.getHint().toString().length() == 0 && phoneValue.length() == 0) {
            flag = false;
            phoneEdit.setText("");
            phoneEdit.setHintTextColor(getResources().getColor(R.color.c8_red_01));
            phoneEdit.setHint(R.string.myData_phoneError);
            phoneFrame.setBackgroundResource(R.drawable.system_frame_input_red);
            phoneWarnIcon.setVisibility(View.VISIBLE);
        }
        // Name has no format check; it is rejected only when emptied in this way, and it gets the
        // generic input-error hint.
        if(nameEdit.getHint().toString().length() == 0 && nameValue.length() == 0) {
            flag = false;
            nameEdit.setText("");
            nameEdit.setHintTextColor(getResources().getColor(R.color.c8_red_01));
            nameEdit.setHint(R.string.myData_inputError);
            nameFrame.setBackgroundResource(R.drawable.system_frame_input_red);
            nameWarnIcon.setVisibility(View.VISIBLE);
        }
        // The progress dialog is shown on the host activity before sending, and profileCallback
        // dismisses it on either outcome. Fields the user never touched are sent as null, and
        // receiptType as -999.
        if(flag) {
            ((MemberPortfolioActivity)getActivity()).showProgress(getString(R.string.progress_message_processing));
            EditMemberDetailDataRequest request = new EditMemberDetailDataRequest(profileCallback);
            request.setParameter("", birthdayValue, emailValue, receiptType, nameValue, phoneValue, "", "", addressValue, extraValue);
            request.send();
        }
        // Runs whether or not validation passed. It overrides the disabled state that textWatcher
        // may have set while invalid fields were being cleared above.
        modifyButton.setEnabled(true);
    }
    /** Dismiss the popup dialog. */
    private void dismissWheelDialog() {
        // Setting wheelDialog to null is what lets showWheelDialog open a new dialog; while it
        // holds a dialog, showWheelDialog returns without doing anything.
        birthdayText.setTextColor(getResources().getColor(R.color.c2_black_01));
        if (wheelDialog != null) {
            wheelDialog.dismiss();
            wheelDialog = null;
        }
    }
    /** Bind views, then load saved values. */
    private void bindViews() {
        // Runs only once per fragment instance, because rootView is reused, so receiptOptions is
        // filled once with no duplicates. Its order (0 donate, 1 electronic, 2 paper) matches the
        // receiptType values used in updateReceiptText and hasChanges.
        birthdayFrame = rootView.findViewById(R.id.member_data_info_rl_birthday);
        emailFrame = rootView.findViewById(R.id.member_data_info_rl_email_frame);
        nameFrame = rootView.findViewById(R.id.member_data_info_rl_name_frame);
        receiptFrame = rootView.findViewById(R.id.member_data_info_rl_receipt_frame);
        phoneFrame = rootView.findViewById(R.id.member_data_info_rl_phone_frame);
        addressFrame = rootView.findViewById(R.id.member_data_info_rl_address_frame);
        emailWarnIcon = rootView.findViewById(R.id.member_data_info_iv_email_warn);
        nameWarnIcon = rootView.findViewById(R.id.member_data_info_iv_name_warn);
        phoneWarnIcon = rootView.findViewById(R.id.member_data_info_iv_phone_warn);
        addressWarnIcon = rootView.findViewById(R.id.member_data_info_iv_address_warn);
        birthdayText = rootView.findViewById(R.id.member_data_info_tv_birthday);
        emailEdit = rootView.findViewById(R.id.member_data_info_tv_email);
        receiptButton = rootView.findViewById(R.id.member_data_info_tv_receipt);
        nameEdit = rootView.findViewById(R.id.member_data_info_tv_name);
        phoneEdit = rootView.findViewById(R.id.member_data_info_tv_phone);
        addressButton = rootView.findViewById(R.id.member_data_info_tv_address);
        modifyButton = rootView.findViewById(R.id.member_data_info_btn_modify);
        // Disabled at start; only hasChanges (through the listeners), onActivityResult and submit
        // turn it on.
        modifyButton.setEnabled(false);
        // Receipt options
        receiptOptions.add(getResources().getString(R.string.invoice_donate));
        receiptOptions.add(getResources().getString(R.string.invoice_electronic));
        receiptOptions.add(getResources().getString(R.string.invoice_paper));
        // The watchers must be attached before showSavedValues, whose setText calls then copy the
        // saved texts into emailValue, nameValue and phoneValue.
        emailEdit.addTextChangedListener(textWatcher);
        nameEdit.addTextChangedListener(textWatcher);
        phoneEdit.addTextChangedListener(textWatcher);
        birthdayText.setOnClickListener(clickListener);
        receiptFrame.setOnClickListener(clickListener);
        addressFrame.setOnClickListener(clickListener);
        modifyButton.setOnClickListener(clickListener);
        //set AnalysisEvent
        emailEdit.setOnFocusChangeListener(focusListener);
        nameEdit.setOnFocusChangeListener(focusListener);
        phoneEdit.setOnFocusChangeListener(focusListener);
        // The saved copies come from ModelHelper under GlobalModel keys. hasChanges compares
        // against them, and persistValues updates both stores together.
        savedBirthday = ModelHelper.getString(GlobalModel.MemberFields.BIRTHDAY);
        savedEmail = ModelHelper.getString(GlobalModel.UserInfoKeys.EMAIL);
        savedName = ModelHelper.getString(GlobalModel.UserInfoKeys.NAME);
        savedPhone = ModelHelper.getString(GlobalModel.UserInfoKeys.PHONE);
        savedAddress = ModelHelper.getString(GlobalModel.MemberFields.ADDRESS);
        savedReceiptType = ModelHelper.getInt(GlobalModel.UserInfoKeys.RECEIPT_TYPE);
        savedExtra = ModelHelper.getString(GlobalModel.UserInfoKeys.ADDRESS_EXTRA);
        showSavedValues();
    }
    /** Check if has any changes. True if some new value is not empty and differs from the saved one. */
    private boolean hasChanges() {
        // These checks run first. Electronic receipt (1) with an empty email, or paper receipt (2)
        // with an empty address, returns false even when other fields differ, so save stays
        // disabled until the required field is filled.
        if(receiptType == 1 && (emailEdit.getText().length() == 0)) {
            return false;
        }
        if(receiptType == 2 && (addressButton.getText().length() == 0)) {
            return false;
        }
        // Each non-empty pending value that differs from its saved copy returns true. Empty or
        // null pending values count as unchanged, so clearing a field alone does not enable save.
        // Example: savedName "Amy"; nameValue "" is skipped, while "Ann" returns true.
        if(birthdayValue != null && birthdayValue.length() > 0) {
            if(!birthdayValue.equals(savedBirthday)) {
                return true;
            }
        }
        if(emailValue != null && emailValue.length() > 0) {
            if(!emailValue.equals(savedEmail)) {
                return true;
            }
        }
        // -999 means no receipt type has been picked yet; any picked index that differs from
        // savedReceiptType counts as a change.
        if(receiptType != -999) {
            if(receiptType != savedReceiptType) {
                return true;
            }
        }
        if(nameValue != null && nameValue.length() > 0) {
            if(!nameValue.equals(savedName)) {
                return true;
            }
        }
        if(phoneValue != null && phoneValue.length() > 0) {
            if(!phoneValue.equals(savedPhone)) {
                return true;
            }
        }
        if(addressValue != null && addressValue.length() > 0) {
            if(!addressValue.equals(savedAddress)) {
                return true;
            }
        }
        if(extraValue != null && extraValue.length() > 0) {
            if(!extraValue.equals(savedExtra)) {
                return true;
            }
        }
        return false;
    }
    /** Show saved values. */
    private void showSavedValues() {
        // Every warning frame and icon is reset, and currentYear is refreshed from the clock
        // because createShowListener uses it for the year wheel.
        emailFrame.setBackgroundResource(R.drawable.system_frame_input);
        emailWarnIcon.setVisibility(View.GONE);
        nameFrame.setBackgroundResource(R.drawable.system_frame_input);
        nameWarnIcon.setVisibility(View.GONE);
        phoneFrame.setBackgroundResource(R.drawable.system_frame_input);
        phoneWarnIcon.setVisibility(View.GONE);
        addressFrame.setBackgroundResource(R.drawable.system_frame_input);
        addressWarnIcon.setVisibility(View.GONE);
        Calendar cal = Calendar.getInstance();
        currentYear = cal.get(Calendar.YEAR);
        birthdayText.setTextColor(getResources().getColor(R.color.c2_black_01));
        if(savedBirthday != null && savedBirthday.length() > 0) {
            birthdayText.setText(savedBirthday);
            // Fills birthParts from the saved "yyyy/MM/dd" text. Calendar months start at zero,
            // hence the +1. Example: "1990/05/17" gives {1990, 5, 17}.
            DateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            try {
                cal.setTime(sdf1.parse(savedBirthday));
                birthParts[0] = cal.get(Calendar.YEAR);
                birthParts[1] = cal.get(Calendar.MONTH) + 1;
                birthParts[2] = cal.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                birthParts[0] = cal.get(Calendar.YEAR);
                birthParts[1] = cal.get(Calendar.MONTH) + 1;
                birthParts[2] = cal.get(Calendar.DAY_OF_MONTH);
            }
        } else {
            // With no saved birthday, the picker starts at today's date and the text view shows
            // the grey "not set" hint.
            birthParts[0] = cal.get(Calendar.YEAR);
            birthParts[1] = cal.get(Calendar.MONTH) + 1;
            birthParts[2] = cal.get(Calendar.DAY_OF_MONTH);
            birthdayText.setHintTextColor(getResources().getColor(R.color.c4_gray_02));
            birthdayText.setHint(R.string.myData_noSet);
        }
        if(!emailEdit.isFocused()) {
            emailEdit.setTextColor(getResources().getColor(R.color.c2_black_01));
        }
        // setText fires textWatcher and updates emailValue. With no saved email only the hint
        // changes, and because that hint is not empty, submit does not treat the field as cleared.
        if(savedEmail != null && savedEmail.length() > 0) {
            emailEdit.setText(savedEmail);
        } else {
            emailEdit.setHintTextColor(getResources().getColor(R.color.c4_gray_02));
            emailEdit.setHint(R.string.myData_noSet);
        }
        updateReceiptText();
        if(!nameEdit.isFocused()) {
            nameEdit.setTextColor(getResources().getColor(R.color.c2_black_01));
        }
        if(savedName != null && savedName.length() > 0) {
            nameEdit.setText(savedName);
        } else {
            nameEdit.setHintTextColor(getResources().getColor(R.color.c4_gray_02));
            nameEdit.setHint(R.string.myData_noSet);
        }
        if(!phoneEdit.isFocused()) {
            phoneEdit.setTextColor(getResources().getColor(R.color.c2_black_01));
        }
        if(savedPhone != null && savedPhone.length() > 0) {
            phoneEdit.setText(savedPhone);
        } else {
            phoneEdit.setHintTextColor(getResources().getColor(R.color.c4_gray_02));
            phoneEdit.setHint(R.string.myData_noSet);
        }
        // Without a saved address the button keeps whatever it was already showing.
        if(savedAddress != null && savedAddress.length() > 0) {
            addressButton.setText(savedAddress);
        }
    }

    /** Show the new receipt type, or the saved one if none was chosen. */
    private void updateReceiptText() {
        // A picked receiptType takes priority. -999, or any value other than 0 to 2, falls through
        // to savedReceiptType, and an unknown saved value shows "not set". The numbers follow the
        // receiptOptions order.
        switch (receiptType) {
            case 2:
                receiptButton.setText(R.string.invoice_paper);
                break;
            case 1:
                receiptButton.setText(R.string.invoice_electronic);
                break;
            case 0:
                receiptButton.setText(R.string.invoice_donate);
                break;
            default:
                switch (savedReceiptType) {
                    case 2:
                        receiptButton.setText(R.string.invoice_paper);
                        break;
                    case 1:
                        receiptButton.setText(R.string.invoice_electronic);
                        break;
                    case 0:
                        receiptButton.setText(R.string.invoice_donate);
                        break;
                    default:
                        receiptButton.setText(R.string.myData_noSet);
                        break;
                }
                break;
        }
    }
    /** Persist changed values to local storage. */
    private void persistValues() {
        // Each non-empty pending value is written to ModelHelper, copied into its saved field and
        // reset to null (receiptType to -999). Empty or null pending values leave the stored data
        // unchanged. The following showSavedValues then refills the edit texts, and through
        // textWatcher the pending text values again equal the saved ones.
        if(birthdayValue != null && birthdayValue.length() > 0) {
            ModelHelper.setString(GlobalModel.MemberFields.BIRTHDAY, birthdayValue);
            savedBirthday = birthdayValue;
            birthdayValue = null;
        }
        if(addressValue != null && addressValue.length() > 0) {
            ModelHelper.setString(GlobalModel.MemberFields.ADDRESS, addressValue);
            savedAddress = addressValue;
            addressValue = null;
        }
        if(extraValue != null && extraValue.length() > 0) {
            ModelHelper.setString(GlobalModel.UserInfoKeys.ADDRESS_EXTRA, extraValue);
            savedExtra = extraValue;
            extraValue = null;
        }
        if(emailValue != null && emailValue.length() > 0) {
            ModelHelper.setString(GlobalModel.UserInfoKeys.EMAIL, emailValue);
            savedEmail = emailValue;
            emailValue = null;
        }
        if(receiptType != -999) {
            ModelHelper.setInt(GlobalModel.UserInfoKeys.RECEIPT_TYPE, receiptType);
            savedReceiptType = receiptType;
            receiptType = -999;
        }
        if(nameValue != null && nameValue.length() > 0) {
            ModelHelper.setString(GlobalModel.UserInfoKeys.NAME, nameValue);
            savedName = nameValue;
            nameValue = null;
        }
        if(phoneValue != null && phoneValue.length() > 0) {
            ModelHelper.setString(GlobalModel.UserInfoKeys.PHONE, phoneValue);
            savedPhone = phoneValue;
            phoneValue = null;
        }
    }
    /**
     * Show wheel dialog.
     * @param mode 0 - Birthday<br/>
     *             1 - Receipt<br/>
     *             2 - Single wheel, not handled by the listeners<br/>
     */
    private void showWheelDialog(final int mode) {
        // Only one wheel dialog at a time; the field is cleared by dismissWheelDialog when the
        // dialog reports onClose.
        if (wheelDialog != null) {
            return;
        }
        // Create
        switch (mode) {
            // The modes differ only in the integer passed to newInstance and in the mode captured
            // by the two listeners. For mode 2 both listeners do nothing, because neither switch
            // acts on it.
            case 0:
                wheelDialog = WheelPickerDialog.newInstance(getContext(), ScreenScale.getScale(), false, 0, createShowListener(mode));
                wheelDialog.setListener(createWheelListener(mode));
                wheelDialog.show(getFragmentManager(), "WheelDialog");
                break;
            case 1:
                wheelDialog = WheelPickerDialog.newInstance(getContext(), ScreenScale.getScale(), false, 4, createShowListener(mode));
                wheelDialog.setListener(createWheelListener(mode));
                wheelDialog.show(getFragmentManager(), "WheelDialog");
                break;
            case 2:
                wheelDialog = WheelPickerDialog.newInstance(getContext(), ScreenScale.getScale(), false, 1, createShowListener(mode));
                wheelDialog.setListener(createWheelListener(mode));
                wheelDialog.show(getFragmentManager(), "WheelDialog");
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
        // Any RESULT_OK with a non-empty "address" extra is accepted. It is shown on the button
        // and kept as the pending addressValue until a successful save persists it.
        super.onActivityResult(requestCode_, resultCode_, data_);
        if(resultCode_ == Activity.RESULT_OK && data_.getStringExtra("address") != null && data_.getStringExtra("address").length() > 0) {
            addressButton.setText(data_.getStringExtra("address"));
            addressValue = data_.getStringExtra("address");
            modifyButton.setEnabled(hasChanges());
        }
    }

    /**
     * Returns the button's current state: set by hasChanges after each edit, and set to true by
     * submit.
     */
    public boolean isModifyEnabled() {
        return modifyButton.isEnabled();
    }

    /**
     * @see #showWheelDialog(int)
     */
    private WheelPickerDialog.WheelListener createWheelListener(final int mode) {
        // Wheel moves in mode 0 rebuild birthdayValue, and moves in mode 1 set receiptType;
        // onClose is the only path that releases the dialog.
        return new WheelPickerDialog.WheelListener() {
            @Override
            public void onWheelChanged(int which, int value) {
                switch (mode) {
                    case 0:
                        // Wheel indices are zero-based: year index 0 is 1900 (matching minYear),
                        // so index 90 gives 1990; month and day add 1, so index 4 gives month 5.
                        switch (which) {
                            case 0:
                                birthParts[0] = value + 1900;
                                break;
                            case 1:
                            case 2:
                                birthParts[which] = value + 1;
                                break;
                        }
                        // Calendar is lenient by default, so an impossible day rolls over.
                        // Example: birthParts {1990, 4, 31} formats as "1990/05/01", while
                        // birthParts still holds 4 and 31.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, birthParts[0]);
                        cal.set(Calendar.MONTH, birthParts[1] - 1);
                        cal.set(Calendar.DAY_OF_MONTH, birthParts[2]);
                        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                        birthdayValue = sdf.format(cal.getTime());
                        birthdayText.setTextColor(getResources().getColor(R.color.c2_black_01));
                        birthdayText.setText(birthdayValue);
                        modifyButton.setEnabled(hasChanges());
                        break;
                    // value indexes receiptOptions and becomes the pending receiptType directly,
                    // so the wheel order must match the 0/1/2 codes.
                    case 1:
                        receiptButton.setText(receiptOptions.get(value));
                        receiptType = value;
                        addressFrame.setBackgroundResource(R.drawable.system_frame_input);
                        addressWarnIcon.setVisibility(View.GONE);
                        emailFrame.setBackgroundResource(R.drawable.system_frame_input);
                        emailWarnIcon.setVisibility(View.GONE);
                        // Switching the receipt type restores the saved email, shows the pending or
                        // saved address and clears their warnings. The check below then flags
                        // whichever one the new type requires.
                        if(savedEmail != null && savedEmail.length() > 0) {
                            // This setText fires textWatcher, which resets emailValue to the saved
                            // email, so a typed but unsaved email is discarded on each receipt
                            // change.
                            emailEdit.setText(savedEmail);
                        } else {
                            emailEdit.setHintTextColor(getResources().getColor(R.color.c4_gray_02));
                            emailEdit.setHint(R.string.myData_noSet);
                        }
                        if(addressValue != null && addressValue.length() > 0) {
                            addressButton.setText(addressValue);
                        } else if(savedAddress != null && savedAddress.length() > 0) {
                            addressButton.setText(savedAddress);
                        } else {
                            addressButton.setHintTextColor(getResources().getColor(R.color.c4_gray_02));
                            addressButton.setHint(R.string.myData_noSet);
                        }
                        // Example: picking electronic (1) with no saved email leaves the field
                        // empty. It turns red with the e-receipt prompt, and hasChanges then
                        // returns false.
                        if(value == 1 && (emailEdit.getText().length() == 0)) {
                            emailEdit.setText("");
                            emailEdit.setHintTextColor(getResources().getColor(R.color.c8_red_01));
                            emailEdit.setHint(R.string.portfolio_player_data_e_receipt);
                            emailFrame.setBackgroundResource(R.drawable.system_frame_input_red);
                            emailWarnIcon.setVisibility(View.VISIBLE);
                        } else if(value == 2 && (addressButton.getText().length() == 0)) {
                            addressButton.setText("");
                            addressButton.setHintTextColor(getResources().getColor(R.color.c8_red_01));
                            addressButton.setHint(R.string.portfolio_player_data_e_receipt);
                            addressFrame.setBackgroundResource(R.drawable.system_frame_input_red);
                            addressWarnIcon.setVisibility(View.VISIBLE);
                        }
                        modifyButton.setEnabled(hasChanges());
                        break;
                }
            }

            @Override
            public void onButtonClicked(int which) {
            }

            @Override
            public void onClose() {
                // Closing the picker keeps whatever value the wheels last produced; it only resets
                // the birthday colour and releases the dialog.
                dismissWheelDialog();
            }
        };
    }
    /**
     * @param mode {@link #showWheelDialog(int)}
     * @see #showWheelDialog(int)
     */
    private DialogInterface.OnShowListener createShowListener(final int mode) {
        // Fills the wheels once, when the dialog appears. They are not refilled when another wheel
        // moves.
        return new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                switch (mode) {
                    case 0:
                        // Passing birthParts through a lenient Calendar normalises impossible
                        // dates before they seed the wheels. The day wheel gets the month's real
                        // length, e.g. 29 for February 2000.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, birthParts[0]);
                        cal.set(Calendar.MONTH, birthParts[1] - 1);
                        cal.set(Calendar.DAY_OF_MONTH, birthParts[2]);
                        // The year wheel receives the current birthday year together with
                        // currentYear and minYear; the month wheel receives 12 and 1.
                        wheelDialog.setWheelData(0, cal.get(Calendar.YEAR), currentYear, minYear);
                        wheelDialog.setWheelData(1, cal.get(Calendar.MONTH) + 1, 12, 1);
                        wheelDialog.setWheelData(2, cal.get(Calendar.DAY_OF_MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH), 1);
                        break;
                    case 1:
                        // The current receipt text is looked up in receiptOptions. "Not set", or
                        // any text not in the list, falls back to index 0 (donate).
                        int index = 0;
                        if(receiptOptions.indexOf(String.valueOf(receiptButton.getText())) != -1) {
                            index = receiptOptions.indexOf(String.valueOf(receiptButton.getText()));
                        }
                        wheelDialog.setLeftWheel(receiptOptions, index);
                        receiptButton.setText(receiptOptions.get(index));
                        // Opening the picker already counts as a choice. If the preselected index
                        // differs from savedReceiptType, save becomes enabled even when the user
                        // closes the dialog without moving the wheel.
                        receiptType = index;
                        modifyButton.setEnabled(hasChanges());
                        break;
                    case 2:
                        break;
                }
            }
        };
    }
}
