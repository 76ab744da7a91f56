package camera

import android.content.Context
import android.hardware.Camera

/** One [CameraController] per page web view; the last one asked for is the current one. */
object CameraManager {

    interface CameraListener {
        fun onCameraRemoved(cameraId: Int)
        fun onCameraAttached(cameraId: Int)
        fun onCameraDetached(cameraId: Int)
    }

    private val controllers = mutableMapOf<Int, CameraController>()
    private val listeners = mutableMapOf<Int, CameraListener>()
    private var current: CameraController? = null

    fun hasWorkingCamera() = Camera.getNumberOfCameras() > 0

    fun getController(webviewId: Int, context: Context): CameraController =
        controllers.getOrPut(webviewId) { CameraController() }.also { current = it }

    /** The current page's controller, or one with no camera view when no page has inserted one. */
    fun currentController(): CameraController = current ?: CameraController()

    fun <T> withController(block: CameraController.() -> T): T? = current?.block()

    fun registerListener(webviewId: Int, listener: CameraListener) {
        listeners[webviewId] = listener
        listener.onCameraAttached(webviewId)
    }

    /** Closes the page's camera and tells its listener; false when the page has none. */
    fun removeCamera(webviewId: Int): Boolean {
        val controller = controllers.remove(webviewId) ?: return false
        controller.pause()
        if (current === controller) {
            current = null
        }
        listeners.remove(webviewId)?.run {
            onCameraDetached(webviewId)
            onCameraRemoved(webviewId)
        }
        return true
    }
}
