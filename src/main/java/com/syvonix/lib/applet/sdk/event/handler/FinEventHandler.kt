package com.syvonix.lib.applet.sdk.event.handler

/**
 * Receives the outcome of an event: data is its result, or a String error message.
 */
interface FinEventHandler {

    fun invoke(event: String, callbackId: String?, data: Any?)
}
