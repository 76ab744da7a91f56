package com.syvonix.lib.applet.modules.report.model

import com.google.gson.Gson
import com.syvonix.lib.applet.db.entity.ReportEvent

/**
 * A report event of one applet: where and when it happened, and a payload of its own kind. The
 * [eventType] names the kind as the report config's reportMsgTypes list it.
 */
abstract class Event<P>(
    val eventType: String,
    val createTime: Long,
    val appletId: String,
    val appletVersion: String,
    val appletType: Int,
    val isDebug: Boolean,
    val frameworkVersion: String,
    val organId: String,
    val apiUrl: String,
    val payload: P
) {

    override fun toString(): String {
        return "${javaClass.simpleName}(createTime=$createTime, appletId='$appletId', " +
            "appletVersion='$appletVersion', apiUrl='$apiUrl', payload=$payload)"
    }
}

private val gson = Gson()

/** The stored form of the event, with the payload as JSON and a new id. */
fun <P> Event<P>.toReportEvent(): ReportEvent {
    return ReportEvent(
        eventType,
        createTime,
        appletId,
        appletVersion,
        appletType,
        isDebug,
        frameworkVersion,
        organId,
        apiUrl,
        gson.toJson(payload)
    )
}

/** The applet was closed after running from [startTime] for [duration] ms, on page [path]. */
data class AppletCloseEventPayload(val startTime: Long, val duration: Long, val path: String)

class AppletCloseEvent(
    createTime: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: AppletCloseEventPayload
) : Event<AppletCloseEventPayload>(
    "applet_close", createTime, appletId, appletVersion, appletType, isDebug, frameworkVersion,
    organId, apiUrl, payload
)

/** The applet started ([startType] cold or hot) on page [path], taking [cost] ms. */
data class AppletStartEventPayload(val desc: String, val cost: Long, val startType: String, val path: String)

class AppletStartEvent(
    createTime: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: AppletStartEventPayload
) : Event<AppletStartEventPayload>(
    "applet_start", createTime, appletId, appletVersion, appletType, isDebug, frameworkVersion,
    organId, apiUrl, payload
)

/** The applet failed to start, for the reason [desc]. */
data class AppletStartFailEventPayload(val desc: String)

class AppletStartFailEvent(
    createTime: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: AppletStartFailEventPayload
) : Event<AppletStartFailEventPayload>(
    "applet_start_fail", createTime, appletId, appletVersion, appletType, isDebug,
    frameworkVersion, organId, apiUrl, payload
)

data class PageShowEventPayload(val pageId: String, val pagePath: String)

class PageShowEvent(
    createTime: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: PageShowEventPayload
) : Event<PageShowEventPayload>(
    "page_show", createTime, appletId, appletVersion, appletType, isDebug, frameworkVersion,
    organId, apiUrl, payload
)

data class PageHideEventPayload(val pageId: String, val pagePath: String)

class PageHideEvent(
    createTime: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: PageHideEventPayload
) : Event<PageHideEventPayload>(
    "page_hide", createTime, appletId, appletVersion, appletType, isDebug, frameworkVersion,
    organId, apiUrl, payload
)

/** A request of the applet to [url] failed, for the reason [desc]. */
data class AccessExceptionEventPayload(val url: String, val desc: String)

class AccessExceptionEvent(
    createTime: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: AccessExceptionEventPayload
) : Event<AccessExceptionEventPayload>(
    "access_exception", createTime, appletId, appletVersion, appletType, isDebug,
    frameworkVersion, organId, apiUrl, payload
)
