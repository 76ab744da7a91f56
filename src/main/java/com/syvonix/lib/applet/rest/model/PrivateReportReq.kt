package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.db.entity.ReportEvent

/** Body of runtime/data-report/apm/private: a batch of recorded report events of one device. */
data class PrivateReportReq(
    val deviceId: String,
    val events: List<ReportEvent>
) : BaseReq()
