/*
 * The two requests sent to the sign-in service, each with a callback for the result and the
 * sign-in options.
 */
package signin.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public interface SignInService extends IInterface {
	void signIn(SignInCallbacks callbacks, GoogleSignInOptions options) throws RemoteException;

	void revokeAccess(SignInCallbacks callbacks, GoogleSignInOptions options) throws RemoteException;
}
