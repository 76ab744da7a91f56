/*
 * Holds small helpers for the legacy camera and media APIs. Each one prints any failure instead of
 * passing it to the caller.
 */
package app.camera3

import android.hardware.Camera
import android.media.MediaMetadataRetriever
import android.os.Build

// Lets the block modify the camera's parameters, then writes them back
inline fun updateParameters(camera: Camera?, block: (Camera.Parameters) -> Unit) {
    try {
        camera?.apply {
            // Reads the parameters, lets block change them, then assigns them back; a null camera
            // skips all of it.
            parameters = parameters?.apply{
                block.invoke(this)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun MediaMetadataRetriever.closeCompat() {
    try {
        // close() is used from Android Q onward, and release() on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            close()
        } else {
            release()
        }
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}
