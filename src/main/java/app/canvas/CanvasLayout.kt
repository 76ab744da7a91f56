package app.canvas

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import app.display.dip
import app.drawing.CanvasView
import app.page.PageCore
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import org.json.JSONObject

/**
 * Holds a page's canvases: one CanvasView per canvasId (its tag, by which CanvasModule finds
 * it), placed over the page web view by the params' position {left, top, width, height} in dp.
 */
class CanvasLayout(context: Context) : FrameLayout(context) {

    private lateinit var pageCore: PageCore

    fun attach(pageCore: PageCore) {
        this.pageCore = pageCore
    }

    private fun place(view: View, json: JSONObject) {
        val position = json.optJSONObject("position") ?: JSONObject()
        val lp = LayoutParams(
            dip(position.optDouble("width", 0.0).toFloat()),
            dip(position.optDouble("height", 0.0).toFloat())
        )
        lp.leftMargin = dip(position.optDouble("left", 0.0).toFloat())
        lp.topMargin = dip(position.optDouble("top", 0.0).toFloat())
        view.layoutParams = lp
        view.visibility = if (json.optBoolean("hide")) View.INVISIBLE else View.VISIBLE
    }

    fun insertCanvas(params: String?, callbackId: String?) {
        val json = JSONObject(params ?: "{}")
        val canvas = CanvasView(context)
        canvas.tag = json.optString("canvasId")
        place(canvas, json)
        addView(canvas)
        pageCore.invokeCallback(callbackId, apiOkString("insertCanvas"))
    }

    fun updateCanvas(params: String?, callbackId: String?) {
        val json = JSONObject(params ?: "{}")
        val canvas = findViewWithTag<View>(json.optString("canvasId"))
        if (canvas == null) {
            pageCore.invokeCallback(callbackId, apiFailString("updateCanvas"))
            return
        }
        place(canvas, json)
        pageCore.invokeCallback(callbackId, apiOkString("updateCanvas"))
    }

    fun removeCanvas(params: String?, callbackId: String?) {
        val json = JSONObject(params ?: "{}")
        val canvas = findViewWithTag<View>(json.optString("canvasId"))
        // Drops the actions drawn so far, with the bitmaps they hold.
        (canvas as? CanvasView)?.getCanvasContext()?.iRelease()
        removeView(canvas)
        pageCore.invokeCallback(callbackId, apiOkString("removeCanvas"))
    }
}
