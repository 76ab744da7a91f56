package com.syvonix.lib.applet.main;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;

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
}
