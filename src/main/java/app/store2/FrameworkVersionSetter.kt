/*
 * Copies the fetched framework version onto the applet in place, then passes that same applet to
 * next.
 */
package app.store2

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.rest.model.FrameworkInfo

internal class FrameworkVersionSetter(
    private val applet: FinApplet,
    private val next: (FinApplet) -> Unit
) : (FrameworkInfo) -> Unit {

    override fun invoke(p1: FrameworkInfo) {
        applet.frameworkVersion = p1.version
        next(applet)
    }
}
