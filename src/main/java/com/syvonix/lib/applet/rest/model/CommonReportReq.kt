package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.CommonReportRecord

/** Body of runtime/data-report/apm/common: the host app, device and environment record. */
data class CommonReportReq(
    val data: CommonReportRecord
) : BaseReq()
