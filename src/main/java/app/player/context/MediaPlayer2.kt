package app.player.context

import android.graphics.Bitmap

/** A video player as the page's views see it, with the events they can listen to. */
interface MediaPlayer2 {

    fun isPlaying(): Boolean

    fun getDuration(): Int

    fun getCurrentPosition(): Int

    fun getPlayerId(): String

    fun getVideoWidth(): Int

    fun getVideoHeight(): Int

    fun interface PlayerStateListener {
        fun onStateChanged(player: MediaPlayer2, state: Int)
    }

    fun interface PlayerProgressListener {
        fun onProgressChanged(player: MediaPlayer2, position: Int, duration: Int)
    }

    fun interface PlayerCaptureListener {
        fun onBackgroundChanged(player: MediaPlayer2, background: Boolean, snapshot: Bitmap?)
    }

    fun interface PlayerCompletionListener {
        fun onCompletion(player: MediaPlayer2)
    }

    fun interface PlayerErrorListener {
        fun onError(player: MediaPlayer2, what: Int, extra: Int)
    }

    fun interface PlayerBufferListener {
        fun onBufferingUpdate(player: MediaPlayer2, percent: Int)
    }

    fun interface PlayerEndListener {
        fun onEnd(player: MediaPlayer2)
    }

    fun interface PlayerPreparedListener {
        fun onPrepared(player: MediaPlayer2)
    }

    fun interface PlayerInfoListener {
        fun onInfo(player: MediaPlayer2, what: Int, extra: Int, message: String)
    }
}
