/*
 * Collects an account, a password and its confirmation, validates them as they are typed, and once
 * the agreement toggle is checked runs a three-request chain that checks, registers and then adds
 * the new account to the member group. One TextWatcher on all three inputs recomputes the validity
 * flags and hint texts on every edit, and updateSubmitButton attaches the submit listener only
 * while every flag and the agreement hold. Each request's result either starts the next request or
 * reports through RegisterCallback and dismisses the dialog. The callback is used without null
 * checks, so the constructor argument must be non-null.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.Glide;
import com.more.laozi.MyApp;
import com.sgt.apk.R;

import app.util.ClickGuard;
import app.ui.binding.SubRegisterBinding;

import data.MemberAppSubRegisterData;
import data.MemberGroupAddResponse;
import data.RegisterCheckResponse;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import sgt.o8app.ui.common.WebViewActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.MemberMobileAppSubRegisterRequest;
import sgt.utils.website.request.MemberMobileGroupAddCheckRequest;
import sgt.utils.website.request.MemberMobileGroupAddRequest;

/**
 * Dialog for registering and binding a sub account, with account, password, confirmation and agreement.
 */
public class SubRegisterDialog extends Dialog {
    private SubRegisterBinding binding;
    /**
     * Latches true the first time the password field has text and is never reset, so an empty
     * field shows the empty-password error only after the user has typed there; confirmFilled
     * works the same way for the confirmation.
     */
    private boolean passwordFilled = false;
    private boolean confirmFilled = false;
    /**
     * The three validity flags and agreed are the only inputs to updateSubmitButton.
     */
    private boolean accountValid = false;
    private boolean passwordValid = false;
    private boolean confirmValid = false;
    private boolean agreed = false;
    private RegisterCallback callback = null;
    // The requests hold their listeners weakly: the listener in flight is held here.
    private MemberMobileAppSubRegisterRequest.Listener registerListener;
    private MemberMobileGroupAddRequest.MemberMobileGroupAddListener groupAddListener;
    private MemberMobileGroupAddCheckRequest.MemberMobileGroupAddCheckListener groupAddCheckListener;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit of any field revalidates all three fields, since the password rules
            // depend on the account and the confirmation depends on the password.
            if (binding.accountInput.getText().toString().length() > 0) {
                accountValid = false;
                if (isAccountValid()) {
                    binding.accountHintText.setText("");
                    binding.accountErrorView.setVisibility(View.INVISIBLE);
                    accountValid = true;
                } else {
                    binding.accountErrorView.setVisibility(View.VISIBLE);
                    accountValid = false;
                }
            } else {
                // An empty account gets the hint text but keeps whatever visibility its error view
                // had.
                binding.accountHintText.setText(R.string.profile_hint_accountCanNotBeEmpty);
                accountValid = false;
            }
            if (binding.passwordInput.getText().toString().length() > 0) {
                passwordFilled = true;
                passwordValid = false;
                if (isPasswordValid()) {
                    binding.passwordHintText.setText("");
                    binding.passwordErrorView.setVisibility(View.INVISIBLE);
                    passwordValid = true;
                } else {
                    binding.passwordErrorView.setVisibility(View.VISIBLE);
                    passwordValid = false;
                }
            } else {
                if (passwordFilled) {
                    binding.passwordErrorView.setVisibility(View.VISIBLE);
                    binding.passwordHintText.setText(R.string.profile_hint_passwordCanNotBeEmpty);
                }
                passwordValid = false;
            }
            if (binding.confirmPasswordInput.getText().toString().length() > 0) {
                confirmFilled = true;
                confirmValid = false;
                // A non-empty confirmation is compared with the current password on each edit, so
                // changing the password later can turn it into a mismatch.
                if (isConfirmMatching()) {
                    binding.confirmErrorView.setVisibility(View.INVISIBLE);
                    binding.confirmHintText.setText("");
                    confirmValid = true;
                } else {
                    binding.confirmErrorView.setVisibility(View.VISIBLE);
                    binding.confirmHintText.setText(R.string.profile_hint_checkPasswordError);
                    confirmValid = false;
                }
            } else {
                if (confirmFilled) {
                    binding.confirmErrorView.setVisibility(View.VISIBLE);
                    binding.confirmHintText.setText(R.string.profile_hint_checkCanNotBeEmpty);
                }
                confirmValid = false;
            }
            updateSubmitButton();
        }
    };

    /**
     * Needs at least six characters including one ASCII letter: "abc123" passes and "123456"
     * fails. On failure it also writes the rule hint, so callers get the message as a side effect.
     */
    private boolean isAccountValid() {
        String account = binding.accountInput.getText().toString();
        if (account.length() < 6 || !containsLetter(account)) {
            binding.accountHintText.setText(R.string.profile_account_define);
            return false;
        }
        return true;
    }

    /**
     * The rules are checked in order and the first failure sets its hint: length at least six, at
     * least one ASCII letter, no copy of the account text, then at least four distinct characters.
     * For account "abc123", the password "xabc1234" passes the first two rules and stops at the
     * account check.
     */
    private boolean isPasswordValid() {
        String account = binding.accountInput.getText().toString();
        String password = binding.passwordInput.getText().toString();
        if (password.length() < 6) {
            binding.passwordHintText.setText(R.string.profile_hint_tooShort);
            return false;
        }
        if (!containsLetter(password)) {
            binding.passwordHintText.setText(R.string.profile_hint_haveOneMoreLetter);
            return false;
        }
        if (containsAccount(password, account)) {
            binding.passwordHintText.setText("密碼中不可包含帳號");
            return false;
        }
        if (!checkPasswordFormat(password)) {
            binding.passwordHintText.setText(R.string.profile_hint_passwordFormatError);
            return false;
        }
        return true;
    }

    /**
     * The password field's window token belongs to the dialog window, so this hides the keyboard
     * whichever field has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(binding.passwordInput.getWindowToken(), 0);
        }
    }

    private boolean containsLetter(String text) {
        // find() looks for a single letter anywhere in the text, not a match of the whole string.
        Pattern pattern = Pattern.compile("[a-zA-Z]");
        return pattern.matcher(text).find();
    }

    private boolean containsAccount(String content, String account) {
        // An empty or null account never matches, so this rule has no effect until an account is
        // typed.
        if (account != null && account.length() != 0) {
            return content.indexOf(account) >= 0;
        }
        return false;
    }

    public SubRegisterDialog(@NonNull Context context, RegisterCallback callback) {
        super(context, R.style.dialogStyleWithSoftInput);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.dialog_app_sub_register, null, false);
        setContentView(binding.getRoot());
        // The back key and outside touches don't close the dialog; in this class the close button
        // and the request outcomes do.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        bindListeners();
    }

    private void bindListeners() {
        binding.closeButton.setOnClickListener(this::onCloseClick);
        binding.accountArea.setOnClickListener(this::onAccountEditorClick);
        binding.passwordArea.setOnClickListener(this::onPasswordEditorClick);
        binding.accountInput.addTextChangedListener(textWatcher);
        binding.passwordInput.addTextChangedListener(textWatcher);
        binding.confirmPasswordInput.addTextChangedListener(textWatcher);
        // Error views start hidden and the checkbox starts unchecked to match agreed=false; the
        // submit button gets no listener here, so it stays inert until updateSubmitButton enables
        // it.
        binding.accountErrorView.setVisibility(View.INVISIBLE);
        binding.passwordErrorView.setVisibility(View.INVISIBLE);
        binding.confirmErrorView.setVisibility(View.INVISIBLE);
        Glide.with(binding.agreeCheckbox)
                .load(R.drawable.sub_register_checkbox_0)
                .dontAnimate()
                .into(binding.agreeCheckbox);
        binding.agreeButton.setOnClickListener(this::onAgreeClick);
        // setFlags replaces all paint flags with underline, so anti-aliasing is set again on the
        // next line.
        binding.privacyPolicyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        binding.privacyPolicyText.getPaint().setAntiAlias(true);
        binding.privacyPolicyText.setOnClickListener(this::onPrivacyPolicyClick);
    }

    // The password must contain at least four distinct characters, ignoring case.
    private boolean checkPasswordFormat(String password) {
        // Requires a non-empty string because of charAt(0); isPasswordValid guarantees this by
        // checking the length first. The array needs only four entries because the method returns
        // as soon as the fourth distinct character is stored. Example: "Aabbcc" lowercases to
        // "aabbcc", which has three distinct characters, so it returns false; "abcabd" stores a, b
        // and c, skips the repeats and returns true at d.
        String content = password.toLowerCase(Locale.getDefault());
        int matchedSize = 1;
        int[] matchedChars = new int[4];
        matchedChars[0] = content.charAt(0);
        for (int i = 1; i < content.length(); ++i) {
            boolean alreadyMatched = false;
            for (int j = 0; j < matchedSize; ++j) {
                if (content.charAt(i) == matchedChars[j]) {
                    alreadyMatched = true;
                    break;
                }
            }
            if (!alreadyMatched) {
                matchedChars[matchedSize++] = content.charAt(i);
                if (matchedSize != 4) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    private void onSubmitClick(View view) {
        // Returns early when ClickGuard.isFastClick reports a rapid repeat; otherwise the request
        // chain starts with the group check.
        if (ClickGuard.isFastClick()) return;
        checkMemberGroup();
    }

    private void onAccountEditorClick(View view) {
        hideKeyboard();
    }

    private void onPasswordEditorClick(View view) {
        hideKeyboard();
    }

    private void onCloseClick(View view) {
        hideKeyboard();
        // cancel() closes the dialog even though setCancelable(false) is set, because that flag
        // only governs the back key.
        cancel();
    }

    private void onAgreeClick(View view) {
        // Toggles the agreement and swaps the checkbox image, then rechecks the submit button
        // because agreement is one of its four conditions.
        if (agreed) {
            agreed = false;
            Glide.with(binding.agreeCheckbox)
                    .load(R.drawable.sub_register_checkbox_0)
                    .dontAnimate()
                    .into(binding.agreeCheckbox);
        } else {
            agreed = true;
            Glide.with(binding.agreeCheckbox)
                    .load(R.drawable.sub_register_checkbox_1)
                    .dontAnimate()
                    .into(binding.agreeCheckbox);
        }
        updateSubmitButton();
    }

    private void onPrivacyPolicyClick(View view) {
        Context context = getContext();
        // Opens the terms page inside the app's WebViewActivity, passing the page title and
        // address as extras.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", context.getString(R.string.register_privacy_policy_link));
        intent.putExtra("url", "https://static.example/mobile/Views/CSCenter/GP/userRule.html");
        context.startActivity(intent);
    }

    private void updateSubmitButton() {
        // Attaching the listener only here keeps onSubmitClick unreachable unless all fields are
        // valid and the terms are agreed.
        if (accountValid && passwordValid && confirmValid && agreed) {
            binding.submitButton.setClickable(true);
            binding.submitButton.setOnClickListener(this::onSubmitClick);
        } else {
            binding.submitButton.setClickable(false);
            binding.submitButton.setOnClickListener(null);
        }
    }

    private boolean isConfirmMatching() {
        String password = binding.passwordInput.getText().toString();
        String confirm = binding.confirmPasswordInput.getText().toString();
        // This is an exact, case-sensitive comparison; the caller asks only when the confirmation
        // is non-empty.
        return confirm.equals(password);
    }

    private void sendRegisterRequest() {
        // The listener is stored in registerListener as it is passed, so it stays referenced while
        // the request is in flight.
        MemberMobileAppSubRegisterRequest request = new MemberMobileAppSubRegisterRequest(
                registerListener = new MemberMobileAppSubRegisterRequest.Listener() {
                    @Override
                    public void onSuccess(MemberAppSubRegisterData.MemberAppSubRegisterResult response) {
                        // Registration treats code 0 as success, unlike the check and group-add
                        // steps, which treat 1 as success; any other code is reported under
                        // "AppSubRegister" and closes the dialog.
                        if (response.code == 0) {
                            addMemberGroup();
                        } else {
                            callback.showMessage(response.message);
                            callback.reportResult("AppSubRegister", response.code, response.message);
                            dismiss();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        callback.showMessage(message);
                        // Transport errors are reported with code -1, here and in the other two
                        // steps.
                        callback.reportResult("AppSubRegister", -1, message);
                        dismiss();
                    }
                });
        // Sends the account and password as typed, the constant 1, a fresh random UUID for each
        // attempt, the app client id and the stored register source.
        request.setParameter(
                binding.accountInput.getText().toString(),
                binding.passwordInput.getText().toString(),
                1,
                UUID.randomUUID().toString(),
                MyApp.getClientId(),
                ModelHelper.getInt(GlobalModel.GameFields.REGISTER_SOURCE));
        request.send();
    }

    private void addMemberGroup() {
        MemberMobileGroupAddRequest request = new MemberMobileGroupAddRequest(
                groupAddListener = new MemberMobileGroupAddRequest.MemberMobileGroupAddListener() {
                    @Override
                    public void onSuccess(MemberGroupAddResponse.Result response) {
                        // Code 1 ends the chain: onBindingSuccess is called first, then the fixed
                        // success text is shown, then the dialog closes.
                        if (response.code == 1) {
                            callback.onBindingSuccess();
                            callback.showMessage("新增綁定帳號成功");
                            dismiss();
                        } else {
                            callback.showMessage(response.message);
                            callback.reportResult("MemberMobileGroupAdd", response.code, response.message);
                            dismiss();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        callback.showMessage(message);
                        callback.reportResult("MemberMobileGroupAdd", -1, message);
                        dismiss();
                    }
                });
        // The account and password are read from the inputs again at this point, when the
        // registration response arrives.
        request.setParameter(binding.accountInput.getText().toString(), binding.passwordInput.getText().toString());
        request.send();
    }

    // First step of the flow: check, then register, then add the account to the member group.
    private void checkMemberGroup() {
        // The check request is sent with no parameters, and only code 1 moves on to registration.
        MemberMobileGroupAddCheckRequest request = new MemberMobileGroupAddCheckRequest(
                groupAddCheckListener = new MemberMobileGroupAddCheckRequest.MemberMobileGroupAddCheckListener() {
                    @Override
                    public void onSuccess(RegisterCheckResponse.Result response) {
                        if (response.code == 1) {
                            sendRegisterRequest();
                        } else {
                            callback.showMessage(response.message);
                            callback.reportResult("MemberMobileGroupAddCheck", response.code, response.message);
                            dismiss();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        callback.showMessage(message);
                        callback.reportResult("MemberMobileGroupAddCheck", -1, message);
                        dismiss();
                    }
                });
        request.send();
    }

    /**
     * showMessage receives server or error text for the user; reportResult receives the step name,
     * the code (-1 for transport errors) and the message.
     */
    public interface RegisterCallback {
        void onBindingSuccess();

        void showMessage(String message);

        void reportResult(String state, int code, String message);
    }
}
