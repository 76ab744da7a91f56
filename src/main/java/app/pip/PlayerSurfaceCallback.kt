/*
 * Hands each surface it receives to the given player's resetSurface.
 */
package app.pip

import android.view.Surface
import app.player.context.PlayerContext

private class PlayerSurfaceCallback(private val player: PlayerContext) : (Surface) -> Unit {
    override fun invoke(surface: Surface) {
        player.resetSurface(surface)
    }
}
