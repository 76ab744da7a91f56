package com.syvonix.lib.applet.modules.report.model

import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * The private-report settings as kept on the device, in client units: the interval in ms, the
 * message size in bytes. [cacheTime] is when they were fetched (ms), -1 for the built-in defaults.
 */
data class ReportConfigCache(
    val reportable: Boolean,
    val reportCountThreshold: Int,
    val reportInterval: Int,
    val reportMsgSizeThreshold: Int,
    val reportMsgTypes: List<String>,
    val cacheTime: Long
) {

    fun toJson(): String = gson.toJson(this)

    companion object {

        private val gson = Gson()

        /** Null for a null or blank text and for text that does not parse. */
        @JvmStatic
        fun fromJson(json: String?): ReportConfigCache? {
            if (json.isNullOrBlank()) {
                return null
            }
            return try {
                gson.fromJson(json, ReportConfigCache::class.java)
            } catch (e: JsonParseException) {
                null
            }
        }
    }
}
