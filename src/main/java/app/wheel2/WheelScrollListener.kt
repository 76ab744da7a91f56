/*
 * Declares a pair of callbacks for scroll start and finish, each given the WheelView and an Int
 * position.
 */
package app.wheel2

import com.syvonix.lib.applet.externallib.wheel.WheelView

interface WheelScrollListener {
    fun onScrollStarted(wheelView: WheelView, position: Int)
    fun onScrollFinished(wheelView: WheelView, position: Int)
}
