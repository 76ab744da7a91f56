/*
 * Creates, resizes, drives and removes native views laid over a page inside nativeLayout, on
 * requests that arrive as JSON strings. showNativeView builds a NativeViewContainer sized from the
 * request style and picks an INativeView class by type. The view that class creates becomes the
 * container's first child, and both are recorded under nativeViewId. The other methods look up
 * that ID and act on child 0. Results go back through pageCore.invokeCallback and view events go
 * out through pageCore.subscribeHandler. showNativeView must run first for an ID, because every
 * other method returns early when the ID is missing from nativeViewGroups.
 */
package app.nativeview

import android.view.View
import android.widget.FrameLayout
import app.display.dip
import app.page.PageCore
import app.widget.NativeViewContainer
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.HideNativeViewParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.google.gson.JsonObject
import org.json.JSONObject

internal class NativeViewManager(
    private val activity: FinAppHomeActivity,
    private val pageCore: PageCore,
    private val nativeLayout: FrameLayout
) {

    /**
     * Containers that have been added to nativeLayout, keyed by nativeViewId; having an entry here
     * is what makes an ID known to the other methods.
     */
    private val nativeViewGroups = mutableMapOf<String, NativeViewContainer>()
    /**
     * Keyed the same way, but an ID can sit in nativeViewGroups without an entry here when no
     * class name was found for its type.
     */
    private val nativeViews = mutableMapOf<String, INativeView>()

    // The live-player, live-pusher and camera classes: the SDK's built-ins or the host's, from the SDK registry.
    private val nativeViewClassNames = FinAppClient.nativeViewManager.innerRegisterViews


    /**
     * Same lookup as invokeNativeViewTask, but the view's result map goes to the caller's
     * ICallback as a JSONObject, with no errMsg added and nothing sent through pageCore; a parse
     * failure or an unknown ID returns without calling back.
     */
    fun dispatchNativeViewTask(params: String, callback: ICallback) {
        FinAppTrace.d("NativeView", "invokeNativeViewTask $params")
        val taskParams = try {
            gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            return
        }
        val nativeViewGroup = nativeViewGroups[taskParams.nativeViewId] ?: return
        val nativeView = nativeViews[taskParams.nativeViewId] ?: return

        val childView = nativeViewGroup.getChildAt(0) ?: return
        nativeView.onInvokeNativeViewTask(activity, taskParams, childView, CallbackAdapter(callback))
    }

    /**
     * onDestroyView runs while the child is still in its container and before the map entries are
     * removed; a container with no INativeView is still detached and the callback is still
     * answered.
     */
    fun hideNativeView(params: String, callbackId: String) {
        FinAppTrace.d("NativeView", "hideNativeView $params, $callbackId")
        val hideParams = try {
            gSon.fromJson(params, HideNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }
        val nativeViewGroup = nativeViewGroups[hideParams.nativeViewId] ?: return
        val nativeView = nativeViews[hideParams.nativeViewId]
        if (nativeView != null) {
            val childView = nativeViewGroup.getChildAt(0)
            if (childView != null) {
                nativeView.onDestroyView(activity, hideParams.nativeViewId, childView)
            }
            nativeViews.remove(hideParams.nativeViewId)
        }
        nativeViewGroups.remove(hideParams.nativeViewId)
        nativeLayout.removeView(nativeViewGroup)
        pageCore.invokeCallback(callbackId, JsonObject().apply {
            addProperty("nativeViewId", hideParams.nativeViewId)
        }.toString())
    }

    /**
     * Both callbacks copy the view's map and set errMsg, replacing any errMsg the view gave;
     * onSuccess(mapOf("state" to 1)) sends {"state":1,"errMsg":"invokeNativeViewTask:ok"}. A parse
     * failure or a missing ID, view or child sends nothing.
     */
    fun invokeNativeViewTask(params: String, callbackId: String) {
        FinAppTrace.d("NativeView", "invokeNativeViewTask $params, $callbackId")
        val taskParams = try {
            gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            return
        }
        val nativeViewGroup = nativeViewGroups[taskParams.nativeViewId] ?: return
        val nativeView = nativeViews[taskParams.nativeViewId] ?: return
        val childView = nativeViewGroup.getChildAt(0) ?: return
        nativeView.onInvokeNativeViewTask(activity, taskParams, childView, object : INativeView.ICallback {
            override fun onSuccess(data: Map<String, Any>) {
                val realData = data.toMutableMap()
                realData["errMsg"] = "invokeNativeViewTask:ok"
                pageCore.invokeCallback(callbackId, gSon.toJson(realData))
            }

            override fun onFail(data: Map<String, Any>) {
                val realData = data.toMutableMap()
                realData["errMsg"] = "invokeNativeViewTask:fail"
                pageCore.invokeCallback(callbackId, gSon.toJson(realData))
            }
        })
    }

    fun showNativeView(params: String, callbackId: String) {
        FinAppTrace.d("NativeView", "showNativeView $params, $callbackId")
        val showParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }
        val layout = NativeViewContainer(activity)
        // Width and height are read without a fallback, while a missing top or left becomes a
        // margin of dip(0f).
        val style = showParams.style!!
        val width = activity.dip(style.width!!)
        val height = activity.dip(style.height!!)
        val layoutParams = FrameLayout.LayoutParams(width, height)
        layoutParams.topMargin = activity.dip(style.top ?: 0f)
        layoutParams.leftMargin = activity.dip(style.left ?: 0f)
        layout.layoutParams = layoutParams
        layout.tag = showParams.nativeViewId
        nativeLayout.visibility = View.VISIBLE
        // The SDK registry is checked first and the applet container's map only for types it
        // lacks, so a type registered in both resolves to the SDK class.
        var className = nativeViewClassNames[showParams.type]
        if (className == null) {
            className = activity.finAppletContainer.getNativeViewClassNames()?.get(showParams.type)
        }
        // Without a class name the empty container is still added and recorded, so task calls for
        // this ID return early, and update and hide skip the view hooks.
        if (!className.isNullOrEmpty()) {
            // Built through the no-argument constructor and stored before onCreateView runs; -1
            // below makes the child fill the container.
            val nativeView = Class.forName(className).newInstance() as INativeView
            nativeViews[showParams.nativeViewId] = nativeView

            layout.addView(
                nativeView.onCreateView(
                    activity,
                    showParams,
                    object : INativeView.EventChannel {
                        // Every view event goes to the page under the one name
                        // custom_event_onNativeViewTask, with nativeViewId inside the payload to
                        // tell views apart.
                        override fun send(eventName: String, detail: Map<String, Any>) {
                            val event = NativeViewEvent(eventName, showParams.nativeViewId, detail)
                            pageCore.subscribeHandler("custom_event_onNativeViewTask", gSon.toJson(event))
                        }
                    }
                ),
                FrameLayout.LayoutParams(-1, -1)
            )
        }
        nativeLayout.addView(layout)
        nativeViewGroups[showParams.nativeViewId] = layout

        pageCore.invokeCallback(callbackId, JsonObject().apply {
            addProperty("nativeViewId", showParams.nativeViewId)
        }.toString())
    }

    /**
     * Reuses ShowNativeViewParams, but only the style fields that are present are applied: a style
     * with just width 200 changes the width and keeps the old height and margins. A null style
     * skips the layout changes but still calls onUpdateView.
     */
    fun updateNativeView(params: String, callbackId: String) {
        FinAppTrace.d("NativeView", "updateNativeView $params, $callbackId")
        val updateParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }
        val nativeViewGroup = nativeViewGroups[updateParams.nativeViewId] ?: return

        val style = updateParams.style
        if (style != null) {
            // This is the params object set in showNativeView, so it is changed in place and then
            // applied by requestLayout.
            val layoutParams = nativeViewGroup.layoutParams as FrameLayout.LayoutParams
            style.width?.let {
                layoutParams.width = activity.dip(it)
            }
            style.height?.let {
                layoutParams.height = activity.dip(it)
            }
            style.top?.let {
                layoutParams.topMargin = activity.dip(it)
            }
            style.left?.let {
                layoutParams.leftMargin = activity.dip(it)
            }
            nativeViewGroup.requestLayout()
        }

        val nativeView = nativeViews[updateParams.nativeViewId]
        if (nativeView != null) {
            val childView = nativeViewGroup.getChildAt(0)
            if (childView != null) {
                nativeView.onUpdateView(activity, updateParams, childView)
            }
        }

        pageCore.invokeCallback(callbackId, JsonObject().apply {
            addProperty("nativeViewId", updateParams.nativeViewId)
        }.toString())
    }

    /**
     * Turns each result map into a JSONObject and adds no fields.
     */
    private class CallbackAdapter(private val callback: ICallback) : INativeView.ICallback {
        override fun onSuccess(data: Map<String, Any>) {
            callback.onSuccess(JSONObject(data))
        }

        override fun onFail(data: Map<String, Any>) {
            callback.onFail(JSONObject(data))
        }
    }

    companion object

}
