/*
 * Turns JSON requests from the page bridge into cover views and reports each outcome back. Insert,
 * update, remove and animate requests are parsed with Gson into CoverParams, RemoveParams or
 * AnimateParams. Target and parent views are found by tag in this order: the scroll layout, the
 * fixed layout, the extra parents, then a visible fullscreen player. Every request ends in exactly
 * one sendOk or sendFail carrying the method name. Touch, scroll and image-size callbacks from the
 * created views come back through the listeners built here and go to the bridge as custom events.
 */
package cover

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.components.coverview.model.AnimateParams
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.RemoveParams
import com.google.gson.Gson
import app.display.dip
import app.display.orElse
import app.display.orZero
import app.ids.ViewIds
import org.json.JSONArray
import org.json.JSONObject
import app.page.PageCore
import app.pip.FullscreenPlayer

/**
 * With a null bridge, events and ok/fail callbacks are dropped silently and covers are still
 * created, updated or removed; touchEnabled set to false builds covers with no touch listeners at
 * all.
 */
internal class CoversManager(private val bridge: PageCore?,
                             private val scrollCoversLayout: AutoHideLayout,
                             private val fixedCoversLayout: AutoHideLayout,
                             otherParents: List<FrameLayout>,
                             private val touchEnabled: Boolean = true,
                             private val readyCallback: (() -> Unit)? = null) {

    /**
     * Taken from the scroll layout; used for dp conversion and, when it is an Activity, for
     * finding the fullscreen player.
     */
    private val context: Context by lazy { scrollCoversLayout.context }

    private val gSon: Gson by lazy { Gson() }

    /**
     * Copied into a new ArrayList, so addOtherParent grows only this copy and never the caller's
     * list.
     */
    private val otherParents = ArrayList(otherParents)

    fun addOtherParent(viewGroup: FrameLayout) {
        otherParents.add(viewGroup)
    }

    /**
     * A non-null readyCallback takes the place of the bridge event: it is invoked on every image
     * size change, and no load event is sent.
     */
    fun onCoverImageLoad(coverImage: CoverView, width: Int, height: Int) {
        if (readyCallback != null) {
            readyCallback.invoke()
            return
        }
        bridge?.apply {
            val viewId = coverImage.coverParams.viewId
            FinAppTrace.d("CoversManager", "onCoverImageViewLoad $viewId, $width, $height")
            val json = JSONObject()
                    .put("viewId", viewId)
                    .put("width", width)
                    .put("height", height)
            subscribeHandler("custom_event_onCoverImageViewLoad", json.toString())
        }
    }

    /**
     * Only CoverContainerView instances report here; scrollTop is their current scrollY in pixels,
     * and any other cover type produces no event.
     */
    fun onCoverViewScroll(cover: Cover<out CoverAdapter>, event: MotionEvent) {
        bridge?.apply {
            val viewId = cover.coverParams.viewId
            FinAppTrace.d("CoversManager", "onCoverViewScrollEvent $viewId ${event.actionIndex}")
            (cover as? CoverContainerView)?.also {
                val json = JSONObject()
                        .put("viewId", viewId)
                        .put("scrollTop", it.scrollY)
                subscribeHandler("custom_event_onCoverViewScrollEvent", json.toString())
            }
        }
    }

    /**
     * Sends one touch: clientX/Y are view-relative and pageX/Y are screen coordinates. The event
     * name depends on the cover's runtime type, so CoverView taps are reported as image taps and
     * every other cover as a view tap.
     */
    fun onCoverViewTap(cover: Cover<out CoverAdapter>, event: MotionEvent) {
        bridge?.apply {
            val coverParams = cover.coverParams
            val viewId = coverParams.viewId
            FinAppTrace.d("CoversManager", "onCoverViewTapEvent $viewId $coverParams ${event.actionIndex}")
            val touchJson = JSONObject()
                    .put("clientX", event.x)
                    .put("clientY", event.y)
                    .put("pageX", event.rawX)
                    .put("pageY", event.rawY)
                    .put("force", event.pressure)
                    .put("identifier", 0) // 多指触控
            val json = JSONObject()
                    .put("viewId", viewId)
                    .put("touches", JSONArray()
                            .put(touchJson)
                    )
            val eventName = when (cover) {
                is CoverView -> "custom_event_onCoverImageTapEvent"
                else -> "custom_event_onCoverViewTapEvent"
            }
            subscribeHandler(eventName, json.toString())
        }
    }

    /**
     * Both helpers pass callbackId through unchanged, even when it is null, and do nothing without
     * a bridge.
     */
    fun sendOk(callbackId: String?, methodName: String) {
        bridge?.invokeCallback(callbackId, apiOkString(methodName))
    }

    fun sendFail(callbackId: String?, methodName: String) {
        bridge?.invokeCallback(callbackId, apiFailString(methodName))
    }

    /**
     * Checks the extra parents in insertion order, matching either a parent's own tag or a
     * descendant's tag; the first hit wins. The fullscreen player is searched only when nothing
     * matched, the context is an Activity and the player reports itself visible.
     */
    private fun findCoverView(viewId: String): View? {
        var parentView: View? = null
        for (parent in otherParents) {
            parentView = if (parent.tag == viewId) parent else parent.findViewWithTag(viewId)
            if (parentView != null) {
                break
            }
        }
        if (parentView == null) {
            (context as? Activity)?.findViewById<ViewGroup?>(ViewIds.videoFullscreenId)?.let {
                val playerView = it as? FullscreenPlayer
                if (playerView?.isPlayerVisible() == true) {
                    parentView = playerView.findViewWithTag(viewId)
                }
            }
        }
        return parentView
    }

    /**
     * Shared by all three insert methods. Blank or unparsable JSON fails before any view work. The
     * constructor lambda receives the chosen parent frame and the parsed params, and sendOk
     * follows only after it returns.
     */
    fun insertCover(paramsJson: String?, callbackId: String?, methodName: String, constructor: (FrameLayout, CoverParams) -> Unit) {
        FinAppTrace.d("CoversManager", "insert $methodName : $paramsJson, $callbackId")
        if (paramsJson.isNullOrBlank()) {
            FinAppTrace.d("CoversManager", "$methodName : fail with NullOrBlank")
            sendFail(callbackId, methodName)
            return
        }
        val coverParams = try {
            gSon.fromJson(paramsJson, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            FinAppTrace.d("CoversManager", "$methodName : fail with ${e.message}")
            null
        }
        if (coverParams == null) {
            sendFail(callbackId, methodName)
            return
        }
        val parentId = coverParams.parentId
        if (parentId.isNullOrBlank()) { // 父级就是自身布局
            // Only an explicit fixed == true selects the fixed layout; null and false both place
            // the cover in the scrolling layout.
            if (coverParams.fixed == true) {
                constructor(fixedCoversLayout, coverParams)
            } else {
                constructor(scrollCoversLayout, coverParams)
            }
        } else {
            // A parent found by tag only through findCoverView must also be a FrameLayout;
            // otherwise the request fails with no view created.
            val parentView = scrollCoversLayout.findViewWithTag<FrameLayout>(parentId)
                    ?: fixedCoversLayout.findViewWithTag<FrameLayout>(parentId)
                    ?: findCoverView(parentId) as? FrameLayout
                    ?: run {
                        FinAppTrace.d("CoversManager", "$methodName : fail with null parent cover view")
                        sendFail(callbackId, methodName)
                        return
                    }
            constructor(parentView, coverParams)
        }
        sendOk(callbackId, methodName)
    }

    fun insertText(paramsJson: String?, callbackId: String?) {
        insertCover(paramsJson, callbackId, "insertTextView") { frameLayout, coverParams ->
            val touchListener = if (touchEnabled) object : Cover.CoverTouchListener {
                override fun onCoverTouch(cover: Cover<out CoverAdapter>, event: MotionEvent) {
                    onCoverViewTap(cover, event)
                }
            } else null
            CoverView2(context, frameLayout, coverParams, touchListener)
        }
    }

    fun insertImage(paramsJson: String?, callbackId: String?) {
        insertCover(paramsJson, callbackId, "insertImageView") { frameLayout, coverParams ->
            val touchListener = if (touchEnabled) object : Cover.CoverTouchListener {
                override fun onCoverTouch(cover: Cover<out CoverAdapter>, event: MotionEvent) {
                    onCoverViewTap(cover, event)
                }
            } else null
            // Size changes are routed to onCoverImageLoad, which fires readyCallback or the load
            // event.
            val sizeChangeListener = object : CoverView.SizeChangeListener {
                override fun onSizeChanged(coverImage: CoverView, width: Int, height: Int) {
                    onCoverImageLoad(coverImage, width, height)
                }
            }
            CoverView(context, frameLayout, coverParams, touchListener, sizeChangeListener)
        }
    }

    fun insertScroll(paramsJson: String?, callbackId: String?) {
        insertCover(paramsJson, callbackId, "insertScrollView") { frameLayout, coverParams ->
            val touchCallback = if (touchEnabled) object : CoverContainerView.TouchCallback {
                override fun onDispatchTouch(cover: Cover<out CoverAdapter>, ev: MotionEvent) {
                    when (ev.action) {
                    }
                }

                override fun onTouchMove(cover: Cover<out CoverAdapter>, event: MotionEvent) {
                    onCoverViewScroll(cover, event)
                }

                override fun onCoverTouch(cover: Cover<out CoverAdapter>, event: MotionEvent) {
                    onCoverViewTap(cover, event)
                }
            } else null
            CoverContainerView(context, frameLayout, coverParams, touchCallback)
        }
    }

    /**
     * Looks up the target by viewId using the same search order as insert. Fails if no view
     * carries that tag or the view is not a Cover; otherwise applyParams receives the whole new
     * CoverParams.
     */
    fun updateCover(paramsJson: String?, callbackId: String?, methodName: String) {
        FinAppTrace.d("CoversManager", "$methodName : $paramsJson, $callbackId")
        if (paramsJson.isNullOrBlank()) {
            sendFail(callbackId, methodName)
            return
        }
        val coverParams = try {
            gSon.fromJson(paramsJson, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (coverParams == null) {
            sendFail(callbackId, methodName)
            return
        }
        val viewId = coverParams.viewId
        val cover = scrollCoversLayout.findViewWithTag<View>(viewId)
                ?: fixedCoversLayout.findViewWithTag<View>(viewId)
                ?: findCoverView(viewId)
        if (cover == null) {
            sendFail(callbackId, methodName)
            return
        }
        (cover as? Cover<*>)?.apply {
            applyParams(coverParams)
        } ?: run {
            sendFail(callbackId, methodName)
            return
        }

        sendOk(callbackId, methodName)
    }

    /**
     * The method name passed here is the one echoed back in the ok or fail callback.
     */
    fun updateImage(paramsJson: String?, callbackId: String?) = updateCover(paramsJson, callbackId, "updateImageView")

    fun updateText(paramsJson: String?, callbackId: String?) = updateCover(paramsJson, callbackId, "updateTextView")

    fun updateScroll(paramsJson: String?, callbackId: String?) = updateCover(paramsJson, callbackId, "updateScrollView")

    /**
     * Only viewId from RemoveParams is used. A tagged view that is not a Cover fails. A Cover with
     * no ViewGroup parent is left as is, yet the request still reports ok.
     */
    fun removeCover(paramsJson: String?, callbackId: String?, methodName: String) {
        FinAppTrace.d("CoversManager", "$methodName : $paramsJson, $callbackId")
        if (paramsJson.isNullOrBlank()) {
            sendFail(callbackId, methodName)
            return
        }
        val coverParams = try {
            gSon.fromJson(paramsJson, RemoveParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (coverParams == null) {
            sendFail(callbackId, methodName)
            return
        }
        val viewId = coverParams.viewId
        val cover = scrollCoversLayout.findViewWithTag<View>(viewId)
                ?: fixedCoversLayout.findViewWithTag<View>(viewId)
                ?: findCoverView(viewId)
        if (cover == null) {
            sendFail(callbackId, methodName)
            return
        }
        if (cover !is Cover<*>) {
            sendFail(callbackId, methodName)
            return
        }
        (cover.parent as? ViewGroup)?.let {
            it.removeView(cover)
        }

        sendOk(callbackId, methodName)
    }

    fun removeImage(paramsJson: String?, callbackId: String?) = removeCover(paramsJson, callbackId, "removeImageView")

    fun removeText(paramsJson: String?, callbackId: String?) = removeCover(paramsJson, callbackId, "removeTextView")

    fun removeScroll(paramsJson: String?, callbackId: String?) = removeCover(paramsJson, callbackId, "removeScrollView")

    /**
     * finalStyle is required. Absent values default to 0 for offsets and rotation and to 1 for
     * scale and opacity, so sending only opacity also animates the cover back to unrotated,
     * unscaled and untranslated.
     */
    fun animateCoverView(paramsJson: String?, callbackId: String?) {
        FinAppTrace.d("CoversManager", "animateCoverView : $paramsJson, $callbackId")
        if (paramsJson.isNullOrBlank()) {
            sendFail(callbackId, "animateCoverView")
            return
        }
        val animateParams = try {
            gSon.fromJson(paramsJson, AnimateParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (animateParams == null) {
            sendFail(callbackId, "animateCoverView")
            return
        }
        val finalStyle = animateParams.finalStyle ?: run {
            sendFail(callbackId, "animateCoverView")
            return
        }
        val viewId = animateParams.viewId
        val cover = scrollCoversLayout.findViewWithTag<View>(viewId)
                ?: fixedCoversLayout.findViewWithTag<View>(viewId)
                ?: findCoverView(viewId)
        if (cover == null) {
            sendFail(callbackId, "animateCoverView")
            return
        }
        if (cover !is Cover<*>) {
            sendFail(callbackId, "animateCoverView")
            return
        }

        val offsetTop: Float
        val offsetLeft: Float
        // offsetLeft/offsetTop take precedence over left/top when given
        if (finalStyle.offsetTop != null) {
            // The value computed into offsetTop comes from offsetLeft or left and drives
            // translationX; offsetLeft takes offsetTop or top and drives translationY. Both values
            // are converted with context.dip.
            offsetTop = context.dip(finalStyle.offsetLeft.orZero().toFloat()).toFloat()
            offsetLeft = context.dip(finalStyle.offsetTop.orZero().toFloat()).toFloat()
        } else {
            offsetTop = context.dip(finalStyle.left.orZero().toFloat()).toFloat()
            offsetLeft = context.dip(finalStyle.top.orZero().toFloat()).toFloat()
        }
        // For example, scaleX 0 with scaleY absent (so 1) counts as collapsed: the start action
        // does not reveal the view, and the end action sets it to GONE.
        val scaleX = finalStyle.scaleX.orElse(1.0F).toFloat()
        val scaleY = finalStyle.scaleY.orElse(1.0F).toFloat()
        // Each property is queued only when it differs from the view's current value, so a
        // finalStyle that matches the present state adds no property animations.
        cover.animate()
                .setDuration(animateParams.duration)
                .apply {
                    val rotation = finalStyle.rotate.orZero().toFloat()
                    if (cover.rotation != rotation) {
                        rotation(rotation)
                    }
                    val opacity = finalStyle.opacity.orElse(1.0F).toFloat()
                    if (cover.alpha != opacity) {
                        alpha(opacity)
                    }
                    if (cover.scaleX != scaleX) {
                        scaleX(scaleX)
                    }
                    if (cover.scaleY != scaleY) {
                        scaleY(scaleY)
                    }
                    if (cover.translationX != offsetTop) {
                        translationX(offsetTop)
                    }
                    if (cover.translationY != offsetLeft) {
                        translationY(offsetLeft)
                    }
                }
                .withStartAction {
                    // pre handle view visibility
                    if (cover.visibility != View.VISIBLE && scaleX != 0F && scaleY != 0F) {
                        cover.visibility = View.VISIBLE
                    }
                }
                .withEndAction {
                    // After the animation, visibility follows the final scale: collapsed on either
                    // axis means GONE, otherwise VISIBLE.
                    if (scaleX == 0F || scaleY == 0F) {
                        cover.visibility = View.GONE
                    } else {
                        cover.visibility = View.VISIBLE
                    }
                }
                .start()

        // The ok is sent as soon as the animation starts, not when it ends.
        sendOk(callbackId, "animateCoverView")
    }

    companion object
}
