/*
 * Screen for changing the account password, where three input fields are checked as the user types
 * and the commit button is enabled only while all three pass. One TextWatcher serves all three
 * fields and re-checks every field on each edit, storing results in the validity flags that
 * updateSubmitButton reads. The focus listener only repaints frames, except that it flags an empty
 * old password when that field loses focus. Commit sends the old and new password through
 * EditPassWordRequest, and its callback shows a single-button result dialog whose stored
 * dialogType decides whether confirming also closes the screen. initViews runs from onAfterCreate
 * and must come before any listener fires, because the listeners read the view fields it fills.
 */
package sgt.o8app.ui.settings;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.Logger;

import com.sgt.apk.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.common.CommonDialog;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.EditPassWordRequest;

public class ChangePasswordActivity extends MainActivityBase {

    private TextView titleText = null;

    private RelativeLayout oldPasswordFrame = null;
    private RelativeLayout newPasswordFrame = null;
    private RelativeLayout confirmPasswordFrame = null;

    private EditText oldPasswordEdit = null;
    private EditText newPasswordEdit = null;
    private EditText confirmPasswordEdit = null;

    private ImageView oldWarnIcon = null;
    private ImageView newWarnIcon = null;
    private ImageView confirmWarnIcon = null;

    private TextView oldWarnText = null;
    private TextView newWarnText = null;
    private TextView confirmWarnText = null;

    private ImageButton commitButton = null;
    private ImageView closeButton = null;

    /**
     * Set by showResultDialog just before the dialog is shown and read by
     * dialogListener.onSingleClick. FINISH closes the screen once the user confirms, while ERROR
     * keeps it open so the user can correct the input and retry.
     */
    private DialogType dialogType = DialogType.FINISH;
    private enum DialogType{ FINISH, ERROR };

    private boolean oldPasswordTouched = false;
    /**
     * Written by passwordWatcher on every edit, and oldPasswordValid also by the blur check in
     * focusListener. updateSubmitButton enables commit only when all three are true.
     */
    private boolean oldPasswordValid = false;
    private boolean newPasswordValid = false;
    private boolean confirmPasswordValid = false;

    /**
     * Each becomes true the first time its field holds text and is never reset. A field emptied
     * after typing therefore shows the empty-field error, while a field that was never filled
     * stays neutral.
     */
    private boolean newPasswordTouched = false;
    private boolean confirmPasswordTouched = false;

    /**
     * Attached to all three EditTexts, so an edit in any field re-validates all of them. This is
     * what re-checks the confirm field when only the new password changes.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The old password is only required to be non-empty; no other check on it is made
            // here.
            int oldLen = oldPasswordEdit.getText().toString().length();
            if (oldLen <= 0) {
                oldWarnIcon.setVisibility(View.VISIBLE);
                oldWarnText.setText(R.string.profile_hint_passwordCanNotBeEmpty);
                oldPasswordFrame.setBackgroundResource(R.drawable.system_frame_input_red);
                oldPasswordValid = false;
            } else {
                oldPasswordValid = false;
                oldWarnText.setText("");
                oldWarnIcon.setVisibility(View.GONE);
                // A blue frame marks the focused field and the plain frame the others, the same
                // convention focusListener uses.
                oldPasswordFrame.setBackgroundResource(oldPasswordEdit.isFocused()
                        ? R.drawable.system_frame_input_blue
                        : R.drawable.system_frame_input);
                oldPasswordValid = true;
            }

            int newLen = newPasswordEdit.getText().toString().length();
            if (newLen > 0) {
                newPasswordTouched = true;
                newPasswordValid = false;
                // On failure validateNewPassword has already written its own message into
                // newWarnText, so the else branch only shows the icon and the red frame. The
                // success branch clears that text.
                if (validateNewPassword(newPasswordEdit.getText().toString(), newWarnText)) {
                    newWarnText.setText("");
                    newWarnIcon.setVisibility(View.GONE);
                    newPasswordFrame.setBackgroundResource(newPasswordEdit.isFocused()
                            ? R.drawable.system_frame_input_blue
                            : R.drawable.system_frame_input);
                    newPasswordValid = true;
                } else {
                    newWarnIcon.setVisibility(View.VISIBLE);
                    newPasswordFrame.setBackgroundResource(R.drawable.system_frame_input_red);
                    newPasswordValid = false;
                }
            } else {
                // Example: the user types "abc" and then deletes it, so newLen is 0 with the
                // touched flag true, and the empty warning appears. On first display the flag is
                // false and nothing is shown.
                if (newPasswordTouched) {
                    newWarnIcon.setVisibility(View.VISIBLE);
                    newPasswordFrame.setBackgroundResource(R.drawable.system_frame_input_red);
                    newWarnText.setText(R.string.profile_hint_passwordCanNotBeEmpty);
                }
                newPasswordValid = false;
            }

            int confirmLen = confirmPasswordEdit.getText().toString().length();
            if (confirmLen > 0) {
                confirmPasswordTouched = true;
                confirmPasswordValid = false;
                // Compares the current text of both fields. A confirm value that matched becomes
                // invalid as soon as the new password is edited, because this watcher runs for
                // that field too.
                if (passwordsMatch()) {
                    // INVISIBLE, unlike the GONE used for the other icons, keeps the icon's layout
                    // space.
                    confirmWarnIcon.setVisibility(View.INVISIBLE);
                    confirmWarnText.setText("");
                    confirmPasswordFrame.setBackgroundResource(confirmPasswordEdit.isFocused()
                            ? R.drawable.system_frame_input_blue
                            : R.drawable.system_frame_input);
                    confirmPasswordValid = true;
                } else {
                    confirmWarnIcon.setVisibility(View.VISIBLE);
                    confirmWarnText.setText(R.string.profile_hint_checkPasswordError);
                    confirmPasswordFrame.setBackgroundResource(R.drawable.system_frame_input_red);
                    confirmPasswordValid = false;
                }
            } else {
                if (confirmPasswordTouched) {
                    confirmWarnIcon.setVisibility(View.VISIBLE);
                    confirmWarnText.setText(R.string.profile_hint_checkCanNotBeEmpty);
                    confirmPasswordFrame.setBackgroundResource(R.drawable.system_frame_input_red);
                }
                confirmPasswordValid = false;
            }
            // Runs after every edit, so the button always reflects the three flags just computed.
            updateSubmitButton();
        }
    };

    /**
     * The clear icons empty their field with setText(""). That triggers passwordWatcher, which
     * marks a touched field as empty and disables commit.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.changePassword_iv_password) {
                oldPasswordEdit.setText("");
            } else if (v.getId() == R.id.changePassword_iv_newPassword) {
                newPasswordEdit.setText("");
            } else if (v.getId() == R.id.changePassword_iv_checkPassword) {
                confirmPasswordEdit.setText("");
            } else if (v.getId() == R.id.topbar_btn_back) {
                finish();
            } else if (v.getId() == R.id.change_psd_iv_close) {
                finish();
            } else if (v.getId() == R.id.change_psd_btn_commit) {
                // The progress indicator stays up until requestCallback dismisses it in onError or
                // onSuccess.
                showProgress(getString(R.string.progress_message_processing));
                EditPassWordRequest request = new EditPassWordRequest(requestCallback);
                // Only the old and new fields are sent; the confirm field serves only the local
                // match check.
                request.setParameter(oldPasswordEdit.getText().toString(), newPasswordEdit.getText().toString());
                request.send();
            }
        }
    };

    /**
     * Every button closes the dialog, and only the single button under a FINISH result also ends
     * the activity.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener(){
        @Override
        public void onSingleClick(){
            dismissDialog();
            if(dialogType == DialogType.FINISH) {
                finish();
            }
        }

        @Override
        public void onLeftClick() {
            dismissDialog();
        }

        @Override
        public void onRightClick(){
            dismissDialog();
        }
    };

    private EditPassWordRequest.EditPassWordCallback requestCallback = new EditPassWordRequest.EditPassWordCallback(){
        @Override
        public void onError(String errorText){
            // The detailed errorText is only logged; the user sees the generic network message
            // with ERROR, so the screen stays open.
            Logger.error("receive change profile response Error:\n" + errorText);
            dismissProgress();
            showResultDialog(getString(R.string.network_unavailiable), null, DialogType.ERROR);
        }

        @Override
        public void onSuccess(int returnCode, String errorText){
            dismissProgress();
            // A return code of 0 counts as success. Any other code shows the server's errorText as
            // the dialog title and keeps the screen open.
            if(returnCode == 0){
                showResultDialog(getString(R.string.changePassword_finish), null, DialogType.FINISH);
            } else {
                showResultDialog(errorText, null, DialogType.ERROR);
            }
        }
    };

    /**
     * Gaining focus turns the frame blue. Losing focus restores the plain or red frame from the
     * flags that passwordWatcher last computed.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            if(isFocused){
                switch(view.getId()){
                    case R.id.change_psd_et_old_psd:
                        oldPasswordFrame.setBackgroundResource(R.drawable.system_frame_input_blue);
                        break;
                    case R.id.change_psd_et_new_psd:
                        newPasswordFrame.setBackgroundResource(R.drawable.system_frame_input_blue);
                        break;
                    case R.id.change_psd_et_new_psd_again:
                        confirmPasswordFrame.setBackgroundResource(R.drawable.system_frame_input_blue);
                        break;
                    default:
                        break;
                }
            } else {
                switch(view.getId()){
                    case R.id.change_psd_et_old_psd:
                        oldPasswordFrame.setBackgroundResource(R.drawable.system_frame_input);
                        // Unlike the new and confirm fields, the old field shows the empty error
                        // on blur even if nothing was ever typed, because no touched flag is
                        // checked here.
                        if (oldPasswordEdit.getText().toString().isEmpty()) {
                            oldWarnText.setText(getString(R.string.profile_hint_passwordCanNotBeEmpty));
                            oldWarnIcon.setVisibility(View.VISIBLE);
                            oldPasswordFrame.setBackgroundResource(R.drawable.system_frame_input_red);
                            oldPasswordValid = false;
                        }
                        break;
                    case R.id.change_psd_et_new_psd:
                        // Red only when the user has typed in the field and its last check failed,
                        // otherwise plain.
                        newPasswordFrame.setBackgroundResource(newPasswordTouched && !newPasswordValid
                                ? R.drawable.system_frame_input_red
                                : R.drawable.system_frame_input);
                        break;
                    case R.id.change_psd_et_new_psd_again:
                        confirmPasswordFrame.setBackgroundResource(confirmPasswordTouched && !confirmPasswordValid
                                ? R.drawable.system_frame_input_red
                                : R.drawable.system_frame_input);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private void updateSubmitButton(){
        // The button is enabled only when all three checks passed in the latest watcher run.
        if(oldPasswordValid && newPasswordValid && confirmPasswordValid){
            commitButton.setEnabled(true);
        }else{
            commitButton.setEnabled(false);
        }
    }

    /**
     * Exact, case-sensitive comparison. Two empty fields would match, but the watcher calls this
     * only when the confirm field is non-empty.
     */
    private boolean passwordsMatch(){
        String pwd = newPasswordEdit.getText().toString();
        String checker = confirmPasswordEdit.getText().toString();
        return checker.equals(pwd);
    }

    /**
     * Checks run in order and stop at the first failure, so only one message is set: at least 6
     * characters, at least one ASCII letter, at least 4 distinct characters, and no occurrence of
     * the stored account name. Example: "aaaaa1" passes length and letter but has only 2 distinct
     * characters, giving the format error.
     */
    private boolean validateNewPassword(String password, TextView warnText) {
        if (password.length() < 6) {
            warnText.setText(R.string.profile_hint_tooShort);
            return false;
        } else {
            // Because the length check comes first, hasEnoughCharVariety never receives a string
            // shorter than 6 from here.
            if (!containsLetter(password)) {
                warnText.setText(R.string.profile_hint_haveOneMoreLetter);
                return false;
            } else if (!hasEnoughCharVariety(password)) {
                warnText.setText(R.string.profile_hint_passwordFormatError);
                return false;
            } else if (password.contains(ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT))) {
                warnText.setText(R.string.profile_hint_contain_account);
                return false;
            }
        }
        return true;
    }

    private boolean containsLetter(String str) {
        // find() succeeds on a single ASCII letter anywhere in the string; letters outside a-z and
        // A-Z do not count.
        Pattern letterPattern = Pattern.compile("[a-zA-Z]");
        Matcher letterMatcher = letterPattern.matcher(str);
        return letterMatcher.find();
    }

    private void initViews(){
        titleText = (TextView) findViewById(R.id.change_psd_tv_title);
        titleText.setText(getResources().getString(R.string.accountSettings_changePassword));

        oldPasswordFrame = (RelativeLayout) findViewById(R.id.change_psd_rl_old_psd_frame);
        newPasswordFrame = (RelativeLayout) findViewById(R.id.change_psd_rl_new_psd_frame);
        confirmPasswordFrame = (RelativeLayout) findViewById(R.id.change_psd_rl_new_psd_again_frame);

        oldPasswordEdit = (EditText) findViewById(R.id.change_psd_et_old_psd);
        oldPasswordEdit.requestFocus();
        // The same watcher and focus listener are attached to each of the three fields.
        oldPasswordEdit.addTextChangedListener(passwordWatcher);
        oldPasswordEdit.setOnFocusChangeListener(focusListener);

        newPasswordEdit = (EditText) findViewById(R.id.change_psd_et_new_psd);
        newPasswordEdit.addTextChangedListener(passwordWatcher);
        newPasswordEdit.setOnFocusChangeListener(focusListener);

        confirmPasswordEdit = (EditText) findViewById(R.id.change_psd_et_new_psd_again);
        confirmPasswordEdit.addTextChangedListener(passwordWatcher);
        confirmPasswordEdit.setOnFocusChangeListener(focusListener);

        oldWarnText = (TextView) findViewById(R.id.change_psd_iv_old_warn_text);
        newWarnText = (TextView) findViewById(R.id.change_psd_iv_new_psd_warn_text);
        confirmWarnText = (TextView) findViewById(R.id.change_psd_iv_new_psd_again_warn_text);

        oldWarnIcon = (ImageView) findViewById(R.id.change_psd_iv_old_warn);
        // The warning icons start hidden and appear only when the watcher or the focus listener
        // reports an error.
        oldWarnIcon.setVisibility(View.GONE);
        newWarnIcon = (ImageView) findViewById(R.id.change_psd_iv_new_psd_warn);
        newWarnIcon.setVisibility(View.GONE);
        confirmWarnIcon = (ImageView) findViewById(R.id.change_psd_iv_new_psd_again_warn);
        confirmWarnIcon.setVisibility(View.GONE);

        commitButton = (ImageButton) findViewById(R.id.change_psd_btn_commit);
        commitButton.setOnClickListener(clickListener);
        // Commit starts disabled, and only updateSubmitButton enables it.
        commitButton.setEnabled(false);
        
        closeButton = (ImageView) findViewById(R.id.change_psd_iv_close);
        closeButton.setOnClickListener(clickListener);
    }

    // True once the password holds at least 4 distinct characters (case-insensitive).
    private boolean hasEnoughCharVariety(String password) {

        // The buffer holds at most minVarietyCount characters. The method returns as soon as count
        // reaches that size, so writes go only to indices 1 to 3.
        int minVarietyCount = 4;
        int count = 1;
        // Lowercasing with the default locale makes "A" and "a" count as the same character.
        password = password.toLowerCase(Locale.getDefault());
        int[] countNumber = new int[minVarietyCount];
        // The first character seeds the set of seen characters, which is why count starts at 1.
        countNumber[0] = password.charAt(0);
        int j = 0;
        // Example: "abcabc" collects a, b and c, finds every later character among them, and ends
        // with count 3, returning false. "abcd12" reaches count 4 at "d" and returns true.
        for (int i = 1; i < password.length(); i++) {
            j = 0;
            boolean found = false;
            while (j < count) {
                if (password.charAt(i) == countNumber[j]) {
                    found = true;
                    break;
                }
                j++;
            }
            if (!found) {
                countNumber[count] = password.charAt(i);
                count++;
                if (count == minVarietyCount) {
                    return true;
                }
            }
        }
        // Reached only when the whole string holds fewer than four distinct characters.
        return false;
    }

    @Override
    protected int getLayoutId(){
        return R.layout.activity_change_passwords;
    }

    @Override
    protected String getPageTag(){
        return getClass().getName();
    }

    @Override
    protected void onUnhandledAction(String action){
        // Any action handed to this method closes the screen.
        finish();
    }

    @Override
    protected void onAfterCreate(){
        // Fills the view fields that every listener in this class depends on.
        initViews();
    }

    protected void showResultDialog(String title, String content, DialogType type) {
        // A request callback can arrive after the screen has started finishing, and no dialog is
        // shown then.
        if(isFinishing()){
            return;
        }
        
        // Stored before the dialog appears so that dialogListener acts on the matching type.
        dialogType = type;
        Dialog dialog = null;
        CommonDialog resultDialog;
        // Both types build the same single-button dialog; they differ only in what dialogListener
        // does after the click.
        switch(type){
            case FINISH:
            case ERROR:
                resultDialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                resultDialog.setTitleHtml(title);
                resultDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                resultDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                resultDialog.setListener(dialogListener);
                dialog = resultDialog;
                break;

        }
        dialog.show();
    }

}
