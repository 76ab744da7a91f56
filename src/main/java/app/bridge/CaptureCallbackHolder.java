package app.bridge;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Carries a {@link BitmapCallback2} from the main process to the applet process that captures the
 * picture. It travels as the binder of an {@link IBitmapCallback}.
 */
public class CaptureCallbackHolder implements Parcelable {

    /**
     * Receives the captured picture, or null when nothing could be captured.
     */
    public interface BitmapCallback2 {
        void onBitmap(Bitmap bitmap);
    }

    private final IBitmapCallback callback;

    public CaptureCallbackHolder(final BitmapCallback2 bitmapCallback) {
        this(new IBitmapCallback.Stub() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                bitmapCallback.onBitmap(bitmap);
            }
        });
    }

    private CaptureCallbackHolder(IBitmapCallback callback) {
        this.callback = callback;
    }

    /**
     * Hands the picture to the process that asked for it.
     */
    public void onCaptured(Bitmap bitmap) throws RemoteException {
        callback.onBitmap(bitmap);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(callback.asBinder());
    }

    public static final Creator<CaptureCallbackHolder> CREATOR = new Creator<CaptureCallbackHolder>() {
        @Override
        public CaptureCallbackHolder createFromParcel(Parcel source) {
            return new CaptureCallbackHolder(IBitmapCallback.Stub.asInterface(source.readStrongBinder()));
        }

        @Override
        public CaptureCallbackHolder[] newArray(int size) {
            return new CaptureCallbackHolder[size];
        }
    };
}
