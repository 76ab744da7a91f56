/*
 * Removes the first Camera2 child from the owning CameraLayout when CameraManager reports a camera
 * removed, and ignores attach and detach events.
 */
package app.camera

import camera.Camera2
import camera.CameraManager

class CameraViewListener constructor(private val cameraLayout: CameraLayout) : CameraManager.CameraListener {
    /**
     * cameraId is not used; at most one Camera2 child is removed per call.
     */
    override fun onCameraRemoved(cameraId: Int) {
        if (cameraLayout.childCount > 0) {
            for (i in 0 until cameraLayout.childCount) {
                val child = cameraLayout.getChildAt(i)
                if (child is Camera2) {
                    cameraLayout.removeView(child)
                    break
                }
            }
        }
    }

    override fun onCameraAttached(cameraId: Int) {
    }

    override fun onCameraDetached(cameraId: Int) {
    }
}
