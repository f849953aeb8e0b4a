/*
 * Binder interface for requesting a remote service, with the result delivered to the supplied
 * callbacks.
 */
package app.gmsservice;

import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.GetServiceRequest;

public interface GmsServiceInterface extends IInterface {
    void getService(@NonNull GmsCallbacks callbacks, GetServiceRequest request) throws RemoteException;
}
