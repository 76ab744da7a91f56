package app.report

import com.syvonix.lib.applet.db.entity.ReportEvent

/**
 * Persists report events for an applet; every insert method takes the appId as its own argument
 * rather than reading it from the row.
 */
internal interface ReportEventDao {
    /**
     * The bound on ReportEventEntity limits this method to row types that implement the marker
     * interface below.
     */
    fun <T : ReportEventEntity> saveEvent(row: T)
    /**
     * The appId is passed apart from the rows, so every row in one call is stored under the same
     * applet.
     */
    fun insertEvents(appId: String, rows: List<ReportEvent>)
    fun insertTimedEvent(appId: String, appType: String, method: Int, debug: Boolean, jsonType: String, type: String, eventName: String, eventStartTime: Long, eventEndTime: Long, elapsedTime: Long, data: String?)
    fun insertSessionEvent(appId: String, appType: String, method: Int, debug: Boolean, jsonType: String, subType: String, evSeq: String, foreground: String, scene: String, eventTime: Long, data: String?)
    fun insertPageEvent(appId: String, appType: String, method: Int, debug: Boolean, jsonType: String, pagePath: String, focusedPath: String, evSeq: Long, fromPagePath: String, eventTime: Long, data: String?, fpScene: String)
    fun insertAppEvent(appId: String, appType: String, method: Int, debug: Boolean, jsonType: String, type: String, category: String, level: String, description: String?, eventTime: Long)
    fun insertNetworkEvent(appId: String, appType: String, method: Int, debug: Boolean, jsonType: String, type: String, url: String, requestMethod: String, statusCode: String, responseTime: Long)
    fun insertErrorEvent(appId: String, appType: String, method: Int, debug: Boolean, jsonType: String, type: String, error: String, category: String, params: String, time: Long)
    fun insertLaunchEvent(appId: String, appType: String, method: Int, debug: Boolean, jsonType: String, type: String, launchPage: String, isColdStart: String, startTime: Long)
    fun insertExitEvent(appId: String, appType: String, method: Int, debug: Boolean, jsonType: String, type: String, exitPage: String, isFromBackground: String, exitTime: Long)
    fun queryEvents(min: String, max: Int): List<ReportEvent>

    /**
     * Marker with no members; a row type must implement it before it can be passed to saveEvent.
     */
    interface ReportEventEntity
}
