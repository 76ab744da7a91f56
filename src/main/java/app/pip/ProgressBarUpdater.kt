/*
 * On each callback, finds the progress bar afresh and sets max before progress, avoiding clamping
 * to an older max.
 */
package app.pip

import app.player.context.MediaPlayer2

internal class ProgressBarUpdater(private val playerView: PlayerView) : MediaPlayer2.PlayerProgressListener {

    override fun onProgressChanged(player: MediaPlayer2, progress: Int, max: Int) {
        val progressBar = ProgressBarProvider(playerView).invoke()
        progressBar.max = max
        progressBar.progress = progress
    }

}
