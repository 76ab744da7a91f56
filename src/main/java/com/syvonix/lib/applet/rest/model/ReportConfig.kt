package com.syvonix.lib.applet.rest.model

/**
 * The private-report settings the server hands out: whether to report, how many events to collect
 * before sending, the send interval in seconds, the size limit of one message in KB, and which
 * event types to report.
 */
data class ReportConfig(
    val reportable: Boolean? = null,
    val reportCountThreshold: Int? = null,
    val reportInterval: Int? = null,
    val reportMsgSizeThreshold: Int? = null,
    val reportMsgTypes: List<String?>? = null
)
