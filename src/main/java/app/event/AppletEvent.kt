package app.event

/**
 * One step of an applet's launch ("start", "get_applet_info_done", …) and when it happened.
 */
class AppletEvent(val appId: String, val name: String, val time: Long)
