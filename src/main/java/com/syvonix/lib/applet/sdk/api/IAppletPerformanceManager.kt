package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * The performance records of one applet.
 */
interface IAppletPerformanceManager {

    fun addPerformance(performance: Performance)

    fun traceEventStart(performance: Performance)

    fun traceEventEnd(performance: Performance)

    fun getPerformanceList(): List<Performance>

    fun getPerformanceList(callback: FinCallback<MutableList<Performance>>)

    /**
     * The listener hears of each new record whose entryType is in entryTypes.
     */
    fun addPerformanceListener(entryTypes: MutableList<String>, performanceListener: PerformanceListener)

    fun removePerformanceListener(performanceListener: PerformanceListener)

    interface PerformanceListener {

        fun onPerformanceEvents(performances: List<Performance>)
    }
}
