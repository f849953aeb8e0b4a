/*
 * Revokes Google sign-in access by calling the sign-in service with a RevokeOperationCallback that
 * completes this operation.
 */
package signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class RevokeOperation extends SignInBaseOperation {
    RevokeOperation(com.google.android.gms.common.api.GoogleApiClient apiClient) {
        super(apiClient);
    }

    @Override
    protected final Result createFailedResult(Status status) {
        return status;
    }

    @Override
    protected final void doExecute(com.google.android.gms.common.api.Api.AnyClient client) throws RemoteException {
        // The cast requires the API client to be a SignInClient, which supplies both the service
        // and the sign-in options.
        SignInClient signInClient = (SignInClient) client;
        signInClient.getService().revokeAccess(new RevokeOperationCallback(this), signInClient.getSignInOptions());
    }
}
