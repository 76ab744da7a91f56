package app.pip

import app.player.context.MediaPlayer2

internal object NoOpSeekListener : MediaPlayer2.PlayerStateListener {

    /**
     * Seek notifications are ignored; as an object, one stateless instance is shared.
     */
    override fun onSeek(player: MediaPlayer2, position: Int) {
    }

}
