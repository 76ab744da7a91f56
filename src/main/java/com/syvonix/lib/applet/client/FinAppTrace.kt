package com.syvonix.lib.applet.client

import android.util.Log

/**
 * The SDK's trace log, written to the Android log.
 */
object FinAppTrace {

    private const val TAG = "FinAppTrace"

    @JvmStatic
    fun d(msg: String?) {
        d(TAG, msg)
    }

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        Log.d(tag ?: TAG, msg ?: "null")
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) {
        Log.w(tag ?: TAG, msg ?: "null")
    }

    @JvmStatic
    fun e(msg: String?) {
        e(TAG, msg)
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        Log.e(tag ?: TAG, msg ?: "null")
    }
}
