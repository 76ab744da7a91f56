package app.pip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder interface of the player service: hands out the player of a page's video component. */
public interface PlayerManager extends IInterface {

    Player getPlayer(String appId, int pageId, String playerId) throws RemoteException;

    abstract class Stub extends Binder implements PlayerManager {
        private static final String DESCRIPTOR = "app.pip.PlayerManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PlayerManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof PlayerManager ? (PlayerManager) iin : new Proxy(obj);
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
            Player player = getPlayer(data.readString(), data.readInt(), data.readString());
            reply.writeNoException();
            reply.writeStrongBinder(player != null ? player.asBinder() : null);
            return true;
        }

        private static class Proxy implements PlayerManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Player getPlayer(String appId, int pageId, String playerId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeInt(pageId);
                    data.writeString(playerId);
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    return Player.PlayerStub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
