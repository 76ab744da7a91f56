/*
 * Declares what a launch controller must offer. It exposes the state manager, applet downloader
 * and service object that launch code reaches through it. It takes the host activity's lifecycle,
 * intent and activity-result callbacks, and it offers event dispatch, JavaScript evaluation,
 * option and parameter setters, and loading-state updates. AppletLaunchEntry gets this interface
 * from the container and uses loader, appletCache, setLoadingState and setLoading while it
 * launches and resets an applet.
 */
package app.launch

import android.content.Intent
import android.webkit.ValueCallback
import app.jsengine.AppService
import app.store.AppletDownloader
import applet.state.StateManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener

/**
 * Extends OnEventListener, so any implementation must also provide that listener's callbacks.
 */
interface AppletController : OnEventListener {

    val loader: StateManager

    val appletCache: AppletDownloader

    val navigator: AppService

    /**
     * Hands the applet to the launch entry that fits its info.
     */
    fun start(finAppInfo: FinAppInfo)

    fun startApp(params: String?, reLaunch: Boolean)

    fun onNetworkChanged(isConnected: Boolean, networkType: String)

    fun onResume()

    fun onPause()

    fun onStart()

    fun onStop()

    fun onDestroy()

    fun onNewIntent(intent: Intent)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent, callback: ICallback)

    fun isRunning(finAppInfo: FinAppInfo): Boolean

    fun preloadApplet(finAppInfo: FinAppInfo)

    fun sendEvent(toCurrentWindow: Boolean, event: String, param: String)

    fun notifyEvent(toCurrentWindow: Boolean, event: String, params: String)

    fun evaluateJs(appId: String, pagePath: String, viewId: Int, callback: ValueCallback<String>)

    /**
     * Only type is required; timestamp defaults to the time of each call because a Kotlin default
     * expression is evaluated whenever the argument is omitted, while pagePath and extras default
     * to null and immediate to false.
     */
    fun onFinAppletEvent(
        type: String,
        pagePath: String? = null,
        timestamp: Long = System.currentTimeMillis(),
        immediate: Boolean = false,
        extras: Map<String, Any>? = null
    )

    /**
     * failed is nullable and defaults to null, so callers may pass only run.
     */
    fun runIfInitialized(run: (AppletController) -> Unit, failed: (() -> Unit)? = null)

    fun clearAll()

    fun setParams(key: String, value: String)

    fun setOption(key: String, value: Boolean)

    fun setLoading(isLoading: Boolean)

    fun setLoadingState(isSuccess: Boolean, fromPreload: Boolean)

    fun notifyResult(success: Boolean, message: String)

    fun hideView()
}
