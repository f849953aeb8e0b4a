/*
 * Binder interface to a Google certificates service: two lookups that return certificate lists, a
 * certificate check that also takes a callback, and an availability query.
 */
package app.gmsservice;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.zzo;
import com.google.android.gms.common.zzq;
import com.google.android.gms.common.zzs;

import remote.CertificateCallback;

public interface GoogleCertificatesApi extends IInterface {
    zzq getCertificateList(zzo certificateParcel) throws RemoteException;
    boolean checkCertificate(zzs request, CertificateCallback callback) throws RemoteException;
    zzq getAppCertificates(zzo certificateParcel) throws RemoteException;
    boolean isAvailable() throws RemoteException;
}
