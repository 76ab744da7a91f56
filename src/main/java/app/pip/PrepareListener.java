package app.pip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder callback of a {@link Player}: a one-shot callback once the player has run the pending call. */
public interface PrepareListener extends IInterface {

    void onPrepared() throws RemoteException;

    abstract class Stub extends Binder implements PrepareListener {
        private static final String DESCRIPTOR = "app.pip.PrepareListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PrepareListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof PrepareListener ? (PrepareListener) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            onPrepared();
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements PrepareListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onPrepared() throws RemoteException {
                ListenerCall.transact(remote, DESCRIPTOR, data -> { });
            }
        }
    }
}
