package signin.internal;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import binder.BinderStubBase;
import binder.ParcelCodec;

public abstract class SignInCallbacksStub extends BinderStubBase implements SignInCallbacks {
    public SignInCallbacksStub() {
        // The descriptor must match the one the remote sign-in service uses for these callbacks.
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel parcel2, int flags) throws RemoteException {
        if (code == 101) {
            // The account is read before the status, matching the order the sender writes them.
            onAccountComplete(ParcelCodec.readParcelable(parcel, GoogleSignInAccount.CREATOR), ParcelCodec.readParcelable(parcel, Status.CREATOR));
        } else if (code == 102) {
            onSignInComplete(ParcelCodec.readParcelable(parcel, Status.CREATOR));
        } else if (code != 103) {
            return false;
        } else {
            onRevokeComplete(ParcelCodec.readParcelable(parcel, Status.CREATOR));
        }
        // Marks the call as successful in the reply so the caller's exception check passes.
        parcel2.writeNoException();
        return true;
    }
}
