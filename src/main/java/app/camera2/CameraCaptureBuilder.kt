/*
 * Chained setters write capture options into the CameraConfig shared for this activity;
 * startCamera then prepares that config and opens the camera screen for a result.
 */
package app.camera2

import android.app.Activity
import android.content.Intent
import app.camera2.config.CameraConfig
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity

class CameraCaptureBuilder(private val activity: Activity) {

    private val config: CameraConfig = CameraConfig.getInstance(activity)

    fun setMaxCount(maxCount: Int): CameraCaptureBuilder {
        config.maxCount = maxCount
        return this
    }

    fun setCaptureType(captureType: String): CameraCaptureBuilder {
        config.captureType = captureType
        return this
    }

    fun setEnabled(enabled: Boolean): CameraCaptureBuilder {
        config.enabled = enabled
        return this
    }

    fun setStoredDirPath(storedDirPath: String): CameraCaptureBuilder {
        config.storedDirPath = storedDirPath
        return this
    }

    /**
     * Call the setters first, because prepare reads the config as it stands at launch; the result
     * comes back to the activity's onActivityResult under this code.
     */
    fun startCamera(code: Int) {
        config.prepare(activity)

        activity.startActivityForResult(Intent(activity, EasyCameraActivity::class.java), code)
    }

}
