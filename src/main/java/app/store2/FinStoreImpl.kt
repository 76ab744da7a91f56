package app.store2

import android.content.Context
import app.display.orDefaultText
import app.display.runAsync
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import d5.b_2
import d5.d_2
import d5.m_2
import kotlin.jvm.internal.Ref
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Private callback adapters for store operations. The inner classes reach the enclosing store for
 * database access and for saving applets.
 */
internal class FinStoreImpl {


    /**
     * Turns an API error into a load error with code 11000, a localized title and a localized
     * message.
     */
    private class ErrorReporter(private val handler: AppletLoadErrorHandler, private val context: Context) : (ApiError) -> Unit {

        override fun invoke(p1: ApiError): Unit {
            showApiError(p1)
        }

        private fun showApiError(error: ApiError) {
            handler.reportLoadError(11_000, error.getErrorTitle(context), error.getErrorMsg(context), true)
        }
    }


    /**
     * appId is a shared Ref, so the id resolved here is visible to the code that created the
     * launcher.
     */
    private class AppInfoLauncher(
        private val appId: Ref.ObjectRef<String>,
        private val codeId: String,
        private val context: Context,
        private val info: FinAppInfo,
        private val flag1: Boolean,
        private val flag2: Boolean,
    ) : (FinApplet) -> Unit {

        override fun invoke(p1: FinApplet) {
            applyAppletResult(p1)
        }

        private fun applyAppletResult(result: FinApplet) {

            // Keeps the previous appId if orDefaultText rejects result.id. Later steps use the
            // value stored here.
            appId.element = result.id.orDefaultText(appId.element)

            info.appId = appId.element
            info.codeId = result.codeId.orDefaultText(codeId)
            info.userId = result.developer
            info.developerStatus = result.developerStatus
            info.appAvatar = result.icon
            info.appDescription = result.description
            info.appTitle = result.name
            info.appThumbnail = result.thumbnail
            info.appVersion = result.version
            info.appVersionDescription = result.versionDescription
            info.sequence = result.sequence
            info.dalnoDex = result.inGrayRelease
            info.groupId = result.groupId
            info.groupName = result.groupName
            info.info = result.info
            info.frameworkVersion = result.frameworkVersion
            info.url = result.url
            info.createdBy = result.createdBy
            info.createdTime = result.createdTime
            info.md5 = result.fileMd5
            info.packages = result.packages
            info.wechatLoginInfo = result.wechatLoginInfo
            info.appTag = result.appTag
            info.privacySettingType = result.privacySettingType

            // Links codeId to the resolved appId before the activity starts. This step is skipped
            // when finAppManager is null.
            FinAppClient.finAppManager?.updateAppletId(codeId, appId.element)
            FinAppletTypeInfoActivity.start(context, info, flag1, flag2)
        }
    }


    /**
     * Both outcomes report needUpdate = true. Only a completed download reports success.
     */
    private class AppletDownloadCallback(
        private val appletId: String,
        private val updater: AppletUpdateCallback,
        private val callback: (AppletDownLoadInfo) -> Unit,
    ) : FinCallback<File> {

        override fun onSuccess(result: File) {
            FinAppTrace.d("FinStoreImpl", "checkFinAppletForUpdate downloadApplet onSuccess $appletId")
            // The applet is saved before the caller hears of success, so the stored record is
            // already current when the callback runs.
            updater.saveUpdatedApplet(result.absolutePath)
            callback(AppletDownLoadInfo(appletId, success = true, needUpdate = true))
        }

        override fun onError(i: Int, error: String) {
            FinAppTrace.d("FinStoreImpl", "checkFinAppletForUpdate downloadApplet $appletId, $i, $error")
            callback(AppletDownLoadInfo(appletId, success = false, needUpdate = true))
        }

        override fun onProgress(i: Int, error: String) {
        }

    }


    /**
     * An inner class so it can call saveReleaseAppletFor on the enclosing store.
     */
    private inner class AppletUpdateCallback(
        private val existing: FinApplet?,
        private val newApplet: FinApplet,
        private val appletId: String,
    ) : (String) -> Unit {

        override fun invoke(p1: String) {
            saveUpdatedApplet(p1)
        }

        fun saveUpdatedApplet(path: String) {
            // With no stored applet, the new one is saved as is. Otherwise the stored object keeps
            // its identity and its fields are overwritten from newApplet.
            if (existing == null) {
                newApplet.timeLastUsed = System.currentTimeMillis()
                newApplet.path = path
                saveReleaseAppletFor(newApplet)
            } else {
                existing.id = appletId
                existing.description = newApplet.description
                existing.appletType = newApplet.appletType
                existing.developer = newApplet.developer
                existing.developerStatus = newApplet.developerStatus
                existing.icon = newApplet.icon
                existing.info = newApplet.info
                existing.name = newApplet.name
                existing.thumbnail = newApplet.thumbnail
                existing.timeLastUsed = newApplet.timeLastUsed
                existing.url = newApplet.url
                // Overrides the copy two lines above, so timeLastUsed always ends as the current
                // time.
                existing.timeLastUsed = System.currentTimeMillis()
                existing.version = newApplet.version
                existing.versionDescription = newApplet.versionDescription
                existing.sequence = newApplet.sequence
                // A null md5 is stored as an empty string.
                existing.fileMd5 = newApplet.fileMd5 ?: ""
                existing.apiUrl = newApplet.apiUrl
                existing.frameworkVersion = newApplet.frameworkVersion
                existing.inGrayRelease = newApplet.inGrayRelease
                existing.path = path
                existing.isNeedCrt = newApplet.isNeedCrt
                existing.packages = newApplet.packages
                existing.createdBy = newApplet.createdBy
                existing.createdTime = newApplet.createdTime
                existing.wechatLoginInfo = newApplet.wechatLoginInfo
                existing.appTag = newApplet.appTag
                existing.privacySettingType = newApplet.privacySettingType
                saveReleaseAppletFor(existing)
            }
        }

    }

    private inner class DalnoDexHandler(
        private val appId: String,
        private val codeId: String,
        private val callback: FinSimpleCallback,
    ) : (GrayAppletVersionBatchResp?) -> Unit {

        override fun invoke(p1: GrayAppletVersionBatchResp?) {
            onBatchResponse(p1)
        }

        private fun onBatchResponse(resp: GrayAppletVersionBatchResp?) {

            this@FinStoreImpl.runAsync {
                // Each mapped applet has its hashcode cleared. A null response or a null list
                // gives null apps, which is handled below.
                val apps = resp?.succDataList?.map {
                    it.toFinApplet(database.storeConfig, appId, codeId)
                        .apply { hashcode = null }
                }

                // A missing or empty list fails with 9997, and nothing is downloaded.
                if (apps.isNullOrEmpty()) {
                    FinAppTrace.d("FinStoreImpl", "can not find any finApplet")
                    callback.onError(9997, "can not find any finApplet")
                    return@runAsync
                }

                val awaitTimeout = 30L
                // Results may arrive from other threads, so the list is synchronized.
                val infoList = Collections.synchronizedList(mutableListOf<AppletDownLoadInfo>())
                // One count per applet. Each branch below counts down exactly once, so await
                // returns early only when every applet has reported.
                val latch = CountDownLatch(apps.size)
                apps.forEach {
                    ensureFrameworkVersionFor(it) { app ->
                        val frameworkVersion = app.frameworkVersion
                        // An applet without a framework version is reported as failed without an
                        // update check.
                        if (frameworkVersion.isNullOrEmpty()) {
                            infoList.add(AppletDownLoadInfo(app.id, success = false, needUpdate = true))
                            latch.countDown()
                        } else {
                            checkAppletUpdateFor(it, awaitTimeout) {
                                infoList.add(it)
                                latch.countDown()
                            }
                        }
                    }
                }
                // Reports whatever has been collected once all checks finish or the timeout passes
                latch.await(awaitTimeout, TimeUnit.SECONDS)
                // After a timeout this list may hold fewer entries than apps. Results that arrive
                // later are still added but are not reported.
                callback.onSuccess(infoList)
            }
        }
    }

    private class DalnoDexCallback(
        private val handler: DalnoDexHandler,
        private val callback: FinSimpleCallback,
    ) : d_2<ApiResponse<GrayAppletVersionBatchResp>> {

        /**
         * A transport failure is reported as 9999 with the throwable's message.
         */
        override fun onFailure(call: b_2<ApiResponse<GrayAppletVersionBatchResp>>, t: Throwable) {
            FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
            FinAppTrace.e("FinStoreImpl", t.localizedMessage)
            callback.onError(9999, t.localizedMessage)
        }

        override fun onResponse(call: b_2<ApiResponse<GrayAppletVersionBatchResp>>, response: m_2<ApiResponse<GrayAppletVersionBatchResp>>) {
            if (response.g()) {
                val resp = response.c() as ApiResponse<GrayAppletVersionBatchResp>
                handler.invoke(resp.data)
            } else {
                FinAppTrace.d("RestUtil", "response is not successful:$response")
                val errorBody = response.e()
                var errorString = errorBody?.z()
                getResponseError(errorString)?.error?.let {
                    // A blank parsed error falls back to the raw errorString, so the message is
                    // never replaced by an empty one.
                    errorString = it.ifBlank { errorString }
                }
                val t = Throwable(errorString)
                FinAppTrace.e("FinStoreImpl", t.localizedMessage)
                callback.onError(9999, t.localizedMessage)
            }
        }
    }

    /**
     * Only logs during background checks. The outcome does not affect any caller.
     */
    private class SubpackageIntervalCallback(
        private val pkg: Package,
        private val appId: String,
    ) : FinCallback<File> {

        override fun onSuccess(result: File) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates downloadSubpackage onSuccess $appId, $pkg")
        }

        override fun onError(i: Int, s: String?) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates downloadSubpackage onError $appId, $pkg, $i, $s")
        }

        override fun onProgress(i: Int, s: String?) {
        }

    }

    private class IntervalDownloadCallback(
        private val appletId: String,
        private val updater: IntervalAppletUpdater,
    ) : FinCallback<File> {

        override fun onSuccess(result: File) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates downloadApplet onSuccess $appletId")
            updater.saveIntervalApplet(result.absolutePath)
        }

        /**
         * A failed background download is logged only. Nothing is saved and no caller is notified.
         */
        override fun onError(i: Int, error: String) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates downloadApplet $appletId, $i, $error")
        }

        override fun onProgress(i: Int, error: String) {
        }

    }

    private inner class IntervalAppletUpdater(
        private val existing: FinApplet?,
        private val info: FrameworkInfo?,
        private val newApplet: FinApplet,
        private val appletId: String,
    ) : (String) -> Unit {

        override fun invoke(p1: String) {
            saveIntervalApplet(p1)
        }

        fun saveIntervalApplet(path: String) {
            if (existing == null) {
                // frameworkVersion is taken from info only when info is present. Otherwise the
                // applet keeps its own value.
                info?.let {
                    newApplet.frameworkVersion = it.version
                }
                newApplet.timeLastUsed = System.currentTimeMillis()
                newApplet.path = path
                saveReleaseAppletFor(newApplet)
            } else {
                existing.id = appletId
                existing.description = newApplet.description
                existing.appletType = newApplet.appletType
                existing.developer = newApplet.developer
                existing.developerStatus = newApplet.developerStatus
                existing.icon = newApplet.icon
                existing.info = newApplet.info
                existing.name = newApplet.name
                existing.thumbnail = newApplet.thumbnail
                existing.timeLastUsed = newApplet.timeLastUsed
                existing.url = newApplet.url
                // Overrides the copy two lines above, so timeLastUsed always ends as the current
                // time.
                existing.timeLastUsed = System.currentTimeMillis()
                existing.version = newApplet.version
                existing.versionDescription = newApplet.versionDescription
                existing.sequence = newApplet.sequence
                existing.fileMd5 = newApplet.fileMd5 ?: ""
                existing.apiUrl = newApplet.apiUrl
                info?.let {
                    existing.frameworkVersion = it.version
                }
                existing.inGrayRelease = newApplet.inGrayRelease
                existing.path = path
                existing.isNeedCrt = newApplet.isNeedCrt
                existing.packages = newApplet.packages
                existing.createdBy = newApplet.createdBy
                existing.createdTime = newApplet.createdTime
                existing.wechatLoginInfo = newApplet.wechatLoginInfo
                existing.appTag = newApplet.appTag
                existing.privacySettingType = newApplet.privacySettingType
                saveReleaseAppletFor(existing)
            }
        }

    }

    /**
     * Shared by all subpackage downloads of one applet. Every outcome counts the latch down, so a
     * waiter is released even on errors.
     */
    private class SubpackageUpdateCallback(
        private val pkg: Package,
        private val appId: String,
        private val latch: CountDownLatch,
        private val failed: Ref.BooleanRef,
    ) : FinCallback<File> {

        override fun onSuccess(result: File) {
            FinAppTrace.d("FinStoreImpl", "checkFinAppletForUpdate downloadSubpackage onSuccess $appId, $pkg")
            latch.countDown()
        }

        override fun onError(i: Int, s: String?) {
            FinAppTrace.d("FinStoreImpl", "checkFinAppletForUpdate downloadSubpackage onError $appId, $pkg, $i, $s")
            // Set only on error and never reset here. A single failed subpackage marks the whole
            // batch as failed.
            failed.element = true
            latch.countDown()
        }

        override fun onProgress(i: Int, s: String?) {
        }

    }

}
