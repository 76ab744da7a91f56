// Stand-in for the capture screen library's settings (EasyPhotos camera config), which no
// registry serves: one shared set of settings that the capture screen reads when it starts.
package app.camera2.config

import android.app.Activity
import java.io.File

class CameraConfig private constructor() {

    /** Longest recording in milliseconds. */
    var maxCount = 0
    /** "IMAGE", "VIDEO" or "ALL". */
    var captureType = "ALL"
    /** Starts on the front camera. */
    var enabled = false
    var storedDirPath = ""

    /** Makes sure the folder the capture goes to exists. */
    fun prepare(activity: Activity) {
        if (storedDirPath.isEmpty()) storedDirPath = activity.cacheDir.path
        File(storedDirPath).mkdirs()
    }

    companion object {
        private val instance = CameraConfig()

        fun getInstance(activity: Activity) = instance
    }
}
