package app.bridge;

import app.bridge.CaptureCallbackHolder;
import app.bridge.FinAppProcess;
import app.bridge.PerformanceCallback;

/**
 * Registered by each applet activity with the main process (AidlServiceSession.registerCallback).
 * The main process's FinAppAIDLService calls into the applet through it.
 */
interface ServiceCallback {
    String getAppId();
    void syncApp();
    void moveTaskToFront();
    void closeApplet(in FinAppProcess finAppProcess);
    void killDuplicateApplet(in FinAppProcess finAppProcess);
    boolean ifLoadingStatusMoveTaskToFront(String appId);
    void getPerformanceList(in PerformanceCallback callback);
    void tracePerformance(String event, String params);
    void queryProcess(in FinAppProcess finAppProcess, in PerformanceCallback callback);
    void webSubscribe(in FinAppProcess finAppProcess, String page, String data, int webViewId,
            in PerformanceCallback callback);
    void subscribeCallbackHandler(in FinAppProcess finAppProcess, String name, String data, int id,
            in PerformanceCallback callback);
    void invokeNamedApi(in FinAppProcess finAppProcess, String name, String callbackId,
            in PerformanceCallback callback);
    void navigateBack(in FinAppProcess finAppProcess, String appId, String result);
    void capturePicture(in FinAppProcess finAppProcess, boolean useMiniCodeImage,
            in CaptureCallbackHolder callback);
    String getFinAppInfo();
    int getProcessId();
}
