package app.report

import android.app.Application
import app.store2.AppletStore
import app.util.PreferenceDelegate
import applet.store.api.createAppletStoreApi
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.getResponseError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Private APM report of one store. It registers with the event recorder, which then keeps the
 * events of this store's server whose type the server's report config asks for. They are uploaded
 * to runtime/data-report/apm/private once reportCountThreshold events are waiting or
 * reportInterval has passed since the last upload, at most reportCountThreshold events and
 * reportMsgSizeThreshold bytes at a time. Uploaded events are removed from the store.
 */
class PrivateReporter(
    private val application: Application,
    finAppConfig: FinAppConfig,
    private val finStore: AppletStore
) : EventRecorder.EventCallback {

    private val finStoreConfig: FinStoreConfig by lazy {
        finStore.storeConfig
    }

    private val reportConfigManager: ReportConfigManager by lazy {
        ReportConfigManager(application, finStore)
    }

    /**
     * Keyed by apiServer like the other report preferences. 0 means nothing was uploaded yet.
     */
    private var lastPrivateReportTime by PreferenceDelegate(
        application,
        "${finStoreConfig.apiServer}_lastPrivateReportTime",
        0L
    )

    /**
     * Only one upload runs at a time, so no event is sent twice.
     */
    private val uploading = AtomicBoolean(false)

    /**
     * Registers for this store's events and uploads what is waiting when it is due.
     */
    fun report() {
        eventRecorder.saveEvent(this)
        reportConfigManager.getReportConfigCache(object : ReportConfigManager.ReportConfigCallback {
            override fun onCacheReady(config: ReportConfigCache) {
                reportIfDue(config)
            }
        })
    }

    override fun accepts(event: ReportEvent): Boolean {
        return event.apiUrl == finStoreConfig.apiServer
    }

    /**
     * Keeps the event only when the server wants reports of its type.
     */
    override fun dispatch(event: ReportEvent, callback: (Boolean) -> Unit) {
        reportConfigManager.getReportConfigCache(object : ReportConfigManager.ReportConfigCallback {
            override fun onCacheReady(config: ReportConfigCache) {
                callback(config.reportable && config.reportMsgTypes.contains(event.eventType))
            }
        })
    }

    /**
     * Events are never sent one by one: false lets the recorder store it, and onRecorded decides
     * about the upload.
     */
    override fun handle(event: ReportEvent, callback: (Boolean) -> Unit) {
        callback(false)
    }

    override fun onRecorded(event: ReportEvent) {
        // Every registered reporter hears of every stored event.
        if (!accepts(event)) {
            return
        }
        reportConfigManager.getReportConfigCache(object : ReportConfigManager.ReportConfigCallback {
            override fun onCacheReady(config: ReportConfigCache) {
                reportIfDue(config)
            }
        })
    }

    private fun reportIfDue(config: ReportConfigCache) {
        if (!config.reportable) {
            FinAppTrace.d(TAG, "private report is off")
            return
        }
        val apiServer = finStoreConfig.apiServer
        val waiting = eventRecorder.queryEvents(apiServer, Int.MAX_VALUE)?.size ?: 0
        if (waiting == 0) {
            return
        }
        val intervalPassed = System.currentTimeMillis() - lastPrivateReportTime >= config.reportInterval
        if (waiting < config.reportCountThreshold && !intervalPassed) {
            FinAppTrace.d(TAG, "$waiting events wait for the next report")
            return
        }
        upload(config)
    }

    private fun upload(config: ReportConfigCache) {
        if (!uploading.compareAndSet(false, true)) {
            return
        }
        val apiServer = finStoreConfig.apiServer
        val batch = takeBatch(
            eventRecorder.queryEvents(apiServer, config.reportCountThreshold) ?: emptyList(),
            config.reportMsgSizeThreshold
        )
        if (batch.isEmpty()) {
            uploading.set(false)
            return
        }
        FinAppTrace.d(TAG, "report ${batch.size} events to $apiServer")
        val request = PrivateReportReq(DeviceIdProvider(application).getDeviceId(), batch)
        request.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        createAppletStoreApi().reportPrivateApm(gSon.toJson(finStoreConfig), request, CONTENT_ENCODING)
            .enqueue(object : Callback<ApiResponse<ReportConfig>> {
                override fun onResponse(call: Call<ApiResponse<ReportConfig>>, response: Response<ApiResponse<ReportConfig>>) {
                    if (response.isSuccessful) {
                        FinAppTrace.d(TAG, "report succeed")
                        removeEvents(apiServer, batch)
                        lastPrivateReportTime = System.currentTimeMillis()
                    } else {
                        var errorMessage = response.errorBody()?.string()
                        errorMessage = getResponseError(errorMessage)?.error?.takeIf { it.isNotBlank() } ?: errorMessage
                        FinAppTrace.e(TAG, "report error : ${Throwable(errorMessage).localizedMessage}")
                    }
                    uploading.set(false)
                }

                override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                    FinAppTrace.e(TAG, "report error : ${t.localizedMessage}")
                    uploading.set(false)
                }
            })
    }

    /**
     * The oldest events whose JSON together stays within maxBytes; the first one is always taken.
     */
    private fun takeBatch(events: List<ReportEvent>, maxBytes: Int): List<ReportEvent> {
        val batch = mutableListOf<ReportEvent>()
        var size = 0
        for (event in events) {
            size += gSon.toJson(event).toByteArray().size
            if (batch.isNotEmpty() && size > maxBytes) {
                break
            }
            batch.add(event)
        }
        return batch
    }

    /**
     * Events recorded during the upload stay in the store.
     */
    private fun removeEvents(apiServer: String, sent: List<ReportEvent>) {
        val sentIds = sent.map { it.id }.toSet()
        val all = eventRecorder.queryEvents(apiServer, Int.MAX_VALUE) ?: return
        eventRecorder.insertEvents(apiServer, all.filterNot { sentIds.contains(it.id) })
    }

    companion object {
        private const val TAG = "PrivateReporter"

        /**
         * The events go as plain JSON.
         */
        private const val CONTENT_ENCODING = "identity"
    }
}
