package app.sensor

import android.content.Context
import android.view.OrientationEventListener

/**
 * Reports the device angle as 0 (portrait), 90 (landscape), -90 (reverse landscape) or 180
 * (upside down) while enabled.
 */
abstract class OrientationDetector(context: Context) {

    private val listener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(degrees: Int) {
            if (degrees == ORIENTATION_UNKNOWN) {
                return
            }
            this@OrientationDetector.onOrientationChanged(
                when (degrees) {
                    in 45 until 135 -> -90
                    in 135 until 225 -> 180
                    in 225 until 315 -> 90
                    else -> 0
                }
            )
        }
    }

    abstract fun onOrientationChanged(orientation: Int)

    fun enable() = listener.enable()

    fun disable() = listener.disable()
}
