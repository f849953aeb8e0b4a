/*
 * Completes a SignInOperation with the Status the service reports, and it handles only the sign-in
 * callback.
 */
package signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

final class SignInOperationCallback extends SignInCallbacksNoOp {
    private final SignInOperation operation;

    SignInOperationCallback(SignInOperation signInOperation) {
        this.operation = signInOperation;
    }

    @Override
    public final void onSignInComplete(Status status) throws RemoteException {
        this.operation.setResult(status);
    }
}
