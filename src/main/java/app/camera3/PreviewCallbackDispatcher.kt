/*
 * Forwards each non-null camera preview frame, with the owner's current preview size, to every
 * frame callback registered on the owning Camera1View.
 */
package app.camera3

import android.hardware.Camera
import camera.Camera2
import java.util.LinkedList

class PreviewCallbackDispatcher(
    private val owner: Camera1View
) : Camera.PreviewCallback {
    private val callbacks = LinkedList<Camera2.FrameCallback>()

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (data != null) {
            // Copies the owner's list first, so a callback that changes it during the loop does
            // not disturb iteration, and the copy is cleared afterwards for reuse.
            callbacks.addAll(owner.previewCallbacks)
            for (cb in callbacks) {
                cb.onFrame(data, owner.getPreviewSize())
            }
            callbacks.clear()
        }
    }
}
