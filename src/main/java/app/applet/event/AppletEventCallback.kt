package app.applet.event

/**
 * Hears the steps of an applet's launch ("get_applet_info_start", "download_framework_done", …),
 * which the container records as applet events. immediate asks for the event to be reported at
 * once rather than batched; extras carries values such as "packageSize".
 */
interface AppletEventCallback {

    fun onAppletEvent(name: String, immediate: Boolean, extras: Map<String, Any?>? = null)
}
