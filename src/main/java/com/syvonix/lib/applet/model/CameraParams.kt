package com.syvonix.lib.applet.model

/**
 * The camera component the page inserts: its id, the page web view it belongs to, whether it scans
 * codes, and its place on the page in dp.
 */
data class CameraParams(
    val cameraId: String? = null,
    val webviewId: Int = 0,
    val isScanCodeMode: Boolean = false,
    val position: Position = Position()
) {

    data class Position(
        val width: Number? = null,
        val height: Number? = null,
        val left: Number? = null,
        val top: Number? = null
    )
}
