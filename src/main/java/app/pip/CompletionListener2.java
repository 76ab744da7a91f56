package app.pip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder callback of a {@link Player}: playback progress, in ms. */
public interface CompletionListener2 extends IInterface {

    void onProgressChanged(Player player, int position, int duration) throws RemoteException;

    abstract class Stub extends Binder implements CompletionListener2 {
        private static final String DESCRIPTOR = "app.pip.CompletionListener2";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CompletionListener2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof CompletionListener2 ? (CompletionListener2) iin : new Proxy(obj);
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
            onProgressChanged(Player.PlayerStub.asInterface(data.readStrongBinder()), data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements CompletionListener2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onProgressChanged(Player player, int position, int duration) throws RemoteException {
                ListenerCall.transact(remote, DESCRIPTOR, data -> {
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(position);
                    data.writeInt(duration);
                });
            }
        }
    }

    /** The side that receives the callback, registered with the player. */
    abstract class Listener extends Stub {
    }
}
