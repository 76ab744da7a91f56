package camera

/** A camera preview view: opens a device camera into itself and hands out frames and pictures. */
interface Camera2 {

    open class Size(var width: Int, var height: Int) {
        fun set(width: Int, height: Int) {
            this.width = width
            this.height = height
        }
    }

    /** The last back- and front-facing camera ids, -1 when there is none. */
    class CameraIds(val back: Int, val front: Int)

    interface FrameCallback {
        fun onFrame(data: ByteArray, size: Size)
    }

    interface PictureCallback {
        /** Returns true when the preview should start again. */
        fun onPictureTaken(data: ByteArray, orientation: Int): Boolean
    }

    interface OpenStateListener {
        fun onAutoFocus(success: Boolean)
    }

    fun isPreviewing(): Boolean
    fun isOpened(): Boolean
    fun openCamera(cameraId: Int, width: Int, flashMode: String, openCallback: (open: Boolean) -> Unit)
    fun close()
    fun addFrameCallback(callback: FrameCallback)
    fun removeFrameCallback(callback: FrameCallback)
    fun setOneShotFrameCallback(callback: FrameCallback)
    fun takePicture(callback: PictureCallback)
    fun autoFocus(callback: OpenStateListener?)
    fun getFixedSurfaceSize(): Size
    fun getOrientationDegrees(): Int
    fun getPreviewSize(): Size
    fun getSupportedCameraIds(): CameraIds
    fun setFlashMode(flashMode: String)
    fun setZoom(zoom: Float): Float
}
