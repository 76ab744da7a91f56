/*
 * Supplies the custom map event handler by reading it from CustomMapEventHelper each time it is
 * invoked.
 */
package app.mapview

import com.syvonix.lib.applet.sdk.map.CustomMapEventHandler
import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper

internal object CustomMapEventHandlerProvider : () -> CustomMapEventHandler? {
    override fun invoke(): CustomMapEventHandler? {
        return CustomMapEventHelper.getEventHandler()
    }
}
