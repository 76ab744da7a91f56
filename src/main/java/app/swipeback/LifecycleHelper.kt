package app.swipeback

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * What a page swiped off does: on the root page the applet closes, as by the capsule's close
 * button; on another page it goes back, as by the back key.
 */
class LifecycleHelper(private val layout: SwipeBackLayout) : SwipeBackLayout.SwipeListener {

    override fun onSwipedBack() {
        val activity = layout.context as FinAppHomeActivity
        if (layout.isRootPage()) {
            activity.closeApplet()
        } else {
            activity.onBackPressed()
        }
    }
}
