/*
 * Defines a video-player contract that can be called across processes, together with the Binder
 * plumbing that carries it. Callers get a Player from PlayerStub.asInterface. In the same process
 * that is the local PlayerStub subclass itself; otherwise it is a PlayerProxy that writes the
 * interface descriptor, a fixed transaction code and the arguments into a Parcel.
 * PlayerStub.onTransact checks the descriptor, reads the arguments in the same order, calls the
 * concrete implementation, and replies with a no-exception marker followed by any result. Listener
 * arguments cross as strong binders, and two Surface calls return the Surface's state to the
 * caller. Proxy and stub must agree on every code and on every field order, or calls land on the
 * wrong method or misread their data.
 */
package app.pip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Every method may cross a process boundary, which is why each declares RemoteException. A
 * concrete player extends PlayerStub to receive calls, while remote callers hold a PlayerProxy
 * that implements the same methods by transaction.
 */
public interface Player extends IInterface {

    /**
     * Sent as transaction code 39 with no arguments. The reply holds only the exception status.
     */
    void prepare() throws RemoteException;

    /**
     * Sent as transaction code 43 with no arguments. On the wire it differs from prepare only by
     * its code; any difference in timing is up to the implementation.
     */
    void prepareAsync() throws RemoteException;

    /**
     * Sent as transaction code 31. The listener travels as its binder, or as a null binder when
     * the argument is null.
     */
    void setOnErrorListener(BufferingListener listener) throws RemoteException;

    /**
     * Sent as transaction code 38 with no arguments and no result.
     */
    void reset() throws RemoteException;

    /**
     * Sent as transaction code 36. The listener is passed as a strong binder.
     */
    void setOnCompletionListener(CompletionListener2 listener) throws RemoteException;

    /**
     * Sent as transaction code 30. The stub rebuilds the argument with
     * InfoListener.Stub.asInterface.
     */
    void setOnPreparedListener(InfoListener listener) throws RemoteException;

    /**
     * Sent as transaction code 32. The listener is passed as a strong binder.
     */
    void setOnSeekListener(SeekListener listener) throws RemoteException;

    /**
     * Sent as transaction code 34. The stub rebuilds the argument with
     * ErrorListener.Stub.asInterface.
     */
    void setOnInfoListener(ErrorListener listener) throws RemoteException;

    /**
     * Sent as transaction code 37. The stub rebuilds the argument with
     * BackgroundListener.Stub.asInterface.
     */
    void setOnBufferingListener(BackgroundListener listener) throws RemoteException;

    /**
     * Sent as transaction code 35. The stub rebuilds the argument with
     * StateListener.Stub.asInterface.
     */
    void setOnVideoSizeChangedListener(StateListener listener) throws RemoteException;

    /**
     * Sent as transaction code 21 as an in-out argument. After the implementation runs, the stub
     * writes the Surface back into the reply, and the proxy reloads that state into the caller's
     * own Surface object.
     */
    void setSurface2(Surface surface) throws RemoteException;

    /**
     * Sent as transaction code 8. The int is passed through unchanged, so what each value means is
     * defined only by the implementation.
     */
    int getState() throws RemoteException;

    /**
     * Sent as transaction code 26 as a single float, with no range check on either side.
     */
    void setSpeed(float speed) throws RemoteException;

    /**
     * Sent as transaction code 20 as a single int. Neither proxy nor stub limits its range.
     */
    void seekTo(int position) throws RemoteException;

    /**
     * Sent as transaction code 18. True is encoded as 1 and false as 0.
     */
    void setLooping(boolean looping) throws RemoteException;

    /**
     * Sent as transaction code 29. The stub rebuilds the argument with
     * PreparedListener.Stub.asInterface.
     */
    void setOnStateListener(PreparedListener listener) throws RemoteException;

    /**
     * Sent as transaction code 5, and the result is read back as an int.
     */
    int getVideoWidth() throws RemoteException;

    /**
     * Sent as transaction code 24, with the boolean encoded as 1 or 0.
     */
    void setMuted(boolean muted) throws RemoteException;

    /**
     * Sent as transaction code 16. The reply int is decoded as true whenever it is nonzero.
     */
    boolean isPlaying() throws RemoteException;

    /**
     * Sent as transaction code 6, and the result is read back as an int.
     */
    int getVideoHeight() throws RemoteException;

    /**
     * Sent as transaction code 23. The two floats are written left first, then right.
     */
    void setVolume(float leftVolume, float rightVolume) throws RemoteException;

    /**
     * Sent as transaction code 3. The string reply may be null.
     */
    String getPath() throws RemoteException;

    /**
     * Sent as transaction code 7. The int is passed through without clamping to 0..100.
     */
    int getBufferedPercentage() throws RemoteException;

    /**
     * Sent as transaction code 4, and the result is read back as an int.
     */
    int getDuration() throws RemoteException;

    /**
     * Sent as transaction code 44. The string reply may be null.
     */
    String getUrl() throws RemoteException;

    /**
     * Sent as transaction code 40, with the boolean reply encoded as 1 or 0.
     */
    boolean isReleased() throws RemoteException;

    /**
     * Sent as transaction code 12 with no arguments.
     */
    void start() throws RemoteException;

    /**
     * Sent as transaction code 2, and the result is read back as an int.
     */
    int getCurrentPosition() throws RemoteException;

    /**
     * Sent as transaction code 27. This is the only call whose reply is a float.
     */
    float getVolume() throws RemoteException;

    /**
     * Sent as transaction code 22 as a single string, which may be null.
     */
    void setPath(String path) throws RemoteException;

    /**
     * Sent as transaction code 19, with the boolean reply encoded as 1 or 0.
     */
    boolean isSeeking() throws RemoteException;

    /**
     * Sent as transaction code 13 with no arguments.
     */
    void pause() throws RemoteException;

    /**
     * Sent as transaction code 25, with the boolean reply encoded as 1 or 0.
     */
    boolean isBuffering() throws RemoteException;

    /**
     * Sent as transaction code 33. The stub rebuilds the argument with
     * CompletionListener.Stub.asInterface.
     */
    void setOnProgressListener(CompletionListener listener) throws RemoteException;

    /**
     * Sent as transaction code 15 with no arguments. isReleased (code 40) lets callers query the
     * resulting state.
     */
    void release() throws RemoteException;

    /**
     * Sent as transaction code 42 with no arguments. Unlike the two Surface setters, nothing is
     * returned.
     */
    void clearSurface() throws RemoteException;

    /**
     * Sent as transaction code 41. It uses the same in-out Surface handling as setSurface2,
     * differing only in its code.
     */
    void updateSurface(Surface surface) throws RemoteException;

    /**
     * Sent as transaction code 1. A presence int comes first, followed by the PlayerEnv fields
     * only when the argument is non-null.
     */
    void setSource(PlayerEnv source) throws RemoteException;

    void stop() throws RemoteException;

    /**
     * Sent as transaction code 28. The fields go in the order url, title, type, and the stub reads
     * them back in that same order.
     */
    void setUrl(String url, String title, int type) throws RemoteException;

    /**
     * Sent as transaction code 9 with no arguments.
     */
    void finish() throws RemoteException;

    /**
     * Sent as transaction code 10 with no arguments. It is the only listener call that takes no
     * listener.
     */
    void clearTimeUpdateListener() throws RemoteException;

    /**
     * Sent as transaction code 11. The stub rebuilds the argument with
     * PrepareListener.Stub.asInterface.
     */
    void setOnTimeUpdateListener(PrepareListener listener) throws RemoteException;

    /**
     * Sent as transaction code 17. The reply int is decoded as true whenever it is nonzero.
     */
    boolean isLooping() throws RemoteException;

    /**
     * Receiving-side base class. A concrete player subclasses it, implements the Player methods,
     * and hands itself out as an IBinder; onTransact maps each incoming code back onto one of
     * those methods on this object.
     */
    public abstract static class PlayerStub extends Binder implements Player {

        /**
         * Registering this object under the descriptor lets queryLocalInterface in asInterface
         * find it in the same process. Without this step, even local callers would receive a
         * PlayerProxy and pay for parceling.
         */
        public PlayerStub() {
            this.attachInterface(this, "com.syvonix.lib.applet.media.video.IPlayer");
        }

        /**
         * Returns the static fallback held by PlayerProxy. It stays null until some code assigns
         * PlayerProxy.defaultImpl, and proxy methods consult it only after transact returns false.
         */
        public static Player getDefaultImpl() {
            return PlayerStub.PlayerProxy.defaultImpl;
        }

        /**
         * A null binder yields null. A binder from this process that was attached under the same
         * descriptor and is a Player is returned as itself, so its calls are plain Java calls. Any
         * other binder is wrapped in a fresh PlayerProxy, so two calls with the same remote binder
         * return two different proxy objects.
         */
        public static Player asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.syvonix.lib.applet.media.video.IPlayer");
                return (Player)(iin != null && iin instanceof Player ? (Player)iin : new PlayerProxy(obj));
            }
        }

        /**
         * The stub is itself the binder that goes into parcels, so sending a local player to
         * another process sends this object.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on the receiving side for each incoming transaction. Every handled case first
         * checks the descriptor token with enforceInterface, reads arguments in the order the
         * proxy wrote them, and calls the method. It then writes the no-exception marker before
         * any result, which matches the proxy reading readException before the value. Returning
         * true tells the caller's transact that the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared by every boolean-returning case. Each of those cases assigns it before use,
            // so no value carries over between calls.
            boolean _result;
            // Interface query transaction: answer with the descriptor
            if (code == 1598968902) {
                reply.writeString("com.syvonix.lib.applet.media.video.IPlayer");
                return true;
            } else {
                // Shared by the two Surface cases, 21 and 41, which both decode an optional
                // Surface and then echo it back.
                Surface _arg0;
                switch (code) {
                    case 1:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        PlayerEnv source;
                        // The presence flag is written by the proxy: 0 means null was sent and
                        // nothing follows. Any nonzero value means the PlayerEnv fields follow and
                        // are rebuilt through its CREATOR.
                        if (data.readInt() != 0) {
                            source = (PlayerEnv)PlayerEnv.CREATOR.createFromParcel(data);
                        } else {
                            source = null;
                        }

                        this.setSource(source);
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // Each int getter follows the same pattern: call, write the marker, then
                        // write the value. The proxy reads in exactly that order, so swapping the
                        // two writes would break it.
                        int position = this.getCurrentPosition();
                        reply.writeNoException();
                        reply.writeInt(position);
                        return true;
                    case 3:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // A null path survives the trip, because writeString and readString both
                        // carry null.
                        String path = this.getPath();
                        reply.writeNoException();
                        reply.writeString(path);
                        return true;
                    case 4:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        int duration = this.getDuration();
                        reply.writeNoException();
                        reply.writeInt(duration);
                        return true;
                    case 5:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        int width = this.getVideoWidth();
                        reply.writeNoException();
                        reply.writeInt(width);
                        return true;
                    case 6:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        int height = this.getVideoHeight();
                        reply.writeNoException();
                        reply.writeInt(height);
                        return true;
                    case 7:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // The percentage is sent as the implementation returns it; a value such as
                        // 150 would reach the caller unchanged.
                        int percentage = this.getBufferedPercentage();
                        reply.writeNoException();
                        reply.writeInt(percentage);
                        return true;
                    case 8:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        int state = this.getState();
                        reply.writeNoException();
                        reply.writeInt(state);
                        return true;
                    case 9:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // Calls with no arguments still check the descriptor, so a parcel written
                        // for another interface is rejected before any player method runs.
                        this.finish();
                        reply.writeNoException();
                        return true;
                    case 10:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        this.clearTimeUpdateListener();
                        reply.writeNoException();
                        return true;
                    case 11:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // The listener arrives as a strong binder and is turned back into a
                        // PrepareListener. Calls on it then reach the object that registered it.
                        PrepareListener timeUpdateListener = PrepareListener.Stub.asInterface(data.readStrongBinder());
                        this.setOnTimeUpdateListener(timeUpdateListener);
                        reply.writeNoException();
                        return true;
                    case 12:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // Cases 12 to 15 take no arguments and return only the exception status.
                        this.start();
                        reply.writeNoException();
                        return true;
                    case 13:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        this.pause();
                        reply.writeNoException();
                        return true;
                    case 14:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        this.stop();
                        reply.writeNoException();
                        return true;
                    case 15:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        this.release();
                        reply.writeNoException();
                        return true;
                    case 16:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        _result = this.isPlaying();
                        reply.writeNoException();
                        // Booleans go on the wire as 1 or 0, and the proxy decodes any nonzero int
                        // as true.
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    case 17:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        _result = this.isLooping();
                        reply.writeNoException();
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    case 18:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        boolean looping;
                        // Any nonzero int counts as true, so a value of 2 would enable looping.
                        // The proxy itself only ever sends 1 or 0.
                        if (data.readInt() != 0) {
                            looping = true;
                        } else {
                            looping = false;
                        }

                        this.setLooping(looping);
                        reply.writeNoException();
                        return true;
                    case 19:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        _result = this.isSeeking();
                        reply.writeNoException();
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    case 20:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // The position is passed through unchecked; for example, a value of -5
                        // reaches seekTo as -5.
                        this.seekTo(data.readInt());
                        reply.writeNoException();
                        return true;
                    case 21:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // The presence flag here works the same way as in case 1: nonzero means
                        // the Surface data follows.
                        if (data.readInt() != 0) {
                            _arg0 = (Surface)Surface.CREATOR.createFromParcel(data);
                        } else {
                            _arg0 = null;
                        }

                        this.setSurface2(_arg0);
                        reply.writeNoException();
                        // The Surface is echoed back so the proxy can refresh the caller's object.
                        // Flag 1 for writeToParcel marks it as a return value. A null argument
                        // produces 0, which tells the proxy to skip the reload.
                        if (_arg0 != null) {
                            reply.writeInt(1);
                            _arg0.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }

                        return true;
                    case 22:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // May be null, matching a null passed to the proxy's setPath.
                        String newPath = data.readString();
                        this.setPath(newPath);
                        reply.writeNoException();
                        return true;
                    case 23:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // The left volume is read before the right one, matching the proxy's write
                        // order; swapping either side would swap the channels.
                        float leftVolume = data.readFloat();
                        float rightVolume = data.readFloat();
                        this.setVolume(leftVolume, rightVolume);
                        reply.writeNoException();
                        return true;
                    case 24:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        boolean muted;
                        // Decoded the same way as looping: any nonzero int means muted.
                        if (data.readInt() != 0) {
                            muted = true;
                        } else {
                            muted = false;
                        }

                        this.setMuted(muted);
                        reply.writeNoException();
                        return true;
                    case 25:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        _result = this.isBuffering();
                        reply.writeNoException();
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    case 26:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // The speed is read raw, so zero or negative rates reach the
                        // implementation unchanged.
                        float speed = data.readFloat();
                        this.setSpeed(speed);
                        reply.writeNoException();
                        return true;
                    case 27:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        float volume = this.getVolume();
                        reply.writeNoException();
                        // Uses writeFloat, matching readFloat in the proxy's getVolume.
                        reply.writeFloat(volume);
                        return true;
                    case 28:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // The three reads must stay in the proxy's order of url, title, type;
                        // reordering them would put the title into the url.
                        String url = data.readString();
                        String title = data.readString();
                        int type = data.readInt();
                        this.setUrl(url, title, type);
                        reply.writeNoException();
                        return true;
                    case 29:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // The parameter types in cases 29 to 37 follow the Player method
                        // signatures exactly, so each rebuilds its binder with the Stub of the
                        // declared type.
                        PreparedListener stateListener = PreparedListener.Stub.asInterface(data.readStrongBinder());
                        this.setOnStateListener(stateListener);
                        reply.writeNoException();
                        return true;
                    case 30:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        InfoListener preparedListener = InfoListener.Stub.asInterface(data.readStrongBinder());
                        this.setOnPreparedListener(preparedListener);
                        reply.writeNoException();
                        return true;
                    case 31:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // Code 31 carries a BufferingListener because setOnErrorListener is
                        // declared with that type.
                        BufferingListener errorListener = BufferingListener.Stub.asInterface(data.readStrongBinder());
                        this.setOnErrorListener(errorListener);
                        reply.writeNoException();
                        return true;
                    case 32:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        SeekListener seekListener = SeekListener.Stub.asInterface(data.readStrongBinder());
                        this.setOnSeekListener(seekListener);
                        reply.writeNoException();
                        return true;
                    case 33:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        CompletionListener progressListener = CompletionListener.Stub.asInterface(data.readStrongBinder());
                        this.setOnProgressListener(progressListener);
                        reply.writeNoException();
                        return true;
                    case 34:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // Code 34 carries an ErrorListener because setOnInfoListener is declared
                        // with that type.
                        ErrorListener infoListener = ErrorListener.Stub.asInterface(data.readStrongBinder());
                        this.setOnInfoListener(infoListener);
                        reply.writeNoException();
                        return true;
                    case 35:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        StateListener sizeListener = StateListener.Stub.asInterface(data.readStrongBinder());
                        this.setOnVideoSizeChangedListener(sizeListener);
                        reply.writeNoException();
                        return true;
                    case 36:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // Code 36 rebuilds a CompletionListener2, while code 33 rebuilds a
                        // CompletionListener; the two codes must not be swapped.
                        CompletionListener2 completionListener = CompletionListener2.Stub.asInterface(data.readStrongBinder());
                        this.setOnCompletionListener(completionListener);
                        reply.writeNoException();
                        return true;
                    case 37:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // Code 37 carries a BackgroundListener because setOnBufferingListener is
                        // declared with that type.
                        BackgroundListener bufferingListener = BackgroundListener.Stub.asInterface(data.readStrongBinder());
                        this.setOnBufferingListener(bufferingListener);
                        reply.writeNoException();
                        return true;
                    case 38:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // Codes 38, 39, 42 and 43 take no arguments and return only the exception
                        // status.
                        this.reset();
                        reply.writeNoException();
                        return true;
                    case 39:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        this.prepare();
                        reply.writeNoException();
                        return true;
                    case 40:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        _result = this.isReleased();
                        reply.writeNoException();
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    case 41:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // This case matches case 21 step for step, differing only in calling
                        // updateSurface.
                        if (data.readInt() != 0) {
                            _arg0 = (Surface)Surface.CREATOR.createFromParcel(data);
                        } else {
                            _arg0 = null;
                        }

                        this.updateSurface(_arg0);
                        reply.writeNoException();
                        if (_arg0 != null) {
                            reply.writeInt(1);
                            _arg0.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }

                        return true;
                    case 42:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        this.clearSurface();
                        reply.writeNoException();
                        return true;
                    case 43:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        this.prepareAsync();
                        reply.writeNoException();
                        return true;
                    case 44:
                        data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
                        // A null URL is written and read back as null.
                        String currentUrl = this.getUrl();
                        reply.writeNoException();
                        reply.writeString(currentUrl);
                        return true;
                    default:
                        // Codes not listed here go to Binder.onTransact, which handles the
                        // framework's own codes and otherwise returns false; the proxy treats
                        // false as unhandled.
                        return super.onTransact(code, data, reply, flags);
                }
            }
        }

        // Client side: each call is sent to the remote binder, or to the default implementation if the transaction is not handled
        private static class PlayerProxy implements Player {
            /**
             * Static and shared by every PlayerProxy. It is read only through
             * PlayerStub.getDefaultImpl, and only after a transact returns false.
             */
            public static Player defaultImpl;
            /**
             * The binder that every call on this proxy is sent through.
             */
            private IBinder remote;

            /**
             * Created only by PlayerStub.asInterface, and only for binders that are not a local
             * Player.
             */
            PlayerProxy(IBinder binder) {
                this.remote = binder;
            }

            /**
             * Returning the remote binder means that passing this proxy into another call sends
             * the original binder, not a wrapper.
             */
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Writes presence flag 1 followed by the PlayerEnv fields, or 0 for null, which
             * matches how case 1 reads it. Flag 0 for writeToParcel marks an ordinary argument,
             * not a return value.
             */
            public void setSource(PlayerEnv video) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (video != null) {
                        _data.writeInt(1);
                        video.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // A transact that returns false means the code was not handled. If a default
                    // implementation exists, it gets the same arguments and the reply parcel is
                    // ignored.
                    if (!this.remote.transact(1, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setSource(video);
                        return;
                    }

                    // Rethrows in the caller's thread any exception the stub recorded in the
                    // reply; when the call succeeded, the call simply returns.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even after
                    // an early return to the default implementation or a thrown exception.
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * A null listener is sent as a null binder; otherwise the listener's binder is sent so
             * the remote side can call back into it.
             */
            public void setOnStateListener(PreparedListener videoListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeStrongBinder(videoListener != null ? videoListener.asBinder() : null);
                    if (!this.remote.transact(29, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setOnStateListener(videoListener);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * The three fields are written as url, title, type, the order case 28 reads them in.
             */
            public void setUrl(String url, String title, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeString(url);
                    _data.writeString(title);
                    _data.writeInt(type);
                    if (!this.remote.transact(28, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setUrl(url, title, type);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Registers a PrepareListener under code 11. Case 10, reached through
             * clearTimeUpdateListener, is a separate call with no argument.
             */
            public void setOnTimeUpdateListener(PrepareListener onTimeUpdateListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeStrongBinder(onTimeUpdateListener != null ? onTimeUpdateListener.asBinder() : null);
                    if (!this.remote.transact(11, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setOnTimeUpdateListener(onTimeUpdateListener);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends only the descriptor token; the stub's case 10 reads nothing further.
             */
            public void clearTimeUpdateListener() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(10, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().clearTimeUpdateListener();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends only the descriptor token under code 9.
             */
            public void finish() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(9, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().finish();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * The condition is written the other way round from the void methods. If the remote
             * handled the code, or no fallback exists, the reply is read; only an unhandled code
             * with a fallback present asks defaultImpl.
             */
            public int getState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (this.remote.transact(8, _data, _reply, 0) || PlayerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        // Read only after readException, because the stub writes the marker before
                        // the value.
                        _result = _reply.readInt();
                        return _result;
                    }

                    // Reached only when transact returned false and a default implementation
                    // exists. The finally block still recycles both parcels before the value is
                    // returned.
                    _result = PlayerStub.getDefaultImpl().getState();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Same flow as getState, with transaction code 7.
             */
            public int getBufferedPercentage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (this.remote.transact(7, _data, _reply, 0) || PlayerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readInt();
                        return _result;
                    }

                    _result = PlayerStub.getDefaultImpl().getBufferedPercentage();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Same flow as getState, with transaction code 6.
             */
            public int getVideoHeight() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (this.remote.transact(6, _data, _reply, 0) || PlayerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readInt();
                        return _result;
                    }

                    _result = PlayerStub.getDefaultImpl().getVideoHeight();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Same flow as getState, with transaction code 5.
             */
            public int getVideoWidth() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (this.remote.transact(5, _data, _reply, 0) || PlayerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readInt();
                        return _result;
                    }

                    _result = PlayerStub.getDefaultImpl().getVideoWidth();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Same flow as getState, with transaction code 4.
             */
            public int getDuration() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (this.remote.transact(4, _data, _reply, 0) || PlayerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readInt();
                        return _result;
                    }

                    _result = PlayerStub.getDefaultImpl().getDuration();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * The int goes out as given, so for example 30000 arrives in case 20 as 30000.
             */
            public void seekTo(int msec) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeInt(msec);
                    if (!this.remote.transact(20, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().seekTo(msec);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Encodes true as 1 and false as 0; case 18 decodes any nonzero value as true.
             */
            public void setLooping(boolean looping) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeInt(looping ? 1 : 0);
                    if (!this.remote.transact(18, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setLooping(looping);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * The boolean getters return from inside the try block; finally still recycles the
             * parcels after the return value has been computed.
             */
            public boolean isPlaying() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(16, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        return PlayerStub.getDefaultImpl().isPlaying();
                    }

                    _reply.readException();
                    // Decodes nonzero as true, so the 1 that case 16 writes for true maps back to
                    // true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Left is written before right. Changing that order here without changing case 23
             * would swap the channels.
             */
            public void setVolume(float leftVolume, float rightVolume) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeFloat(leftVolume);
                    _data.writeFloat(rightVolume);
                    if (!this.remote.transact(23, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setVolume(leftVolume, rightVolume);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * A null string written by case 3 comes back as null here.
             */
            public String getPath() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;
                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (this.remote.transact(3, _data, _reply, 0) || PlayerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readString();
                        return _result;
                    }

                    _result = PlayerStub.getDefaultImpl().getPath();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Same flow as isPlaying, with transaction code 19.
             */
            public boolean isSeeking() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(19, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        return PlayerStub.getDefaultImpl().isSeeking();
                    }

                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends only the descriptor token under code 12.
             */
            public void start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(12, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().start();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Same flow as isPlaying, with transaction code 17.
             */
            public boolean isLooping() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(17, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        return PlayerStub.getDefaultImpl().isLooping();
                    }

                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The float rate is sent unvalidated to case 26.
             */
            public void setSpeed(float rate) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeFloat(rate);
                    if (!this.remote.transact(26, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setSpeed(rate);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Passes the Surface in and reads its state back out. The stub sends a nonzero flag
             * only when it received a non-null Surface, which happens only when this argument was
             * non-null. So readFromParcel below is reached only with the caller's own non-null
             * object.
             */
            public void updateSurface(Surface surface) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (surface != null) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (!this.remote.transact(41, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().updateSurface(surface);
                        return;
                    }

                    _reply.readException();
                    // The reply is read only after readException, because the stub writes the
                    // exception marker before the flag.
                    if (_reply.readInt() != 0) {
                        surface.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends only the descriptor token under code 42; no Surface is read back.
             */
            public void clearSurface() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(42, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().clearSurface();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends only the descriptor token under code 15.
             */
            public void release() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(15, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().release();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends only the descriptor token under code 14.
             */
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(14, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().stop();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends only the descriptor token under code 13.
             */
            public void pause() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(13, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().pause();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends the BufferingListener's binder under code 31, which the stub routes to
             * setOnErrorListener.
             */
            public void setOnErrorListener(BufferingListener buffering) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeStrongBinder(buffering != null ? buffering.asBinder() : null);
                    if (!this.remote.transact(31, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setOnErrorListener(buffering);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends the CompletionListener2's binder under code 36.
             */
            public void setOnCompletionListener(CompletionListener2 completion) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeStrongBinder(completion != null ? completion.asBinder() : null);
                    if (!this.remote.transact(36, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setOnCompletionListener(completion);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends the CompletionListener's binder under code 33, which the stub routes to
             * setOnProgressListener.
             */
            public void setOnProgressListener(CompletionListener prepared) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeStrongBinder(prepared != null ? prepared.asBinder() : null);
                    if (!this.remote.transact(33, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setOnProgressListener(prepared);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends the ErrorListener's binder under code 34, which the stub routes to
             * setOnInfoListener.
             */
            public void setOnInfoListener(ErrorListener error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeStrongBinder(error != null ? error.asBinder() : null);
                    if (!this.remote.transact(34, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setOnInfoListener(error);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends the SeekListener's binder under code 32.
             */
            public void setOnSeekListener(SeekListener seek) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeStrongBinder(seek != null ? seek.asBinder() : null);
                    if (!this.remote.transact(32, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setOnSeekListener(seek);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends the InfoListener's binder under code 30, which the stub routes to
             * setOnPreparedListener.
             */
            public void setOnPreparedListener(InfoListener info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeStrongBinder(info != null ? info.asBinder() : null);
                    if (!this.remote.transact(30, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setOnPreparedListener(info);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends the BackgroundListener's binder under code 37, which the stub routes to
             * setOnBufferingListener.
             */
            public void setOnBufferingListener(BackgroundListener background) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeStrongBinder(background != null ? background.asBinder() : null);
                    if (!this.remote.transact(37, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setOnBufferingListener(background);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends the StateListener's binder under code 35, which the stub routes to
             * setOnVideoSizeChangedListener.
             */
            public void setOnVideoSizeChangedListener(StateListener stateListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeStrongBinder(stateListener != null ? stateListener.asBinder() : null);
                    if (!this.remote.transact(35, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setOnVideoSizeChangedListener(stateListener);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Encodes true as 1 and false as 0 for case 24.
             */
            public void setMuted(boolean muted) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeInt(muted ? 1 : 0);
                    if (!this.remote.transact(24, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setMuted(muted);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Same flow as isPlaying, with transaction code 25.
             */
            public boolean isBuffering() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(25, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        return PlayerStub.getDefaultImpl().isBuffering();
                    }

                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same flow as getState, with transaction code 2.
             */
            public int getCurrentPosition() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (this.remote.transact(2, _data, _reply, 0) || PlayerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readInt();
                        return _result;
                    }

                    _result = PlayerStub.getDefaultImpl().getCurrentPosition();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Uses readFloat to match the stub's writeFloat in case 27; reading an int here would
             * misinterpret the bits.
             */
            public float getVolume() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                float _result;
                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (this.remote.transact(27, _data, _reply, 0) || PlayerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readFloat();
                        return _result;
                    }

                    _result = PlayerStub.getDefaultImpl().getVolume();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * A null path is written as null and arrives in case 22 as null.
             */
            public void setPath(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    _data.writeString(path);
                    if (!this.remote.transact(22, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setPath(path);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Same in-out handling as updateSurface, under code 21.
             */
            public void setSurface2(Surface surface) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (surface != null) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (!this.remote.transact(21, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().setSurface2(surface);
                        return;
                    }

                    _reply.readException();
                    // A nonzero flag means the stub echoed a Surface back, which case 21 does only
                    // for a non-null argument.
                    if (_reply.readInt() != 0) {
                        surface.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends only the descriptor token under code 38.
             */
            public void reset() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(38, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().reset();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends only the descriptor token under code 39.
             */
            public void prepare() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(39, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().prepare();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Sends only the descriptor token under code 43.
             */
            public void prepareAsync() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(43, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        PlayerStub.getDefaultImpl().prepareAsync();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Same flow as isPlaying, with transaction code 40.
             */
            public boolean isReleased() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (!this.remote.transact(40, _data, _reply, 0) && PlayerStub.getDefaultImpl() != null) {
                        return PlayerStub.getDefaultImpl().isReleased();
                    }

                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same flow as getPath, with transaction code 44. A null URL from the stub comes back
             * as null.
             */
            public String getUrl() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;
                try {
                    _data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
                    if (this.remote.transact(44, _data, _reply, 0) || PlayerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readString();
                        return _result;
                    }

                    _result = PlayerStub.getDefaultImpl().getUrl();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
