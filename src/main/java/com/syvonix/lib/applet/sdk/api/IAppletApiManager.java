package com.syvonix.lib.applet.sdk.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.syvonix.lib.applet.anim.Anim;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.model.AppletDownLoadInfo;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo;
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest;
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse;
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest;

import java.util.List;
import java.util.Map;

/**
 * The SDK calls the host makes in its main process: starting applets, the stored applets, the
 * running applet processes and the host's handlers.
 */
public interface IAppletApiManager {

    void startApplet(Context context, IFinAppletRequest request, FinCallback<String> callback);

    default void startApplet(Context context, IFinAppletRequest request) {
        startApplet(context, request, null);
    }

    void startApplet(Context context, String appId, FinCallback<?> callback);

    void startApplet(Context context, String appId, Map<String, String> startParams, FinCallback<?> callback);

    void startApplet(Context context, String appId, Integer sequence, FinAppInfo.StartParams startParams,
                     FinCallback<?> callback);

    void startApplet(Context context, String apiServer, String appId, Integer sequence,
                     FinAppInfo.StartParams startParams, FinCallback<?> callback);

    /**
     * Starts the applet from an offline framework zip and an offline applet zip.
     */
    void startApplet(Context context, String apiServer, String appId, FinAppInfo.StartParams startParams,
                     String offlineLibraryPath, String offlineAppletPath, FinCallback<?> callback);

    void startApplet(Context context, StartAppletDecryptRequest startAppletDecryptRequest, FinCallback<?> callback);

    void startAppletByQrcode(Context context, String qrCode, FinCallback<String> callback);

    void startAppletInAssets(Context context, FinAppInfo appInfo, boolean isDebug, boolean isOffline,
                             FinCallback<?> callback);

    void startLocalApplet(Context context, String appId, String appVersion, String appMd5, String appType,
                          AppRuntimeDomain domain, List<Package> packages, FinAppInfo.StartParams params,
                          String frameworkPath, boolean frameworkUseCache, Bitmap bitmap,
                          List<String> extApiWhiteList, FinCallback<?> callback);

    void startLocalApplet(Context context, String appId, String appVersion, String appMd5, String appType,
                          AppRuntimeDomain domain, List<Package> packages, FinAppInfo.StartParams params,
                          String frameworkPath, boolean frameworkUseCache, String appletPath,
                          String appletPassword, boolean appletFlag, Bitmap bitmap,
                          List<String> extApiWhiteList, FinCallback<?> callback);

    void downloadApplets(Context context, String apiServer, List<String> appIds,
                         FinSimpleCallback<List<AppletDownLoadInfo>> callback);

    void removeUsedApplet(String appId);

    void removeAllUsedApplets();

    void clearApplets();

    FinApplet getUsedApplet(String appId);

    List<FinApplet> getUsedApplets();

    boolean isUsedApplet(String appId);

    FinAppInfo getAppletInfo(String appId);

    FinAppInfo getAppletInfoFromRunning(String appId);

    Integer getFinAppProcessId(String appId);

    String getAppletActivityName(String appId);

    String getCurrentAppletId();

    String getAppletSourcePath(Context context, String appId);

    String getAppletTempPath(Context context, String appId);

    String getAppletUserDataPath(Context context, String appId);

    String getFinFileAbsolutePath(Context context, String appId, String filePath);

    void finishAllRunningApplets();

    void finishRunningApplet(String appId);

    void closeApplet(String appId);

    void closeApplets();

    void moveTaskToFront(String appId);

    void openPrivacyManage(Context context);

    void sendCustomEvent(Context context, String params);

    void sendCustomEvent(String appId, String params);

    void setCookie(Context context, String appId, String url, String cookie);

    void removeCookie(Context context, String appId, String url);

    void callInAppletProcess(String appId, String name, String params, FinCallback<String> callback);

    void callJS(String appId, String event, String param, int count, FinCallback<String> callback);

    void captureAppletPicture(String appId, FinCallback<Bitmap> callback);

    void captureAppletPicture(String appId, boolean fullScreen, FinCallback<Bitmap> callback);

    void getCurrentWebViewURL(FinCallback<String> callback);

    void getCurrentWebViewUserAgent(FinCallback<String> callback);

    void searchApplet(SearchAppletRequest searchAppletRequest, FinCallback<SearchAppletResponse> callback);

    void parseAppletInfoFromWXQrCode(String qrCode, String apiServer, FinSimpleCallback<ParsedAppletInfo> callback);

    String generateTokenWithOriginText(String originText);

    String originTextWithToken(String token);

    void setActivityTransitionAnim(Anim anim);

    void setAppletLifecycleCallback(IAppletLifecycleCallback appletLifecycleCallback);

    void setAppletSessionCallback(AppletSessionCallback appletSessionCallback);

    void setAppletProcessCallHandler(AppletProcessCallHandler appletProcessCallHandler);

    void setAppletHandler(IAppletHandler appletHandler);

    void setAppletOpenTypeHandler(IAppletOpenTypeHandler appletOpenTypeHandler);

    /**
     * Told when an applet process finds that the main process it was started from has gone.
     */
    interface AppletSessionCallback {

        void onAppletSessionInvalid(String appId);
    }

    /**
     * Answers the calls applet processes make into the main process.
     */
    interface AppletProcessCallHandler {

        void onAppletProcessCall(String name, String params, FinCallback<String> callback);
    }
}
