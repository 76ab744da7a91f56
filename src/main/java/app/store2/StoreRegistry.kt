/*
 * Builds one FinStoreImpl per configured store, in config order. getFirstStore throws when no
 * store is configured, and findByApiServer returns the first store whose apiServer matches
 * exactly.
 */
package app.store2

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig

class StoreRegistry(application: Application, finAppConfig: FinAppConfig) {

    val stores: List<AppletStore> = finAppConfig.finStoreConfigs.map {
        FinStoreImpl(application, finAppConfig, it)
    }

    fun getFirstStore(): AppletStore {
        return stores[0]
    }

    fun findByApiServer(apiServer: String): AppletStore? {
        return stores.find { it.storeConfig.apiServer == apiServer }
    }

}
