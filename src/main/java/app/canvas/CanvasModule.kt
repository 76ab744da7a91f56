/*
 * Exposes canvas operations to an applet runtime. Sync calls (drawCanvasSync, canvasMethod) return
 * JSON strings, and async calls (drawCanvas, invokeCanvasApi) answer through an ICallback. Every
 * canvas operation resolves its target by id through withCanvasContext and findCanvasContext,
 * which prefer offscreen canvases registered by createOffscreenCanvas over a CanvasView found by
 * tag on the current page. Pixel reads and writes are posted to the main thread: getImageData
 * blocks its caller until the read finishes, and canvasMethod waits up to two seconds for the
 * page's JavaScript reply. A nested Debugger, when active, can take over async events to record
 * them to files or replay draw actions.
 */
package app.canvas

import android.app.Activity
import android.util.Base64
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView
import app.canvas.offscreen.OffscreenCanvas
import app.display.FileUtils
import app.display.hasNonNullValueKeys
import app.display.ifEmptyOrElse
import app.display.or
import app.drawing.Canvas2DContext
import app.drawing.CanvasView
import app.util.MainThread
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.xlog.FLog
import java.io.File
import java.text.DecimalFormat
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Canvas API module
 */
class CanvasModule(
        private val activity: FinAppHomeActivity,
        val apiListener: ApiListener
) : SyncApi(activity) {

    /**
     * Offscreen canvases keyed by canvasId. The map is synchronized so that lookups from sync
     * callers' threads and from main-thread posts can share it. Creating a canvas with an id that
     * already exists replaces the earlier entry.
     */
    private val canvases = Collections.synchronizedMap(HashMap<String, OffscreenCanvas>())


    /**
     * Semi-transparent red view, added to the window's decor view when the first offscreen canvas
     * is created.
     */
    private val placeholderView = ImageView(activity).apply {
        setBackgroundColor(0x66ff0000)
    }

    private val debugger by lazy {
        val _debugger: Debugger? = null
        _debugger
    }

    /**
     * Posts params to the current page as a custom_event_canvasMethod event and waits for the
     * evaluateJavascript reply. If there is no page web view, or no reply arrives within 2000 ms,
     * it returns apiFail. If called on the main thread, the posted script cannot run while the
     * latch blocks, so the call always times out.
     */
    private fun notifyPageCanvasMethod(params: JSONObject?): String {
        // Written by the main-thread callback and read after await. The latch's countDown makes
        // the write visible to the waiting thread.
        var result: String? = null
        val latch = CountDownLatch(1)
        val webView = activity.currentPage?.currentPageCore?.pageWebView
        if (webView != null) {
            MainThread.getMainHandler2().post {
                val eventName = "custom_event_canvasMethod"

                // With null params, Kotlin's nullable toString yields the text null, which is
                // still passed as the script's second argument.
                val json = params.toString()
                val js = "javascript:FinChatJSBridge.subscribeHandler('%s',%s)".format(eventName, json)
                webView.evaluateJavascript(js, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String?) {

                        // A reply that is not a JSON object is stored as the raw string. A null
                        // reply fails to parse and leaves data null, which drops the data key from
                        // the response.
                        val data =
                                try {
                                    JSONObject(value ?: "")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    value
                                }

                        result = apiOk("canvasMethod").put("data", data).toString()
                        latch.countDown()
                    }
                })
            }
            // On timeout, result is still null and the fail response is returned. A reply that
            // arrives later sets result, but nothing reads it.
            latch.await(2000, TimeUnit.MILLISECONDS)
            FLog.d(TAG, "notifyPageCanvasMethod result: $result")
        }
        return result ?: apiFail("canvasMethod").toString()
    }

    companion object {
        private const val TAG = "CanvasModule"
    }

    /**
     * drawCanvasSync and canvasMethod are handled by the sync invoke below. drawCanvas and
     * invokeCanvasApi are handled by the callback overload.
     */
    override fun apis(): Array<String> {
        return arrayOf("drawCanvas", "drawCanvasSync", "invokeCanvasApi", "canvasMethod")
    }

    override fun invoke(event: String?, params: JSONObject?): String? {
        if (event == null) return null
        when (event) {
            "drawCanvasSync" -> {
                // Unlike canvasMethod, this sync path needs params and returns null without them.
                if (params == null) return null
                return invokeCanvasSync(event, params)
            }
            "canvasMethod" -> {
                return notifyPageCanvasMethod(params)
            }
        }
        return null
    }

    override fun invoke(event: String?, params: JSONObject?, callback: ICallback?) {
        FinAppTrace.d(TAG, "invoke(async) event=$event params=$params")
        // When the debugger takes the event, normal handling is skipped entirely.
        if (debugger?.interceptEvent(event, params, callback) == true) {
            return
        }
        // Events without a name or params are dropped without calling the callback.
        if (event == null || params == null) return
        when (event) {
            "drawCanvas" -> invokeDrawCanvas(event, params, callback)
            "invokeCanvasApi" -> invokeCanvasApi(event, params, callback)
        }
    }

    /**
     * A missing method key throws from getString. Unknown methods and createOffscreenCanvas never
     * call the callback.
     */
    private fun invokeCanvasApi(event: String, params: JSONObject, callback: ICallback?) {
        when (params.getString("method")) {
            "createOffscreenCanvas" -> createOffscreenCanvas(params)
            "canvasToTempFilePath" -> {
                canvasToTempFilePath(params, callback, event)
            }
        }
    }

    /**
     * Runs on the caller's thread. Only getImageData switches to the main thread and waits, while
     * putImageData posts its write and returns at once. Unknown methods return null.
     */
    private fun invokeCanvasSync(event: String, params: JSONObject): String? {
        val canvasId = params.getString("canvasId") ?: return null
        val thread = Thread.currentThread()
        FinAppTrace.d(TAG, "invoke(sync thread=${thread.name}) event=$event")
        val method = params.getString("method") ?: ""
        val data = params.getJSONObject("data")

        FinAppTrace.d(TAG, "method=$method canvasId=$canvasId")
        when (method) {
            "measureText" -> {
                val text = data.getString("text")
                // measureText runs directly on the calling thread. If no canvas has the id, width
                // is null, and the response then holds no width key.
                val width = withCanvasContext<Canvas2DContext, Float>(canvasId) {
                    measureText(text)
                }
                return apiOk(event).put("data", JSONObject().apply {
                    put("method", method)
                    put("width", width)
                }).toString()
            }
            "getImageData" -> {
                // x and y default to 0, but both width and height must be present and non-null.
                val x = data.optInt("x", 0)
                val y = data.optInt("y", 0)
                if (data.hasNonNullValueKeys("width", "height")) {
                    val w = data.getInt("width")
                    val h = data.getInt("height")
                    // The canvas lookup and the read both happen inside the task, so they run on
                    // the main thread. task.get has no timeout.
                    val task = FutureTask(Callable {
                        withCanvasContext<Canvas2DContext, Canvas2DContext.RawImage>(canvasId) {
                            getImageData(x, y, w, h)
                        }
                    })
                    MainThread.getMainHandler2().post(task)
                    // Blocks until the main thread has run the read. No canvas with the id gives null.
                    val img = task.get() ?: return apiFailString(event, "$method - No canvas with id $canvasId")
                    // The bytes are Base64 encoded without line breaks and returned with the width
                    // and height reported by the read.
                    val dataString = Base64.encodeToString(img.bytes, Base64.NO_WRAP)
                    return apiOk(event).put("data", JSONObject().apply {
                        put("data", dataString)
                        put("width", img.width)
                        put("height", img.height)
                    }).toString()
                }
                return apiFailString(event, "$method - No width or height")
            }
            "putImageData" -> {
                val imgData = data.getJSONObject("imgData")
                val dwidth = imgData.getInt("width")
                val dheight = imgData.getInt("height")
                val dataString = imgData.getString("data")
                val x = (data.getDouble("x") or 0.0).toFloat()
                val y = (data.getDouble("y") or 0.0).toFloat()
                val dirtyX = data.optInt("dirtyX", 0)
                val dirtyY = data.optInt("dirtyY", 0)
                // The dirty rectangle defaults to the rest of the image from the dirty origin. For
                // example, an image width of 100 with dirtyX 20 gives dirtyWidth 80.
                val dirtyWidth = data.optInt("dirtyWidth", dwidth - dirtyX)
                val dirtyHeight = data.optInt("dirtyHeight", dheight - dirtyY)
                // The data is decoded on the calling thread before posting. apiOk is returned
                // before the write runs, so a missing canvas is not reported here.
                val bytes = Base64.decode(dataString, Base64.NO_WRAP)
                MainThread.getMainHandler2().post {
                    withCanvasContext<Canvas2DContext, Unit>(canvasId) {
                        putImageData(
                                bytes,
                                dwidth, dheight,
                                x, y,
                                dirtyX, dirtyY, dirtyWidth, dirtyHeight
                        )
                    }
                }
                return apiOk(event).toString()
            }
        }
        return null
    }

    /**
     * Success is reported as soon as drawActions returns, whether or not a canvas matched the id.
     * reserve defaults to false.
     */
    private fun invokeDrawCanvas(event: String, params: JSONObject, callback: ICallback?) {
        val canvasId = params.getString("canvasId") ?: return
        val actions = params.getJSONArray("actions") ?: return
        drawActions(canvasId, actions, params.optBoolean("reserve", false))
        callback?.onSuccess(apiOk(event))
    }

    private fun canvasToTempFilePath(
            params: JSONObject,
            callback: ICallback?,
            event: String
    ) {
        // If no canvas matches, withCanvasContext returns null, and the elvis at the end reports
        // the failure. A found canvas yields Unit, so the failure branch is skipped.
        val canvasId = params.getString("canvasId")
        withCanvasContext<Canvas2DContext, Unit>(canvasId) {
            val userDir = apiListener.appConfig.getMiniAppTempPathWithUserId(context)
            val userTempDir = File(userDir)
            val x = (params.optDouble("x") or 0.0).toFloat()
            val y = (params.optDouble("y") or 0.0).toFloat()
            // Defaults to the area from the origin to the canvas edge, in the canvas's own units
            // (its pixel size over the density): canvas width 300 with x 50 gives width 250.
            val density = context.resources.displayMetrics.density
            val width = (params.optDouble("width") or iCanvas.width / density - x).toFloat()
            val height = (params.optDouble("height") or iCanvas.height / density - y).toFloat()
            val destWidth = (params.optDouble("destWidth") or -1).roundToInt()
            val destHeight = (params.optDouble("destHeight") or -1).roundToInt()
            // The file type defaults to png and the quality to 1.0.
            val fileType = params.optString("fileType", "png")
            val quality = params.optDouble("quality", 1.0).toFloat()
            exportToFile(
                    userTempDir,
                    x, y, width, height,
                    destWidth, destHeight,
                    fileType, quality,
                    {
                        callback?.onSuccess(
                                apiOk(event)
                                        .put("tempFilePath", "finfile://${it.name}")
                        )
                    }, {
                        // The failure message comes from the exception's message through
                        // ifEmptyOrElse, with a fallback that names the exception class.
                        callback?.onFail(
                                apiFail(event, it.message.ifEmptyOrElse { msg ->
                                    "Unknown error(${it.javaClass.name})"
                                })
                        )
                    }
            )
        } ?: callback?.onFail(apiFail(event, "No canvas with id $canvasId"))
    }

    private fun drawActions(canvasId: String, actions: JSONArray, reserve: Boolean) {
        withCanvasContext<Canvas2DContext, Unit>(canvasId) {
            setActions(actions, reserve)
        }
    }

    /**
     * Missing width or height values become 0 through optInt.
     */
    private fun createOffscreenCanvas(params: JSONObject) {
        val width = params.optInt("width")
        val height = params.optInt("height")
        val canvasId = params.optString("canvasId")
        canvases[canvasId] = OffscreenCanvas(canvasId, context, width, height)
        (context as Activity).window.decorView.let { it as FrameLayout }.run {
            if (placeholderView.parent == null) addView(placeholderView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * The cast to C is unchecked, so asking for the wrong context type fails where the block uses
     * it. A null result means either that no canvas was found or that the block itself returned
     * null.
     */
    private fun <C : CanvasContext, T> withCanvasContext(canvasId: String, block: C.() -> T): T? {
        return findCanvasContext(canvasId) {
            block(it.canvasContext as C)
        }
    }

    /**
     * Looks up the canvas by id, first among offscreen canvases and then among
     * the views of the current page, and runs [block] on it.
     */
    private fun <T> findCanvasContext(canvasId: String, block: (CanvasHost) -> T): T? {
        // A registered offscreen canvas wins. The page's views are searched only when the map has
        // no entry for the id.
        var ret: T? = null
        canvases[canvasId]?.apply {
            ret = block(this)
        } ?: (context as FinAppHomeActivity).currentPage?.apply {
            currentPageCore?.apply {
                findViewWithTag<CanvasView>(canvasId)?.apply {
                    ret = block(this)
                }
            }
        }
        return ret
    }

    /**
     * A debugger to track the drawing status
     */
    private class Debugger {
        /**
         * Must be assigned before any method that uses the module runs.
         */
        lateinit var canvasModule: CanvasModule

        /**
         * MODE_SEND replays draw actions when drawCanvas arrives, and MODE_RECEIVE writes each
         * event to a file. Neither mode does anything unless both started and enabled are true.
         */
        var mode = 0
        var started = false
        var enabled = false

        private val isActive get() = started && enabled

        /**
         * Volatile because the replay thread clears it while other threads read it.
         */
        @Volatile var replaying = false

        private val events = LinkedList<JSONObject>()

        private var fileIndex = 0

        private lateinit var folderName: String

        private lateinit var indexFormat: DecimalFormat

        /**
         * Starts at most one replay at a time. After an initial one-second pause, a background
         * thread posts each stored params to the main thread at one-second intervals, then clears
         * replaying.
         */
        private fun startReplay(canvasId: String) {
            if (!isActive) return
            if (!replaying) {
                Thread {
                    val interval = 1000L
                    Thread.sleep(interval)
                    for (params in events) {
                        MainThread.getMainHandler2().post {
                            canvasModule.drawActions(canvasId, params.getJSONArray("actions"), params.optBoolean("reserve", false))
                        }
                        Thread.sleep(interval)
                    }
                    replaying = false
                }.start()
                replaying = true
            }
        }

        /**
         * Writes params as JSON to folderName/index.json under the external cache directory, and
         * fileIndex increases with each write. folderName and indexFormat are lateinit, so they
         * must be set before the first write.
         */
        private fun writeEvent(params: JSONObject) {
            val baseDir = canvasModule.context.externalCacheDir
            val path = folderName + File.separator + indexFormat.format(fileIndex++) + ".json"
            val file = File(baseDir, path)
            FileUtils.ensureDir(file.parentFile)
            file.writeText(params.toString())
        }

        /**
         * Returns true for every event while active, so the module's own handling is skipped even
         * for events neither mode acts on. In send mode, only drawCanvas receives a callback. Both
         * modes assert that params is non-null.
         */
        fun interceptEvent(event: String?, params: JSONObject?, callback: ICallback?): Boolean {
            if (!isActive) return false

            when(mode) {
                MODE_SEND -> {
                    when(event) {
                        "drawCanvas" -> {
                            params!!.getString("canvasId")?.let { canvasId ->
                                startReplay(canvasId)
                                callback?.onSuccess(apiOk(event))
                            }
                        }
                    }
                }
                MODE_RECEIVE -> {
                    writeEvent(params!!)
                }
            }
            return true
        }

        companion object {
            const val MODE_SEND = 0
            const val MODE_RECEIVE = 1
        }
    }
}
