/*
 * Declares a callback that receives a WheelView together with an adapter and an Int index.
 */
package app.wheel2

import app.wheel.WheelAdapter
import com.syvonix.lib.applet.externallib.wheel.WheelView

interface WheelAdapterListener {
    fun onAdapterChanged(wheelView: WheelView, adapter: WheelAdapter<*>, index: Int)
}
