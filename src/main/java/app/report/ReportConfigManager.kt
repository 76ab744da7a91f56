/*
 * Supplies the reporting configuration, kept as a JSON string in preferences. If the stored cache
 * is under 24 hours old it is handed back at once; otherwise a ReportConfig is fetched from the
 * store API. A failed request or an error response stores built-in defaults instead. After a
 * fetch, the callback gets the cache as read back from preferences. Server values come in seconds
 * and kilobytes and are stored as milliseconds and bytes.
 */
package app.report

import android.app.Application
import app.store2.AppletStore
import app.util.PreferenceDelegate
import applet.store.api.createAppletStoreApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.getResponseError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ReportConfigManager(private val application: Application, private val finStore: AppletStore) {
    /**
     * Gets the result either right away from preferences or later from the request's callback.
     */
    interface ReportConfigCallback {
        fun onCacheReady(config: ReportConfigCache)
    }

    private val finStoreConfig by lazy { finStore.storeConfig }
    private val deviceManager by lazy { DeviceIdProvider(application) }
    /**
     * The key includes apiServer, so each store server keeps its own cached config.
     */
    private var reportConfigCacheString by PreferenceDelegate(application, finStore.storeConfig.apiServer + "_reportConfigCache", "")

    /**
     * The defaults are in server units (seconds, kilobytes), so they go through the same
     * conversion in cacheReportConfig as a real response.
     */
    private fun createDefaultReportConfig(): ReportConfig {
        val reportable = true
        val reportCountThreshold = 100
        val reportIntervalSeconds = 43200
        val reportMsgSizeThresholdKb = 10
        val reportMsgTypes = listOf("applet_start")
        return ReportConfig(reportable, reportCountThreshold, reportIntervalSeconds, reportMsgSizeThresholdKb, reportMsgTypes)
    }

    /**
     * Used only when the stored string cannot be read back; its cacheTime of -1 makes the next
     * public call see an age over 24 hours and fetch again.
     */
    private fun createDefaultReportConfigCache() =
        ReportConfigCache(
            reportable = true,
            reportCountThreshold = 100,
            reportInterval = 43200 * 1000,
            reportMsgSizeThreshold = 10 * 1024,
            reportMsgTypes = listOf("applet_start"),
            cacheTime = -1
        )

    fun getReportConfigCache(callback: ReportConfigCallback) {
        var reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FinAppTrace.d("PrivateReportConfig", "checkReportConfigCache reportConfigCache : $reportConfigCache")
        if (reportConfigCache == null) {
            requestReportConfig(callback)
        } else {
            // With cacheTime 1,000 and a current time of 86,401,001 ms, the age is 86,400,001,
            // just past 86,400,000, so a fetch starts.
            if (System.currentTimeMillis() - reportConfigCache.cacheTime > 24 * 60 * 60 * 1000) {
                requestReportConfig(callback)
            } else {
                callback.onCacheReady(reportConfigCache)
            }
        }
    }

    private fun requestReportConfig(callback: ReportConfigCallback) {
        val appletStoreApi = createAppletStoreApi()
        appletStoreApi.getReportConfig(gSon.toJson(finStoreConfig), deviceManager.getDeviceId())
                .enqueue(object : Callback<ApiResponse<ReportConfig>> {
                    override fun onResponse(call: Call<ApiResponse<ReportConfig>>, response: Response<ApiResponse<ReportConfig>>) {
                        if (response.isSuccessful) {
                            val responseBody = response.body() as ApiResponse<ReportConfig>
                            FinAppTrace.d("PrivateReportConfig", "getReportConfig success")
                            // If data is null, cacheReportConfig saves nothing and the callback
                            // gets the earlier stored value, or the defaults.
                            cacheReportConfig(responseBody.data)
                            callback.onCacheReady(getReportConfigCache())
                        } else {
                            FinAppTrace.d("RestUtil", "response is not successful:$response")
                            var errorMessage = response.errorBody()?.string()
                            val responseError = errorMessage.getResponseError()
                            // The non-blank error field parsed from the body is used if there is
                            // one; otherwise the raw body text is kept.
                            errorMessage = responseError?.error?.takeIf { !it.isNullOrBlank() } ?: errorMessage
                            FinAppTrace.e("PrivateReportConfig", "getReportConfig error : ${Throwable(errorMessage).localizedMessage}")
                            // The defaults are saved with the current time, so no new request is
                            // made for the next 24 hours.
                            cacheReportConfig(createDefaultReportConfig())
                            callback.onCacheReady(getReportConfigCache())
                        }

                    }

                    override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                        FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        FinAppTrace.e("PrivateReportConfig", "getReportConfig error : ${t.localizedMessage}")
                        val defaultReportConfig = createDefaultReportConfig()
                        cacheReportConfig(defaultReportConfig)
                        callback.onCacheReady(getReportConfigCache())
                    }
                })
    }

    /**
     * Reads the stored cache, falling back to defaults, and writes the result back so preferences
     * then hold a readable value.
     */
    private fun getReportConfigCache(): ReportConfigCache {
        var reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FinAppTrace.d("PrivateReportConfig", "getReportConfigCache reportConfigCache : $reportConfigCache")
        if (reportConfigCache == null) {
            reportConfigCache = createDefaultReportConfigCache()
        }
        saveReportConfigCacheString(reportConfigCache.toJson())
        FinAppTrace.d("PrivateReportConfig", "getReportConfigCache reportConfigCacheString : $reportConfigCacheString")
        return reportConfigCache
    }

    fun cacheReportConfig(reportConfig: ReportConfig?) {
        FinAppTrace.d("PrivateReportConfig", "updateReportConfigCache reportConfig : $reportConfig")
        if (reportConfig == null) {
            return
        }
        // A reportInterval of 3600 becomes 3,600,000 ms and a reportMsgSizeThreshold of 5 becomes
        // 5,120 bytes. A null reportable counts as false, null numbers and lists take the
        // defaults, and null entries are dropped from reportMsgTypes.
        val reportConfigCache = ReportConfigCache(
            reportConfig.reportable == true,
            reportConfig.reportCountThreshold ?: 100,
            reportConfig.reportInterval?.times(1000) ?: 43200 * 1000,
            reportConfig.reportMsgSizeThreshold?.times(1024) ?: 10 * 1024,
            reportConfig.reportMsgTypes?.let { it.filterNotNull() } ?: listOf("applet_start"),
            System.currentTimeMillis())
        val reportConfigCacheString = reportConfigCache.toJson()
        FinAppTrace.d("PrivateReportConfig", "updateReportConfigCache reportConfigCacheString : $reportConfigCacheString")
        saveReportConfigCacheString(reportConfigCacheString)
    }

    private fun saveReportConfigCacheString(reportConfigCacheString: String) {
        this.reportConfigCacheString = reportConfigCacheString
    }

    companion object
}
