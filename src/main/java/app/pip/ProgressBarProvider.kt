/*
 * Looks up the ProgressBar with ViewIds.pipProgressBar in the player view on every call, throwing
 * if missing.
 */
package app.pip

import android.widget.ProgressBar
import app.ids.ViewIds

internal class ProgressBarProvider(private val playerView: PlayerView) : Function0<ProgressBar> {

    override fun invoke(): ProgressBar {
        return playerView.findViewById<ProgressBar>(ViewIds.pipProgressBar)!!
    }

}
