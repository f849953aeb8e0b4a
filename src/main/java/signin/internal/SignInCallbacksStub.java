/*
 * Receives the sign-in service's result transactions and turns each into a call on one
 * SignInCallbacks method.
 */
package signin.internal;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import aidl.AidlStub;
import aidl.ParcelHelper;

public abstract class SignInCallbacksStub extends AidlStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Code 101 reads an account and then a Status, 102 means sign-in and 103 means revoke. Any
        // other code returns false so the binder reports it as unhandled, and the read order must
        // match what the sender wrote.
        if (code == 101) {
            onAccountComplete(ParcelHelper.createParcelable(data, GoogleSignInAccount.CREATOR), ParcelHelper.createParcelable(data, Status.CREATOR));
        } else if (code == 102) {
            onSignInComplete(ParcelHelper.createParcelable(data, Status.CREATOR));
        } else if (code != 103) {
            return false;
        } else {
            onRevokeComplete(ParcelHelper.createParcelable(data, Status.CREATOR));
        }
        // Marks the reply as successful so the caller's exception check passes.
        reply.writeNoException();
        return true;
    }
}
