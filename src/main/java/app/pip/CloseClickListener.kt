/*
 * Routes a close-button tap to PlayerView.togglePlayback, ending picture-in-picture.
 */
package app.pip

import android.view.View

internal class CloseClickListener(private val view: PlayerView) : View.OnClickListener {
	override fun onClick(v: View?) {
		view.togglePlayback()
	}
}
