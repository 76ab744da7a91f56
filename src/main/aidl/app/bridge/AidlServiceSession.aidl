package app.bridge;

import android.graphics.Bitmap;
import android.os.Bundle;
import app.bridge.FinAppProcess;
import app.bridge.PerformanceCallback;
import app.bridge.ServiceCallback;

/**
 * The main process's session that applet processes bind to (action
 * "<applicationId>.action.APP_AIDL_SERVER"). AppletServiceImpl is the implementation.
 */
interface AidlServiceSession {
    void onProcessCreate(in FinAppProcess finAppProcess);
    void updateProcess(in FinAppProcess finAppProcess);
    void onProcessDestroy(in FinAppProcess finAppProcess);
    void addProcess(in FinAppProcess finAppProcess);
    void onSessionInvalid(String appId);
    void onAppletStart(String appId);
    void onAppletStop(String appId);
    void onAppletPause(String appId);
    void onAppletLoadFail(String appId, int errType, String errMsg);
    void onResume(String appId);
    void onInitComplete(String appId);

    void registerCallback(ServiceCallback callback);
    void unregisterCallback(ServiceCallback callback);

    void shareAppMessage(String appInfo, in Bitmap bitmap, in PerformanceCallback callback);
    Map getWebViewCookie(String appId);
    void getUserInfo(in PerformanceCallback callback);
    void getPhoneNumber(in PerformanceCallback callback);
    boolean contact(String params);
    boolean feedback(in Bundle params);
    boolean launchApp(String appId);
    void getJsSdkConfig(String params, in PerformanceCallback callback);
    void chooseAvatar(in PerformanceCallback callback);
    void updateAppletId(String codeId, String appletId);
    void getMoreMenuItems(String appletId, in PerformanceCallback callback);
    void onRegisteredMoreMenuItemClicked(String appletId, String path, String menuItemId,
            String title, in Bitmap icon, in PerformanceCallback callback);
    void onNavigationBarCloseButtonClicked(String appletId);
    String getSessionId();

    void recordEvent(String appletId, String apiServer, String appType, int sequence,
            boolean isLocal, String appTitle, String appVersion, String pagePath, String eventType,
            String eventName, long ts, String eventDesc);
    void recordLoadEvent(String appletId, String apiServer, String appType, int sequence,
            boolean isLocal, String appTitle, String appVersion, long statusCode, String eventDesc,
            long loadTime, String errMsg, String apiName);
    void recordAppEvent(String appletId, String apiServer, String appType, int sequence,
            boolean isLocal, String appTitle, String appVersion, String eventDesc, long enterTime);
    void recordPageEvent(String appletId, String apiServer, String appType, int sequence,
            boolean isLocal, String appTitle, String appVersion, String pageId, String pagePath,
            long enterTime);
    void recordPageRender(String appletId, String apiServer, String appType, int sequence,
            boolean isLocal, String appTitle, String appVersion, String pageId, String pagePath,
            long domReadyTime);
    void recordStartEvent(String appletId, String apiServer, String appType, int sequence,
            boolean isLocal, String appTitle, String appVersion, String eventDesc, long startTime);
    void recordExitEvent(String appletId, String apiServer, String appType, int sequence,
            boolean isLocal, String appTitle, String appVersion, String pageId, String pagePath,
            long exitTime);
    void recordPerformance(String appletId, String apiServer, String appType, int sequence,
            boolean isLocal, String appTitle, String appVersion, long firstPaint, long fmp,
            long domReadyTime, String eventDesc);
    void reportPerformance(String appId, String params);

    Map getTransitionAnims();
    Map getRegisteredViews();
    Map getInnerRegisterViews();

    void startAppletFromInfo(String info, boolean singleTask, boolean singleProcess);
    void startApplet(String appId, String startParams, String fromAppId, boolean singleTask,
            boolean singleProcess, in PerformanceCallback callback);
    void startAppletByDecryptInfo(String appId, String info, boolean singleTask,
            boolean singleProcess);
    void startAppletByApiServer(String apiServer, String appId, String startParams,
            String fromAppId, boolean singleTask, boolean singleProcess,
            in PerformanceCallback callback);
    void finishRunningApplet(String appType);
    void navigateBack(String appId, String appType, String toAppId);
    void processCall(String name, String data, in PerformanceCallback callback);
}
