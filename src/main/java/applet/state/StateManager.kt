/*
 * Defines the object that drives an applet's lifecycle states: it exposes the current state and
 * one entry method per transition, and derives status queries from the current state's runtime
 * type. ServiceHandler turns the service layer's start and ready callbacks into enterRetryState
 * and enterPageState calls.
 */
package applet.state

import app.applet.event.AppletEventCallback
import app.homestate.ServiceStartState
import app.page.PageCore
import applet.page.ErrorDialogPage
import applet.page.ErrorPage
import applet.page.StartupPage
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.model.Error

interface StateManager {
    fun enterInitState()

    fun enterLaunchState(finAppInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback)
    fun setForeground(isforegound: Boolean)

    fun enterLoadState()

    val currentFinAppletState: IFinAppletState

    /**
     * Takes a progress event name; FinAppletStateManager leaves the state unchanged for names it
     * does not map.
     */
    fun onStateEvent(event: String)

    fun enterPageState(finAppletEventCallback: OnEventListener, path: String?)
    fun enterStartState(
        finAppInfo: FinAppInfo,
        finAppletEventCallback: AppletEventCallback
    )
    fun enterErrorState(error: Error, b: Boolean)

    fun enterPageErrorState(pageCore: PageCore, error: Error)

    fun enterCreateState()

    fun enterUpdateState(
        finAppInfo: FinAppInfo,
        it: FinApplet,
        finAppletEventCallback: AppletEventCallback
    )

    fun enterDownloadState(
        finAppInfo: FinAppInfo,
        finAppletEventCallback: AppletEventCallback
    )

    fun enterRetryState(finAppletEventCallback: OnEventListener, path: String?)

    fun enterRouteState(launchType: String, route: String)

    /**
     * Hears the service layer's start and readiness from the JS engine.
     */
    val serviceHandler: ServiceHandler
        get() = ServiceHandler(this)

    /**
     * Every read of serviceHandler builds a new handler; it keeps nothing but the manager, so
     * holding one or fetching it each time behaves the same.
     */
    class ServiceHandler(private val manager: StateManager) {
        fun onServiceStart(listener: OnEventListener, params: String?) = manager.enterRetryState(listener, params)

        fun onServiceReady(listener: OnEventListener, params: String?) = manager.enterPageState(listener, params)
    }

    /**
     * True only while the current state is a ServiceStartState, the type enterRetryState installs.
     */
    fun isDownloading(): Boolean {
        return currentFinAppletState is ServiceStartState
    }

    /**
     * False for the startup page and both error states; every other state, including the initial
     * one, counts as running.
     */
    fun isRunning(): Boolean {
        return currentFinAppletState !is StartupPage &&
                currentFinAppletState !is ErrorDialogPage &&
                currentFinAppletState !is ErrorPage
    }

    /**
     * Only the dialog error counts; after enterPageErrorState this returns false while isRunning
     * also returns false.
     */
    fun isError(): Boolean {
        return currentFinAppletState is ErrorDialogPage
    }

}
