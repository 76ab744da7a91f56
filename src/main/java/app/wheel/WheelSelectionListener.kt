/*
 * Callback that receives the province, city and district wheels when they change.
 */
package app.wheel

import com.syvonix.lib.applet.externallib.wheel.WheelView

interface WheelSelectionListener {
    fun onWheelsChanged(provinceWheel: WheelView, cityWheel: WheelView, districtWheel: WheelView)
}
