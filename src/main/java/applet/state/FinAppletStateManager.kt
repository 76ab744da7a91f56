/*
 * Holds the applet home activity's current lifecycle state and moves it between states. Each enter
 * method builds a new state from the activity and any given app info, callback, error or route. It
 * logs the old and new state through XLogAutoKt.logStateChange, makes the new one current with
 * setState and, except in enterErrorState and enterRouteState, then calls its onCreate so it
 * starts working. onStateEvent maps download and unzip progress event names to home states without
 * starting them. The current state is volatile, so a switch is visible to other threads, but the
 * steps of a transition are not synchronized.
 */
package applet.state

import android.util.Log
import app.applet.event.AppletEventCallback
import app.applet.home.ExpiredDownloadState
import app.applet.home.FinAppHomeController
import app.applet.home.FinStoreHomeController
import app.applet.home.LocalAppletLoader
import app.applet.home.LocalUpdateLoader
import app.applet.home.NormalDownloadState
import app.applet.home.PreDownloadState
import app.applet.home.ReloadAppletHome
import app.applet.home.RemoteAppletLoader
import app.applet.home.RestartAppletHome
import app.applet.home.ResumeAppletHome
import app.applet.home.UpdateDownloadState
import app.applet.initial.InitFinAppletState
import app.applet.launch.AppletColdStartState
import app.applet.launch.AppletWarmStartState
import app.homestate.PageLaunchState
import app.homestate.ServiceLoadingState
import app.homestate.ServiceReadyState
import app.homestate.ServiceStartState
import app.page.PageCore
import app.util.AppletStorageHelper
import applet.page.ErrorDialogPage
import applet.page.ErrorPage
import applet.page.StartupPage
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.xlog.XLogAutoKt
import java.io.File

/**
 * Starts in an InitFinAppletState that is created with the manager but never given onCreate here.
 */
internal class FinAppletStateManager(private val activity: FinAppHomeActivity) :
    StateManager {

    companion object

    /**
     * Volatile gives visibility only; two transitions running at once can interleave, and the last
     * setState wins.
     */
    @Volatile
    private var currentState: IFinAppletState = InitFinAppletState(activity)

    override val currentFinAppletState: IFinAppletState
        get() = currentState

    /**
     * Read through the container on each call, so every log uses the container's current appId.
     */
    private val finAppContext: FinAppContext
        get() = activity.finAppletContainer.appContext

    init {

        Log.d(
            "FinAppletStateManager",
            "currentFinAppletState is ${currentFinAppletState.getName()}"
        )
    }

    /**
     * The log reads the current state before setState replaces it, so it records the real previous
     * state. onCreate comes last so that any transition it starts replaces the cold state instead
     * of being overwritten by it.
     */
    override fun enterInitState() {

        val coldState = AppletColdStartState(activity)

        XLogAutoKt.logStateChange(
            this,
            this.finAppContext.appId,
            this.currentFinAppletState,
            coldState
        )

        setState(coldState)

        coldState.onCreate()

    }

    override fun enterCreateState() {

        // The framework's files (service.html, page-frame.html, its scripts) join the applet's
        // source directory, where the service and the pages load them; a whole applet's own
        // files of those names are kept.
        val store = activity.finAppletContainer.finAppInfo.finStoreConfig.storeName
        // orEmpty keeps the lookup non-null; copying happens only when hasFramework reports a
        // directory for this store and version.
        val version = activity.finAppletContainer.finAppInfo.frameworkVersion.orEmpty()
        if (AppletStorageHelper.hasFramework(activity, store, version)) {
            // Errors raised during the copy, such as a target that already exists or a failed
            // read, go to the handler, which skips that file and lets the copy continue.
            AppletStorageHelper.getFrameworkDir(activity, store, version)
                .copyRecursively(File(activity.finAppletContainer.appConfig.getMiniAppSourcePath(activity))) { _, _ -> OnErrorAction.SKIP }
        }
        // The copy finishes before the loading state is entered, so the service starts on a source
        // directory that already holds the framework files.
        val loadingState = ServiceLoadingState(activity)
        XLogAutoKt.logStateChange(
            this,
            this.finAppContext.appId,
            this.currentFinAppletState,
            loadingState
        )
        setState(loadingState)

        loadingState.onCreate()

    }

    /**
     * Warm start follows the same order as the cold start: log, switch, then onCreate.
     */
    override fun enterLoadState() {

        val warmState = AppletWarmStartState(activity)
        XLogAutoKt.logStateChange(
            this,
            this.finAppContext.appId,
            this.currentFinAppletState,
            warmState
        )

        setState(warmState)

        warmState.onCreate()

    }

    override fun enterDownloadState(finAppInfo: FinAppInfo, callback: AppletEventCallback) {
        val download = NormalDownloadState(activity, finAppInfo, callback)
        XLogAutoKt.logStateChange(
            this,
            finAppContext.appId,
            this.currentFinAppletState,
            download
        )

        setState(download)

        download.onCreate()

    }

    /**
     * Despite the name, this switches to a new PageLaunchState that carries the foreground flag
     * and starts it.
     */
    override fun setForeground(isForeground: Boolean) {
        val launch = PageLaunchState(activity, isForeground)
        XLogAutoKt.logStateChange(
            this,
            finAppContext.appId,
            this.currentFinAppletState,
            launch
        )

        setState(launch)

        launch.onCreate()

    }

    /**
     * Enters a LocalAppletLoader built from the given info and callback, then starts it.
     */
    override fun enterStartState(finAppInfo: FinAppInfo, callback: AppletEventCallback) {

        val finAppStartLoader = LocalAppletLoader(activity, finAppInfo, callback)

        XLogAutoKt.logStateChange(
            this,
            finAppContext.appId,
            this.currentFinAppletState,
            finAppStartLoader
        )

        setState(finAppStartLoader)

        finAppStartLoader.onCreate()
    }


    /**
     * Not private, so other code can switch without a transition log or onCreate; the enter
     * methods call it after logging.
     */
    fun setState(state: IFinAppletState) {
        this.currentState = state
        Log.d(
            "FinAppletStateManager",
            "currentFinAppletState is ${currentFinAppletState.getName()}"
        )
    }

    // Unknown events keep the current state
    override fun onStateEvent(event: String) {
        // oldState is captured once so the comparison, the log and the switch all use the same
        // value even if another thread changes currentState meanwhile.
        val oldState = currentState
        // Each recognised event builds a fresh instance, so unless those classes define equals a
        // repeated event still differs from the current state and switches again; for example, two
        // download_framework_start events produce two ResumeAppletHome switches.
        val newState = when (event) {
            "download_framework_start" -> {
                ResumeAppletHome(activity)
            }
            "get_framework_info_start" -> {
                FinAppHomeController(activity)
            }
            "unzip_framework_start" -> {
                UpdateDownloadState(activity)
            }
            "get_applet_info_start" -> {
                FinStoreHomeController(activity)
            }
            "download_applet_start" -> {
                ReloadAppletHome(activity)
            }
            "unzip_applet_start" -> {
                PreDownloadState(activity)
            }
            "download_sub_package_start" -> {
                RestartAppletHome(activity)
            }
            "unzip_sub_package_start" -> {
                ExpiredDownloadState(activity)
            }
            else -> oldState
        }
        // No onCreate here: states entered from events are only made current, not started.
        if (oldState != newState) {

            XLogAutoKt.logStateChange(
                this,
                finAppContext.appId,
                oldState,
                newState
            )

            setState(newState)
        }
    }

    override fun enterUpdateState(
        finAppInfo: FinAppInfo,
        it: FinApplet,
        callback: AppletEventCallback
    ) {
        // it is the FinApplet record, handed to LocalUpdateLoader together with the app info and
        // callback.
        val loader = LocalUpdateLoader(activity, finAppInfo ,it, callback)

        XLogAutoKt.logStateChange(
            this,
            finAppContext.appId,
            this.currentFinAppletState,
            loader
        )
        setState(loader)

        loader.onCreate()

    }

    override fun enterPageState(finAppletEventCallback: OnEventListener, path: String?) {
        // Reached through ServiceHandler.onServiceReady; path may be null and is passed unchanged
        // to ServiceReadyState.
        val errorPage = ServiceReadyState(activity, finAppletEventCallback, path)
        XLogAutoKt.logStateChange(
            this,
            finAppContext.appId,
            this.currentFinAppletState,
            errorPage
        )
        setState(errorPage)
        errorPage.onCreate()
    }

    override fun enterErrorState(error: Error, b: Boolean) {
        // The dialog state is made current without onCreate being called here; from now on
        // StateManager.isError returns true and isRunning returns false.
        val errorPage = ErrorDialogPage(activity, error, b)
        XLogAutoKt.logStateChange(
            this,
            finAppContext.appId,
            this.currentFinAppletState,
            errorPage
        )
        setState(errorPage)
    }

    override fun enterPageErrorState(pageCore: PageCore, error: Error) {

        // An ErrorPage makes isRunning false but not isError, and unlike the dialog it is started
        // with onCreate.
        val errorPage = ErrorPage(activity, pageCore, error)
        XLogAutoKt.logStateChange(
            this,
            finAppContext.appId,
            this.currentFinAppletState,
            errorPage
        )
        setState(errorPage)
        errorPage.onCreate()

    }

    override fun enterRetryState(finAppletEventCallback: OnEventListener, path: String?) {

        // Reached through ServiceHandler.onServiceStart; ServiceStartState is the type
        // isDownloading checks for.
        val errorPage = ServiceStartState(activity, finAppletEventCallback, path)
        XLogAutoKt.logStateChange(
            this,
            finAppContext.appId,
            this.currentFinAppletState,
            errorPage
        )
        setState(errorPage)
        errorPage.onCreate()

    }

    override fun enterLaunchState(
        finAppInfo: FinAppInfo,
        it: AppletEventCallback
    ) {

        // Like enterStartState but without a FinApplet record, using RemoteAppletLoader, which is
        // started after the switch.
        val loader = RemoteAppletLoader(activity, finAppInfo ,it)
        XLogAutoKt.logStateChange(
            this,
            finAppContext.appId,
            this.currentFinAppletState,
            loader
        )

        setState(loader)

        loader.onCreate()

    }

    override fun enterRouteState(launchType: String, route: String) {
        // StartupPage is made current without onCreate; while it is current, isRunning returns
        // false.
        val startupPage = StartupPage(activity, launchType, route)
        XLogAutoKt.logStateChange(
            this,
            finAppContext.appId,
            this.currentFinAppletState,
            startupPage
        )

        setState(startupPage)
    }
}
