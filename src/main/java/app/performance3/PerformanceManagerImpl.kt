/*
 * Keeps an in-memory record of performance entries for one applet activity, and sends each new
 * entry to three places: listeners filtered by entry type, the AIDL server API
 * "onPerformanceEvent", and PerformanceReporter. traceEventStart only parks an entry in
 * pendingStarts. traceEventEnd pairs the end with a parked start, fills in its duration and start
 * time from that start, and then records it through addPerformance like any direct entry. Both
 * getPerformanceList variants hand back the live list itself.
 */
package app.performance3

import android.os.RemoteException
import app.monitor.PerformanceReporter
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.xlog.FLog

class PerformanceManagerImpl(val activity: FinAppHomeActivity) : IAppletPerformanceManager {

    companion object {
        const val TAG = "PerformanceManagerImpl"
    }

    /**
     * Holds every recorded entry in arrival order, and both getters return this same list, so
     * callers see later additions.
     */
    private val performances: MutableList<Performance> = mutableListOf()
    /**
     * Holds starts that are waiting for an end; a start stays here until an end with the same
     * entry type and name consumes it.
     */
    private val pendingStarts: MutableList<Performance> = mutableListOf()
    /**
     * Pairs each listener with the entry types it asked for; a listener added twice is notified
     * once per pair.
     */
    private val listeners =
        mutableListOf<Pair<List<String>, IAppletPerformanceManager.PerformanceListener>>()

    override fun addPerformance(performance: Performance) {
        FLog.d(
            TAG,
            "addPerformance: ${performance.entryType} ${performance.name} ${performance.duration}"
        )
        performances.add(performance)
        notifyPerformance(performance)
    }

    /**
     * Each matching listener receives a one-element list. A RemoteException from the remote call
     * is caught and printed, so PerformanceReporter still runs.
     */
    private fun notifyPerformance(performance: Performance) {
        listeners.forEach {
            if (it.first.contains(performance.entryType)) {
                it.second.onPerformanceEvents(listOf(performance))
            }
        }
        activity.invokeAidlServerApi("onPerformanceEvent") {
            try {
                it.reportPerformance(
                    activity.appContext.appId,
                    gSon.toJson(performance)
                )
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            null
        }
        PerformanceReporter.report(activity.appContext.finAppInfo, performance)

    }

    override fun addPerformanceListener(
        entryTypes: MutableList<String>,
        performanceListener: IAppletPerformanceManager.PerformanceListener
    ) {
        listeners.add(entryTypes to performanceListener)
    }

    override fun getPerformanceList(): MutableList<Performance> {
        return performances
    }

    override fun removePerformanceListener(performanceListener: IAppletPerformanceManager.PerformanceListener) {
        // Drops every pair for this listener, whatever entry types it was registered with.
        listeners.removeAll { it.second == performanceListener }
    }

    override fun traceEventEnd(performance: Performance) {
        // Pending start with the same entry type and name, and the same tag when one is given
        val firstOrNull = pendingStarts.firstOrNull {
            it.entryType == performance.entryType && it.name == performance.name &&
                    (performance.tag == null || it.tag == performance.tag)
        }
        // With no matching start, the end is recorded with the duration and start time it arrived
        // with.
        if (firstOrNull != null) {
            // The end's startTime holds its own timestamp at this point. For example, a start at
            // 1000 and an end at 1350 give a duration of 350, and startTime then becomes 1000. A
            // null timestamp counts as 0.
            performance.duration = (performance.startTime ?: 0L) - (firstOrNull.startTime ?: 0L)
            performance.startTime = firstOrNull.startTime
            // Only navigation "route" entries copy the referrer page id and path from their start.
            if (performance.entryType == "navigation" &&
                performance.name == "route"
            ) {
                performance.referrerPageId = firstOrNull.referrerPageId
                performance.referrerPath = firstOrNull.referrerPath
            }
            pendingStarts.remove(firstOrNull)
        }
        FLog.d(
            TAG,
            "trace event end: ${performance.entryType} ${performance.name} ${performance.duration}"
        )
        addPerformance(performance)
    }

    override fun traceEventStart(performance: Performance) {
        FLog.d(
            TAG,
            "trace event start: ${performance.entryType} ${performance.name} ${performance.startTime}"
        )
        pendingStarts.add(performance)
    }

    override fun getPerformanceList(callback: FinCallback<MutableList<Performance>>) {
        callback.onSuccess(performances)
    }
}
