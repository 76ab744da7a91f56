package com.syvonix.lib.applet.sdk.map

import androidx.fragment.app.Fragment

/**
 * The host's map SDK, given the map events of applet pages (their params as JSON). A result with
 * an errMsg fails the event; an insert otherwise hands back the Fragment showing the map.
 */
interface CustomMapEventHandler {

    fun handleInsertMap(params: String): InsertResult

    fun handleUpdateMap(params: String): Result

    fun handleRemoveMap(mapIds: List<String>): Result

    fun handleUpdateMapMarkers(params: String): Result

    open class Result(val errMsg: String? = null)

    class InsertResult(val mapFragment: Fragment?, errMsg: String? = null) : Result(errMsg)
}
