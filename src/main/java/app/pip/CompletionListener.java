package app.pip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder callback of a {@link Player}: playback reached the end. */
public interface CompletionListener extends IInterface {

    void onCompletion(Player player) throws RemoteException;

    abstract class Stub extends Binder implements CompletionListener {
        private static final String DESCRIPTOR = "app.pip.CompletionListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CompletionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof CompletionListener ? (CompletionListener) iin : new Proxy(obj);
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
            onCompletion(Player.PlayerStub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements CompletionListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCompletion(Player player) throws RemoteException {
                ListenerCall.transact(remote, DESCRIPTOR, data -> {
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                });
            }
        }
    }

    /** The side that receives the callback, registered with the player. */
    abstract class Listener extends Stub {
    }
}
