package com.syvonix.lib.applet.api

import app.bridge.PerformanceCallback
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * This callback as the AIDL callback the main process answers: its JSON result goes to onSuccess,
 * an error to onFail and a cancel to onCancel.
 */
fun ICallback.callbackDelegate(): PerformanceCallback = object : PerformanceCallback.ApiCallback() {
    override fun onSuccess(result: String?) = this@callbackDelegate.onSuccess(result?.let { JSONObject(it) })

    override fun onError(code: Int, message: String?) = onFail()

    override fun onCancel() = this@callbackDelegate.onCancel()
}
