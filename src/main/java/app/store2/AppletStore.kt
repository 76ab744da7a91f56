package app.store2

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.StoreRuntime

/**
 * One applet store bound to a single FinStoreConfig. StoreRegistry builds one for each configured
 * store.
 */
interface AppletStore {

    val runtime: StoreRuntime

    val finAppConfig: FinAppConfig

    val storeConfig: FinStoreConfig

    /**
     * Checks appIds against the store server and downloads what changed. Each applet gets one
     * AppletDownLoadInfo in the list passed to callback.
     */
    fun downloadApplets(
        context: Context,
        appIds: List<String>,
        fnCallback: FinSimpleCallback<List<AppletDownLoadInfo>>
    )

    /**
     * Starts the applet appId of appType (release, review, …) from this store. sequence and
     * versionCode are optional; showSplash and showMiniProgramRestartButton go on to
     * FinAppAIDLRouter as its task and process flags.
     */
    fun startApplet(
        context: Context,
        appId: String,
        appType: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        versionCode: String?,
        cryptInfo: String?,
        isFromManager: Boolean,
        showSplash: Boolean,
        showMiniProgramRestartButton: Boolean,
        schemes: Array<String>?,
        hideMiniProgramCloseButton: Boolean
    )

    /**
     * The daily background update of the applets last used with this store.
     */
    fun release()

    fun openApplet(context: Context, finAppInfo: FinAppInfo, showSplash: Boolean, showMiniProgramRestartButton: Boolean)

    /**
     * Installs the offline framework bundle at offlineLibraryPath. The framework version arrives as
     * a String through callback.
     */
    fun fetchAppletInfo(context: Context, offlineLibraryPath: String, callback: FinCallback<String>)

    fun startDecryptedApplet(
        context: Context,
        startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?,
        showSplash: Boolean,
        showMiniProgramRestartButton: Boolean,
        schemes: Array<String>?,
        hideMiniProgramCloseButton: Boolean
    )

    fun preloadApplet(
        context: Context,
        appId: String,
        frameworkVersion: String,
        offlineAppletPath: String,
        callback: FinCallback<String>
    )

}
