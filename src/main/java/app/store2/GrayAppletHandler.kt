/*
 * Inside a doAsync block, converts a gray release batch into FinApplet records and runs the
 * store's interval update check on each one. Applets that name a framework version first fetch
 * that framework and are checked only once it arrives. Applets without one are checked at once
 * with no framework info.
 */
package app.store2

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import app.display.UiThreadUtils

/**
 * 灰度批次处理器
 */
internal class GrayAppletHandler(
    private val store: FinStoreImpl,
    private val apiServer: String
) {

    fun handleGrayBatch(resp: GrayAppletVersionBatchResp?) {
        UiThreadUtils.doAsync(store) {
            val finApplets = resp?.succDataList?.map { app ->
                val usedApplet = FinAppClient.appletApiManager.getUsedApplet(app.appId ?: "")
                val finApplet = app.toFinApplet(
                    store.database.appletStore,
                    usedApplet?.appletType ?: "",
                    apiServer
                )
                finApplet.hashcode = null
                finApplet
            }
            // The check time is stamped even when the batch is null or empty.
            store.lastIntervalCheckForUpdatesTime = System.currentTimeMillis()
            if (finApplets == null || finApplets.isEmpty()) {
                FinAppTrace.d("FinStoreImpl", "finApplets is $finApplets")
            } else {
                for (finApplet in finApplets) {
                    if (finApplet.frameworkVersion.isNullOrBlank()) {
                        FinAppTrace.d(
                            "FinStoreImpl",
                            "The framework version is ${finApplet.frameworkVersion}, no need to obtain the framework, ${finApplet.id}"
                        )
                        store.checkIntervalUpdate(finApplet, null)
                    } else {
                        store.frameworkManager.fetchFramework(finApplet, false, { frameworkInfo ->
                            store.checkIntervalUpdate(finApplet, frameworkInfo)
                        }, {
                            // A failed framework fetch is only logged, so that applet gets no
                            // update check in this round.
                            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates getFramework : $it")
                        })
                    }
                }
            }
        }
    }
}
