package app.pip;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** The one call a listener binder's proxy makes: its arguments in, the listener's int answer (or 0) out. */
final class ListenerCall {

    interface Arguments {
        void writeTo(Parcel data);
    }

    private ListenerCall() {
    }

    static int transact(IBinder remote, String descriptor, Arguments arguments) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            arguments.writeTo(data);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply.dataAvail() > 0 ? reply.readInt() : 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
