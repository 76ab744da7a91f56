package com.syvonix.lib.applet.modules.report.model

import com.google.gson.annotations.SerializedName

/** The host app, device and APM environment sent by the common report. */
data class CommonReportRecord(
    val app_info: CommonAppInfo,
    val device_info: CommonDeviceInfo,
    val env_info: EnvInfo
)

data class CommonAppInfo(
    @SerializedName("app_id") val appId: String,
    @SerializedName("sdk_version") val sdkVersion: String
)

data class CommonDeviceInfo(
    @SerializedName("device_id") val id: String,
    val model: String,
    val os: String,
    @SerializedName("os_version") val osVer: String
)

/** The scheme and host of the common APM server. */
data class EnvInfo(
    val domain: String
)
