/*
 * Starts Google sign-in by calling the sign-in service with a SignInOperationCallback that
 * completes this operation.
 */
package signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class SignInOperation extends SignInBaseOperation {
    SignInOperation(com.google.android.gms.common.api.GoogleApiClient apiClient) {
        super(apiClient);
    }

    @Override
    protected final Result createFailedResult(Status status) {
        return status;
    }

    @Override
    protected final void doExecute(com.google.android.gms.common.api.Api.AnyClient client) throws RemoteException {
        SignInClient signInClient = (SignInClient) client;
        signInClient.getService().signIn(new SignInOperationCallback(this), signInClient.getSignInOptions());
    }
}
