package com.syvonix.lib.applet.interfaces

import android.webkit.ValueCallback
import com.syvonix.lib.applet.rest.model.Package

/**
 * What the service engine, the pages and the launch states report to the applet's controller:
 * the service layer's start and readiness, events to hand to the pages or to the service, and
 * package loading.
 */
interface OnEventListener {

    fun onServiceStart()

    fun onServiceReady()

    fun onLaunchCalled()

    fun onApplyUpdate()

    fun notifyPageSubscribeHandler(event: String?, params: String?, viewIds: IntArray?)

    fun notifyWebSubscribeHandler(event: String?, params: String?, viewIds: IntArray?)

    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int)

    fun notifyServiceLoadPackageJs(packages: List<Package>, valueCallback: ValueCallback<String>)

    fun onGetPackageFailed(path: String, pack: Package?, code: Int, message: String?)
}
