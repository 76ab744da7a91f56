/*
 * Supplies the non-null list of items shown by a wheel.
 */
package app.wheel

import com.syvonix.lib.applet.externallib.wheel.WheelView

interface WheelDataSource {
    fun getItems(wheel: WheelView): List<Any>
}
