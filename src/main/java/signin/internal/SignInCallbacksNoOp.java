/*
 * Each callback throws UnsupportedOperationException by default, so a subclass overrides only the
 * one result it expects, and any other result fails instead of passing unnoticed.
 */
package signin.internal;

import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public class SignInCallbacksNoOp extends SignInCallbacksStub {
    @Override
    public void onSignInComplete(Status status) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onRevokeComplete(Status status) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onAccountComplete(GoogleSignInAccount googleSignInAccount, Status status) throws RemoteException {
        throw new UnsupportedOperationException();
    }
}
