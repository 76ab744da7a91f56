package com.syvonix.lib.applet.modules.common

import app.report.AppletEventReporter
import app.report.EventRecorder
import app.report.ReportEventDao
import app.util.isFinAppProcess
import com.syvonix.lib.applet.client.FinAppClient

private val hostRecorder by lazy { EventRecorder() }

private val appletForwarder by lazy { AppletEventReporter() }

/**
 * The recorder of APM and report events. In the host's process (single-process slots included)
 * it is the [EventRecorder], with which report uploaders such as PrivateReporter register through
 * saveEvent and read back what it stored; in an applet's process (:FinApp<n>) it is the
 * [AppletEventReporter], which forwards each event to the host's over the AIDL bridge.
 */
@get:JvmName("eventRecorder")
val eventRecorder: ReportEventDao
    get() = if (FinAppClient.application?.let { isFinAppProcess(it) } == true) appletForwarder else hostRecorder

/**
 * [eventRecorder] for callers that read it through its getter.
 */
fun getEventRecorder(): ReportEventDao = eventRecorder
