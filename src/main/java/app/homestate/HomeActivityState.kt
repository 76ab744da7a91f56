package app.homestate

import applet.state.AbsFinAppletState
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * Base class of the states a [FinAppHomeActivity] goes through.
 */
internal abstract class HomeActivityState(activity: FinAppHomeActivity) : AbsFinAppletState(activity)
