/*
 * Hosts native map fragments inside a page. Each map gets its own FrameLayout child, tagged with
 * its mapId, which holds a fragment added through the activity's fragment manager. dispatchEvent
 * checks the params and then takes one of two routes. Without a custom map handler, it hands the
 * event to EventLogger with eventHandler attached. With one, it parses the JSON, lets the custom
 * handler act first, and then gives eventHandler a typed payload. eventHandler does the view and
 * fragment work and answers through pageCore.invokeCallback. mapIds records the inserted maps, so
 * onDetachedFromWindow can remove their fragments and tell the handler they are gone.
 */
package app.mapview

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.display.dip
import app.event.EventParamsBuilder
import app.events.EventLogger
import app.page.PageCore
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.map.CustomMapEventHandler
import org.json.JSONException
import org.json.JSONObject

// 在 onDetachedFromWindow 中清理地图组件
@SuppressLint("ViewConstructor")
class NativeMapView(private val activity: FragmentActivity, private val pageCore: PageCore) : FrameLayout(activity) {
    companion object {
        private const val INVALID_PARAM = "params is null or empty!"
        private const val INVALID_MAP_ID = "mapId is null or empty!"
    }

    /**
     * Receives either a String error message or a typed payload built by handleMapEvent: a Triple
     * for insert, a Pair for update and remove, and null for marker updates. A String always ends
     * in a fail callback, whatever the event.
     */
    private val eventHandler = object : FinEventHandler {
        override fun invoke(event: String, callbackId: String?, data: Any?) {
            if (data is String) {
                pageCore.invokeCallback(callbackId, apiFailString(event, data))
                return
            }
            // Work is done only while the page core can still be found in the activity's decor
            // view. Each known event answers its callback with success after its work is done.
            if (!pageCore.isPageCoreDetached()) {
                when (event) {
                    "removeNativeMap" -> {
                        removeMapFragment(event, callbackId, data)
                    }
                    "updateNativeMap" -> {
                        updateMapLayout(event, callbackId, data)
                    }
                    "insertNativeMap" -> {
                        insertMapFragment(event, callbackId, data)
                    }
                    "updateNativeMapMarkers" -> {
                        pageCore.invokeCallback(callbackId, apiOkString(event))
                    }
                }
                return
            }

            // Once the page is gone, no callback is sent. A map that the custom handler just
            // created for an insert is reported back as removed through removeMapsFromHandler.
            if (event == "insertNativeMap") {
                data as Triple<*, *, *>
                removeMapsFromHandler(listOf(data.first as String))
            }
        }

        // Treats the page core as detached when a depth-first search from the decor view does not
        // reach it.
        private fun PageCore.isPageCoreDetached(): Boolean {
            val contentView = activity.window.decorView as ViewGroup
            return !ViewContainsChecker(contentView, this)
        }

        private fun insertMapFragment(
            event: String,
            callbackId: String?,
            data: Any?
        ) {
            // Unchecked cast: the payload must be the Triple of mapId, fragment and layout params
            // built for insert.
            data as Triple<String, Fragment, FrameLayout.LayoutParams>
            val mapId = data.first
            val fragment = data.second
            val layoutParams = data.third
            // The list is created on the first insert. The same mapId inserted twice is stored
            // twice.
            if (mapIds == null) {
                mapIds = mutableListOf()
            }
            mapIds!!.add(mapId)
            val frameLayout = FrameLayout(context)
            // 重新生成，直到 id 大于 100
            var id = generateViewId()
            // Each call to generateViewId returns a new value, so the loop ends once the generator
            // has passed 100.
            while (id <= 100) {
                id = generateViewId()
            }
            frameLayout.id = id
            // The tag is the only link from a mapId back to its container. Update and remove find
            // the container by comparing tags.
            frameLayout.tag = mapId
            this@NativeMapView.addView(
                frameLayout,
                layoutParams
            )
            val fm = activity.supportFragmentManager
            val transaction = fm.beginTransaction()
            // The fragment goes into the container by its view id and is also tagged with mapId,
            // which is how removal finds it later with findFragmentByTag. commit only schedules
            // the transaction, so the success callback below goes out before the fragment is
            // attached.
            transaction.add(frameLayout.id, fragment, mapId)
            transaction.commit()

            pageCore.invokeCallback(callbackId, apiOkString(event))
        }

        private fun updateMapLayout(
            event: String,
            callbackId: String?,
            data: Any?
        ) {
            // A null layout params value comes from JSON with no style object. It leaves the
            // container as it is, but success is still reported.
            data as Pair<String, FrameLayout.LayoutParams?>
            val mapId = data.first
            val layoutParams = data.second
            if (layoutParams != null) {
                this@NativeMapView.applyChildLayoutParams(mapId, layoutParams)
            }
            pageCore.invokeCallback(callbackId, apiOkString(event))
        }

        private fun removeMapFragment(
            event: String,
            callbackId: String?,
            data: Any?
        ) {
            data as Pair<String, Fragment>
            val mapId = data.first
            val fragment = data.second
            // mapIds is still null if nothing was inserted through this view.
            if (mapIds != null) {
                mapIds!!.remove(mapId)
            }
            val childCount = this@NativeMapView.childCount
            for (i in 0..<childCount) {
                val mapView = this@NativeMapView.getChildAt(i)
                // Only the first child with this tag is handled.
                if (mapView.tag == mapId) {
                    // The container is hidden at once and detached later from the view's message
                    // queue. When the last child is removed, the hierarchy listener hides this
                    // view too.
                    mapView.visibility = GONE
                    mapView.post {
                        this@NativeMapView.removeView(mapView)
                    }
                    break
                }
            }
            val fm = activity.supportFragmentManager
            val transaction = fm.beginTransaction()
            // The fragment is removed even when no container with this tag was found.
            transaction.remove(fragment)
            transaction.commit()

            pageCore.invokeCallback(callbackId, apiOkString(event))
        }
    }
    /**
     * Ids of maps inserted through this view and not yet removed; null until the first insert.
     */
    private var mapIds: MutableList<String>? = null
    /**
     * Looked up once, on first access, and cached, a null result included. A handler registered
     * later is therefore not picked up by this view.
     */
    private val customMapEventHandler by lazy(CustomMapEventHandlerProvider)

    init {
        // Keeps this view visible only while it has map containers: adding the first child shows
        // it, and removing the last one hides it.
        setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                this@NativeMapView.visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (this@NativeMapView.childCount < 1) {
                    this@NativeMapView.visibility = View.GONE
                }
            }
        })
    }

    @Throws(JSONException::class)
    fun dispatchEvent(event: String, params: String?, callbackId: String?) {
        // Null or empty params fail before any handler is consulted.
        if (params.isNullOrEmpty()) {
            pageCore.invokeCallback(callbackId, apiFailString(event, INVALID_PARAM))
            return
        }
        // Without a custom handler, the event goes to EventLogger together with eventHandler. With
        // one, handleMapEvent parses and pre-processes the event.
        val handler = customMapEventHandler
        if (handler == null) {
            EventLogger.instance.invokeEvent(
                event,
                params,
                callbackId,
                eventHandler,
                EventParamsBuilder.buildInvokeParams(event, params, callbackId)
            )
        } else {
            handleMapEvent(event, params, callbackId, handler)
        }
    }

    private fun handleMapEvent(
        event: String,
        params: String,
        callbackId: String?,
        handler: CustomMapEventHandler
    ) {
        // Malformed JSON fails the callback with the exception text and stops.
        val paramsJson = try {
            JSONObject(params)
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString(event, e.toString()))
            return
        }
        // Every event needs a mapId, and a missing key is treated the same as an empty value.
        val mapId = paramsJson.optString("mapId")
        if (mapId.isEmpty()) {
            pageCore.invokeCallback(callbackId, apiFailString(event, INVALID_MAP_ID))
            return
        }
        // The custom handler acts first. Insert, update and marker updates get the raw JSON, while
        // remove gets only the mapId in a list.
        val customResult = when (event) {
            "insertNativeMap" -> {
                handler.handleInsertMap(params)
            }
            "updateNativeMap" -> {
                handler.handleUpdateMap(params)
            }
            "removeNativeMap" -> {
                handler.handleRemoveMap(listOf(mapId))
            }
            "updateNativeMapMarkers" -> {
                handler.handleUpdateMapMarkers(params)
            }
            else -> {
                null
            }
        }

        // A non-null errMsg from the handler fails the call, and eventHandler is not reached.
        customResult?.errMsg?.let {
            pageCore.invokeCallback(callbackId, apiFailString(event, it))
            return
        }

        when (event) {
            "insertNativeMap" -> {
                // The insert result must be an InsertResult, whose mapFragment becomes the
                // fragment hosted in the new container.
                customResult as CustomMapEventHandler.InsertResult
                // Insert always gets layout params. A missing style yields params built from zero
                // width, height, left and top.
                val insertMapParams =
                    Triple(mapId, customResult.mapFragment, paramsJson.parseLayoutParams())
                eventHandler.invoke(event, callbackId, insertMapParams)
            }
            "updateNativeMap" -> {
                // Update passes null when there is no style, which tells updateMapLayout to keep
                // the current layout.
                val updateMapParams = Pair(mapId, paramsJson.parseLayoutParamsOrNull())
                eventHandler.invoke(event, callbackId, updateMapParams)
            }
            "removeNativeMap" -> {
                // The fragment is found by the mapId tag it was added with. If it is gone, the
                // call fails instead of reaching eventHandler.
                val mapFragment = activity.supportFragmentManager.findFragmentByTag(mapId)
                if (mapFragment == null) {
                    pageCore.invokeCallback(
                        callbackId,
                        apiFailString(
                            event,
                            "map fragment not found, mapId:$mapId"
                        )
                    )
                    return
                }
                val removeMapParams = Pair(mapId, mapFragment)
                eventHandler.invoke(event, callbackId, removeMapParams)
            }
            "updateNativeMapMarkers" -> {
                // Marker updates need no view work here, and eventHandler just reports success.
                eventHandler.invoke(event, callbackId, null)
            }
        }
    }

    /**
     * Converts style.width, height, left and top through context.dip, with missing keys counted as
     * 0. Returns null when style is absent or parsing throws. Example: style {width: 300, height:
     * 200, left: 10, top: 20} gives a dip(300) by dip(200) container with a left margin of dip(10)
     * and a top margin of dip(20).
     */
    private fun JSONObject.parseLayoutParamsOrNull(): FrameLayout.LayoutParams? {
        try {
            val style = optJSONObject("style")
            if (style != null) {
                val width = style.optDouble("width", .0).toFloat()
                val height = style.optDouble("height", 0.0).toFloat()
                val left = style.optDouble("left", .0).toFloat()
                val top = style.optDouble("top", .0).toFloat()
                val widthPx = context.dip(width)
                val heightPx = context.dip(height)
                val lp = FrameLayout.LayoutParams(widthPx, heightPx)
                lp.leftMargin = context.dip(left)
                lp.topMargin = context.dip(top)
                return lp
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Same conversion as parseLayoutParamsOrNull, but it never returns null. Any value not read
     * stays 0, and an exception keeps whatever was parsed before it.
     */
    private fun JSONObject.parseLayoutParams(): FrameLayout.LayoutParams {
        var width = 0f
        var height = 0f
        var left = 0f
        var top = 0f

        try {
            val style = optJSONObject("style")
            if (style != null) {
                width = style.optDouble("width", .0).toFloat()
                height = style.optDouble("height", .0).toFloat()
                left = style.optDouble("left", .0).toFloat()
                top = style.optDouble("top", .0).toFloat()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val widthPx = context.dip(width)
        val heightPx = context.dip(height)
        val lp = FrameLayout.LayoutParams(widthPx, heightPx)
        lp.leftMargin = context.dip(left)
        lp.topMargin = context.dip(top)
        return lp
    }

    /**
     * Tells the map provider that these maps are gone. With no custom handler, this is a
     * customRemoveMap publish on EventLogger; otherwise the ids go straight to handleRemoveMap.
     */
    private fun removeMapsFromHandler(mapIds: List<String>) {
        val handler = customMapEventHandler
        if (handler == null) {
            EventLogger.instance.publishEvent(
                "customRemoveMap",
                mapIds,
                null,
                EventParamsBuilder.buildPublishParams("customRemoveMap", mapIds)
            )
        } else {
            handler.handleRemoveMap(mapIds)
        }
    }

    override fun onDetachedFromWindow() {
        mapIds?.let { ids ->
            if (ids.isNotEmpty()) {
                ids.forEach { mapId ->
                    val fm = activity.supportFragmentManager
                    val mapFragment = fm.findFragmentByTag(mapId)
                    mapFragment?.let {
                        // commitAllowingStateLoss lets the removal go through even if the activity
                        // has already saved its state.
                        fm.beginTransaction()
                            .remove(it)
                            .commitAllowingStateLoss()
                    }
                }
                // The provider is notified once for all ids, after their fragment removals are
                // scheduled. Clearing the list afterwards makes a second detach do nothing.
                removeMapsFromHandler(ids)
                ids.clear()
            }
        }
        super.onDetachedFromWindow()
    }

    /**
     * Copies size and margins in place onto the matching container's existing LayoutParams and
     * calls requestLayout only if a value changed. Only the first child with the tag is touched,
     * and a mapId with no container is ignored.
     */
    private fun applyChildLayoutParams(mapId: String, layoutParams: FrameLayout.LayoutParams) {
        val childCount = childCount
        for (idx in 0..<childCount) {
            val mapView = getChildAt(idx)
            if (mapView.tag == mapId) {
                // Containers are added with FrameLayout.LayoutParams in insertMapFragment, which
                // this cast relies on.
                val lp = mapView.layoutParams as FrameLayout.LayoutParams
                var dirty = false
                if (lp.width != layoutParams.width) {
                    lp.width = layoutParams.width
                    dirty = true
                }
                if (lp.height != layoutParams.height) {
                    lp.height = layoutParams.height
                    dirty = true
                }
                if (lp.leftMargin != layoutParams.leftMargin) {
                    lp.leftMargin = layoutParams.leftMargin
                    dirty = true
                }
                if (lp.topMargin != layoutParams.topMargin) {
                    lp.topMargin = layoutParams.topMargin
                    dirty = true
                }
                if (dirty) {
                    mapView.requestLayout()
                }
                break
            }
        }
    }
}
