/*
 * Sends one device and app summary to an APM endpoint named by the license config, but only when
 * its JSON differs from the last record the server accepted. reportIfChanged checks the license
 * switch, the URL and the enable flag, builds the record and passes it to sendReport, which signs
 * and posts it asynchronously. A single shared callback maps each request to its record. A 200
 * response stores that record's JSON in preferences, and later calls compare against that value.
 */
package app.report

import android.app.Application
import android.os.Build
import android.util.Log
import android.webkit.URLUtil
import app.display.addCommonHeaders
import app.store2.AppletStore
import app.util.AppUtil
import app.util.PreferenceDelegate
import app.util.RequestSigner
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.CommonAppInfo
import com.syvonix.lib.applet.modules.report.model.CommonDeviceInfo
import com.syvonix.lib.applet.modules.report.model.CommonReportRecord
import com.syvonix.lib.applet.modules.report.model.EnvInfo
import com.syvonix.lib.applet.rest.model.CommonReportReq
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class CommonReporter(
    private val application: Application,
    finAppConfig: FinAppConfig,
    private val finStore: AppletStore
) {


    private val finStoreConfig: FinStoreConfig by lazy {
        finStore.storeConfig
    }

    /**
     * The preference key embeds the store's apiServer, so building this delegate forces the lazy
     * store config, and each server keeps its own last accepted record.
     */
    private var lastCommonReportData by PreferenceDelegate(
        application,
        "${finStoreConfig.apiServer}_lastCommonReportData",
        ""
    )


    private val mediaTypeJson: MediaType by lazy {
        MediaType.get("application/json; charset=utf-8")
    }

    // 两个超时均为10秒
    private val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

    /**
     * Holds only the latest call, so there is at most one report in flight from this object.
     */
    private var currentCall: Call? = null

    fun reportIfChanged() {
        // 获取licenseConfig 如果openCommonApi 不为true,则直接返回
        // 获取apiServer,如果没有，则直接返回
        // 获取report状态，如果为false,直接返回
        val applet = finStore.runtime
        val licenseConfig = applet.getLicenseConfig()?.getConfig()
        // Only an explicit false stops here; a null config passes on, gives a null URL and is
        // stopped by isNetworkUrl on the next check.
        if (licenseConfig?.getOpenCommonAPM() == false) return
        val apiServer = licenseConfig?.getCommonAPMUrl()
        if (!URLUtil.isNetworkUrl(apiServer)) return


        // 获取Report状态，如果为false，则直接返回
        if (!applet.isEnabled()) return

        val commonRecord = buildRecord(apiServer ?: "")
        val tmp = gSon.toJson(commonRecord)
        // 与上次的记录进行比较，如果相同，则直接返回
        if (tmp == lastCommonReportData) {
            FinAppTrace.d(TAG, "common info does not change")
            return
        }
        sendReport(commonRecord)
    }

    /**
     * Called directly, this skips the enable and change checks and always enqueues a post.
     */
    fun sendReport(commonReportRecord: CommonReportRecord) {
        FinAppTrace.d(TAG, "report commonInfo : $commonReportRecord")

        // A cancelled OkHttp call ends in onFailure, which drops the record bound to it.
        currentCall?.cancel()

        val authPair = getSdkKeys()
        val key = authPair["key"]
        val secret = authPair["secret"] ?: ""
        val request = Request.Builder().addCommonHeaders(
            finStoreConfig.sdkKey,
            finStoreConfig.fingerprint,
            finStoreConfig.cryptType
        ).url("${commonReportRecord.env_info.domain}/api/v1/mop/runtime/data-report/apm/common")
            .apply {
                val baseReq = CommonReportReq(commonReportRecord)
                // The signature is computed over the request's timestamp and uuid plus the secret,
                // with the store's crypt type choosing the algorithm, and is set on the body
                // before it is serialized.
                baseReq.sign = RequestSigner.sign(
                    secret, finStoreConfig.cryptType,
                    "timestamp=${baseReq.timestamp}",
                    "uuid=${baseReq.uuid}",
                    "secret=${secret}"
                )

                post(RequestBody.create(mediaTypeJson, gSon.toJson(baseReq)))
            }.build()
        val call = httpClient.newCall(request)
        currentCall = call
        // The record is bound to the request before enqueueing, so the callback can find it
        // however quickly the response arrives.
        currentCall?.enqueue(reportCallback.bindRecord(request, commonReportRecord))
    }

    /**
     * This is one shared callback. bindRecord keeps each record by its request, so a success
     * saves the record that was sent with that call.
     */
    private val reportCallback = object : Callback {
        // Entries are added by bindRecord and removed on either outcome, so the map holds only
        // requests still in flight.
        private val commonRecords = ConcurrentHashMap<Request, CommonReportRecord>()

        fun bindRecord(request: Request, commonReportRecord: CommonReportRecord): Callback {
            commonRecords[request] = commonReportRecord
            return this
        }

        override fun onFailure(call: Call, e: IOException) {
            commonRecords.remove(call.request())
            FinAppTrace.e(TAG, "okHttpCallback : ${e.localizedMessage}")
        }

        override fun onResponse(call: Call, response: Response) {
            val commonRecord = commonRecords.remove(call.request())
            response.use {
                // Only status 200 counts as success; any other code, including other 2xx codes, is
                // logged and leaves the stored record unchanged.
                if (response.code() != 200) {
                    Log.e(TAG, response.toString())
                } else {
                    FinAppTrace.d(TAG, "report succeed")
                    // Because the record is saved only here, a failed or rejected send is retried
                    // by the next reportIfChanged, since the stored JSON still differs.
                    lastCommonReportData = gSon.toJson(commonRecord)
                }
            }
        }
    }

    private fun buildRecord(apmUrl: String): CommonReportRecord {

        val domain =
            when {
                apmUrl.startsWith("http://") -> "http://" + apmUrl.removePrefix("http://")
                    .substringBefore("/")
                apmUrl.startsWith("https://") -> "https://" + apmUrl.removePrefix("https://")
                    .substringBefore("/")
                else -> apmUrl
            }
        // A null app id is sent as an empty string; SDK_VERSION is the version reported.
        val appInfo = CommonAppInfo(AppUtil.getAppId(application) ?: "", SDK_VERSION)
        val deviceId = DeviceIdProvider(application).getDeviceId()
        val deviceInfo = CommonDeviceInfo(deviceId, Build.MODEL, "Android", Build.VERSION.RELEASE)
        val envInfo = EnvInfo(domain)
        return CommonReportRecord(appInfo, deviceInfo, envInfo)
    }

    private fun getSdkKeys(): MutableMap<String, String> {
        var mutableMapOf: MutableMap<String, String>

        val sdkKeyInfo = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        // The "SM" crypt type selects the SMx key map; any other value uses the default one.
        if (finStoreConfig.cryptType == "SM") {
            mutableMapOf = sdkKeyInfo.getSDKKeyBySMx()
        } else {
            mutableMapOf = sdkKeyInfo.getSDKKey()
        }
        return mutableMapOf
    }

    companion object {
        private const val TAG = "CommonReporter"
        const val SDK_VERSION = "2.40.3"
    }
}
