/*
 * Shows a legacy android.hardware.Camera preview in a TextureView and exposes it through the
 * Camera2 interface. openCamera waits until a surface texture exists, then computes the display
 * orientation. It picks preview, thumbnail and picture sizes from the surface size and the
 * requested width, sets focus and flash, applies a center-crop transform and starts preview. The
 * camera handle and the isPreviewing and isCapturing flags are shared by all operations. Flash,
 * zoom, focus and capture calls return early until a camera is open, and close releases it. Frame
 * listeners share one dispatcher that is attached to the camera only while any are registered.
 */
package app.camera3

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.Camera
import android.view.Surface
import android.view.TextureView
import camera.Camera2
import java.util.LinkedList
import kotlin.math.max

class Camera1View(context: Context) : TextureView(context), Camera2 {

    companion object {
        internal val TAG = Camera1View::class.java.simpleName
        /**
         * The list order is the preference order used by getBestFocusMode; the Boolean marks the
         * modes in which autoFocus actually calls Camera.autoFocus, here only FOCUS_MODE_AUTO.
         */
        private val focusModePriorities = listOf(
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO to false,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE to false,
            Camera.Parameters.FOCUS_MODE_AUTO to true,
            Camera.Parameters.FOCUS_MODE_INFINITY to false,
            Camera.Parameters.FOCUS_MODE_FIXED to false
        )
    }

    /**
     * Keeps the position in the original choices list, so a size that was swapped for orientation
     * and re-sorted can still be mapped back with choices[index].
     */
    class IndexedSize(val index: Int, width: Int, height: Int) : Camera2.Size(width, height)

    class ZoomSetter(private val zoom: Float) : (Camera.Parameters) -> Unit {

        override fun invoke(parameters: Camera.Parameters) {
            if (parameters.isZoomSupported) {
                // zoom is a 0..1 fraction of the zoom index range; with maxZoom 30, a fraction of
                // 2/3 rounds to index 20.
                parameters.zoom = Math.round(zoom * parameters.maxZoom)
            }
        }

    }

    class FocusCallbackAdapter(private val callback: Camera2.OpenStateListener?) : Camera.AutoFocusCallback {

        override fun onAutoFocus(success: Boolean, camera: Camera) {
            callback?.onAutoFocus(success)
        }
    }

    class AreaComparator(private val minWidth: Int) : Comparator<Camera1View.IndexedSize> {

        override fun compare(lhs: Camera1View.IndexedSize, rhs: Camera1View.IndexedSize): Int {
            // The sort key is (short side - minWidth + 1) * long side, so sizes whose short side
            // is closest to minWidth sort first; with minWidth 720, 720x1280 gives 1280 and
            // 1080x1920 gives 361 * 1920 = 693120.
            val lhsArea = (lhs.width.coerceAtMost(lhs.height) - minWidth + 1) *
                    lhs.width.coerceAtLeast(lhs.height)
            val rhsArea = (rhs.width.coerceAtMost(rhs.height) - minWidth + 1) *
                    rhs.width.coerceAtLeast(rhs.height)
            return lhsArea.compareTo(rhsArea)
        }

    }

    class NoOpFocusCallback : Camera2.OpenStateListener {
        override fun onAutoFocus(success: Boolean) {
        }
    }

    private var cameraIds: Camera2.CameraIds? = null
    private var camera: Camera? = null
    /**
     * Set by openCamera from computeDisplayOrientation; used for setDisplayOrientation, the render
     * transform and the angle passed to picture callbacks.
     */
    private var orientationDegrees = 0
    /**
     * Holds a deferred openCamera call while no surface texture exists yet; this class only stores
     * it.
     */
    internal var pendingOpen: Runnable? = null
    /**
     * Blocks overlapping takePicture calls; it is cleared by close, or when the picture callback
     * asks for the preview to restart.
     */
    private var isCapturing = false
    private var isPreviewing = false
    /**
     * Id of the last opened camera, -1 before any open; openCamera compares against it to decide
     * whether to reopen.
     */
    private var openedCameraId = -1

    private val surfaceSize = Camera2.Size(0, 0) // Surface size
    private val fixedSurfaceSize = Camera2.Size(0, 0) // Surface fixed render size
    private val previewSize = Camera2.Size(0, 0) // Camera preview size
    internal val previewCallbacks = LinkedList<Camera2.FrameCallback>() // Preview frame callbacks
    private val previewCallback = PreviewCallbackDispatcher(
        this
    )
    private val errorCallback = CameraErrorLogger

    init {
        // Uses super because the override below throws, so this listener cannot be replaced.
        super.setSurfaceTextureListener(SurfaceListener(this))
    }

    private fun computeDisplayOrientation(cameraId: Int): Int {
        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, cameraInfo)
        val activityOrientation = getActivityOrientation()
        val activityDegrees = when (activityOrientation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val mirror: Boolean = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        // Front cameras are mirrored, so the rotation is inverted. A back camera at 90 with
        // display ROTATION_90 gives 0; a front camera at 270 with ROTATION_0 gives (360 - 270) %
        // 360 = 90.
        val orientation = if (mirror) {
            (360 - (cameraInfo.orientation + activityDegrees) % 360) % 360
        } else {
            (cameraInfo.orientation - activityDegrees + 360) % 360
        }
        return orientation
    }

    private fun getActivityOrientation(): Int {
        // Precondition: the view's context must be an Activity, otherwise the cast throws
        // ClassCastException.
        return (context as Activity).windowManager.defaultDisplay.rotation
    }

    private fun getBestFocusMode(): String {
        // Focus mode
        val parameters: Camera.Parameters = camera!!.parameters
        val supportedFocusModes = parameters.supportedFocusModes
        // If no prioritized mode is supported, the device's first listed mode is kept; the Boolean
        // in each pair is not used here.
        var bestMode: String = supportedFocusModes[0]
        for ((focusMode) in focusModePriorities) {
            if (supportedFocusModes.contains(focusMode)) {
                bestMode = focusMode
                break
            }
        }
        return bestMode
    }

    private fun computeTransform(
        previewSize: Camera.Size,
        orientation: Int,
        width: Int,
        height: Int
    ): Matrix {
        // For 90 or 270, width and height are swapped so the preview size is compared in the
        // view's orientation.
        val scaledSize = if (orientation == 0 || orientation == 180) {
            Camera2.Size(previewSize.width, previewSize.height)
        } else {
            Camera2.Size(previewSize.height, previewSize.width)
        }
        val matrix = Matrix()
        // The larger ratio makes the scaled preview cover the whole view. For a 1080x2160 view and
        // a 1920x1080 preview at 90, the scaled size is 1080x1920, the scale is 1.125 and the
        // image becomes 1215x2160.
        val scale = max(width / scaledSize.width.toFloat(), height / scaledSize.height.toFloat())
        val tempSrc = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val tempDst = RectF(0f, 0f, scaledSize.width * scale, scaledSize.height * scale)
        // Maps the view rect onto a rect of the scaled size centered on the view; in the example
        // above, left is -67.5 and right is 1147.5, so 67.5 px are cut from each side.
        matrix.setRectToRect(
            tempSrc,
            RectF(
                (tempDst.width() - tempSrc.width()) / -2,
                (tempDst.height() - tempSrc.height()) / -2,
                (tempSrc.width() + tempDst.width()) / 2,
                (tempSrc.height() + tempDst.height()) / 2
            ),
            Matrix.ScaleToFit.FILL
        )
        return matrix
    }

    private fun chooseOptimalSize(
        width: Int,
        height: Int,
        orientation: Int,
        maxWidth: Int,
        choices: List<Camera.Size>,
        fallback: Camera.Size? = null
    ): Camera.Size {
        // Target height at the surface's aspect ratio: width 720, height 1280 and maxWidth 1080
        // give 1920.
        val maxHeight = (maxWidth * 1f / width * height).toInt()
        if (fallback != null) {
            var bestFallback: Camera.Size? = fallback
            // Camera.Size equality compares width and height, so a fallback taken from another
            // list matches an equal entry here.
            if (!choices.contains(fallback)) {
                val potentialFallbacks = ArrayList<Camera.Size>()
                for (choice in choices) {
                    // Keeps sizes with the fallback's aspect ratio (exact float comparison) and a
                    // short side of at least max(maxWidth, maxHeight). The first such entry in the
                    // device's order wins; if there is none, the normal search below runs.
                    if ((choice.width / fallback.width.toFloat() == choice.height / fallback.height.toFloat())
                        && (choice.width.coerceAtMost(choice.height)
                            >= maxWidth.coerceAtLeast(maxHeight))
                    ) {
                        potentialFallbacks += choice
                    }
                }
                bestFallback = potentialFallbacks.firstOrNull()
            }
            if (bestFallback != null) {
                return bestFallback
            }
        }
        val allSizes = if (orientation == 0 || orientation == 180) {
            choices.mapIndexed { index, size -> Camera1View.IndexedSize(index, size.width, size.height) }
        } else {
            choices.mapIndexed { index, size -> Camera1View.IndexedSize(index, size.height, size.width) }
        }
        // Keeps sizes whose short side reaches maxWidth, smallest sort key first.
        val indexedSizes = allSizes.filter {
            it.width.coerceAtMost(it.height) >= maxWidth
        }.sortedWith(Camera1View.AreaComparator(maxWidth))
        val bigEnough =
            indexedSizes.filter { it.width >= maxWidth && it.height >= maxHeight }
        // Prefers the first size covering maxWidth x maxHeight, then the smallest acceptable short
        // side, then the device's first size; an empty choices list makes first() throw
        // NoSuchElementException.
        val bestSize =
            bigEnough.firstOrNull() ?: indexedSizes.firstOrNull() ?: allSizes.first()
        return choices[bestSize.index]
    }

    override fun isPreviewing(): Boolean {
        return isPreviewing
    }

    override fun isOpened(): Boolean {
        return camera != null
    }

    override fun openCamera(
        cameraId: Int,
        width: Int,
        flashMode: String,
        openCallback: ((open: Boolean) -> Unit)
    ) {
        // Without a surface texture, the call is stored in pendingOpen and returns without
        // invoking openCallback.
        if (surfaceTexture == null) {
            pendingOpen = Runnable { openCamera(cameraId, width, flashMode, openCallback) }
            return
        }
        // If the same id is already open, this returns without calling openCallback; a different
        // id is closed first and then opened recursively.
        if (isOpened()) {
            if (openedCameraId != cameraId) {
                close()
                openCamera(cameraId, width, flashMode, openCallback)
            }
            return
        }
        // Computed before opening, so one value drives setDisplayOrientation and the size and
        // transform choices below.
        orientationDegrees = computeDisplayOrientation(cameraId) // Compute display orientation
        try {
            // Camera.open throws when the camera is unavailable; the failure is reported through
            // openCallback(false).
            camera = Camera.open(cameraId)
        } catch (t: Throwable) {
            t.printStackTrace()
            openCallback(false)
            camera?.release()
            camera = null
            return
        }
        camera?.setDisplayOrientation(orientationDegrees)
        // Scales the surface to the requested width at its aspect ratio: a 720x1280 surface and
        // width 1080 give 1080x1920. If surfaceSize is still 0x0, the float math yields NaN and
        // the height becomes 0.
        fixedSurfaceSize.set(width, (width.toFloat() / surfaceSize.width * surfaceSize.height).toInt())
        updateParameters(camera) { p ->
            // Set preview size
            val optimalSize = chooseOptimalSize(
                surfaceSize.width,
                surfaceSize.height,
                orientationDegrees,
                width,
                p.supportedPreviewSizes
            )
            p.setPreviewSize(optimalSize.width, optimalSize.height)

            // Set JPEG thumbnail size
            val thumbSize = chooseOptimalSize(
                surfaceSize.width,
                surfaceSize.height,
                orientationDegrees,
                width,
                p.supportedJpegThumbnailSizes
            )
            p.setJpegThumbnailSize(thumbSize.width, thumbSize.height)

            // Set picture size, preferring the preview size
            val pictureSize = chooseOptimalSize(
                surfaceSize.width,
                surfaceSize.height,
                orientationDegrees,
                width,
                p.supportedPictureSizes,
                optimalSize
            )
            p.setPictureSize(pictureSize.width, pictureSize.height)

            // set preview format
            if (p.supportedPreviewFormats.contains(ImageFormat.NV21)) {
                p.previewFormat = ImageFormat.NV21
            }
            // Focus mode
            p.focusMode = getBestFocusMode()

            // Flash mode
            if (p.supportedFlashModes != null && p.supportedFlashModes.contains(flashMode)) {
                p.flashMode = flashMode
            }
            // set up render transform
            post {
                setTransform(
                    computeTransform(
                        optimalSize,
                        orientationDegrees,
                        surfaceSize.width,
                        surfaceSize.height
                    )
                )
            }
        }
        // The texture is bound and the error callback set before preview starts; openedCameraId is
        // recorded only once this path is reached.
        camera?.setPreviewTexture(surfaceTexture)
        camera?.setErrorCallback(errorCallback)
        startPreviewSafely()
        openedCameraId = cameraId
        // Frame callbacks added before the camera existed are connected here, because
        // addFrameCallback attaches the dispatcher only when the list was empty.
        if (previewCallbacks.isNotEmpty()) {
            camera?.setPreviewCallback(previewCallback)
        }
        openCallback(true)
    }

    override fun close() {
        if (!isOpened()) {
            return
        }
        // Callbacks are cleared before release so none arrive for a released camera; isPreviewing
        // is reset through stopPreviewSafely.
        camera?.let {
            it.setErrorCallback(null)
            it.setPreviewCallback(null)
            stopPreviewSafely()
            it.release()
        }
        camera = null
        isCapturing = false
    }

    override fun addFrameCallback(callback: Camera2.FrameCallback) {
        // Duplicates are ignored. The dispatcher is attached only when the first callback arrives;
        // if no camera is open then, openCamera attaches it later.
        if (previewCallbacks.contains(callback)) {
            return
        }
        if (previewCallbacks.isEmpty()) {
            camera?.setPreviewCallback(previewCallback)
        }
        previewCallbacks += callback
    }

    override fun takePicture(callback: Camera2.PictureCallback) {
        if (!isOpened()) {
            return
        }
        if (isCapturing) {
            return
        }
        isCapturing = true
        // The preview restarts and isCapturing clears only when the callback returns true;
        // otherwise isCapturing stays set and later calls return early until close.
        camera?.takePicture(null, null) { data, _ ->
            // 返回true代表需要重新预览
            if (callback.onPictureTaken(data, orientationDegrees)) {
                camera?.startPreview()
                isPreviewing = true
                isCapturing = false
            }
        }
    }

    override fun autoFocus(callback: Camera2.OpenStateListener?) {
        if (!isOpened()) {
            return
        }
        try {
            // Reads the current focus mode and calls Camera.autoFocus only for modes marked true
            // in focusModePriorities; Camera calls that throw are caught and printed.
            val canAutoFocus =
                focusModePriorities.firstOrNull { (focusMode) -> focusMode == camera!!.parameters.focusMode }?.second
                    ?: false
            if (canAutoFocus) {
                camera?.autoFocus(FocusCallbackAdapter(callback))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getFixedSurfaceSize(): Camera2.Size {
        return fixedSurfaceSize
    }

    fun getFlashMode(): String {
        // Returns an empty string when no camera is open.
        return camera?.parameters?.flashMode.orEmpty()
    }

    fun getMaxZoom(): Int {
        if (!isOpened()) {
            return 0
        }
        val parameters = camera?.parameters
        if (parameters != null) {
            // The largest ratio, in hundredths: 100,...,400 gives 4.
            return parameters.zoomRatios?.lastOrNull()?.div(100) ?: 1
        }
        return 1
    }

    override fun getOrientationDegrees(): Int {
        return orientationDegrees
    }

    /**
     * The same shared Size instance is overwritten and returned on each call; it is 0x0 when the
     * camera is closed or when reading parameters fails.
     */
    override fun getPreviewSize(): Camera2.Size {
        if (!isOpened()) {
            previewSize.set(0, 0)
        } else {
            try {
                val size = camera!!.parameters.previewSize
                previewSize.set(size.width, size.height)
            } catch (e: Exception) {
                e.printStackTrace()
                previewSize.set(0, 0)
            }
        }
        return previewSize
    }

    override fun getSupportedCameraIds(): Camera2.CameraIds {
        val cameraInfo = Camera.CameraInfo()
        val count = Camera.getNumberOfCameras()
        var backId = -1
        var frontId = -1
        // If several cameras face the same way, the highest index wins; -1 means there is no
        // camera with that facing.
        for (idx in 0 until count) {
            Camera.getCameraInfo(idx, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backId = idx
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontId = idx
            }
        }
        // The first result is cached; later calls scan again but still return the cached ids.
        if (cameraIds == null) {
            cameraIds = Camera2.CameraIds(backId, frontId)
        }
        return cameraIds ?: Camera2.CameraIds(backId, frontId)
    }

    fun getSurfaceSize(): Camera2.Size {
        return surfaceSize
    }

    override fun setFlashMode(flashMode: String) {
        if (!isOpened()) {
            return
        }
        // An unchanged mode returns before touching the preview. Otherwise the preview is stopped
        // around the change and restarted, even when the mode is unsupported and left as it was.
        updateParameters(camera) {
            if (it.flashMode == flashMode) {
                return@updateParameters
            }
            stopPreviewSafely()
            if (it.supportedFlashModes != null && it.supportedFlashModes.contains(flashMode)) {
                it.flashMode = flashMode
            }
            startPreviewSafely()
        }
    }

    override fun setOneShotFrameCallback(callback: Camera2.FrameCallback) {
        // Starts a focus pass with a listener that ignores the result, then asks for the next
        // single frame, delivered with the current preview size; with no camera, nothing is
        // registered.
        autoFocus(NoOpFocusCallback())
        camera?.setOneShotPreviewCallback { data, _ ->
            if (data != null) {
                callback.onFrame(data, getPreviewSize())
            }
        }
    }

    override fun setSurfaceTextureListener(listener: SurfaceTextureListener?) {
        throw UnsupportedOperationException("Do not call this for Camera1")
    }

    override fun setZoom(zoom: Float): Float {
        if (!isOpened()) {
            return 1f
        }
        val maxZoom = getMaxZoom()
        // Clamped to [1, maxZoom], then mapped to a fraction of the whole zoom index range: maxZoom
        // 4 and zoom 3 give 2/3, zoom 4 gives 1 (the last index).
        val realZoom = zoom.coerceAtLeast(1f).coerceAtMost(maxZoom.toFloat())
        // coerceAtLeast(1) keeps the divisor non-zero when maxZoom is 1, which gives a fraction of
        // 0.
        val newZoom = (realZoom - 1f) / (maxZoom - 1).coerceAtLeast(1)
        updateParameters(camera, ZoomSetter(newZoom))
        return realZoom
    }

    override fun removeFrameCallback(callback: Camera2.FrameCallback) {
        if (!previewCallbacks.contains(callback)) {
            return
        }
        // Detaches the dispatcher when the last callback is removed.
        previewCallbacks -= callback
        if (previewCallbacks.isEmpty()) {
            camera?.setPreviewCallback(null)
        }
    }

    private fun startPreviewSafely() {
        // isPreviewing changes only when startPreview returns normally, so a failed start can be
        // retried and a second start is skipped.
        camera ?: return
        if (isPreviewing) {
            return
        }
        try {
            camera?.startPreview()
            isPreviewing = true
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun stopPreviewSafely() {
        // Mirrors startPreviewSafely: it does nothing when not previewing and clears the flag only
        // on success.
        camera ?: return
        if (!isPreviewing) {
            return
        }
        try {
            camera?.stopPreview()
            isPreviewing = false
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

}
