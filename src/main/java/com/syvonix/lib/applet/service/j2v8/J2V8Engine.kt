package com.syvonix.lib.applet.service.j2v8

import android.webkit.ValueCallback
import app.jsengine.AbsJSEngine
import app.jsengine.AppService
import com.eclipsesource.v8.JavaCallback
import com.eclipsesource.v8.JavaVoidCallback
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * Base of the service engines on V8. The runtime is made on first use, on the thread that runs
 * the scripts, and this engine is added to it as [IBridge.NAME]. Subclasses decide how scripts
 * reach that thread.
 */
abstract class J2V8Engine(appService: AppService) : AbsJSEngine(appService) {

    protected val activity: FinAppHomeActivity
        get() = homeActivity

    private val v8: V8 by lazy { V8.createV8Runtime().also { registerBridge(it) } }

    fun getV8Runtime(): V8 = v8

    /** Sets up the script thread; called by [start]. */
    open fun initEngine() {
    }

    abstract fun setLaunchParams(params: FinAppInfo.StartParams?)

    abstract fun executeScriptAsync(js: String, flag: Boolean)

    abstract fun evaluateScript(script: String?, callback: ValueCallback<String>?)

    override fun start() = initEngine()

    /** Runs the scripts service.html names, then the packages of an applet split into them. */
    override fun preLoad() {
        val dir = appConfig.getMiniAppSourcePath(activity)
        val html = File(dir, "service.html").readText()
        Regex("<script[^>]*src=\"([^\"]+)\"").findAll(html).forEach {
            executeScriptAsync(File(dir, it.groupValues[1]).readText(), false)
        }
        if (appDataSource.getAppletLoader().isAppReady()) injectPageFrameAndPackageJs()
    }

    override fun setStartParams2(startParams: FinAppInfo.StartParams?) = setLaunchParams(startParams)

    override fun getAppId2(): String = finAppInfo.appId

    override fun injectPackages(packages: List<Package>) =
        executeScriptAsync(loadPackageJs(packages), false)

    override fun loadPackages(packages: List<Package>, callback: ValueCallback<String>) =
        evaluateScript(loadPackageJs(packages), callback)

    override fun evaluateJs(js: String, flag: Boolean) {
        super.evaluateJs(js, flag)
        executeScriptAsync(js, flag)
    }

    override fun evaluateJsWithCallback(js: String?, callback: ValueCallback<String>?) {
        super.evaluateJsWithCallback(js, callback)
        evaluateScript(js, callback)
    }

    /** The runtime lives on the script thread, which the subclass ends. */
    override fun onDestroy() {
    }

    private fun registerBridge(runtime: V8) {
        val bridge = V8Object(runtime)
        bridge.registerJavaMethod(JavaCallback { _, a ->
            if (a.length() > 2) { invoke(a.str(0), a.str(1), a.str(2)); null } else invoke(a.str(0), a.str(1))
        }, "invoke")
        bridge.registerJavaMethod(JavaVoidCallback { _, a -> publish(a.str(0), a.str(1), a.str(2)) }, "publish")
        bridge.registerJavaMethod(JavaVoidCallback { _, a -> callback(a.str(0), a.str(1)) }, "callback")
        bridge.registerJavaMethod(JavaVoidCallback { _, a -> webInvoke(a.str(0), a.str(1), a.str(2)) }, "webInvoke")
        bridge.registerJavaMethod(JavaVoidCallback { _, a -> webPublish(a.str(0), a.str(1), a.str(2)) }, "webPublish")
        bridge.registerJavaMethod(JavaVoidCallback { _, a -> webCallback(a.str(0), a.str(1)) }, "webCallback")
        runtime.add(IBridge.NAME, bridge)
        bridge.release()
    }

    /** Argument [i] as text; null when it is missing or not a string, number or boolean. */
    private fun V8Array.str(i: Int): String? = when (getType(i)) {
        V8Value.STRING, V8Value.INTEGER, V8Value.DOUBLE, V8Value.BOOLEAN -> get(i).toString()
        else -> null
    }
}
