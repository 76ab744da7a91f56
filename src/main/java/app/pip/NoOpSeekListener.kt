package app.pip

import app.player.context.MediaPlayer2

internal object NoOpSeekListener : MediaPlayer2.PlayerStateListener {

    /**
     * State changes are ignored; as an object, one stateless instance is shared.
     */
    override fun onStateChanged(player: MediaPlayer2, state: Int) {
    }

}
