/*
 * Turns a JSON list of 2D drawing commands into action objects and replays them on an Android
 * Canvas. setActions parses each {method, data} entry through the factory maps into CanvasAction
 * wrappers. updateActions then decides which list becomes current, either appending to the
 * previous base list or heading a fresh list with a size action, and asks the host to redraw.
 * iDraw runs the current list, or replays the last drawn list when nothing new has arrived. The
 * scale factors, the shared paint, the path and clip path, the paint stack and DrawState are
 * written both while parsing and while drawing, so actions depend on running in list order.
 * getImageData, putImageData and exportToFile convert between Android's ARGB pixel ints and RGBA
 * byte arrays.
 */
package app.drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import app.canvas.CanvasContext
import app.canvas.CanvasHost
import com.syvonix.lib.applet.client.FinAppTrace
import app.action.AbstractAction
import app.action.ActionFactory
import app.action.ActionList
import app.action.CanvasAction
import app.action.DrawAction
import app.action.ImageAction
import app.canvas.style.CanvasStyle
import app.path.PathWrapper
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Stack
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import app.util.MainThread
import app.util.createSimpleTask

/**
 * 这里只处理 Canvas 2D;
 */
open class Canvas2DContext(override val iCanvas: CanvasHost) : CanvasContext {
    /**
     * Ratio of canvas pixels to logical units. beginDraw resets it to 1 and the size action at the
     * head of the list sets it during the draw. Transform actions and the pixel export and import
     * methods read it to convert logical coordinates.
     */
    private var scaleX = 1.0f
    private var scaleY = 1.0f
    /**
     * Holds state that may only be read or written between beginDraw and endDraw; any access
     * outside a draw throws.
     */
    private val drawState = DrawState()
    /**
     * Path built by path actions and drawn by strokePath and fillPath. Actions created while
     * isClipping is true capture clipPath instead.
     */
    private val path = PathWrapper()
    private val clipPath = PathWrapper()
    /**
     * Stays -1 until the first clip action draws, then keeps the save count returned by that
     * clip's canvas.save(). putImageData's draw compares it with saveCount.
     */
    private var clipSaveCount = -1
    /**
     * True only while the "clip" factory parses its nested data, so the path actions created in
     * that window capture clipPath.
     */
    private var isClipping = false
    /**
     * Save count taken at the start of iDraw and restored at its end, so transforms and clips set
     * by actions do not outlive one replay.
     */
    private var saveCount = 0
    /**
     * Last action named "setSize" seen by updateActions. It is reused as the head of later
     * non-reserve batches that carry no size action of their own.
     */
    private var sizeAction: CanvasAction? = null
    /**
     * The single paint handed to every action built through createCanvasAction. beginDraw resets
     * it, so style changes last only for the rest of one replay.
     */
    private val defaultPaint = CanvasPaint()
    /**
     * List waiting for the next iDraw; it is emptied after being drawn.
     */
    private val currentActions = ArrayList<CanvasAction>()
    /**
     * The most recently built list, used as the prefix when a batch arrives with reserve set.
     */
    private val baseActions = ArrayList<CanvasAction>()
    /**
     * The list drawn last, replayed by iDraw when no new list is pending.
     */
    private val lastActions = ArrayList<CanvasAction>()
    /**
     * Paint snapshots pushed by "save" and popped by "restore", kept in step with
     * drawState.saveStack.
     */
    private val paintStack = Stack<CanvasPaint>()

    val context: Context
        get() = iCanvas.getContext()

    /**
     * getPixels returns one ARGB int per pixel. Writing them through a big-endian ByteBuffer (the
     * default order) gives bytes A,R,G,B, which argbToRgba then reorders. For example, 0x80FF0000
     * becomes 80 FF 00 00 and then FF 00 00 80.
     */
    fun bitmapToRgbaBytes(bitmap: Bitmap): ByteArray {
        val size = bitmap.width * bitmap.height
        val pixels = IntArray(size)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Four bytes per pixel, row after row, matching the int array's layout.
        val buffer = ByteBuffer.allocate(size * 4)
        buffer.asIntBuffer().put(pixels)
        val dstBytesARGB = buffer.array()
        return dstBytesARGB.argbToRgba()
    }

    // Moves the leading alpha byte of every pixel to the end: RGBA -> ARGB.
    private fun rgbaToArgb(rgba: ByteArray): ByteArray {
        // A byte array whose length is not a multiple of four cannot hold whole pixels, so it is
        // rejected before any copying.
        if (rgba.size % 4 != 0) {
            throw IllegalArgumentException("Illegal argument argb, size must be times of 4")
        }
        // Each group R,G,B,A is written as A,R,G,B, so FF 00 00 80 becomes 80 FF 00 00, ready to
        // be read as big-endian ARGB ints.
        return ByteArray(rgba.size).apply {
            for (i in 0 until rgba.size step 4) {
                val r = rgba[i]
                val g = rgba[i + 1]
                val b = rgba[i + 2]
                val a = rgba[i + 3]
                this[i] = a
                this[i + 1] = r
                this[i + 2] = g
                this[i + 3] = b
            }
        }
    }

    // Moves the leading alpha byte of every pixel to the end: ARGB -> RGBA.
    private fun ByteArray.argbToRgba(): ByteArray {
        // Same length rule as rgbaToArgb, applied to the receiver array.
        if (size % 4 != 0) {
            throw IllegalArgumentException("Illegal argument argb, size must be times of 4")
        }
        // Each group A,R,G,B is written as R,G,B,A into a new array; the receiver is left
        // unchanged.
        return ByteArray(size).apply {
            for (i in 0 until size step 4) {
                val a = this@argbToRgba[i]
                val r = this@argbToRgba[i + 1]
                val g = this@argbToRgba[i + 2]
                val b = this@argbToRgba[i + 3]
                this[i] = r
                this[i + 1] = g
                this[i + 2] = b
                this[i + 3] = a
            }
        }
    }

    /**
     * Recycles every action and then empties the list. Recycling the same ExtraAction twice is
     * harmless because its first onRecycle sets extra to null.
     */
    private fun flush(actions: MutableList<CanvasAction>) {
        for (action in actions) {
            action.recycle()
        }
        actions.clear()
    }

    /**
     * Measures with the shared paint, so the result reflects whatever font settings the last
     * replay left on it.
     */
    fun measureText(text: String): Float = defaultPaint.measureText(text)

    /**
     * Arguments are in logical units. The canvas pixel size divided by the scale gives the logical
     * size, and the width and height are clamped to what fits from x and y. Example: a 750px
     * canvas at scaleX 2 is 375 wide, so x=300, width=200 gives 75.
     */
    fun getImageData(x: Int, y: Int, width: Int, height: Int): RawImage {
        val canvasWidth = (iCanvas.width / scaleX).toInt()
        val canvasHeight = (iCanvas.height / scaleY).toInt()
        val fixedWidth = min(canvasWidth - x, width)
        val fixedHeight = min(canvasHeight - y, height)
        val src = iCanvas.bitmap
        // The host bitmap is scaled down to logical size so that x, y and the clamped size can be
        // used directly as bitmap coordinates.
        val scaled = Bitmap.createScaledBitmap(
            src,
            (src.width / scaleX).toInt(),
            (src.height / scaleY).toInt(),
            true
        )
        val target = Bitmap.createBitmap(
            scaled,
            x,
            y,
            fixedWidth,
            fixedHeight
        )
        // Row-major RGBA, four bytes per pixel of the cropped region.
        val rgbaBytes = bitmapToRgbaBytes(target)
        src.recycle()
        scaled.recycle()
        target.recycle()
        return RawImage(rgbaBytes, target.width, target.height)
    }

    /**
     * Renders every action into a new full-size bitmap, crops a region given in logical units and
     * writes it as JPEG or PNG. A destWidth or destHeight of -1 keeps the cropped pixel size.
     * Quality runs from 0 to 1 and becomes 0 to 100: 0.92 gives 92, 1.5 gives 100, -0.3 gives 0.
     */
    override fun exportToFile(
        tempFileDir: File,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        // A case-insensitive "jpg" selects JPEG and any other value selects PNG, while the file
        // extension uses fileType exactly as given.
        val compressFormat = {
            if (fileType.equals("jpg", true)) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
        }
        val bitmap = Bitmap.createBitmap(iCanvas.width, iCanvas.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // iDraw resets and then re-derives scaleX and scaleY from the size action, so the values
        // read below come from this very render. iDraw draws nothing when called off the main
        // thread.
        canvas.save()
        iDraw(canvas)
        canvas.restore()
        val finalScaleX = scaleX
        val finalScaleY = scaleY
        // Converts the logical region to pixels. Example: x=10, width=100 at scale 3 becomes x=30,
        // width=300.
        val fixedX = (x * finalScaleX).toInt()
        val fixedY = (y * finalScaleY).toInt()
        val fixedWidth = (width * finalScaleX).toInt()
        val fixedHeight = (height * finalScaleY).toInt()
        val fixedDestWidth = if (destWidth == -1) {
            fixedWidth
        } else {
            destWidth
        }
        val fixedDestHeight = if (destHeight == -1) {
            fixedHeight
        } else {
            destHeight
        }
        val fixedQuality = max(0, min((100 * quality).toInt(), 100))
        // Cropping, scaling and writing happen inside the task block. The File it returns is what
        // the success handler passes on, and a thrown exception reaches onFail.
        createSimpleTask {
            val cropped = Bitmap.createBitmap(bitmap, fixedX, fixedY, fixedWidth, fixedHeight)
            val scaled = Bitmap.createScaledBitmap(cropped, fixedDestWidth, fixedDestHeight, true)
            val file = File(tempFileDir, "${System.currentTimeMillis()}.$fileType")
            // fileType is part of the file name. If it contains path parts that resolve outside
            // tempFileDir, the canonical parent differs and the block throws before anything is
            // written.
            if (file.canonicalFile.parentFile != tempFileDir.canonicalFile) {
                throw IllegalArgumentException("Illegal argument fileType: $fileType")
            }
            FileOutputStream(file).use { scaled.compress(compressFormat(), fixedQuality, it) }
            file
        }.setOnSuccess {
            onSuccess(it)
        }.setOnError {
            onFail(it)
        }.execute()
    }


    /**
     * Parses the JSON commands and installs them. With reserve true they are appended to the
     * current base list; otherwise they replace it.
     */
    fun setActions(actions: JSONArray, reserve: Boolean) {
        updateActions(parseActions(actions), reserve)
    }

    /**
     * rgbaBytes is a whole width×height image, and dx, dy, dirtyWidth and dirtyHeight pick a
     * sub-rectangle whose right and bottom edges are clamped to the image. Example: width 100, dx
     * 10, dirtyWidth 200 gives a source from 10 to min(210,100)=100 and a destination 90 wide at
     * x+10.
     */
    fun putImageData(
        rgbaBytes: ByteArray,
        width: Int,
        height: Int,
        x: Float,
        y: Float,
        dx: Int,
        dy: Int,
        dirtyWidth: Int,
        dirtyHeight: Int
    ) {
        val fixedDirtyW = dirtyWidth + dx
        val fixedDirtyH = dirtyHeight + dy
        val fixedDirtyRightPoint = min(fixedDirtyW, width)
        val fixedDirtyBottomPoint = min(fixedDirtyH, height)
        val srcRect = Rect(dx, dy, fixedDirtyRightPoint, fixedDirtyBottomPoint)

        val fixedDstW = fixedDirtyRightPoint - dx
        val fixedDstH = fixedDirtyBottomPoint - dy
        val x2 = x + dx
        val y2 = y + dy
        val dstRect = RectF(x2, y2, x2 + fixedDstW, y2 + fixedDstH)
        val bitmapAction = ExtraAction.builder {
            // The bitmap is built once, when the action is created. The bytes are reordered to
            // ARGB and read as big-endian ints, the layout setPixels expects.
            val buffer = ByteBuffer.wrap(rgbaToArgb(rgbaBytes)).order(ByteOrder.BIG_ENDIAN).asIntBuffer()
            val pixels = IntArray(rgbaBytes.size / 4)
            buffer.get(pixels)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            bitmap
        }.onDraw { canvas, paint, bitmap ->
            if (clipSaveCount > saveCount) {
                // If a clip's save sits above this replay's base save, restoreToCount pops it, so
                // the image is drawn without that clip.
                canvas.restoreToCount(clipSaveCount)
            }
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint.applyFillAndStroke())
        }.onRecycle {
            it.recycle()
        }.buildAction(this)
        // Appended with reserve, so the image is added on top of the existing commands instead of
        // replacing them.
        updateActions(listOf(bitmapAction), true)
    }

    /**
     * Draws the pending list and moves it to lastActions. With nothing pending, it replays
     * lastActions so a repeated redraw shows the same picture. Off the main thread it returns
     * without drawing.
     */
    fun iDraw(canvas: Canvas) {
        if (!MainThread.isMainThread()) return
        beginDraw()
        // Every save, transform and clip made by the actions is undone by the restoreToCount
        // below.
        saveCount = canvas.save()
        if (currentActions.isNotEmpty()) {
            for (action in currentActions) {
                action.draw(canvas)
            }
            lastActions.clear()
            lastActions.addAll(currentActions)
            currentActions.clear()
        } else if (lastActions.isNotEmpty()) {
            for (action in lastActions) {
                action.draw(canvas)
            }
        }
        canvas.restoreToCount(saveCount)
        endDraw()
    }

    /**
     * Each replay starts from scale 1 and a reset paint; the size action at the head of the list
     * sets the real scale again.
     */
    private fun beginDraw() {
        scaleX = 1.0f
        scaleY = 1.0f
        defaultPaint.reset()
        // Opens the window in which DrawState fields may be used; endDraw closes it.
        drawState.isDrawing = true
    }

    private fun endDraw() {
        drawState.isDrawing = false
    }

    fun onResize(width: Int, height: Int) {}

    /**
     * Recycles all three lists and drops the paint snapshots. Actions shared between lists are
     * recycled more than once, which ExtraAction tolerates.
     */
    fun iRelease() {
        flush(lastActions)
        flush(baseActions)
        flush(currentActions)
        paintStack.clear()
    }

    fun iFlush() {
        iCanvas.flush()
    }

    /**
     * Three cases. With reserve, the new list is base plus the new actions. Without reserve and
     * with no new actions, the base list is drawn again. Otherwise the new actions are headed by
     * the remembered setSize action or a freshly made SizeInit. The result becomes the new base
     * list and only the new actions are prepared.
     */
    private fun updateActions(actions: List<CanvasAction>, reserve: Boolean) {
        currentActions.clear()
        if (reserve) {
            currentActions.addAll(baseActions)
            currentActions.addAll(actions)
        } else if (actions.isEmpty()) {
            currentActions.addAll(baseActions)
        } else {
            currentActions.addAll(actions)
            val sizeAction = this.sizeAction
            if (sizeAction == null) {
                // Without an explicit setSize the canvas is scaled from its view size in dp.
                val initAction = createCanvasAction(object : SizeAction() {
                    override fun onDrawSize(canvas: Canvas, paint: CanvasPaint, size: Size) {
                        // Pixels per logical unit for this draw, applied to the canvas so later
                        // coordinates are in logical units.
                        scaleX = canvas.width / size.width
                        scaleY = canvas.height / size.height
                        canvas.scale(scaleX, scaleY)
                    }

                    override fun onPrepareSize(paint: CanvasPaint, size: Size) {
                        val resources = iCanvas.getContext().resources
                        val density = resources.displayMetrics.density
                        size.set(iCanvas.width / density, iCanvas.height / density)
                    }
                })
                initAction.name = "SizeInit"
                // Index 0, so the scale is set before any command draws.
                currentActions.add(0, initAction)
                initAction.prepare()
            } else {
                currentActions.add(0, sizeAction)
            }
        }
        // An empty result leaves the previous base list in place and skips the redraw request.
        if (currentActions.isNotEmpty()) {
            baseActions.clear()
            baseActions.addAll(currentActions)
            for (action in actions) {
                action.prepare()
                // Only the setSize factory names its action "setSize", so this remembers the
                // latest size command for later batches.
                if ("setSize" == action.name) {
                    this.sizeAction = action
                }
            }
            iFlush()
        }
    }

    /**
     * Linear search by exact name. Only actions whose name was assigned can match.
     */
    private fun containsAction(actions: List<CanvasAction>, name: String): Boolean {
        for (action in actions) {
            if (action.name == name) {
                return true
            }
        }
        return false
    }

    /**
     * Each element must be an object with a "method" string and a "data" array; the org.json
     * getters throw JSONException when one is missing. Unknown methods become UnsupportedAction,
     * so a bad name does not stop the rest of the batch.
     */
    private fun parseActions(array: JSONArray): List<CanvasAction> {
        val length = array.length()
        val list = ArrayList<CanvasAction>(length)
        for (i in 0 until length) {
            val jsonObject = array.getJSONObject(i)
            val method = jsonObject.getString("method")
            val data = jsonObject.getJSONArray("data")
            // Factory calls can recurse into parseActions for nested data, as strokePath, fillPath
            // and clip do.
            val action = actionFactoryMap[method]?.create(method, data)
                ?: createCanvasAction(UnsupportedAction(method, data))
            list.add(action)
        }
        return list
    }

    /**
     * create() runs onCreate at once, so every ExtraAction payload is computed at parse time. That
     * is when isClipping is read.
     */
    private fun wrapAction(paint: CanvasPaint, action: DrawAction): CanvasAction {
        val wrapper = ActionWrapper(action, paint)
        wrapper.create()
        return wrapper
    }

    private fun createCanvasAction(action: DrawAction): CanvasAction {
        // Every action made here shares defaultPaint, which is how style actions reach later draw
        // actions.
        return wrapAction(defaultPaint, action)
    }

    /**
     * Wraps a plain draw lambda with no payload.
     */
    private fun createSimpleAction(block: (Canvas, CanvasPaint) -> Unit): CanvasAction {
        return createCanvasAction(object : AbstractAction() {
            override fun onDraw(canvas: Canvas, paint: CanvasPaint) {
                block(canvas, paint)
            }
        })
    }

    // The target path is chosen when the action is created: inside "clip" it is the clip path.
    private fun <T> createPathParamsAction(
        creator: () -> T,
        block: (Canvas, CanvasPaint, PathWrapper, T) -> Unit
    ): CanvasAction {
        // The target path and the parameters are captured once, at creation. The draw block then
        // receives them on every replay.
        return ExtraAction.builder {
            Pair(if (isClipping) clipPath else path, creator())
        }.onDraw { canvas, paint, pair ->
            block(canvas, paint, pair.first, pair.second)
        }.buildAction(this)
    }

    private fun createPathDrawAction(block: (Canvas, CanvasPaint, PathWrapper) -> Unit): CanvasAction {
        // Same choice of target path as createPathParamsAction, for actions with no parameters.
        return ExtraAction.builder {
            if (isClipping) clipPath else path
        }.onDraw(block).buildAction(this)
    }

    /**
     * Adapts a lambda to ActionFactory so each map entry can be written inline.
     */
    private fun newMethodFactory(block: (String, JSONArray) -> CanvasAction): ActionFactory {
        return object : ActionFactory {
            override fun create(method: String, data: JSONArray): CanvasAction = block(method, data)
        }
    }

    /**
     * Entries that read their arguments at creation and change the shared paint at draw time.
     * Later draws in the same replay inherit those changes until a restore or the next beginDraw.
     */
    private val paintFactoryMap: Map<String, ActionFactory> by lazy {
        mapOf(
            "setStrokeStyle" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    // The style object is built from data at parse time and released by the
                    // recycle block.
                    CanvasStyle.create(this, data)
                }.onDraw { _, paint, style ->
                    style.applyToStroke(context, paint)
                }.onRecycle {
                    it.recycle()
                }.buildAction(this)
            },
            "setFillStyle" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    CanvasStyle.create(this, data)
                }.onDraw { _, paint, style ->
                    style.applyToFill(context, paint)
                }.onRecycle {
                    it.recycle()
                }.buildAction(this)
            },
            "setLineWidth" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    // optDouble yields NaN for a missing or non-numeric argument.
                    data.optDouble(0).toFloat()
                }.onDraw { _, paint, width ->
                    paint.strokeWidth = width
                }.buildAction(this)
            },
            "setFont" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    data.optString(0)
                }.onDraw { _, paint, font ->
                    paint.setFontFamily(font)
                }.buildAction(this)
            },
            "setFontSize" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    data.optDouble(0).toFloat()
                }.onDraw { _, paint, size ->
                    paint.textSize = size
                }.buildAction(this)
            },
            "setFontStyle" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    data.optString(0)
                }.onDraw { _, paint, style ->
                    paint.setFontStyle(style)
                }.buildAction(this)
            },
            "setFontFamily" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    data.optString(0)
                }.onDraw { _, paint, family ->
                    paint.setFontFamily(family)
                }.buildAction(this)
            },
            "setFontWeight" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    // Only the exact string "bold" turns fake bold on. Any other value, such as
                    // "700", turns it off.
                    data.optString(0)
                }.onDraw { _, paint, weight ->
                    paint.isFakeBoldText = weight == "bold"
                }.buildAction(this)
            },
            "setLineCap" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    data.optString(0)
                }.onDraw { _, paint, cap ->
                    val index = lineCaps.indexOf(cap)
                    // The index in lineCaps picks the Paint.Cap of the same position: butt→BUTT,
                    // round→ROUND, square→SQUARE. An unknown string leaves the cap unchanged.
                    if (index >= 0) {
                        paint.strokeCap = Paint.Cap.values()[index]
                    }
                }.buildAction(this)
            },
            "setLineDash" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    // A missing first argument is treated as an empty dash list.
                    val dashes = data.optJSONArray(0) ?: JSONArray()
                    // Fewer than two intervals, for example [5] or [], clears the path effect so
                    // lines draw solid.
                    FloatArray(dashes.length()) { dashes.optDouble(it).toFloat() }
                }.onDraw { _, paint, intervals ->
                    paint.pathEffect = if (intervals.size >= 2) DashPathEffect(intervals, 0f) else null
                }.buildAction(this)
            },
            "setLineJoin" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    data.optString(0)
                }.onDraw { _, paint, join ->
                    val index = lineJoins.indexOf(join)
                    // lineJoins order matches Paint.Join: miter→MITER, round→ROUND, bevel→BEVEL.
                    // An unknown string is ignored.
                    if (index >= 0) {
                        paint.strokeJoin = Paint.Join.values()[index]
                    }
                }.buildAction(this)
            },
            "setMiterLimit" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    data.optDouble(0).toFloat()
                }.onDraw { _, paint, limit ->
                    paint.strokeMiter = limit
                }.buildAction(this)
            },
            "setShadow" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    // data is read as [offsetX, offsetY, blur, color], so blur becomes the radius
                    // and the first two values become dx and dy.
                    ShadowLayer(
                        data.optDouble(2).toFloat(),
                        data.optDouble(0).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optInt(3)
                    )
                }.onDraw { _, paint, shadow ->
                    paint.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.shadowColor)
                }.buildAction(this)
            },
            "setTextAlign" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    data.optString(0)
                }.onDraw { _, paint, align ->
                    val textAlign = when (textAligns.indexOf(align)) {
                        // Positions in textAligns: start(0) and left(2) map to LEFT, end(1) and
                        // right(4) to RIGHT, center(3) to CENTER. An unknown value keeps the
                        // current alignment.
                        0, 2 -> Paint.Align.LEFT
                        1, 4 -> Paint.Align.RIGHT
                        3 -> Paint.Align.CENTER
                        else -> null
                    }
                    if (textAlign != null) {
                        paint.textAlign = textAlign
                    }
                }.buildAction(this)
            },
            "setTextBaseline" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    data.optString(0)
                }.onDraw { _, paint, baseline ->
                    paint.setBaseline(baseline)
                }.buildAction(this)
            },
            "setGlobalAlpha" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    // Alpha from 0 to 1 becomes 0 to 255, so 0.5 gives 127 after truncation.
                    data.optDouble(0).toFloat()
                }.onDraw { _, paint, alpha ->
                    paint.setGlobalAlpha((alpha * 255).toInt())
                }.buildAction(this)
            },
            "setGlobalCompositeOperation" to newMethodFactory { _, data ->
                ExtraAction.builder {
                    // Only "destination-out" sets a transfer mode. Any other operation resets the
                    // paint to normal drawing.
                    data.optString(0)
                }.onDraw { _, paint, operation ->
                    paint.xfermode = when (operation) {
                        "destination-out" -> PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                        else -> null
                    }
                }.buildAction(this)
            },
            "setLineDashOffset" to newMethodFactory { method, data ->
                createCanvasAction(UnsupportedAction(method, data))
            }
        )
    }

    /**
     * Entries that build or consume the path. strokePath, fillPath and clip parse their nested
     * data into an ActionList and add setup and finishing steps around it.
     */
    private val pathFactoryMap: Map<String, ActionFactory> by lazy {
        mapOf(
            "strokePath" to newMethodFactory { method, data ->
                val list = ArrayList(parseActions(data))
                if (list.isNotEmpty()) {
                    if (list[0].name != "beginPath") {
                        list.add(0, createPathDrawAction { _, _, path -> path.reset() })
                    }
                    if (containsAction(list, "state")) {
                        // Added at the front when the group contains a "state" action.
                        list.add(0, ExtraAction.builder {
                            Matrix()
                        }.onDraw { canvas, paint, matrix ->
                            canvas.getMatrix(matrix)
                            // The fetched matrix is discarded: the canvas matrix becomes a pure
                            // scale by the context scale, dropping translations or rotations
                            // applied earlier in the replay.
                            matrix.reset()
                            matrix.postScale(scaleX, scaleY)
                            canvas.setMatrix(matrix)
                        }.buildAction(this))
                    }
                    list.add(createPathDrawAction { canvas, paint, path ->
                        val transform = drawState.pathTransform
                        // A pending "state" transform is applied to the canvas before drawing. Its
                        // scale and translation are multiplied by the context scale, so translateX
                        // 10 at scaleX 2 moves 20 pixels. It is cleared afterwards so it does not
                        // carry over to the next path.
                        if (transform != null) {
                            val matrix = transform.matrix
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            matrix.postScale(transform.scaleX * scaleX, transform.scaleY * scaleY)
                            matrix.postSkew(transform.skewX, transform.skewY)
                            matrix.postTranslate(transform.translateX * scaleX, transform.translateY * scaleY)
                            canvas.setMatrix(matrix)
                        }
                        canvas.drawPath(path, paint.applyStroke())
                        drawState.pathTransform = null
                    })
                }
                // The list is named after its method, so containsAction and the first-name checks
                // can recognise groups.
                val actionList = ActionList(list)
                actionList.name = method
                actionList
            },
            "fillPath" to newMethodFactory { method, data ->
                val list = ArrayList(parseActions(data))
                if (list.isNotEmpty()) {
                    if (list[0].name != "beginPath") {
                        list.add(0, createPathDrawAction { _, _, path -> path.reset() })
                    }
                    if (containsAction(list, "state")) {
                        list.add(0, ExtraAction.builder {
                            Matrix()
                        }.onDraw { canvas, paint, matrix ->
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            matrix.postScale(scaleX, scaleY)
                            canvas.setMatrix(matrix)
                        }.buildAction(this))
                    }
                    // A fill always closes the path unless the group already ends with an action
                    // named "closePath".
                    if (list.last().name != "closePath") {
                        list.add(createPathDrawAction { _, _, path -> path.close() })
                    }
                    list.add(createPathDrawAction { canvas, paint, path ->
                        val transform = drawState.pathTransform
                        if (transform != null) {
                            val matrix = transform.matrix
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            matrix.postScale(transform.scaleX * scaleX, transform.scaleY * scaleY)
                            matrix.postSkew(transform.skewX, transform.skewY)
                            matrix.postTranslate(transform.translateX * scaleX, transform.translateY * scaleY)
                            canvas.setMatrix(matrix)
                        }
                        canvas.drawPath(path, paint.applyFill())
                        drawState.pathTransform = null
                    })
                }
                val actionList = ActionList(list)
                actionList.name = method
                actionList
            },
            "clip" to newMethodFactory { method, data ->
                // Path actions parsed while clipping work on the clip path.
                isClipping = true
                clipPath.reset()
                // The nested actions are created while isClipping is true, and their payloads are
                // captured during wrapAction's create, so they bind to clipPath. clipPath is
                // emptied at parse time, before the new group is built.
                val list = ArrayList(parseActions(data))
                if (list.isNotEmpty()) {
                    if (containsAction(list, "state")) {
                        list.add(0, ExtraAction.builder {
                            Matrix()
                        }.onDraw { canvas, paint, matrix ->
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            matrix.postScale(scaleX, scaleY)
                            canvas.setMatrix(matrix)
                        }.buildAction(this))
                    }
                    // Close is added only when no action in the group is named "closePath".
                    if (!containsAction(list, "closePath") && list.last().name != "closePath") {
                        list.add(createPathDrawAction { _, _, path -> path.close() })
                    }
                    list.add(createPathDrawAction { canvas, paint, path ->
                        val save = canvas.save()
                        // The save comes before the clip so the clip can later be popped. Only the
                        // first clip's save count is kept.
                        if (clipSaveCount < 0) {
                            clipSaveCount = save
                        }
                        val transform = drawState.pathTransform
                        if (transform != null) {
                            val matrix = transform.matrix
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            matrix.postScale(transform.scaleX * scaleX, transform.scaleY * scaleY)
                            matrix.postSkew(transform.skewX, transform.skewY)
                            matrix.postTranslate(transform.translateX * scaleX, transform.translateY * scaleY)
                            canvas.setMatrix(matrix)
                        }
                        // The path is reset right after clipping so the next clip group starts
                        // from an empty path.
                        canvas.clipPath(path)
                        path.reset()
                        drawState.pathTransform = null
                    })
                }
                // Cleared before returning, so actions parsed after this group target the normal
                // path again.
                isClipping = false
                val actionList = ActionList(list)
                actionList.name = method
                actionList
            },
            "state" to newMethodFactory { method, data ->
                val action = createPathParamsAction({
                    PathTransform(
                        data.optDouble(0).toFloat(),
                        data.optDouble(3).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optDouble(4).toFloat(),
                        data.optDouble(5).toFloat()
                    )
                }) { canvas, paint, path, params ->
                    val transform = drawState.pathTransform
                    if (transform != null) {
                        path.transform(transform.matrix)
                    }
                    drawState.pathTransform = params
                }
                action.name = method
                action
            },
            "beginPath" to newMethodFactory { _, _ ->
                createPathDrawAction { _, _, path -> path.reset() }
            },
            "closePath" to newMethodFactory { _, _ ->
                createPathDrawAction { _, _, path -> path.close() }
            },
            "moveTo" to newMethodFactory { _, data ->
                createPathParamsAction({
                    To(data.optDouble(0).toFloat(), data.optDouble(1).toFloat())
                }) { _, _, path, to ->
                    path.moveTo(to.x, to.y)
                }
            },
            "lineTo" to newMethodFactory { _, data ->
                createPathParamsAction({
                    To(data.optDouble(0).toFloat(), data.optDouble(1).toFloat())
                }) { _, _, path, to ->
                    path.lineTo(to.x, to.y)
                }
            },
            "rect" to newMethodFactory { _, data ->
                createPathParamsAction({
                    // Arguments are x, y, width and height. Example: (10,20,30,40) gives the
                    // rectangle from (10,20) to (40,60).
                    RectParams(
                        data.optDouble(0).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(3).toFloat()
                    )
                }) { _, _, path, params ->
                    path.addRect(params.rect, Path.Direction.CW)
                }
            },
            "arc" to newMethodFactory { _, data ->
                createPathParamsAction(ArcParamsParser(data), ArcDrawOp)
            },
            "arcTo" to newMethodFactory { _, data ->
                createPathParamsAction({
                    ArcTo(
                        data.optDouble(0).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(3).toFloat(),
                        data.optDouble(4).toFloat()
                    )
                }, ArcSegmentOp)
            },
            "bezierCurveTo" to newMethodFactory { _, data ->
                createPathParamsAction({
                    BezierCurveTo(
                        data.optDouble(0).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(3).toFloat(),
                        data.optDouble(4).toFloat(),
                        data.optDouble(5).toFloat()
                    )
                }) { _, _, path, curve ->
                    path.cubicTo(curve.cp1x, curve.cp1y, curve.cp2x, curve.cp2y, curve.x, curve.y)
                }
            },
            "quadraticCurveTo" to newMethodFactory { _, data ->
                createPathParamsAction({
                    QuadraticCurveTo(
                        data.optDouble(0).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(3).toFloat()
                    )
                }) { _, _, path, curve ->
                    path.quadTo(curve.cpx, curve.cpy, curve.x, curve.y)
                }
            }
        )
    }

    private val canvasFactoryMap: Map<String, ActionFactory> by lazy {
        mapOf(
            "setSize" to newMethodFactory { method, data ->
                createCanvasAction(object : SizeAction() {
                    // Prepare stores the requested logical size. At draw time, when both sides are
                    // non-zero, the canvas is cleared, the current scale is undone and the new one
                    // applied. Example: a 1080px canvas with setSize 360 gives scaleX 3. A zero
                    // side skips all of this.
                    override fun onDrawSize(canvas: Canvas, paint: CanvasPaint, size: Size) {
                        if (size.width != 0.0f && size.height != 0.0f) {
                            canvas.clear()
                            canvas.scale(1 / scaleX, 1 / scaleY)
                            scaleX = canvas.width / size.width
                            scaleY = canvas.height / size.height
                            canvas.scale(scaleX, scaleY)
                        }
                    }

                    override fun onPrepareSize(paint: CanvasPaint, size: Size) {
                        size.set(data.optDouble(0).toFloat(), data.optDouble(1).toFloat())
                    }
                }).apply { name = method }
            },
            "clearRect" to newMethodFactory { method, data ->
                createCanvasAction(object : ExtraAction<RectParams>() {
                    // x, y, width and height, converted to a right/bottom rectangle by RectParams.
                    override fun createExtra(): RectParams {
                        return RectParams(
                            data.optDouble(0).toFloat(),
                            data.optDouble(1).toFloat(),
                            data.optDouble(2).toFloat(),
                            data.optDouble(3).toFloat()
                        )
                    }

                    // The clip confines CLEAR mode to the rectangle, making only those pixels
                    // transparent. restore removes the clip again.
                    override fun onDrawExtra(canvas: Canvas, paint: CanvasPaint, extra: RectParams) {
                        canvas.save()
                        canvas.clipRect(extra.rect)
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        canvas.restore()
                    }
                })
            },
            "fillText" to newMethodFactory { method, data ->
                ExtraAction.builder {
                    // Arguments are text, x, y and a max width.
                    Text(
                        data.optString(0),
                        data.optDouble(1).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(3).toFloat()
                    )
                }.onDraw { canvas, paint, text ->
                    canvas.drawText(text.text, text.x, text.y, paint.applyFill())
                }.buildAction(this)
            },
            "strokeText" to newMethodFactory { method, data ->
                ExtraAction.builder {
                    Text(
                        data.optString(0),
                        data.optDouble(1).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(3).toFloat()
                    )
                }.onDraw { canvas, paint, text ->
                    canvas.drawText(text.text, text.x, text.y, paint.applyStroke())
                }.buildAction(this)
            },
            "save" to newMethodFactory { method, data ->
                ExtraAction.builder {
                    // One snapshot paint is created per save action at parse time and reused on
                    // every replay.
                    CanvasPaint()
                }.onDraw { canvas, paint, saved ->
                    saved.set(paint)
                    // The paint copy and the canvas save count are pushed together, so restore can
                    // pop both stacks in step.
                    paintStack.push(saved)
                    drawState.saveStack.push(canvas.save())
                }.buildAction(this)
            },
            "restore" to newMethodFactory { method, data ->
                createSimpleAction { canvas, paint ->
                    if (paintStack.isEmpty()) {
                        // A restore with no matching save does nothing, and the canvas save stack
                        // is not popped either.
                        return@createSimpleAction
                    }
                    // Brings back the paint settings and the canvas state from the matching save.
                    paint.set(paintStack.pop())
                    val saveCount = drawState.saveStack.pop()
                    canvas.restoreToCount(saveCount)
                }
            },
            "rotate" to newMethodFactory { method, data ->
                createCanvasAction(object : ExtraAction<Float>() {
                    // Angle in radians, as given by the command.
                    override fun createExtra(): Float = data.optDouble(0).toFloat()

                    override fun onDrawExtra(canvas: Canvas, paint: CanvasPaint, extra: Float) {
                        // Android rotates in degrees, so π/2 becomes 90.
                        canvas.rotate(Math.toDegrees(extra.toDouble()).toFloat())
                    }
                })
            },
            "scale" to newMethodFactory { method, data ->
                ExtraAction.builder {
                    // Only x and y factors are set; the zero skew and translation make the later
                    // postSkew and postTranslate have no effect.
                    Transform(
                        data.optDouble(0).toFloat(),
                        data.optDouble(1).toFloat(),
                        0f,
                        0f,
                        0f,
                        0f,
                        Matrix()
                    )
                }.onDraw { canvas, paint, transform ->
                    canvas.getMatrix(transform.matrix)
                    val matrix = transform.matrix
                    // preScale multiplies onto the current matrix, so the scale applies in the
                    // current coordinate space and composes with earlier transforms.
                    matrix.preScale(transform.scaleX, transform.scaleY)
                    matrix.postSkew(transform.skewX, transform.skewY)
                    matrix.postTranslate(transform.translateX * scaleX, transform.translateY * scaleY)
                    canvas.setMatrix(transform.matrix)
                }.buildAction(this)
            },
            "translate" to newMethodFactory { method, data ->
                createCanvasAction(object : ExtraAction<To>() {
                    override fun createExtra(): To = To(data.optDouble(0).toFloat(), data.optDouble(1).toFloat())

                    override fun onDrawExtra(canvas: Canvas, paint: CanvasPaint, extra: To) {
                        // Offsets are in current, already scaled units, so no context scale factor
                        // is needed.
                        canvas.translate(extra.x, extra.y)
                    }
                })
            },
            "setTransform" to newMethodFactory { method, data ->
                createCanvasAction(object : ExtraAction<Transform>() {
                    override fun onDrawExtra(canvas: Canvas, paint: CanvasPaint, extra: Transform) {
                        // Replaces the canvas matrix entirely. The command's scale and translation
                        // are multiplied by the context scale so logical units stay logical.
                        // Example: a=1, e=10 at scaleX 2 gives postScale 2 and a translation of 20
                        // pixels.
                        val matrix = extra.matrix
                        matrix.reset()
                        matrix.postScale(extra.scaleX * scaleX, extra.scaleY * scaleY)
                        matrix.postSkew(extra.skewX, extra.skewY)
                        matrix.postTranslate(extra.translateX * scaleX, extra.translateY * scaleY)
                        canvas.setMatrix(extra.matrix)
                    }

                    // data holds a, b, c, d, e, f of the 2D transform matrix.
                    override fun createExtra(): Transform {
                        val a = data.optDouble(0).toFloat()
                        val b = data.optDouble(1).toFloat()
                        val c = data.optDouble(2).toFloat()
                        val d = data.optDouble(3).toFloat()
                        val e = data.optDouble(4).toFloat()
                        val f = data.optDouble(5).toFloat()
                        // Mapping: scaleX=a, scaleY=d, skewX=c, skewY=b, translateX=e,
                        // translateY=f.
                        return Transform(a, d, c, b, e, f, Matrix())
                    }
                })
            },
            "transform" to newMethodFactory { method, data ->
                createCanvasAction(object : ExtraAction<Transform>() {
                    override fun onDrawExtra(canvas: Canvas, paint: CanvasPaint, extra: Transform) {
                        val matrix = extra.matrix
                        // Row-major values [a c e; b d f; 0 0 1] in Android's matrix layout.
                        matrix.setValues(floatArrayOf(
                            extra.scaleX, extra.skewX, extra.translateX, extra.skewY, extra.scaleY, extra.translateY, 0f, 0f, 1f
                        ))
                        // concat multiplies onto the current matrix, whereas setTransform replaces
                        // it.
                        canvas.concat(matrix)
                    }

                    override fun createExtra(): Transform {
                        val a = data.optDouble(0).toFloat()
                        val b = data.optDouble(1).toFloat()
                        val c = data.optDouble(2).toFloat()
                        val d = data.optDouble(3).toFloat()
                        val e = data.optDouble(4).toFloat()
                        val f = data.optDouble(5).toFloat()
                        return Transform(a, d, c, b, e, f, Matrix())
                    }
                })
            },
            "drawImage" to newMethodFactory { method, data ->
                val imageAction = object : ImageAction(context, data) {
                    override fun onDrawImage(
                        canvas: Canvas,
                        result: Bitmap,
                        srcRect: Rect,
                        dstRectF: RectF,
                        paint: CanvasPaint
                    ) {
                        // Logs the canvas id and method each time the image draws.
                        FinAppTrace.d("Canvas2DContext", "onDrawImage(" + iCanvas.canvasId + " - " + method + ")")
                        canvas.drawBitmap(result, srcRect, dstRectF, paint.applyFillAndStroke())
                    }
                }
                // Loading starts at parse time. When the callback runs, a redraw is requested so
                // the loaded image appears.
                imageAction.loadImage(context) {
                    FinAppTrace.d("Canvas2DContext", "execute(" + iCanvas.canvasId + " - " + method + ")")
                    iFlush()
                }
                createCanvasAction(imageAction)
            },
            "preloadImage" to newMethodFactory { method, data ->
                createCanvasAction(UnsupportedAction(method, data))
            }
        )
    }

    /**
     * Built lazily on the first parse. Later putAll calls would override equal keys, but the three
     * maps use distinct names.
     */
    private val actionFactoryMap: HashMap<String, ActionFactory> by lazy {
        hashMapOf<String, ActionFactory>().apply {
            putAll(paintFactoryMap)
            putAll(pathFactoryMap)
            putAll(canvasFactoryMap)
        }
    }

    companion object {
        /**
         * Order matters: lineCaps and lineJoins follow the Paint.Cap and Paint.Join ordinals, and
         * textAligns follows the branches of setTextAlign.
         */
        val lineCaps = arrayOf("butt", "round", "square")
        val lineJoins = arrayOf("miter", "round", "bevel")
        val textAligns = arrayOf("start", "end", "left", "center", "right")
    }

    /**
     * Binds one DrawAction to the paint it always draws with and forwards each lifecycle call to
     * it.
     */
    private class ActionWrapper(
        private val action: DrawAction,
        private val paint: CanvasPaint
    ) : CanvasAction {
        /**
         * Empty unless a factory or updateActions assigns a name.
         */
        override var name: String = ""

        override fun prepare() {
            action.onPrepare(paint)
        }

        /**
         * Called by wrapAction immediately after construction.
         */
        fun create() {
            action.onCreate(paint)
        }

        override fun draw(canvas: Canvas) {
            action.onDraw(canvas, paint)
        }

        override fun recycle() {
            action.onRecycle()
        }
    }

    /**
     * The Size is filled in by onPrepareSize and read by onDrawSize, so prepare must run before
     * the first draw or the size is still 0×0.
     */
    private abstract class SizeAction : DrawAction {
        private val size = Size(0.0f, 0.0f)

        final override fun onPrepare(paint: CanvasPaint) {
            onPrepareSize(paint, size)
        }

        final override fun onDraw(canvas: Canvas, paint: CanvasPaint) {
            onDrawSize(canvas, paint, size)
        }

        override fun onRecycle() {}

        override fun onCreate(paint: CanvasPaint) {}

        abstract fun onDrawSize(canvas: Canvas, paint: CanvasPaint, size: Size)

        abstract fun onPrepareSize(paint: CanvasPaint, size: Size)
    }

    // An action that creates its own data once when created and hands it to every draw.
    abstract class ExtraAction<T> : DrawAction {
        /**
         * Null before onCreate and after onRecycle. onPrepare and onDraw use !!, so calling either
         * outside that window throws.
         */
        private var extra: T? = null

        final override fun onCreate(paint: CanvasPaint) {
            val created = createExtra()
            extra = created
            // Also throws if createExtra returns null.
            onCreateExtra(paint, created!!)
        }

        final override fun onPrepare(paint: CanvasPaint) {
            onPrepareExtra(paint, extra!!)
        }

        final override fun onDraw(canvas: Canvas, paint: CanvasPaint) {
            onDrawExtra(canvas, paint, extra!!)
        }

        final override fun onRecycle() {
            // onRecycleExtra sees the payload at most once; a second recycle finds null and skips
            // it.
            val current = extra
            if (current != null) {
                onRecycleExtra(current)
            }
            extra = null
        }

        abstract fun onDrawExtra(canvas: Canvas, paint: CanvasPaint, extra: T)

        open fun onCreateExtra(paint: CanvasPaint, extra: T) {}

        open fun onRecycleExtra(extra: T) {}

        abstract fun createExtra(): T

        open fun onPrepareExtra(paint: CanvasPaint, extra: T) {}

        /**
         * Collects lambdas and produces an anonymous ExtraAction that calls them.
         */
        class Builder<T>(extraCreatorBlock: () -> T) {
            private var createBlock: ((CanvasPaint, T) -> Unit)? = null
            private var prepareBlock: ((CanvasPaint, T) -> Unit)? = null
            private var drawBlock: ((Canvas, CanvasPaint, T) -> Unit)? = null
            private var recycleBlock: ((T) -> Unit)? = null
            private var extraCreatorBlock: (() -> T)? = extraCreatorBlock

            fun onRecycle(block: (T) -> Unit): Builder<T> {
                recycleBlock = block
                return this
            }

            fun onDraw(block: (Canvas, CanvasPaint, T) -> Unit): Builder<T> {
                drawBlock = block
                return this
            }

            /**
             * The creator, create and prepare blocks are each run once and then dropped. The draw
             * block is kept for every replay until recycle.
             */
            fun build(): ExtraAction<T> {
                return object : ExtraAction<T>() {
                    override fun onDrawExtra(canvas: Canvas, paint: CanvasPaint, extra: T) {
                        drawBlock?.invoke(canvas, paint, extra)
                    }

                    override fun onCreateExtra(paint: CanvasPaint, extra: T) {
                        createBlock?.invoke(paint, extra)
                        createBlock = null
                    }

                    override fun onRecycleExtra(extra: T) {
                        // The draw lambda is released first, then the payload is handed to the
                        // recycle block once.
                        drawBlock = null
                        recycleBlock?.invoke(extra)
                        recycleBlock = null
                    }

                    override fun createExtra(): T {
                        // A second call would hit the already-cleared creator and throw.
                        val value = extraCreatorBlock!!.invoke()
                        extraCreatorBlock = null
                        return value
                    }

                    override fun onPrepareExtra(paint: CanvasPaint, extra: T) {
                        prepareBlock?.invoke(paint, extra)
                        prepareBlock = null
                    }
                }
            }

            /**
             * Wraps the action with the context's shared paint and runs its creation right away.
             */
            fun buildAction(context: Canvas2DContext): CanvasAction {
                return context.createCanvasAction(build())
            }
        }

        companion object {
            fun <T> builder(extraCreatorBlock: () -> T): Builder<T> {
                return Builder(extraCreatorBlock)
            }
        }
    }

    /**
     * Logs an error naming the method and its data at each lifecycle step and draws nothing.
     */
    private class UnsupportedAction(
        private val method: String,
        private val data: JSONArray
    ) : AbstractAction() {
        override fun onCreate(paint: CanvasPaint) {
            FinAppTrace.e("Canvas2DContext", "onCreate - Not supported action(method=$method, data=$data)")
        }

        override fun onPrepare(paint: CanvasPaint) {
            FinAppTrace.e("Canvas2DContext", "onPrepare - Not supported action(method=$method, data=$data)")
        }

        override fun onDraw(canvas: Canvas, paint: CanvasPaint) {
            FinAppTrace.e("Canvas2DContext", "onDraw - Not supported action(method=$method, data=$data)")
        }

        override fun onRecycle() {
            FinAppTrace.e("Canvas2DContext", "onRecycle - Not supported action(method=$method, data=$data)")
        }
    }

    /**
     * Mutable only through set, which SizeAction's prepare step uses.
     */
    private class Size(width: Float, height: Float) {
        var width = width
            private set
        var height = height
            private set

        /**
         * Overwrites both sides together.
         */
        fun set(width: Float, height: Float) {
            this.width = width
            this.height = height
        }
    }

    data class Text(val text: String, val x: Float, val y: Float, val maxWidth: Float)

    /**
     * A transform split into scale, skew and translation parts, plus a Matrix reused as scratch
     * space on every draw.
     */
    data class Transform(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float,
        val matrix: Matrix
    )

    /**
     * Fields follow Paint.setShadowLayer's argument order.
     */
    data class ShadowLayer(val radius: Float, val dx: Float, val dy: Float, val shadowColor: Int)

    class Arc(x: Float, y: Float, radius: Float, val startAngle: Float, val sweepAngle: Float) {
        /**
         * Bounding square of the circle. Example: centre (50,50) with radius 10 gives (40,40) to
         * (60,60).
         */
        val oval = RectF(x - radius, y - radius, x + radius, y + radius)
    }

    data class ArcTo(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val radius: Float)

    class RectParams(x: Float, y: Float, width: Float, height: Float) {
        /**
         * Stores right and bottom edges, not width and height.
         */
        val rect = RectF(x, y, width + x, height + y)
    }

    data class To(val x: Float, val y: Float)

    data class BezierCurveTo(
        val cp1x: Float,
        val cp1y: Float,
        val cp2x: Float,
        val cp2y: Float,
        val x: Float,
        val y: Float
    )

    data class QuadraticCurveTo(val cpx: Float, val cpy: Float, val x: Float, val y: Float)

    /**
     * Transform captured by a "state" command and applied to the canvas by the next stroke, fill
     * or clip.
     */
    class PathTransform(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float
    ) {
        private val transformMatrix = Matrix()

        /**
         * Rebuilds the same Matrix object on every read, so a returned matrix is overwritten by
         * the next read of this property.
         */
        val matrix: Matrix
            get() {
                val matrix = transformMatrix
                matrix.reset()
                matrix.postScale(scaleX, scaleY)
                matrix.postSkew(skewX, skewY)
                matrix.postTranslate(translateX, translateY)
                return matrix
            }
    }

    /**
     * RGBA bytes with the pixel dimensions they describe.
     */
    class RawImage(val bytes: ByteArray, val width: Int, val height: Int)

    /**
     * Guards pathTransform and saveStack so they are touched only inside iDraw; any access outside
     * a draw throws IllegalStateException.
     */
    private class DrawState {
        var isDrawing = false

        /**
         * Set by a "state" action and consumed and cleared by the next stroke, fill or clip in the
         * same replay.
         */
        var pathTransform: PathTransform? = null
            get() {
                checkDrawing()
                return field
            }
            set(value) {
                checkDrawing()
                field = value
            }

        /**
         * Canvas save counts pushed by "save" and popped by "restore".
         */
        val saveStack = Stack<Int>()
            get() {
                checkDrawing()
                return field
            }

        /**
         * Shared check behind every guarded accessor.
         */
        private fun checkDrawing() {
            if (!isDrawing) {
                throw IllegalStateException("All fields are only accessible during drawing. Set isDrawing field before use fields.")
            }
        }
    }
}
