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

    fun downloadApplets(
        context: Context,
        appIds: List<String>,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    )

    /**
     * finStoreConfig is passed here as a String, separate from the storeConfig property. The same
     * holds for startDecryptedApplet and preloadApplet.
     */
    fun startApplet(
        context: Context,
        appId: String,
        version: String,
        versionType: Int?,
        startParams: FinAppInfo.StartParams?,
        finStoreConfig: String,
        extraData: String,
        doNotUpdate: Boolean,
        remote: Boolean,
        prefetch: Boolean,
        pages: Array<String>,
        preLoadOnly: Boolean
    )

    fun release()

    fun openApplet(context: Context, finAppInfo: FinAppInfo, isShowFav: Boolean, worker: Boolean)

    /**
     * The result arrives as a String through finCallback.
     */
    fun fetchAppletInfo(context: Context, appId: String, finCallback: FinCallback<String>)

    fun startDecryptedApplet(
        context: Context,
        decryptInfo: StartAppletDecryptInfo,
        finStoreConfig: String,
        remote: Boolean,
        isDebug: Boolean,
        pages: Array<String>,
        preLoadOnly: Boolean
    )

    fun preloadApplet(
        context: Context,
        appId: String,
        version: String,
        finStoreConfig: String,
        finCallback: FinCallback<String>
    )

}
