/*
 * Thin wrapper over an OkHttp call that exposes cancelling it and reading its canceled and
 * executed state.
 */
package com.syvonix.lib.applet.net

import okhttp3.Call

class FinHttpCall(private val call: Call) {

    fun cancel() {
        call.cancel()
    }

    fun isCanceled(): Boolean {
        return call.isCanceled
    }

    fun isExecuted(): Boolean {
        return call.isExecuted
    }
}
