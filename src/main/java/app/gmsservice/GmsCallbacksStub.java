/*
 * Receiving side of the callback interface: incoming binder transactions are unpacked here and
 * passed to the abstract callback methods that a subclass implements.
 */
package app.gmsservice;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.zzj;

import aidl.AidlStub;
import aidl.ParcelHelper;

public abstract class GmsCallbacksStub extends AidlStub implements GmsCallbacks
{
    public GmsCallbacksStub()
    {
        // Descriptor string naming the remote callback interface that these transactions are
        // written against.
        super("com.google.android.gms.common.internal.IGmsCallbacks");
    }

    // Unmarshals an incoming transaction and dispatches it by its code
    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        // Codes 1 to 3 select the callback. Each case reads fields sequentially in the sender's
        // write order, status code first, so reordering the reads would assign values to the wrong
        // parameters.
        switch (code) {
            case 1:
                int statusCode = data.readInt();
                IBinder service = data.readStrongBinder();
                Bundle bundle = ParcelHelper.createParcelable(data, Bundle.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                onServiceCallback(statusCode, service, bundle);
                break;
            case 2:
                statusCode = data.readInt();
                bundle = ParcelHelper.createParcelable(data, Bundle.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                onStatusBundle(statusCode, bundle);
                break;
            case 3:
                statusCode = data.readInt();
                service = data.readStrongBinder();
                zzj accountInfoBundle = ParcelHelper.createParcelable(data, zzj.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                onServiceCallbackWithInfo(statusCode, service, accountInfoBundle);
                break;
            // Unknown codes return false without writing a reply, leaving the transaction
            // unhandled.
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }
}
