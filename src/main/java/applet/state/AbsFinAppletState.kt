/*
 * Base class for the applet home activity's lifecycle states. Every state reaches the container's
 * config, app info, controller, renderer, loading page and page manager through getters that
 * re-read the activity's container on each access, so a state sees whatever the container holds at
 * that moment. The container lifecycle callbacks only trace by default, except onContainerDestroy,
 * which also calls onDestroy so subclasses can keep their teardown in one place. A subclass
 * overrides onCreate to begin its work, and the state manager calls it right after making the
 * state current in most transitions.
 */
package applet.state

import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import app.ids.ViewIds
import app.jsengine.AppService
import app.launch.AppletController
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppContextImpl
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.page.view.CapsuleView
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Keeps only the activity; every other property below is a getter on its container, evaluated
 * again on each call.
 */
internal abstract class AbsFinAppletState(val activity: FinAppHomeActivity) :
    IFinAppletState {

    companion object

    val finAppletContainer: FinAppletContainer
        get() = activity.finAppletContainer

    val appConfig: AppConfig
        get() = finAppletContainer.appConfig

    val appContext: FinAppContextImpl
        get() = finAppletContainer.appContext

    val capsuleView: CapsuleView
        get() = finAppletContainer.capsuleView

    val finAppConfig: FinAppConfig
        get() = finAppletContainer.finAppConfig

    val finAppInfo: FinAppInfo
        get() = finAppletContainer.finAppInfo

    val engine: AppletController
        get() = finAppletContainer.appletController

    /**
     * renderer is the controller's navigator and engineController its loader, both reached through
     * engine on each access.
     */
    val renderer: AppService
        get() = engine.navigator

    val engineController: StateManager
        get() = engine.loader

    val finStoreConfig: FinStoreConfig
        get() = finAppletContainer.finStoreConfig

    val loadingPage: IFinAppletLoadingPage
        get() = finAppletContainer.loadingPage

    /**
     * Nullable because the container's page manager may be absent, so callers must handle null.
     */
    val containerState: PageManager?
        get() = finAppletContainer.pageManager

    /**
     * Built on first use from a default GsonBuilder through GsonInited; each state instance gets
     * its own lazily created Gson.
     */
    internal val gson: Gson by lazy(GsonInited)

    /**
     * Resolved once on first access; the non-null cast fails if the view is missing or is not a
     * RelativeLayout, so touch it only after the activity's layout is set.
     */
    internal val root: RelativeLayout by lazy {
        activity.findViewById<View>(ViewIds.rootLayout) as RelativeLayout
    }

    /**
     * getName is final and uses the runtime class, so even this base constructor logs the concrete
     * subclass name.
     */
    init {
        Log.d("AbsFinAppletState", "${getName()} init")
    }

    open fun onCreate() {
        FinAppTrace.d("AbsFinAppletState", "AbsFinAppletState onCreate")
    }

    open fun onDestroy() {
        FinAppTrace.d("AbsFinAppletState", "AbsFinAppletState onDestroy")
    }

    private object GsonInited : Function0<Gson> {
        override fun invoke(): Gson {
            return GsonBuilder().create()
        }
    }

    override fun onContainerStop() {
        FinAppTrace.d("AbsFinAppletState", "AbsFinAppletState onContainerStop")
    }

    override fun onContainerResume() {
        FinAppTrace.d("AbsFinAppletState", "AbsFinAppletState onContainerResume")
    }

    /**
     * Container teardown routes into onDestroy, so a subclass that overrides onDestroy gets its
     * cleanup here; an override of onContainerDestroy must call super to keep that.
     */
    override fun onContainerDestroy() {
        FinAppTrace.d("AbsFinAppletState", "AbsFinAppletState onContainerDestroy")
        onDestroy()
    }

    override fun onContainerCreate() {
        FinAppTrace.d("AbsFinAppletState", "AbsFinAppletState onContainerCreate")
    }

    override fun onContainerPause() {
        FinAppTrace.d("AbsFinAppletState", "AbsFinAppletState onContainerPause")
    }

    override fun onContainerStart() {
        FinAppTrace.d("AbsFinAppletState", "AbsFinAppletState onContainerStart")
    }

    /**
     * Final so the name always reflects the concrete class; FinAppletStateManager logs it on each
     * transition.
     */
    final override fun getName(): String {
        return this.javaClass.simpleName
    }

}
