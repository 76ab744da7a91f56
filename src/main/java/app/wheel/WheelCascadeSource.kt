/*
 * Supplies items for a wheel and items for a second wheel linked to it.
 */
package app.wheel

import com.syvonix.lib.applet.externallib.wheel.WheelView

interface WheelCascadeSource {
    fun getItems(wheel: WheelView): List<Any>?
    fun getLinkedItems(wheel: WheelView, linked: WheelView): List<Any>?
}
