package com.syvonix.lib.applet.modules.common

import app.report.EventRecorder

/**
 * The recorder of APM and report events. Report uploaders such as PrivateReporter register
 * with it through saveEvent and read back what it stored.
 */
@get:JvmName("eventRecorder")
val eventRecorder: EventRecorder by lazy { EventRecorder() }

/**
 * [eventRecorder] for callers that read it through its getter.
 */
fun getEventRecorder(): EventRecorder = eventRecorder
