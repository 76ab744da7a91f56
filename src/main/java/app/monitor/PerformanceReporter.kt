package app.monitor

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * Hands each performance entry of the running applet to the APM report, as a session event of
 * type "performance" named after the entry's type, with the entry as its payload.
 */
object PerformanceReporter {

    fun report(finAppInfo: FinAppInfo, performance: Performance) {
        eventRecorder.insertSessionEvent(
            finAppInfo.appId ?: "",
            finAppInfo.appVersion ?: "",
            finAppInfo.sequence,
            finAppInfo.isDalnoDex,
            finAppInfo.frameworkVersion ?: "",
            finAppInfo.groupId ?: "",
            finAppInfo.finStoreConfig.apiServer,
            "performance",
            performance.entryType,
            performance.startTime ?: System.currentTimeMillis(),
            gSon.toJson(performance)
        )
    }
}
