/*
 * Declares a Binder interface with one call, sendData, that passes a Bundle and gets an int back.
 * Stub.asInterface returns the local object when the binder lives in this process, and a Proxy
 * otherwise. The Proxy writes the interface token, a presence flag and the bundle, sends
 * FIRST_CALL_TRANSACTION, then reads any remote exception and the int result.
 */
package ppml.receiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReceiverService extends IInterface {

	int sendData(Bundle bundle) throws RemoteException;


    public static abstract class Stub extends Binder implements IReceiverService {
        public static IReceiverService asInterface(IBinder obj) {
            // A null binder gives a null interface instead of a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // Within one process this returns the real implementation, so calls skip parcel
            // marshalling; the token must equal the one the proxy writes.
            IInterface localInterface = obj.queryLocalInterface("com.facebook.ppml.receiver.IReceiverService");
            if (localInterface != null && localInterface instanceof IReceiverService) {
                return (IReceiverService) localInterface;
            }
            return new Proxy(obj);
        }

        public static IReceiverService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        private static class Proxy implements IReceiverService {
            /**
             * A static fallback that sendData uses only when transact returns false; while it is
             * null, sendData reads the reply as usual.
             */
            public static IReceiverService defaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int sendData(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.facebook.ppml.receiver.IReceiverService");
                    // The 1 or 0 flag lets the receiver tell a null bundle from an empty one, so
                    // it must read the flag before the bundle.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().sendData(bundle);
                    }
                    // Rethrows an exception the remote side wrote into the reply, and it must come
                    // before reading the int result.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels go back to the pool on every exit, including the early return
                    // through the fallback.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
