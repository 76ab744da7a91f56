package app.bridge;

/** Binder behind PerformanceCallback: the result of a call made into the other process. */
interface IPerformanceCallback {
    void onSuccess(String result);
    void onError(int code, String message);
    void onCancel();
}
