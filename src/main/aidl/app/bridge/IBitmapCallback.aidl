package app.bridge;

import android.graphics.Bitmap;

/** Binder behind CaptureCallbackHolder: receives the captured picture of an applet. */
interface IBitmapCallback {
    void onBitmap(in Bitmap bitmap);
}
