/*
 * Completes a RevokeOperation with the Status the service reports, and it handles only the revoke
 * callback.
 */
package signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

final class RevokeOperationCallback extends SignInCallbacksNoOp {
    private final RevokeOperation operation;

    RevokeOperationCallback(RevokeOperation revokeOperation) {
        this.operation = revokeOperation;
    }

    @Override
    public final void onRevokeComplete(Status status) throws RemoteException {
        this.operation.setResult(status);
    }
}
