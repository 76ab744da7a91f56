/*
 * Receives legacy camera error callbacks and only logs the error code under Camera1View's tag.
 */
package app.camera3

import android.hardware.Camera
import com.syvonix.lib.applet.client.FinAppTrace

object CameraErrorLogger : Camera.ErrorCallback {

    override fun onError(error: Int, camera: Camera?) {
        FinAppTrace.d(Camera1View.TAG, "camera onError: $error")
    }

}
