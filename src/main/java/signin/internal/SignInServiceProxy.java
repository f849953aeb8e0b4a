/*
 * Sends sign-in and revoke requests across Binder, writing the callback object and then the
 * options into the data parcel.
 */
package signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import aidl.AidlProxy;
import aidl.ParcelHelper;

public final class SignInServiceProxy extends AidlProxy implements SignInService {
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.signin.internal.ISignInService");
    }

    @Override
    public final void signIn(SignInCallbacks signInCallbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeStrongInterface(data, signInCallbacks);
        ParcelHelper.writeParcelable(data, googleSignInOptions);
        // Codes 102 and 103 are also the codes SignInCallbacksStub uses to dispatch the matching
        // sign-in and revoke results.
        sendTransaction(102, data);
    }

    @Override
    public final void revokeAccess(SignInCallbacks signInCallbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeStrongInterface(data, signInCallbacks);
        ParcelHelper.writeParcelable(data, googleSignInOptions);
        sendTransaction(103, data);
    }
}
