package app.pip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder callback of a {@link Player}: buffering progress. */
public interface BufferingListener extends IInterface {

    void onBufferingUpdate(Player player, int percent) throws RemoteException;

    abstract class Stub extends Binder implements BufferingListener {
        private static final String DESCRIPTOR = "app.pip.BufferingListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static BufferingListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof BufferingListener ? (BufferingListener) iin : new Proxy(obj);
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
            onBufferingUpdate(Player.PlayerStub.asInterface(data.readStrongBinder()), data.readInt());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements BufferingListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onBufferingUpdate(Player player, int percent) throws RemoteException {
                ListenerCall.transact(remote, DESCRIPTOR, data -> {
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(percent);
                });
            }
        }
    }

    /** The side that receives the callback, registered with the player. */
    abstract class Listener extends Stub {
    }
}
