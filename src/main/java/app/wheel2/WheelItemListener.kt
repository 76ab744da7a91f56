/*
 * Declares a callback that receives a WheelView with an old and a new Int value.
 */
package app.wheel2

import com.syvonix.lib.applet.externallib.wheel.WheelView

interface WheelItemListener {
    fun onValueChanged(wheelView: WheelView, oldValue: Int, newValue: Int)
}
