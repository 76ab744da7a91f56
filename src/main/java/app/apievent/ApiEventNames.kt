/*
 * Defines the event names EventQueueManager queues as routed: six page-navigation names, plus an
 * empty extra list.
 */
package app.apievent

private val finAppletApiRouteEvents: Array<String> by lazy {
    arrayOf("appLaunch", "reLaunch", "navigateTo", "navigateBack", "redirectTo", "switchTab")
}
private val otherEvents: Array<String> by lazy {
    arrayOf()
}
internal val finAppletApiEventTypes: Array<String> by lazy { finAppletApiRouteEvents + otherEvents }
