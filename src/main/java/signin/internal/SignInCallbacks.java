/*
 * Lists the three results the sign-in service can report back, each carrying a Status and one also
 * carrying an account.
 */
package signin.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public interface SignInCallbacks extends IInterface {
	void onRevokeComplete(Status status) throws RemoteException;

	void onAccountComplete(GoogleSignInAccount googleSignInAccount, Status status) throws RemoteException;

	void onSignInComplete(Status status) throws RemoteException;
}
