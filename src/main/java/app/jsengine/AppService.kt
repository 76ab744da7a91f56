/*
 * Hosts a single JsEngine that is picked while the view is constructed and started in init. The
 * public methods forward to it. The choice depends on the package cache's J2V8 flag, whether the
 * V8 classes load by reflection, debug mode, and the SDK level. AbsJSEngine sets serviceReady when
 * the script reports readiness. Detaching from the window removes the child views and destroys the
 * engine.
 */
package app.jsengine

import android.annotation.SuppressLint
import android.os.Build
import android.webkit.ValueCallback
import android.widget.LinearLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.AppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.j2v8.J2V8AsyncEngine
import com.syvonix.lib.applet.service.j2v8.J2V8DebugEngine

@SuppressLint("ViewConstructor")
class AppService(
    val activity: FinAppHomeActivity,
    val mEventListener: OnEventListener,
    val mApisManager: ApisManager
)
    : LinearLayout(activity) {

    var serviceReady = false

    fun isServiceReady() = serviceReady
    private val appDataSource: AppDataSource
        get() = activity.finAppletContainer.appDataSource
    // J2V8 可用时使用 J2V8 引擎（调试模式下可用调试器时使用调试引擎），否则使用 WebView 引擎
    private var engine: JsEngine = if (appDataSource.packageCache.isJ2V8Enabled() && isV8Available()) {
        if (appDataSource.finAppConfig.isDebugMode && isV8DebuggerAvailable()) {
            J2V8DebugEngine(this)
        } else {
            J2V8AsyncEngine(this)
        }
    } else {
        WebViewJSEngine(this)
    }

    /**
     * Class.forName either returns the class or throws. Any Throwable, including a linkage error,
     * maps to null, so this is true only when the class actually loads.
     */
    private fun isV8Available(): Boolean = try {
        Class.forName("com.eclipsesource.v8.V8")
    } catch (t: Throwable) {
        null
    } != null

    /**
     * Below API 23 the debugger class is never looked up.
     */
    private fun isV8DebuggerAvailable(): Boolean = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        false
    } else try {
        Class.forName("com.alexii.j2v8debugger.V8Debugger")
    } catch (t: Throwable) {
        null
    } != null

    /**
     * Kotlin runs initialisers in textual order, so this block must stay below the engine
     * declaration.
     */
    init {
        engine.start()
    }

    fun setStartParams(params: FinAppInfo.StartParams?) {
        engine.setStartParams2(params)
    }

    fun evaluateJs(jsCode: String?, resultCallback: ValueCallback<String>?) {
        engine.evaluateJsWithCallback(jsCode, resultCallback)
    }

    fun subscribeHandler2(event: String?, params: String?) {
        subscribeHandlerInternal(event, params, 0)
    }

    fun subscribeHandlerInternal(event: String?, params: String?, webviewId: Int?) {
        FinAppTrace.d("AppService", "service subscribeHandler('$event',$params,$webviewId)")
        // The event is quoted as a JS string and params are inlined raw. Event "onShow" with
        // params {} and id 0 gives subscribeHandler('onShow',{},0).
        val js = "javascript:ServiceJSBridge.subscribeHandler('$event',$params,$webviewId)"
        // Uses the default flag of true, so the script is logged.
        evaluateJsWithFlag(js)
    }

    fun subscribeHandlerWithCallback(
        event: String?,
        params: String?,
        webviewId: Int?,
        callback: ValueCallback<String>?
    ) {
        FinAppTrace.d("AppService", "service subscribeHandler('$event',$params,$webviewId)")
        val js = "javascript:ServiceJSBridge.subscribeHandler('$event',$params,$webviewId)"
        evaluateJs(js, callback)
    }

    fun evaluateJsWithFlag(jsCode: String, flag: Boolean = true) {
        engine.evaluateJs(jsCode, flag)
    }

    fun loadPackages(packages: List<Package>, callback: ValueCallback<String>) {
        engine.loadPackages(packages, callback)
    }

    fun clearEngine() {
        engine.release()
    }

    fun preLoadService() {
        FinAppTrace.d("AppService", "preLoadService")
        engine.preLoad()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeAllViews()
        // Destroys the engine on detach, separately from clearEngine, which calls release.
        engine.onDestroy()
    }

    fun setWebViewBackgroundColor(color: Int) {
        engine.setBackgroundColor(color)
    }
}
