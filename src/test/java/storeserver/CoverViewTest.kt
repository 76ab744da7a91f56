package storeserver

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.camera3.Camera1View
import app.display.dip
import app.page.PageCore
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.page.view.webview.PageWebViewBridge
import com.syvonix.lib.applet.sdk.map.CustomMapEventHandler
import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import storeserver.AppletRun.awaitJs
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.launch
import java.awt.image.BufferedImage
import java.time.Duration
import javax.imageio.ImageIO

/** Cover views, host native views and the host's map, from the sample applet's page events. */
class CoverViewTest : AppletTest() {

    /** A host native view: a label that shows the type, then the update's width; a task answers its event and data. */
    class LabelView : INativeView {
        override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel) =
            TextView(context).apply { text = params.type }

        override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
            (view as TextView).text = "w${params.style?.width}"
        }

        override fun onDestroyView(context: Context, viewId: String, view: View) {
            destroyed += viewId
        }

        override fun onInvokeNativeViewTask(context: Context, params: InvokeNativeViewTaskParams, view: View,
                                            callback: INativeView.ICallback) =
            callback.onSuccess(mapOf("done" to params.eventName!!) + params.data!!)
    }

    companion object {
        val destroyed = mutableListOf<String>()
    }

    private lateinit var activity: FinAppHomeActivity
    private lateinit var pageCore: PageCore
    private lateinit var bridge: IBridge

    @After
    fun reset() {
        CustomMapEventHelper.setEventHandler(null)
        FinAppClient.nativeViewManager.unregisterNativeView("label")
    }

    private fun touch(view: View, vararg actions: Pair<Int, Float>) = actions.forEach { (action, y) ->
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5f, y, 0))
    }

    private fun start() {
        activity = launch("demo-applet")
        val (service, bridge) = AppletRun.startService(activity)
        this.bridge = bridge
        pageCore = activity.finAppletContainer.foregroundPage!!
        AppletRun.loadPage(pageCore.pageWebView, service)
    }

    /** A page event; its answer must contain [answer]. */
    private fun call(event: String, json: String, id: Int, answer: String = "$event:ok") = awaitJs("invokeCallbackHandler($id,") {
        (shadowOf(pageCore.pageWebView).getJavascriptInterface(PageWebViewBridge.NAME) as PageWebViewBridge).invoke(event, json, "$id")
    }.also { assertTrue(it, answer in it) }

    @Test
    fun coversFromPageEvents() {
        start()
        // A text cover shows its label at its position; a tap on it is sent.
        call("insertTextView", """{"viewId":"t1","position":{"left":10,"top":20,"width":100,"height":30},
            "label":{"content":"Hello"}}""", 1)
        val text = pageCore.findViewWithTag<View>("t1")
        assertEquals(listOf("Hello"), AppletRun.texts(text))
        assertEquals(activity.dip(10f).toFloat(), text.translationX)
        assertEquals(activity.dip(20f).toFloat(), text.translationY)
        awaitJs("custom_event_onCoverViewTapEvent") { touch(text, MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_UP to 5f) }
        call("updateTextView", """{"viewId":"t1","label":{"content":"Bye"}}""", 2)
        assertEquals(listOf("Bye"), AppletRun.texts(text))

        // animateCoverView moves it.
        call("animateCoverView", """{"viewId":"t1","duration":100,"finalStyle":{"left":50,"top":60}}""", 3)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(activity.dip(50f).toFloat(), text.translationX)
        assertEquals(activity.dip(60f).toFloat(), text.translationY)

        // An image cover loads a local image and sends its size; a tap on it is sent.
        val png = pageCore.appConfig.getLocalFile(activity, "img/cover.png")
        png.parentFile!!.mkdirs()
        ImageIO.write(BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB), "png", png)
        call("insertImageView", """{"viewId":"i1","url":"img/cover.png","position":{"width":40,"height":20}}""", 4)
        awaitJs("custom_event_onCoverImageViewLoad") {}.also { assertTrue(it, """{"viewId":"i1","width":8,"height":4}""" in it) }
        awaitJs("custom_event_onCoverImageTapEvent") {
            touch(pageCore.findViewWithTag("i1"), MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_UP to 5f)
        }

        // A scroll cover sends its scroll event.
        call("insertScrollView", """{"viewId":"s1","fixed":true,"position":{"width":100,"height":50}}""", 5)
        awaitJs("custom_event_onCoverViewScrollEvent") {
            touch(pageCore.findViewWithTag("s1"), MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 40f)
        }

        // remove… removes each; a removed one is no longer found.
        call("removeTextView", """{"viewId":"t1"}""", 6)
        call("removeImageView", """{"viewId":"i1"}""", 7)
        call("removeScrollView", """{"viewId":"s1"}""", 8)
        listOf("t1", "i1", "s1").forEach { assertNull(pageCore.findViewWithTag(it)) }
        call("removeTextView", """{"viewId":"t1"}""", 9, "removeTextView:fail")
    }

    @Test
    fun nativeViewsAndMapFromPageEvents() {
        start()
        // A host-registered native view type is created, updated, sent a task, and hidden.
        FinAppClient.nativeViewManager.registerNativeView("label", LabelView::class.java)
        call("showNativeView", """{"nativeViewId":"n1","type":"label","style":{"width":50,"height":20}}""", 10, "\"n1\"")
        val native = pageCore.findViewWithTag<View>("n1")
        assertEquals(listOf("label"), AppletRun.texts(native))
        call("updateNativeView", """{"nativeViewId":"n1","style":{"width":60}}""", 11, "\"n1\"")
        assertEquals(listOf("w60.0"), AppletRun.texts(native))
        val task = """{"nativeViewId":"n1","eventName":"play","data":{"speed":"fast"}}"""
        call("invokeNativeViewTask", task, 12, """{"done":"play","speed":"fast","errMsg":"invokeNativeViewTask:ok"}""")
        // The service's task reaches the view on the current page too.
        awaitJs("invokeCallbackHandler(19,") { bridge.invoke("invokeNativeViewTask", task, "19") }
            .also { assertTrue(it, """"done":"play","speed":"fast","errMsg":"invokeNativeViewTask:ok"""" in it) }
        call("hideNativeView", """{"nativeViewId":"n1"}""", 13, "\"n1\"")
        assertEquals(listOf("n1"), destroyed)
        assertNull(pageCore.findViewWithTag("n1"))
        // The built-in camera is the camera preview; a type nobody registered gets an empty container.
        call("showNativeView", """{"nativeViewId":"c1","type":"camera","style":{"width":50,"height":20}}""", 17, "\"c1\"")
        assertTrue((pageCore.findViewWithTag<ViewGroup>("c1")).getChildAt(0) is Camera1View)
        call("showNativeView", """{"nativeViewId":"n2","type":"nope","style":{"width":50,"height":20}}""", 18, "\"n2\"")
        assertEquals(0, pageCore.findViewWithTag<ViewGroup>("n2").childCount)

        // A host map handler's fragment is inserted and removed.
        val map = Fragment()
        CustomMapEventHelper.setEventHandler(object : CustomMapEventHandler {
            override fun handleInsertMap(params: String) = CustomMapEventHandler.InsertResult(map)
            override fun handleUpdateMap(params: String) = CustomMapEventHandler.Result()
            override fun handleRemoveMap(mapIds: List<String>) = CustomMapEventHandler.Result()
            override fun handleUpdateMapMarkers(params: String) = CustomMapEventHandler.Result("no markers")
        })
        call("insertNativeMap", """{"mapId":"m1","style":{"width":100,"height":80}}""", 14)
        idleUntil { map.isResumed }
        assertEquals(map, activity.supportFragmentManager.findFragmentByTag("m1"))
        call("updateNativeMapMarkers", """{"mapId":"m1"}""", 15, "updateNativeMapMarkers:fail no markers")
        call("removeNativeMap", """{"mapId":"m1"}""", 16)
        idleUntil { !map.isAdded }
        assertNull(activity.supportFragmentManager.findFragmentByTag("m1"))
    }
}
