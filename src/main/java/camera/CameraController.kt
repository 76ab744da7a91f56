package camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import app.encode.AvEncoderManager
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.syvonix.lib.applet.model.CameraParams
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** Drives one page's camera view: open, pause and resume, flash, switching, code scanning, recording. */
class CameraController {

    /** Where recordings and photos go. */
    class Config(val cacheDir: File, val imageDir: File)

    interface OnPreparedListener {
        fun onPrepared(wrapper: CameraController)
    }

    interface ResultListener {
        fun onResult(result: Result)
    }

    interface FrameListener {
        fun onFrame(frame: ByteArray, width: Int, height: Int)
    }

    interface RecordListener {
        fun onRecorded(path: String)
        fun onRecordError(throwable: Throwable)
    }

    interface TakePictureCallback {
        fun onPictureTaken(path: String)
        fun onPictureError(throwable: Throwable)
    }

    companion object {
        private val FRAME_WIDTHS = mapOf("small" to 480, "medium" to 720, "large" to 1080)
        private val JPEG_QUALITIES = mapOf("high" to 100, "normal" to 80, "low" to 50)
    }

    private var view: Camera2? = null
    private var context: Context? = null
    var config: Config? = null
        private set
    private var cameraId = -1
    /** Set once the camera has opened; a pause keeps it, so the page's focus return resumes the camera. */
    private var opened = false
    private var frameWidth = FRAME_WIDTHS.getValue("medium")
    private var flashMode = "auto"
    private var scanListener: ResultListener? = null
    private var recorder: AvEncoderManager? = null
    private val decoding = AtomicBoolean()
    private var scanMode = false
    private val frameCallbacks = mutableListOf<Camera2.FrameCallback>()

    /** Decodes one preview frame at a time off the UI thread; frames arriving meanwhile are skipped. */
    private val scanner = object : Camera2.FrameCallback {
        override fun onFrame(data: ByteArray, size: Camera2.Size) {
            val listener = scanListener ?: return
            if (!decoding.compareAndSet(false, true)) return
            val width = size.width
            val height = size.height
            thread {
                try {
                    val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
                    listener.onResult(MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))))
                } catch (e: ReaderException) {
                } finally {
                    decoding.set(false)
                }
            }
        }
    }

    fun prepare(view: Camera2, config: Config, listener: OnPreparedListener) {
        this.view = view
        this.config = config
        listener.onPrepared(this)
    }

    /** Opens the back camera (the front one when there is no back one). */
    fun open(context: Context, params: CameraParams, callback: (Boolean) -> Unit) {
        val view = view ?: return callback(false)
        this.context = context
        val ids = view.getSupportedCameraIds()
        cameraId = if (ids.back >= 0) ids.back else ids.front
        scanMode = params.isScanCodeMode
        if (params.isScanCodeMode) {
            view.addFrameCallback(scanner)
        }
        view.openCamera(cameraId, frameWidth, flashMode) { opened = it; callback(it) }
    }

    fun setScanCodeListener(listener: ResultListener) {
        scanListener = listener
    }

    fun isOpened() = opened

    fun isScanMode() = scanMode

    fun setFrameSize(frameSize: String) {
        frameWidth = FRAME_WIDTHS[frameSize] ?: return
        if (isOpened()) {
            pause()
            resume()
        }
    }

    fun switchCamera() {
        val ids = view?.getSupportedCameraIds() ?: return
        cameraId = if (cameraId == ids.back) ids.front else ids.back
        if (isOpened()) {
            resume()
        }
    }

    fun setFlashMode(mode: String) {
        flashMode = mode
        view?.setFlashMode(mode)
    }

    fun pause() {
        view?.close()
    }

    fun resume() {
        view?.openCamera(cameraId, frameWidth, flashMode) {}
    }

    fun isRecording() = recorder?.isRecording == true

    /** Records the preview frames and the microphone to an MP4 file in the cache folder. */
    fun startRecording() {
        val view = view ?: return
        val context = context ?: return
        val dir = config?.cacheDir ?: return
        val size = view.getPreviewSize()
        recorder = AvEncoderManager(context).also {
            it.start(File(dir, "${System.currentTimeMillis()}.mp4").path, size.width, size.height)
            view.addFrameCallback(it.frameListener)
        }
    }

    /** Ends a recording without keeping it. */
    fun stopRecord() {
        val recorder = recorder ?: return
        this.recorder = null
        view?.removeFrameCallback(recorder.frameListener)
        recorder.stop({ File(it).delete() }, {})
    }

    /** Ends the recording and hands its file to [listener]. */
    fun stopRecording(listener: RecordListener) {
        val recorder = recorder ?: return listener.onRecordError(IllegalStateException("not recording"))
        this.recorder = null
        view?.removeFrameCallback(recorder.frameListener)
        recorder.stop({ listener.onRecorded(it) }, { listener.onRecordError(it) })
    }

    /** Takes a JPEG (quality "high", "normal" or "low") into the image folder, turned as the preview shows it. */
    fun takePicture(quality: String, callback: TakePictureCallback) {
        val view = view ?: return callback.onPictureError(IllegalStateException("no camera"))
        val dir = config?.imageDir ?: return callback.onPictureError(IllegalStateException("no image folder"))
        view.takePicture(object : Camera2.PictureCallback {
            override fun onPictureTaken(data: ByteArray, orientation: Int): Boolean {
                try {
                    val taken = BitmapFactory.decodeByteArray(data, 0, data.size)
                    val bitmap = Bitmap.createBitmap(taken, 0, 0, taken.width, taken.height,
                        Matrix().apply { postRotate(orientation.toFloat()) }, true)
                    val file = File(dir, "${System.currentTimeMillis()}.jpg")
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITIES[quality] ?: 80, it) }
                    callback.onPictureTaken(file.path)
                } catch (e: Throwable) {
                    callback.onPictureError(e)
                }
                return true
            }
        })
    }

    /** Hands each preview frame (NV21) to [listener] until [close]. */
    fun addFrameListener(listener: FrameListener) {
        val callback = object : Camera2.FrameCallback {
            override fun onFrame(data: ByteArray, size: Camera2.Size) = listener.onFrame(data, size.width, size.height)
        }
        frameCallbacks += callback
        view?.addFrameCallback(callback)
    }

    /** The folder and name of the file the frame listener writes frames to. */
    fun framePath(): String? = config?.cacheDir?.path

    fun frameName(): String? = "tmp_camera_frame"

    /** Stops the frames going to frame listeners; the camera stays open. */
    fun close() {
        frameCallbacks.forEach { view?.removeFrameCallback(it) }
        frameCallbacks.clear()
    }

    fun setZoom(zoom: Float): Float? = view?.setZoom(zoom)
}
