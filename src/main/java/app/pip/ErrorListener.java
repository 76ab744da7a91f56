package app.pip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder callback of a {@link Player}: a playback error. */
public interface ErrorListener extends IInterface {

    boolean onError(Player player, int what, int extra) throws RemoteException;

    abstract class Stub extends Binder implements ErrorListener {
        private static final String DESCRIPTOR = "app.pip.ErrorListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ErrorListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ErrorListener ? (ErrorListener) iin : new Proxy(obj);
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
            boolean result = onError(Player.PlayerStub.asInterface(data.readStrongBinder()), data.readInt(), data.readInt());
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        private static class Proxy implements ErrorListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean onError(Player player, int what, int extra) throws RemoteException {
                return ListenerCall.transact(remote, DESCRIPTOR, data -> {
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(what);
                    data.writeInt(extra);
                }) != 0;
            }
        }
    }

    /** The side that receives the callback, registered with the player. */
    abstract class Listener extends Stub {
    }
}
