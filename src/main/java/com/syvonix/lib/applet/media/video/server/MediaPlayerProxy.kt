package com.syvonix.lib.applet.media.video.server

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.view.Surface
import app.display.isWebUrl
import app.pip.BackgroundListener
import app.pip.BufferingListener
import app.pip.CompletionListener
import app.pip.CompletionListener2
import app.pip.ErrorListener
import app.pip.InfoListener
import app.pip.Player
import app.pip.PlayerEnv
import app.pip.PrepareListener
import app.pip.PreparedListener
import app.pip.SeekListener
import app.pip.StateListener
import app.util.UrlUtils
import java.io.File

/**
 * The service side of one player, on Android's MediaPlayer. States: 0 idle, 1 preparing,
 * 3 prepared, 4 playing, 5 paused, 6 stopped, 7 completed, 8 error, -1 released.
 * Codes PlayerContext reads in other roles: getBufferedPercentage is the page id, getPath the
 * player id, isBuffering whether the player is prepared, isReleased whether it plays in the
 * background; prepare/updateSurface enter/leave background playback, prepareAsync/clearSurface
 * follow the activity's pause/resume, reset returns the player to state 0 for a new source.
 */
class MediaPlayerProxy(val pageId: Int, val playerId: String, private val manager: AppPlayerManager) : Player.PlayerStub() {

    private val handler = Handler(Looper.getMainLooper())
    private val player = MediaPlayer()
    private var state = 0
    private var path = ""
    private var title: String? = null
    private var poster: String? = null
    private var env: PlayerEnv? = null
    private var volume = 1f
    private var speed = 1f
    private var muted = false
    private var looping = false
    private var seeking = false
    private var background = false
    private var pausedByActivity = false
    private var startWhenPrepared = false

    private var stateListener: StateListener? = null
    private var progressListener: CompletionListener2? = null
    private var backgroundListener: BackgroundListener? = null
    private var preparedListener: PreparedListener? = null
    private var infoListener: InfoListener? = null
    private var bufferingListener: BufferingListener? = null
    private var seekListener: SeekListener? = null
    private var completionListener: CompletionListener? = null
    private var errorListener: ErrorListener? = null
    private var prepareCallback: PrepareListener? = null

    private val progressTask = object : Runnable {
        override fun run() {
            if (state != 4) return
            call { progressListener?.onProgressChanged(this@MediaPlayerProxy, player.currentPosition, player.duration) }
            handler.postDelayed(this, 250)
        }
    }

    /** A source that can't be opened is reported later, through the error listener, as a player reports one. */
    private val openFailure = Runnable {
        setState(8)
        call { errorListener?.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
    }

    init {
        initPlayer()
    }

    private fun initPlayer() {
        player.setOnPreparedListener {
            setState(3)
            call { preparedListener?.onPrepared(this) }
            val callback = prepareCallback
            prepareCallback = null
            call { callback?.onPrepared() }
            if (startWhenPrepared) {
                startWhenPrepared = false
                start()
            }
        }
        player.setOnCompletionListener {
            if (state == 8) return@setOnCompletionListener
            setState(7)
            call { completionListener?.onCompletion(this) }
        }
        player.setOnSeekCompleteListener {
            seeking = false
            call { seekListener?.onSeekComplete(this) }
        }
        player.setOnBufferingUpdateListener { _, percent ->
            call { bufferingListener?.onBufferingUpdate(this, percent) }
        }
        player.setOnInfoListener { _, what, extra ->
            call { infoListener?.onInfo(this, what, extra) }
            true
        }
        player.setOnErrorListener { _, what, extra ->
            setState(8)
            call { errorListener?.onError(this, what, extra) }
            true
        }
    }

    private fun setState(s: Int) {
        state = s
        call { stateListener?.onStateChanged(this, s) }
        handler.removeCallbacks(progressTask)
        if (s == 4) handler.post(progressTask)
        if (background) manager.updateNotification(this)
    }

    /** A client that died only loses its events. */
    private inline fun call(block: () -> Unit) {
        try {
            block()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun isPrepared() = state in 3..7

    private fun applyVolume() {
        val v = if (muted) 0f else volume
        player.setVolume(v, v)
    }

    /** Loads the source again and plays once prepared, as a stopped player needs. */
    fun startPlayback() {
        setPath(path)
        startWhenPrepared = true
    }

    override fun setPath(path: String?) {
        this.path = path.orEmpty()
        handler.removeCallbacks(openFailure)
        player.reset()
        seeking = false
        try {
            player.setDataSource(this.path)
            player.isLooping = looping
            applyVolume()
            player.prepareAsync()
            setState(1)
        } catch (e: Exception) {
            e.printStackTrace()
            setState(1)
            handler.post(openFailure)
        }
    }

    override fun reset() {
        handler.removeCallbacks(openFailure)
        player.reset()
        seeking = false
        setState(0)
    }

    override fun prepare() {
        background = true
        call { backgroundListener?.onBackgroundChanged(this, true) }
        val p = poster
        val file = if (p.isWebUrl()) env?.let { File(it.imagePath, UrlUtils.md5(p!!)).path } else p
        manager.showNotification(this, title, file?.let { BitmapFactory.decodeFile(it) })
    }

    override fun updateSurface(surface: Surface?) {
        background = false
        player.setSurface(surface)
        call { backgroundListener?.onBackgroundChanged(this, false) }
        manager.dismissNotification(this)
    }

    override fun prepareAsync() {
        if (state == 4 && !background) {
            pause()
            pausedByActivity = true
        }
    }

    override fun clearSurface() {
        if (pausedByActivity) {
            pausedByActivity = false
            start()
        }
    }

    override fun setSurface2(surface: Surface?) {
        player.setSurface(surface)
    }

    override fun getState(): Int = state

    /** Setting a speed on a paused MediaPlayer would start it, so a paused player gets it on start. */
    override fun setSpeed(speed: Float) {
        this.speed = speed
        if (state == 4) applySpeed()
    }

    private fun applySpeed() {
        player.playbackParams = player.playbackParams.setSpeed(speed)
    }

    override fun seekTo(position: Int) {
        if (!isPrepared() || state == 6) return
        seeking = true
        player.seekTo(position)
    }

    override fun setLooping(looping: Boolean) {
        this.looping = looping
        player.isLooping = looping
    }

    override fun isLooping(): Boolean = looping

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        applyVolume()
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        volume = leftVolume
        if (!muted) player.setVolume(leftVolume, rightVolume)
    }

    override fun getVolume(): Float = volume

    override fun getVideoWidth(): Int = if (isPrepared()) player.videoWidth else 0

    override fun getVideoHeight(): Int = if (isPrepared()) player.videoHeight else 0

    override fun isPlaying(): Boolean = state == 4

    override fun getDuration(): Int = if (isPrepared()) player.duration else 0

    override fun getCurrentPosition(): Int = if (isPrepared()) player.currentPosition else 0

    override fun getPath(): String = playerId

    override fun getBufferedPercentage(): Int = pageId

    override fun isBuffering(): Boolean = isPrepared()

    override fun isReleased(): Boolean = background

    override fun isSeeking(): Boolean = seeking

    override fun getUrl(): String = path

    override fun setUrl(url: String?, title: String?, type: Int) {
        this.title = url
        poster = title
    }

    override fun setSource(source: PlayerEnv?) {
        env = source
    }

    override fun start() {
        when (state) {
            3, 5, 7 -> {
                player.start()
                if (speed != 1f) applySpeed()
                setState(4)
            }
        }
    }

    override fun pause() {
        if (state != 4) return
        player.pause()
        setState(5)
    }

    override fun stop() {
        if (state !in 1..7) return
        player.stop()
        setState(6)
    }

    override fun release() {
        if (state == -1) return
        handler.removeCallbacks(progressTask)
        handler.removeCallbacks(openFailure)
        manager.dismissNotification(this)
        player.release()
        setState(-1)
        manager.removePlayer(this)
    }

    override fun finish() {
        release()
    }

    override fun setOnTimeUpdateListener(listener: PrepareListener?) {
        prepareCallback = listener
    }

    override fun clearTimeUpdateListener() {
        prepareCallback = null
    }

    override fun setOnVideoSizeChangedListener(listener: StateListener?) {
        stateListener = listener
    }

    override fun setOnCompletionListener(listener: CompletionListener2?) {
        progressListener = listener
    }

    override fun setOnBufferingListener(listener: BackgroundListener?) {
        backgroundListener = listener
    }

    override fun setOnStateListener(listener: PreparedListener?) {
        preparedListener = listener
    }

    override fun setOnPreparedListener(listener: InfoListener?) {
        infoListener = listener
    }

    override fun setOnErrorListener(listener: BufferingListener?) {
        bufferingListener = listener
    }

    override fun setOnSeekListener(listener: SeekListener?) {
        seekListener = listener
    }

    override fun setOnProgressListener(listener: CompletionListener?) {
        completionListener = listener
    }

    override fun setOnInfoListener(listener: ErrorListener?) {
        errorListener = listener
    }
}
