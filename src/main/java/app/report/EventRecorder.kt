/*
 * Turns applet lifecycle, page and access-error notifications into typed report events and routes
 * each one to a registered EventCallback, writing it to a per-API-server report store when needed.
 * Callbacks register through saveEvent. recordEvent offers each event to the first callback that
 * accepts it and asks that callback to dispatch it. If dispatch reports true, the callback is
 * asked to handle the event, and the event is persisted only when handle reports false. After each
 * write every registered callback hears of it through onRecorded, and queryEvents and insertEvents
 * read and bulk-write the same stores.
 */
package app.report

import app.store3.StoreProvider
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEventPayload
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PageHideEvent
import com.syvonix.lib.applet.modules.report.model.PageHideEventPayload
import com.syvonix.lib.applet.modules.report.model.PageShowEvent
import com.syvonix.lib.applet.modules.report.model.PageShowEventPayload
import com.syvonix.lib.applet.modules.report.model.toReportEvent

class EventRecorder : ReportEventDao {

    /**
     * Callbacks stay registered for this object's life; because this is a set, registering the
     * same callback twice keeps one entry.
     */
    private val callbacks by lazy { mutableSetOf<EventCallback>() }

    /**
     * Entities that are not an EventCallback are ignored without notice.
     */
    override fun <T : ReportEventDao.ReportEventEntity> saveEvent(callback: T) {
        if (callback is EventCallback) {
            callbacks.add(callback)
        }
    }

    /**
     * FinAppClient.application must be set before any store access, or the !! throws
     * NullPointerException.
     */
    private fun getDatabase(): StoreProvider = StoreProvider.getOrCreate(FinAppClient.application!!)

    override fun queryEvents(apiServer: String, limit: Int): List<ReportEvent>? {
        // Returns the first limit events in the order getAll gives them, or null when getAll
        // returns null; a negative limit makes take throw.
        return getDatabase().getReportStore(apiServer).getAll()?.take(limit)
    }

    override fun insertEvents(apiServer: String, events: List<ReportEvent>) {
        getDatabase().getReportStore(apiServer).saveAll(events)
    }

    /**
     * Recorded as an applet close event carrying start time, duration and path.
     */
    override fun insertTimedEvent(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        createTime: Long,
        duration: Long,
        startTime: Long,
        path: String
    ) {
        recordEvent(
            AppletCloseEvent(
                createTime,
                appletId,
                appletVersion,
                appletType,
                isDebug,
                frameworkVersion,
                organId,
                apiUrl,
                AppletCloseEventPayload(startTime, duration, path)
            )
        )
    }

    /**
     * Session events are accepted and dropped.
     */
    override fun insertSessionEvent(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        createTime: Long,
        payload: String
    ) = Unit

    /**
     * Recorded as an applet start event with the description, cost, start type and path.
     */
    override fun insertPageEvent(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        cost: Long,
        desc: String,
        createTime: Long,
        startType: String,
        path: String
    ) {
        recordEvent(
            AppletStartEvent(
                createTime,
                appletId,
                appletVersion,
                appletType,
                isDebug,
                frameworkVersion,
                organId,
                apiUrl,
                AppletStartEventPayload(desc, cost, startType, path)
            )
        )
    }

    /**
     * Recorded as a page show event for the page id and path.
     */
    override fun insertAppEvent(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        createTime: Long
    ) {
        recordEvent(
            PageShowEvent(
                createTime,
                appletId,
                appletVersion,
                appletType,
                isDebug,
                frameworkVersion,
                organId,
                apiUrl,
                PageShowEventPayload(pageId, pagePath)
            )
        )
    }

    /**
     * Recorded as an access exception event with the failing URL and description.
     */
    override fun insertNetworkEvent(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        createTime: Long
    ) {
        recordEvent(
            AccessExceptionEvent(
                createTime,
                appletId,
                appletVersion,
                appletType,
                isDebug,
                frameworkVersion,
                organId,
                apiUrl,
                AccessExceptionEventPayload(url, desc)
            )
        )
    }

    /**
     * Recorded as a page hide event for the page id and path.
     */
    override fun insertErrorEvent(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        createTime: Long
    ) {
        recordEvent(
            PageHideEvent(
                createTime,
                appletId,
                appletVersion,
                appletType,
                isDebug,
                frameworkVersion,
                organId,
                apiUrl,
                PageHideEventPayload(pageId, pagePath)
            )
        )
    }

    /**
     * Launch events are accepted and dropped.
     */
    override fun insertLaunchEvent(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        createTime: Long
    ) = Unit

    /**
     * Recorded as an applet start failure event carrying only the description.
     */
    override fun insertExitEvent(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        createTime: Long
    ) {
        recordEvent(
            AppletStartFailEvent(
                createTime,
                appletId,
                appletVersion,
                appletType,
                isDebug,
                frameworkVersion,
                organId,
                apiUrl,
                AppletStartFailEventPayload(desc)
            )
        )
    }

    private fun <Payload> recordEvent(event: Event<Payload>) {
        FinAppTrace.d("EventRecorder", "record $event")
        // With no callbacks the event is neither dispatched nor stored.
        if (callbacks.isEmpty()) {
            FinAppTrace.d("EventRecorder", "record callbacks is empty")
            return
        }

        val reportEvent = event.toReportEvent()
        // Only the first accepting callback in set iteration order is used; if none accepts, the
        // event is dropped.
        val acceptedCallback = callbacks.find { it.accepts(reportEvent) } ?: return

        // Example: dispatch reports true and handle reports false, so the event is written; if
        // dispatch reports false or handle reports true, it is not stored.
        acceptedCallback.dispatch(reportEvent) {
            if (it) {
                acceptedCallback.handle(reportEvent) {
                    if (!it) {
                        persistEvent(reportEvent)
                    }
                }
            }
        }
    }

    private fun persistEvent(event: ReportEvent) {
        FinAppTrace.d("EventRecorder", "recordReportEvent : $event")
        // The store is chosen by the event's own API URL, so events for different servers land in
        // separate stores.
        getDatabase().getReportStore(event.getApiUrl()).append(event)
        // Every registered callback is notified, not only the one that accepted the event.
        callbacks.forEach {
            it.onRecorded(event)
        }
    }

    /**
     * Contract for a consumer: accepts filters events, dispatch and handle report through their
     * callbacks whether to go on, and onRecorded follows each store write.
     */
    interface EventCallback : ReportEventDao.ReportEventEntity {
        fun dispatch(event: ReportEvent, callback: (Boolean) -> Unit)
        fun accepts(event: ReportEvent): Boolean
        fun handle(event: ReportEvent, callback: (Boolean) -> Unit)
        fun onRecorded(event: ReportEvent)
    }
}
