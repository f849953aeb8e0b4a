/*
 * Binder callbacks for a Google Play services request, each reporting a status code plus a bundle,
 * a service binder with a bundle, or a binder with account info.
 */
package app.gmsservice;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.zzj;

public interface GmsCallbacks extends IInterface {
    void onStatusBundle(int statusCode, @NonNull Bundle bundle) throws RemoteException;
    void onServiceCallback(int statusCode, @NonNull IBinder service, @NonNull Bundle bundle) throws RemoteException;
    void onServiceCallbackWithInfo(int statusCode, IBinder service, zzj accountInfoBundle) throws RemoteException;
}
