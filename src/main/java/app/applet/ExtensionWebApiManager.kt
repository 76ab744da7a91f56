/*
 * Holds the web-side API registry: a map from API name to IApi, filled and emptied name by name,
 * and a map from appId to an optional whitelist that is only stored and read back.
 */
package app.applet

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager

class ExtensionWebApiManager : IExtensionWebApiManager {

    private val apiMap: MutableMap<String, IApi> by lazy { mutableMapOf<String, IApi>() }
    private val localWhiteLists = HashMap<String, List<String>?>()

    override fun getLocalAppletApiWhiteList(appId: String): List<String>? {
        return localWhiteLists[appId]
    }

    override fun getRegisteredApis(): Map<String, IApi> {
        // The live map is returned, not a copy.
        return apiMap
    }

    override fun registerApi(api: IApi) {
        // Blank or null names are ignored; a repeated name is reassigned to the newest IApi.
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
            // A name is dropped whatever IApi it currently maps to.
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
