package app.pip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder callback of a {@link Player}: the player went to or left background playback. */
public interface BackgroundListener extends IInterface {

    void onBackgroundChanged(Player player, boolean background) throws RemoteException;

    abstract class Stub extends Binder implements BackgroundListener {
        private static final String DESCRIPTOR = "app.pip.BackgroundListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static BackgroundListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof BackgroundListener ? (BackgroundListener) iin : new Proxy(obj);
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
            onBackgroundChanged(Player.PlayerStub.asInterface(data.readStrongBinder()), data.readInt() != 0);
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements BackgroundListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onBackgroundChanged(Player player, boolean background) throws RemoteException {
                ListenerCall.transact(remote, DESCRIPTOR, data -> {
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(background ? 1 : 0);
                });
            }
        }
    }

    /** The side that receives the callback, registered with the player. */
    abstract class Listener extends Stub {
    }
}
