package app.applet.initial

import applet.state.AbsFinAppletState
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The state a container holds before its first enter method runs.
 */
internal class InitFinAppletState(activity: FinAppHomeActivity) : AbsFinAppletState(activity)
