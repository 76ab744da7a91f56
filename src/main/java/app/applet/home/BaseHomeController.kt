/*
 * Abstract base for the home controllers that adds nothing to AbsFinAppletState.
 */
package app.applet.home

import applet.state.AbsFinAppletState
import com.syvonix.lib.applet.main.FinAppHomeActivity

@Suppress("HasPlatformType")
internal abstract class BaseHomeController(activity: FinAppHomeActivity) : AbsFinAppletState(activity)
