/*
 * Finds the sub-register dialog's sixteen views by id under the root, keeps them in final fields
 * and then tags the root with this binding. Because nothing is bound to data, every binding hook
 * does nothing: invalidateAll requests nothing, executeBindings is empty and hasPendingBindings is
 * always false.
 */
package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.sgt.apk.R;

/**
 * Views of dialog_app_sub_register (SubRegisterDialog): the three inputs with their error icons
 * and hints, the agreement check and the submit and close buttons. The layout binds no
 * expressions.
 */
public class SubRegisterBinding extends ViewDataBinding {
    @NonNull
    public final ImageView closeButton;
    @NonNull
    public final LinearLayout accountArea;
    @NonNull
    public final EditText accountInput;
    @NonNull
    public final ImageView accountErrorView;
    @NonNull
    public final TextView accountHintText;
    @NonNull
    public final LinearLayout passwordArea;
    @NonNull
    public final EditText passwordInput;
    @NonNull
    public final ImageView passwordErrorView;
    @NonNull
    public final TextView passwordHintText;
    @NonNull
    public final EditText confirmPasswordInput;
    @NonNull
    public final ImageView confirmErrorView;
    @NonNull
    public final TextView confirmHintText;
    @NonNull
    public final LinearLayout agreeButton;
    @NonNull
    public final ImageView agreeCheckbox;
    @NonNull
    public final TextView privacyPolicyText;
    @NonNull
    public final ImageView submitButton;

    public SubRegisterBinding(Object bindingComponent, @NonNull View root) {
        // Zero local fields means the binding registers no observables, which fits onFieldChange
        // returning false.
        super(bindingComponent, root, 0);
        // Each findViewById call searches root and its descendants and returns the first match;
        // for an id the layout lacks, the field is null.
        closeButton = root.findViewById(R.id.closeButton);
        accountArea = root.findViewById(R.id.accountArea);
        accountInput = root.findViewById(R.id.accountInput);
        accountErrorView = root.findViewById(R.id.accountErrorView);
        accountHintText = root.findViewById(R.id.accountHintText);
        passwordArea = root.findViewById(R.id.passwordArea);
        passwordInput = root.findViewById(R.id.passwordInput);
        passwordErrorView = root.findViewById(R.id.passwordErrorView);
        passwordHintText = root.findViewById(R.id.passwordHintText);
        confirmPasswordInput = root.findViewById(R.id.confirmPasswordInput);
        confirmErrorView = root.findViewById(R.id.confirmErrorView);
        confirmHintText = root.findViewById(R.id.confirmHintText);
        agreeButton = root.findViewById(R.id.agreeButton);
        agreeCheckbox = root.findViewById(R.id.agreeCheckbox);
        privacyPolicyText = root.findViewById(R.id.privacyPolicyText);
        submitButton = root.findViewById(R.id.submitButton);
        // Records this binding on the root view, so the binding can be found again from the
        // inflated view.
        setRootTag(root);
    }

    /**
     * There is nothing to rebind, so no rebind is requested, and calling this has no effect.
     */
    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // With no expressions in the layout, no change is ever pending.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
