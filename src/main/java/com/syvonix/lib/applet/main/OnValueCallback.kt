package com.syvonix.lib.applet.main

/**
 * Receives one value computed asynchronously, such as the current WebView URL or a subscribe
 * handler's result.
 */
interface OnValueCallback<T> {

    fun onValue(value: T?)
}
