package storeserver

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.webkit.WebView
import app.drawing.CanvasView
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppContextProvider
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.PageWebViewBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.launch
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread

/**
 * Canvases through the bridges: a page canvas inserted by the page, drawn, read, written and
 * exported by the service; an offscreen canvas; the native graphics mode gives real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasTest : AppletTest() {

    private lateinit var activity: FinAppHomeActivity
    private lateinit var service: WebView
    private lateinit var bridge: IBridge

    private fun start() {
        activity = launch("demo-applet")
        AppletRun.startService(activity).let { service = it.first; bridge = it.second }
        AppletRun.loadPage(activity.finAppletContainer.foregroundPage!!.pageWebView, service)
    }

    /** An async service call, answered through the service's callback handler. */
    private fun call(name: String, json: String, id: Int): String {
        bridge.invoke(name, json, "$id")
        idleUntil { shadowOf(service).lastEvaluatedJavascript.orEmpty().contains("invokeCallbackHandler($id,") }
        return shadowOf(service).lastEvaluatedJavascript
    }

    /** drawCanvasSync, called off the main thread as the JS bridge does, while the main looper runs. */
    private fun sync(canvasId: String, method: String, data: String): JSONObject {
        var answer: String? = null
        val t = thread { answer = bridge.invoke("drawCanvasSync", """{"canvasId":"$canvasId","method":"$method","data":$data}""") }
        idleUntil { !t.isAlive }
        return JSONObject(answer!!)
    }

    /** The RGBA pixels of (x, y, w, h) as colour ints. */
    private fun pixels(canvasId: String, x: Int, y: Int, w: Int, h: Int): List<Int> {
        val bytes = Base64.decode(sync(canvasId, "getImageData", """{"x":$x,"y":$y,"width":$w,"height":$h}""")
            .getJSONObject("data").getString("data"), 0)
        fun b(i: Int) = bytes[i].toInt() and 255
        return (bytes.indices step 4).map { Color.argb(b(it + 3), b(it), b(it + 1), b(it + 2)) }
    }

    private fun draw(canvasId: String, actions: String) =
        assertTrue(call("drawCanvas", """{"canvasId":"$canvasId","actions":$actions}""", 40).contains("drawCanvas:ok"))

    private fun fill(rgba: String) = """{"method":"setFillStyle","data":["normal",[$rgba]]}"""

    /** The exported file of a canvasToTempFilePath answer. */
    private fun exported(answer: String): File {
        val path = JSONObject(answer.substringAfter(",").dropLast(1)).getString("tempFilePath")
        return File((activity as FinAppContextProvider).appContext.appConfig.getFinFileAbsolutePath(activity, path)!!)
    }

    /** The page inserts a 100 x 100 canvas "c1"; its view once laid out. */
    private fun insert(): CanvasView {
        start()
        val page = activity.finAppletContainer.foregroundPage!!.pageWebView
        (shadowOf(page).getJavascriptInterface("FinChatNativeBridge") as PageWebViewBridge).invoke("insertCanvas",
            """{"canvasId":"c1","position":{"left":0,"top":0,"width":100,"height":100}}""", "21")
        idleUntil { shadowOf(page).lastEvaluatedJavascript.orEmpty().contains("invokeCallbackHandler(21,") }
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(21,{\"errMsg\":\"insertCanvas:ok\"})",
            shadowOf(page).lastEvaluatedJavascript)
        val view = page.findViewWithTag<CanvasView>("c1")
        idleUntil { view.width > 0 }
        return view
    }

    @Test
    fun aPageCanvasDrawsReadsAndExports() {
        assertEquals(100, insert().width)

        val yellow = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        val png = ByteArrayOutputStream().also { yellow.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val image = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
        draw("c1", """[${fill("255,0,0,255")},{"method":"fillPath","data":[{"method":"rect","data":[0,0,20,20]}]},
            {"method":"setStrokeStyle","data":["normal",[0,0,255,255]]},{"method":"setLineWidth","data":[4]},
            {"method":"strokePath","data":[{"method":"moveTo","data":[30,5]},{"method":"lineTo","data":[90,5]}]},
            ${fill("0,255,0,255")},{"method":"fillPath","data":[{"method":"arc","data":[50,50,10,0,6.283185307179586]}]},
            ${fill("255,0,255,255")},{"method":"setFontSize","data":[30]},{"method":"fillText","data":["W",0,95]},
            {"method":"drawImage","data":["$image",70,70,20,20]}]""")
        idleUntil { pixels("c1", 80, 80, 1, 1)[0] == Color.YELLOW }
        assertEquals(listOf(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW),
            listOf(pixels("c1", 10, 10, 1, 1)[0], pixels("c1", 60, 5, 1, 1)[0], pixels("c1", 50, 50, 1, 1)[0],
                pixels("c1", 80, 80, 1, 1)[0]))
        assertTrue(Color.MAGENTA in pixels("c1", 0, 65, 30, 35))
        assertEquals(0, pixels("c1", 95, 40, 1, 1)[0])

        assertTrue(sync("c1", "measureText", """{"text":"Hello"}""").getJSONObject("data").getDouble("width") > 0)

        // putImageData, then getImageData of the same place gives the same bytes.
        val rgba = byteArrayOf(1, 2, 3, -1, 10, 20, 30, -1, -128, 0, 64, -1, 0, 0, -1, -1)
        val put = """{"imgData":{"width":2,"height":2,"data":"${Base64.encodeToString(rgba, Base64.NO_WRAP)}"},"x":40,"y":80}"""
        assertEquals("drawCanvasSync:ok", sync("c1", "putImageData", put).getString("errMsg"))
        val got = sync("c1", "getImageData", """{"x":40,"y":80,"width":2,"height":2}""").getJSONObject("data")
        assertArrayEquals(rgba, Base64.decode(got.getString("data"), 0))

        // The export as PNG and as JPEG, in the applet's temp folder.
        val pngFile = exported(call("invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"c1"}""", 50))
        val jpgFile = exported(call("invokeCanvasApi",
            """{"method":"canvasToTempFilePath","canvasId":"c1","fileType":"jpg","quality":0.8}""", 51))
        assertEquals(listOf(0x89, 'P'.code), pngFile.readBytes().take(2).map { it.toInt() and 255 })
        assertEquals(listOf(0xFF, 0xD8), jpgFile.readBytes().take(2).map { it.toInt() and 255 })
        assertTrue(jpgFile.name.endsWith(".jpg"))
    }

    /** At density 2 a whole-canvas export is the canvas at its pixel size, drawn where the page drew. */
    @Test
    @Config(qualifiers = "xhdpi")
    fun aWholeCanvasExportsAtDensity2() {
        assertEquals(200, insert().width)
        draw("c1", """[${fill("255,0,0,255")},{"method":"fillPath","data":[{"method":"rect","data":[50,50,50,50]}]}]""")
        val png = BitmapFactory.decodeFile(exported(call("invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"c1"}""", 50)).path)
        assertEquals(listOf(200, 200, 0, Color.RED), listOf(png.width, png.height, png.getPixel(90, 90), png.getPixel(110, 199)))
        assertEquals(listOf(0, Color.RED), pixels("c1", 45, 45, 1, 1) + pixels("c1", 99, 99, 1, 1))
    }

    @Test
    fun anOffscreenCanvasDrawsButDoesNotExport() {
        start()
        bridge.invoke("invokeCanvasApi", """{"method":"createOffscreenCanvas","canvasId":"off","width":30,"height":30}""", "30")
        draw("off", """[${fill("0,0,255,255")},{"method":"fillPath","data":[{"method":"rect","data":[0,0,10,30]}]}]""")
        assertEquals(listOf(Color.BLUE, 0), pixels("off", 5, 5, 1, 1) + pixels("off", 20, 5, 1, 1))
        assertEquals("{\"errMsg\":\"invokeCanvasApi:fail Offscreen canvas do not support this function.\"}",
            call("invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"off"}""", 31).substringAfter(",").dropLast(1))
        // A second offscreen canvas of the applet is made and read as well.
        bridge.invoke("invokeCanvasApi", """{"method":"createOffscreenCanvas","canvasId":"off2","width":30,"height":30}""", "32")
        assertEquals(listOf(0), pixels("off2", 5, 5, 1, 1))
        // arcTo rounds the corner at (20, 0) with radius 10: (12, 1) is inside the arc.
        draw("off2", """[${fill("0,0,255,255")},{"method":"fillPath","data":[{"method":"moveTo","data":[0,0]},""" +
            """{"method":"arcTo","data":[20,0,20,20,10]},{"method":"lineTo","data":[0,20]}]}]""")
        assertEquals(listOf(Color.BLUE), pixels("off2", 12, 1, 1, 1))
        // An id with no canvas is answered with a failure.
        assertEquals("{\"errMsg\":\"invokeCanvasApi:fail No canvas with id none\"}",
            call("invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"none"}""", 33).substringAfter(",").dropLast(1))

        // getImageData without a width fails with the module's own message.
        assertEquals("drawCanvasSync:fail getImageData - No width or height",
            sync("off", "getImageData", """{"x":0,"y":0,"height":5}""").getString("errMsg"))
        assertEquals("drawCanvasSync:fail getImageData - No width or height",
            sync("off", "getImageData", """{"x":0,"y":0,"width":null,"height":5}""").getString("errMsg"))
        assertEquals("drawCanvasSync:fail getImageData - No canvas with id none",
            sync("none", "getImageData", """{"x":0,"y":0,"width":5,"height":5}""").getString("errMsg"))
    }
}
