/*
 * Collects timed applet launch events per appId and logs how long each phase took through
 * FinAppTrace. recordEvent and recordSubPackageEvent append events to that appId's list. On a
 * phase's closing event, logEventCost searches the list newest-first for the matching opening
 * event and logs the difference of their times. A "start" event clears the list, so measurements
 * only span events since that applet's latest start.
 */
package app.performance2

import app.display.CollectionUtils
import app.event.AppletEvent
import com.syvonix.lib.applet.client.FinAppTrace
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class AppletPerformanceTracker {

    /**
     * Keyed by appId; each list holds events in arrival order, which the newest-first search in
     * logEventCost relies on.
     */
    private val appletEvents: HashMap<String, MutableList<AppletEvent>> by lazy {
        HashMap<String, MutableList<AppletEvent>>()
    }

    private val format: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault())
    }

    /**
     * Logs time minus the opening event's time under the given title; for example, a start at 1000
     * and a success at 4500 logs "all cost time : 3500".
     */
    private fun logEventCost(
        appId: String,
        events: MutableList<AppletEvent>,
        startEvent: String?,
        time: Long,
        title: String
    ) {
        // Without a start event the cost is measured from the last recorded event
        if (startEvent.isNullOrBlank()) {
            FinAppTrace.d(
                "AppletPerformance",
                "$appId $title cost time : ${time - (events.lastOrNull()?.time ?: 0L)}"
            )
            return
        }
        try {
            // Only the newest matching event is used, since the list is walked in reverse and this
            // flag blocks later matches; if none matches, nothing is logged.
            var logged = false
            CollectionUtils.forEach(
                events.asReversed(),
                action = { event: AppletEvent ->
                    if (!logged && startEvent == event.name) {
                        logged = true
                        FinAppTrace.d("AppletPerformance", "$appId $title cost time : ${time - event.time}")
                    }
                },
                onError = { }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Costs are logged before the event is appended, so a closing event never matches itself and
     * the search sees only earlier events.
     */
    fun recordEvent(appletEvent: AppletEvent) {
        val appId = appletEvent.appId
        val events = appletEvents.getOrPut(appId) { ArrayList() }
        val time = appletEvent.time
        when (appletEvent.name) {
            "success" -> {
                // Success logs two spans: one from service start, and one over the whole launch
                // under the title "all".
                logEventCost(appId, events, "on_service_start", time, "success")
                logEventCost(appId, events, "start", time, "all")
                events.add(appletEvent)
            }
            "failure" -> {
                // Failure has no fixed opening event, so its span runs from whichever event was
                // recorded last.
                logEventCost(appId, events, null, time, "failure")
                logEventCost(appId, events, "start", time, "all")
                events.add(appletEvent)
            }
            "get_applet_info_done" -> {
                logEventCost(appId, events, "get_applet_info_start", time, "get_applet_info")
                events.add(appletEvent)
            }
            "get_framework_info_done" -> {
                logEventCost(appId, events, "get_framework_info_start", time, "get_framework_info")
                events.add(appletEvent)
            }
            "unzip_framework_done" -> {
                logEventCost(appId, events, "unzip_framework_start", time, "unzip_framework")
                events.add(appletEvent)
            }
            "download_framework_done" -> {
                logEventCost(appId, events, "download_framework_start", time, "download_framework")
                events.add(appletEvent)
            }
            "launch_applet_start" -> {
                logEventCost(appId, events, "start", time, "start")
                events.add(appletEvent)
            }
            "download_applet_done" -> {
                logEventCost(appId, events, "download_applet_start", time, "download_applet")
                events.add(appletEvent)
            }
            "unzip_applet_done" -> {
                logEventCost(appId, events, "unzip_applet_start", time, "unzip_applet")
                events.add(appletEvent)
            }
            "on_service_start" -> {
                logEventCost(appId, events, "load_service_start", time, "service_start")
                events.add(appletEvent)
            }
            "start" -> {
                // Clearing first drops a previous launch's events, so a relaunch cannot match
                // stale opening events.
                events.clear()
                events.add(appletEvent)
                FinAppTrace.d("AppletPerformance", "Start applet $appId ${format.format(System.currentTimeMillis())}")
            }
            "launch_applet_done" -> {
                logEventCost(appId, events, "launch_applet_start", time, "launch")
                events.add(appletEvent)
            }
            else -> {
                events.add(appletEvent)
            }
        }
    }

    /**
     * Event names get the package name appended, so download_sub_package_start with packName core
     * is stored as download_sub_package_start_core, and spans of several packages can interleave
     * without mixing. Names outside the four handled ones are dropped, not stored.
     */
    fun recordSubPackageEvent(appletEvent: AppletEvent, packName: String) {
        val appId = appletEvent.appId
        val events = appletEvents.getOrPut(appId) { ArrayList() }
        val event0 = appletEvent.name
        val event1 = "${event0}_${packName}"
        val time = appletEvent.time
        when (event0) {
            "download_sub_package_start", "unzip_sub_package_start" -> {
                events.add(AppletEvent(appId, event1, time))
            }
            "download_sub_package_done" -> {
                logEventCost(appId, events, "download_sub_package_start_$packName", time, "download_package_$packName")
                events.add(AppletEvent(appId, event1, time))
            }
            "unzip_sub_package_done" -> {
                logEventCost(appId, events, "unzip_sub_package_start_$packName", time, "unzip_package_$packName")
                events.add(AppletEvent(appId, event1, time))
            }
        }
    }
}
