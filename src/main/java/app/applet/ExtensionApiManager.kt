/*
 * Keeps a registry from API name to the IApi that serves it, plus a per-appId whitelist that is
 * stored and returned exactly as given. Registering an IApi maps each name it lists to it, and
 * unregistering removes those names again.
 */
package app.applet

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager

class ExtensionApiManager : IExtensionApiManager {

    private val apiMap: MutableMap<String, IApi> by lazy { mutableMapOf<String, IApi>() }
    private val localWhiteLists = HashMap<String, List<String>?>()

    override fun getLocalAppletApiWhiteList(appId: String): List<String>? {
        return localWhiteLists[appId]
    }

    override fun getRegisteredApis(): Map<String, IApi> {
        // Returns the backing map itself, so callers see later registrations.
        return apiMap
    }

    override fun registerApi(api: IApi) {
        // Null or blank names are skipped, and an existing name is overwritten, so the last IApi
        // to list it wins.
        api.apis()?.takeIf { it.isNotEmpty() }?.filter { !it.isNullOrBlank() }?.forEach { apiName ->
            apiMap[apiName] = api
        }
    }

    override fun registerApis(apiList: List<IApi>) {
        if (apiList.isEmpty()) {
            return
        }
        apiList.forEach(::registerApi)
    }

    override fun setLocalAppletApiWhiteList(appId: String, whiteList: List<String>?) {
        localWhiteLists[appId] = whiteList
    }

    override fun unregisterApi(api: IApi) {
        if (apiMap.isEmpty()) {
            return
        }
        api.apis()?.takeIf { it.isNotEmpty() }?.forEach {
            // Removes by name only, even if that name now maps to a different IApi.
            apiMap.remove(it)
        }
    }

    override fun unregisterApis(apiList: List<IApi>) {
        if (apiMap.isEmpty()) {
            return
        }
        apiList.forEach(::unregisterApi)
    }

}
