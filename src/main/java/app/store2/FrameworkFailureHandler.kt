/*
 * Logs that the framework version could not be fetched, then continues by passing the unchanged
 * applet to next.
 */
package app.store2

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet

internal class FrameworkFailureHandler(
    private val next: (FinApplet) -> Unit,
    private val applet: FinApplet
) : (String) -> Unit {

    override fun invoke(p1: String) {
        FinAppTrace.d("FinStoreImpl", "can not get frameworkVersion $p1")
        next(applet)
    }
}
