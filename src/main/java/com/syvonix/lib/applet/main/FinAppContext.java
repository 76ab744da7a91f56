package com.syvonix.lib.applet.main;

import app.util.OkHttpClientProvider;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager;

/**
 * The running applet's context in its process: which applet it is and the configuration it was
 * started with. Java, because Kotlin callers use both the property form ({@code appContext.appId})
 * and the getter form ({@code getFinAppConfig()}).
 */
public interface FinAppContext {

    /**
     * The applet's id, or null when its info carries none.
     */
    String getAppId();

    FinAppInfo getFinAppInfo();

    FinAppConfig getFinAppConfig();

    /**
     * The running applet's package config: pages, windows, local file paths.
     */
    AppConfig getAppConfig();

    /**
     * The applet's performance records in this process.
     */
    IAppletPerformanceManager getPerformanceManager();

    /**
     * Whether the applet is a local one (AppletChecks.isLocalApplet).
     */
    boolean isLocalApplet();

    /**
     * The applet's OkHttp clients, one provider per context.
     */
    OkHttpClientProvider getOkHttpUtil();

    /**
     * Runs a call the main process makes into this applet process (callInAppletProcess) on the
     * host's MainProcessCallHandler. Without a handler the callback is never called.
     */
    void invokeApi(String name, String params, FinCallback<String> callback);
}
