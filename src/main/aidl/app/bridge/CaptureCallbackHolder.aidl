package app.bridge;

/**
 * Written in Java (app/bridge/CaptureCallbackHolder.java): it carries the binder of an
 * IBitmapCallback and has the nested BitmapCallback2 that callers implement.
 */
parcelable CaptureCallbackHolder;
