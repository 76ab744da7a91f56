package com.syvonix.lib.applet.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout that tells its listener the new screen orientation (Configuration.ORIENTATION_*)
 * whenever a configuration change turns the screen.
 */
class OrientationListenFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun interface OnOrientationChangedListener {
        fun onOrientationChanged(orientation: Int)
    }

    private var listener: OnOrientationChangedListener? = null

    private var orientation = resources.configuration.orientation

    fun setOnOrientationChangedListener(listener: OnOrientationChangedListener?) {
        this.listener = listener
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation
            listener?.onOrientationChanged(orientation)
        }
    }
}
