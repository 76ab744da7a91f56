/*
 * Collects device and network details into a shared map and returns them as version-config entries
 * ahead of the gray configs fetched for an applet. addDeviceInfo fills the map; listVersionConfigs
 * refreshes the network type first, so earlier entries persist between calls.
 */
package app.dalnodex

import android.os.Build
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

object DalnoDexManager {

    private val extras = mutableMapOf<String, Any>()

    private fun addNetType() {
        val netType = NetworkUtils.getNetworkType(FinAppClient.application!!)
        // A null or "unknown" type leaves any earlier netType entry in place rather than removing
        // it.
        if (netType != null && netType != "unknown") {
            extras["netType"] = netType
        }
    }

    fun listVersionConfigs(appId: String): List<GrayAppletVersionConfig> {
        addNetType()
        val legacyConfigs = extras.map { GrayAppletVersionConfig(it.key, it.value) }.toMutableList()
        val grayItems = FinAppClient.appletHandler.getGrayAppletVersionConfigs(appId)
            ?: emptyList()
        legacyConfigs.addAll(grayItems)
        FinAppTrace.d(
            "DalnoDexManager",
            "grayAppletVersionConfigs : $legacyConfigs"
        )
        return legacyConfigs
    }

    fun addDeviceInfo() {
        extras["phoneModels"] = Build.MODEL
        extras["aSysVer"] = Build.VERSION.RELEASE
        extras["aRunTimeVer"] = "2.40.3"
        addNetType()
    }

}
