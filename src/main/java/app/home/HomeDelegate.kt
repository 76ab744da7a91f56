/*
 * Binds an ActivityDelegate to a FinAppHomeActivity and adds no behaviour of its own.
 */
package app.home

import app.delegate.ActivityDelegate
import com.syvonix.lib.applet.main.FinAppHomeActivity

class HomeDelegate(activity: FinAppHomeActivity) : ActivityDelegate(activity)
