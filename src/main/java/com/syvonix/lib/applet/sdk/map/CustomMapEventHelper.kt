package com.syvonix.lib.applet.sdk.map

/**
 * Where the host registers its [CustomMapEventHandler]. Without one, map events go through
 * the SDK's event channel.
 */
object CustomMapEventHelper {

    @Volatile
    private var eventHandler: CustomMapEventHandler? = null

    @JvmStatic
    fun getEventHandler(): CustomMapEventHandler? = eventHandler

    @JvmStatic
    fun setEventHandler(handler: CustomMapEventHandler?) {
        eventHandler = handler
    }
}
