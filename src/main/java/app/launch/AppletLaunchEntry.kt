/*
 * Turns each launch callback for an applet into a StateManager state change, and passes the same
 * AppletEventCallback each time. Several entry points first delete the applet's cached package
 * directory and then enter the download, start or launch state. onStart instead looks for a cached
 * applet and its framework to choose between the update and launch states. onClose goes through
 * onReset, which pushes the info back into the container and switches the loading indicators off.
 */
package app.launch

import app.applet.event.AppletEventCallback
import app.store.AppletDownloader
import app.util.AppletStorageHelper
import app.util.FileUtil
import applet.state.StateManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import java.io.File

class AppletLaunchEntry(
    private val activity: FinAppHomeActivity,
    private val callback: AppletEventCallback
) : AppletListener {

    /**
     * These are getters, not stored fields: every access reads the activity's current container
     * again, so nothing is captured when the object is built.
     */
    private val container: FinAppletContainer get() = activity.finAppletContainer
    private val controller: AppletController get() = container.getAppletController()
    private val loader: applet.state.StateManager get() = controller.loader
    private val appletCache: AppletDownloader get() = controller.appletCache

    override fun onPrepare(finAppInfo: FinAppInfo) {
        clearCache(finAppInfo)
        loader.enterDownloadState(finAppInfo, callback)
    }

    override fun onClose(finAppInfo: FinAppInfo) { onReset(finAppInfo) }

    override fun onOpen(finAppInfo: FinAppInfo) {
        clearCache(finAppInfo)
        // Info flagged isFromManager goes straight to downloading; any other info enters the start
        // state.
        if (finAppInfo.isFromManager) {
            loader.enterDownloadState(finAppInfo, callback)
        } else {
            loader.enterStartState(finAppInfo, callback)
        }
    }

    override fun onReopen(finAppInfo: FinAppInfo) {
        clearCache(finAppInfo)
        loader.enterLaunchState(finAppInfo, callback)
    }

    override fun onStart(finAppInfo: FinAppInfo) {
        val cached = appletCache.findCachedApplet(finAppInfo.appId, finAppInfo.appType)
        // When nothing is cached an empty version string is passed; the check below also needs
        // cached to be non-null, so that readiness result never chooses the branch by itself.
        val ready = AppletStorageHelper.hasFramework(
            activity, container.getStoreName(), cached?.frameworkVersion ?: ""
        )
        // Both the cached applet and its framework must be present to enter the update state; if
        // either is missing, a full launch runs.
        if (cached != null && ready) {
            FinAppTrace.d("FinAppletLoadEntry", "startApplet applet : not null")
            loader.enterUpdateState(finAppInfo, cached, callback)
        } else {
            FinAppTrace.d("FinAppletLoadEntry", "startApplet applet : null")
            loader.enterLaunchState(finAppInfo, callback)
        }
    }

    override fun onLoad(finAppInfo: FinAppInfo) {
        clearCache(finAppInfo)
        loader.enterDownloadState(finAppInfo, callback)
    }

    override fun onReset(finAppInfo: FinAppInfo) {
        container.updateAppInfo(finAppInfo)
        container.reset()
        // Passes false and whether the container is currently shown; the two controller calls
        // after it clear the loading state and loading flag with false arguments.
        container.getLoadingPage().update(false, !container.isHidden())
        controller.setLoadingState(false, false)
        controller.setLoading(false)
    }

    // Deletes the archived package of this applet's type, if present.
    fun clearCache(finAppInfo: FinAppInfo) {
        val appId = finAppInfo.appId
        // Each guard returns without doing anything: a blank id, a missing app directory or a
        // blank type leaves nothing to delete.
        if (appId.isNullOrBlank()) {
            return
        }
        val dir = AppletStorageHelper.getAppDir(activity, container.getStoreName(), appId)
        if (!dir.exists() || !dir.isDirectory) {
            return
        }
        val appType = finAppInfo.appType
        if (appType.isNullOrBlank()) {
            return
        }
        // The target is the subdirectory named by appType inside the app directory; it is removed
        // with everything beneath it.
        val cacheDir = File(dir, appType)
        if (cacheDir.exists()) {
            FileUtil.deleteRecursively(cacheDir.absolutePath)
        }
    }
}
