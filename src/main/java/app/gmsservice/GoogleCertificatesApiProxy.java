/*
 * Client-side proxy for the certificates interface. Each method writes its arguments into a parcel
 * from obtainData, runs one binder transaction with its own fixed code, reads the result from the
 * reply and then recycles the reply.
 */
package app.gmsservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.zzo;
import com.google.android.gms.common.zzq;
import com.google.android.gms.common.zzs;

import aidl.AidlProxy;
import aidl.ParcelHelper;

import remote.CertificateCallback;

public final class GoogleCertificatesApiProxy extends AidlProxy implements GoogleCertificatesApi
{
    GoogleCertificatesApiProxy(IBinder binder)
    {
        // Descriptor of the remote certificates interface that these transactions target.
        super(binder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
    }

    @Override
    public final boolean checkCertificate(zzs request, CertificateCallback callback) throws RemoteException
    {
        Parcel data = obtainData();
        // Parcels are read sequentially, so the request must stay ahead of the callback binder for
        // the receiver to decode them.
        ParcelHelper.writeParcelable(data, request);
        ParcelHelper.writeStrongInterface(data, callback);
        // Transaction codes 5 to 8 select the remote method, one distinct code per proxy method.
        Parcel reply = transactAndRead(5, data);
        boolean isMatch = ParcelHelper.readBoolean(reply);
        // The result is read before recycling, because a recycled parcel must not be used again.
        reply.recycle();
        return isMatch;
    }

    @Override
    public final zzq getAppCertificates(zzo packageInfo) throws RemoteException
    {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, packageInfo);
        Parcel reply = transactAndRead(6, data);
        zzq list = ParcelHelper.createParcelable(reply, zzq.CREATOR);
        reply.recycle();
        return list;
    }

    @Override
    public final zzq getCertificateList(zzo packageInfo) throws RemoteException
    {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, packageInfo);
        Parcel reply = transactAndRead(8, data);
        zzq certificates = ParcelHelper.createParcelable(reply, zzq.CREATOR);
        reply.recycle();
        return certificates;
    }

    @Override
    public final boolean isAvailable() throws RemoteException
    {
        Parcel data = obtainData();
        Parcel replyData =  transactAndRead(7, data);
        boolean isAvailable = ParcelHelper.readBoolean(replyData);
        replyData.recycle();
        return isAvailable;
    }
}
