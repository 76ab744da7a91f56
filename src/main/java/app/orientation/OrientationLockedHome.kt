/*
 * Applies the base portrait lock, then, if isLocked reports false, sets the host activity back to
 * following the user's orientation preference.
 */
package app.orientation

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity

class OrientationLockedHome(activity: FinAppHomeActivity) : BaseOrientation(activity) {

    override fun lockPortrait() {
        super.lockPortrait()
        if (!isLocked()) {
            host.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }
}
