/*
 * Factory function that builds a new CastingBottomBarUIController from the stored Context on every
 * call and keeps none of them.
 */
package app.pip

import android.content.Context
import com.syvonix.lib.applet.media.video.cast.ui.CastingBottomBarUIController

internal class CastingBarProvider(private val context: Context) : () -> CastingBottomBarUIController {
    override fun invoke(): CastingBottomBarUIController {
        return CastingBottomBarUIController(context)
    }
}
