/*
 * Declares storage for report events: a typed insert method for each kind of event, a generic row
 * save, a bulk insert and a query, where the bulk insert and the query are both scoped by
 * apiServer.
 */
package app.report

import com.syvonix.lib.applet.db.entity.ReportEvent

interface ReportEventDao {
    /**
     * Accepts any row type marked with the empty ReportEventEntity interface.
     */
    fun <T : ReportEventEntity> saveEvent(row: T)
    /**
     * The apiServer is passed apart from the rows, so every row in one call is stored under the
     * same store server.
     */
    fun insertEvents(apiServer: String, events: List<ReportEvent>)
    /**
     * All eight insert…Event methods start with the same seven applet fields, appletId through
     * apiUrl, and then take fields of their own, each of which includes createTime.
     */
    fun insertTimedEvent(appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean, frameworkVersion: String, organId: String, apiUrl: String, createTime: Long, duration: Long, startTime: Long, path: String)
    fun insertSessionEvent(appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean, frameworkVersion: String, organId: String, apiUrl: String, eventType: String, eventName: String, createTime: Long, payload: String)
    fun insertPageEvent(appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean, frameworkVersion: String, organId: String, apiUrl: String, cost: Long, desc: String, createTime: Long, startType: String, path: String)
    fun insertAppEvent(appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean, frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, createTime: Long)
    fun insertNetworkEvent(appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean, frameworkVersion: String, organId: String, apiUrl: String, url: String, desc: String, createTime: Long)
    fun insertErrorEvent(appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean, frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, createTime: Long)
    fun insertLaunchEvent(appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean, frameworkVersion: String, organId: String, apiUrl: String, desc: String, createTime: Long)
    fun insertExitEvent(appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean, frameworkVersion: String, organId: String, apiUrl: String, desc: String, createTime: Long)
    /**
     * Reads the events for one apiServer with a row limit; the result is nullable, so callers must
     * handle null as well as an empty list.
     */
    fun queryEvents(apiServer: String, limit: Int): List<ReportEvent>?

    interface ReportEventEntity
}
