/*
 * Handles a tap on the picture-in-picture window by sending back presses to the activity until the
 * page that owns the attached player is current again.
 */
package app.pip

import android.view.View
import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class BackToPageClickListener(private val view: PlayerView) : View.OnClickListener {
	override fun onClick(v: View?) {
		val player = view.player ?: return
		val activity = player.getContext() as FinAppHomeActivity
		val pageManager = activity.finAppletContainer.pageManager
		// A player with no page id looks up -1; a missing page or player makes the tap do nothing.
		val page = pageManager?.findPageById(player.getPageCoreInstance()?.getPageId() ?: -1)
		while (page != null && pageManager?.currentPage != page) {
			(player.getContext() as FinAppHomeActivity).onBackPressed()
		}
	}
}
