package app.pip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder callback of a {@link Player}: the player's state changed. */
public interface StateListener extends IInterface {

    void onStateChanged(Player player, int state) throws RemoteException;

    abstract class Stub extends Binder implements StateListener {
        private static final String DESCRIPTOR = "app.pip.StateListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static StateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof StateListener ? (StateListener) iin : new Proxy(obj);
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
            onStateChanged(Player.PlayerStub.asInterface(data.readStrongBinder()), data.readInt());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements StateListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStateChanged(Player player, int state) throws RemoteException {
                ListenerCall.transact(remote, DESCRIPTOR, data -> {
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(state);
                });
            }
        }
    }

    /** The side that receives the callback, registered with the player. */
    abstract class Listener extends Stub {
    }
}
