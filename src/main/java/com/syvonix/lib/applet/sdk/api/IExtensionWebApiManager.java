package com.syvonix.lib.applet.sdk.api;

import com.syvonix.lib.applet.interfaces.IApi;

import java.util.List;
import java.util.Map;

/**
 * The host registers here its own APIs for the web pages shown in applets' web-view components,
 * by the API names each one lists.
 */
public interface IExtensionWebApiManager {

    void registerApi(IApi api);

    void registerApis(List<IApi> apiList);

    void unregisterApi(IApi api);

    void unregisterApis(List<IApi> apiList);

    Map<String, IApi> getRegisteredApis();

    /**
     * Limits the host APIs a local applet may call; null allows all.
     */
    void setLocalAppletApiWhiteList(String appId, List<String> whiteList);

    List<String> getLocalAppletApiWhiteList(String appId);
}
