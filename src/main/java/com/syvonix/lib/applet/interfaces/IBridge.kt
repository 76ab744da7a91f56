package com.syvonix.lib.applet.interfaces

/**
 * What the service JS calls on the native side: API calls ([invoke]), events for the pages
 * ([publish]) and their web-view counterparts, and the answers sent back ([callback]).
 */
interface IBridge {

    /** A synchronous API call; the answer is returned as JSON text. */
    fun invoke(event: String?, params: String?): String

    /** An asynchronous API call, answered later through [callback] with [callbackId]. */
    fun invoke(event: String?, params: String?, callbackId: String?)

    fun publish(event: String?, params: String?, viewIds: String?)

    fun callback(event: String?, params: String?)

    fun webInvoke(event: String?, params: String?, callbackId: String?)

    fun webPublish(event: String?, params: String?, viewIds: String?)

    fun webCallback(event: String?, params: String?)

    companion object {
        /** The name the service JS reaches the native bridge object under. */
        const val NAME = "ServiceNativeBridge"
    }
}
