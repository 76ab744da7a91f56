package app.bridge;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Result callback passed between the main process and applet processes in AIDL calls. It travels
 * as the binder of an {@link IPerformanceCallback}: the process that creates an {@link ApiCallback}
 * receives the calls that the other process makes on its copy.
 */
public interface PerformanceCallback extends Parcelable {

    void onSuccess(String result) throws RemoteException;

    void onError(int code, String message) throws RemoteException;

    void onCancel() throws RemoteException;

    /**
     * A callback read from a parcel. In the process that created it this is the ApiCallback
     * itself; elsewhere it forwards each call over binder.
     */
    Parcelable.Creator<PerformanceCallback> CREATOR = new Parcelable.Creator<PerformanceCallback>() {
        @Override
        public PerformanceCallback createFromParcel(Parcel source) {
            IBinder binder = source.readStrongBinder();
            IPerformanceCallback callback = IPerformanceCallback.Stub.asInterface(binder);
            if (callback == null || callback instanceof PerformanceCallback) {
                return (PerformanceCallback) callback;
            }
            return new Remote(callback);
        }

        @Override
        public PerformanceCallback[] newArray(int size) {
            return new PerformanceCallback[size];
        }
    };

    /**
     * The callback that callers implement to receive a result from the other process.
     */
    abstract class ApiCallback extends IPerformanceCallback.Stub implements PerformanceCallback {

        @Override
        public abstract void onSuccess(String result);

        @Override
        public abstract void onError(int code, String message);

        @Override
        public abstract void onCancel();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStrongBinder(this);
        }
    }

    /**
     * The other process's callback, reached through its binder.
     */
    final class Remote implements PerformanceCallback {

        private final IPerformanceCallback callback;

        Remote(IPerformanceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(String result) throws RemoteException {
            callback.onSuccess(result);
        }

        @Override
        public void onError(int code, String message) throws RemoteException {
            callback.onError(code, message);
        }

        @Override
        public void onCancel() throws RemoteException {
            callback.onCancel();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStrongBinder(callback.asBinder());
        }
    }
}
