package example

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig

/**
 * An example host app, as short as it can be: its Application sets up the SDK with one store
 * server on this machine (the store server of the `store.port` setting, 8000 by default).
 */
open class HostApp : Application() {

    override fun onCreate() {
        super.onCreate()
        val store = FinStoreConfig().apply {
            storeName = "example"
            apiServer = "http://127.0.0.1:" + System.getProperty("store.port", "8000")
            sdkKey = "example-sdk-key"
            sdkSecret = "example-sdk-secret"
        }
        FinAppClient.init(this, FinAppConfig().apply {
            userId = "host-user"
            finStoreConfigs = listOf(store)
        })
        println("host: SDK initialised, store ${store.apiServer}, session ${FinAppClient.sessionId}")
    }
}
