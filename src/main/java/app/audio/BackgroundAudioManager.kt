/*
 * Plays one audio source in the background through a single lazily created MediaPlayer and reports
 * each lifecycle step as a broadcast intent carrying an event name and optional JSON data. play
 * stores the track fields and either resets and prepares a new source or resumes the prepared one.
 * The prepared listener then seeks to the start time and, unless paused, calls start2, which
 * requests audio focus and starts the player only once focus is granted. While playing, a
 * self-reposting Runnable on the main handler sends time updates every 200 ms until pause2, stop2,
 * completion or an error removes it. The flags prepared, paused, stopped, completed, error and
 * playing are shared by all these paths and decide whether play re-prepares and whether pause2,
 * stop2 and seekTo2 act at all.
 */
package app.audio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import app.util.MainThread
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import org.json.JSONObject

/**
 * Only created through obtain, so the process shares one player; besides broadcasting, it reports
 * focus loss, end, cover, start and error to the optional Callback.
 */
class BackgroundAudioManager private constructor(private val context: Context, private var callback: Callback?) {
    /**
     * onFocusLost follows a pause on focus loss, onEnded follows completion, onCoverLoaded fires
     * only for the current cover URL, onStarted comes from handlePlay and onError from the error
     * listener.
     */
    interface Callback {
        fun onFocusLost()
        fun onEnded()
        fun onCoverLoaded(bitmap: Bitmap)
        fun onStarted()
        fun onError()
    }

    private fun getAudioManager2(): AudioManager {
        return audioManagerLazy.value
    }

    /**
     * Any earlier focus registration is dropped first, so only one is held at a time. Playback
     * begins only on AUDIOFOCUS_REQUEST_GRANTED; FAILED and DELAYED just log, and a later
     * AUDIOFOCUS_GAIN also only logs, so nothing starts in those cases.
     */
    private fun requestAudioFocus2() {
        abandonAudioFocus2()

        // On API 26 and above the request object is kept in focusRequest so abandonAudioFocus2 can
        // release it; older versions keep the listener in focusListener instead.
        if (Build.VERSION.SDK_INT >= 26) {
            // Transient and permanent loss both pause and notify the callback; ducking and
            // regaining focus only log, so playback is not resumed automatically.
            val focusChangeListener = OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT")
                        pause2()
                        callback?.onFocusLost()
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS")
                        pause2()
                        callback?.onFocusLost()
                    }
                    AudioManager.AUDIOFOCUS_GAIN -> logDebug("requestAudioFocus focusChange:AUDIOFOCUS_GAIN")
                }
            }
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
                setAudioAttributes(AudioAttributes.Builder().run {
                    setUsage(AudioAttributes.USAGE_MEDIA)
                    setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    build()
                })
                // Focus changes are delivered on the main handler, the same one that runs the
                // progress timer.
                setOnAudioFocusChangeListener(focusChangeListener, MainThread.getMainHandler2())
                build()
            }
            // focusRequest was assigned just above, so the non-null assertion holds here.
            when (getAudioManager2().requestAudioFocus(focusRequest!!)) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_FAILED")
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_GRANTED")
                    // 获取到焦点成功后开始播放
                    try {
                        // If start throws, handlePlay and the timer are skipped, so playing and
                        // the broadcasts stay as they were.
                        getMediaPlayer().start()
                        handlePlay()
                        startProgressTimer()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_DELAYED")
            }
        } else {
            focusListener = OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT")
                        pause2()
                        callback?.onFocusLost()
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS")
                        pause2()
                        callback?.onFocusLost()
                    }
                    AudioManager.AUDIOFOCUS_GAIN -> logDebug("requestAudioFocus focusChange:AUDIOFOCUS_GAIN")
                }
            }
            // Pre-26 path uses the stream-based request on STREAM_MUSIC with the listener kept for
            // release.
            when (getAudioManager2().requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_FAILED")
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_GRANTED")
                    // 获取到焦点成功后开始播放
                    try {
                        getMediaPlayer().start()
                        handlePlay()
                        startProgressTimer()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_DELAYED")
            }
        }
    }

    /**
     * Releases whichever registration matches the API level and clears it, so a second call, or
     * one before any request, does nothing.
     */
    private fun abandonAudioFocus2() {
        if (Build.VERSION.SDK_INT >= 26) {
            focusRequest?.let { getAudioManager2().abandonAudioFocusRequest(it) }
            focusRequest = null
        } else {
            focusListener?.let { getAudioManager2().abandonAudioFocus(it) }
            focusListener = null
        }
    }

    private fun getMediaPlayer(): MediaPlayer {
        return mediaPlayerLazy.value
    }

    /**
     * Runs once, from the mediaPlayerLazy initializer, so every listener is in place before the
     * player is first used.
     */
    private fun bindPlayerListeners(mediaPlayer: MediaPlayer) {
        mediaPlayer.run {
            setAudioAttributes(AudioAttributes.Builder().run {
                setUsage(AudioAttributes.USAGE_MEDIA)
                setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                build()
            })
            // Seeks to startTime (seconds) when it is positive, then starts unless paused; so a
            // pause2 issued while preparing keeps the track from starting.
            setOnPreparedListener { mp ->
                logDebug("OnPrepared " + mp)
                prepared = true
                notifyTimeUpdate()
                notifyCanplay()
                if (startTime > 0) {
                    seekTo2(startTime)
                }
                if (!paused) {
                    start2()
                }
            }
            // A time update is sent only when the percentage changes; the value feeds the buffered
            // field of onTimeUpdate.
            setOnBufferingUpdateListener { mp, percent ->
                logDebug("OnBufferingUpdate " + mp + ", " + percent)
                if (bufferedPercent != percent) {
                    bufferedPercent = percent
                    notifyTimeUpdate()
                }
            }
            // The completed flag makes the next play call re-prepare even when the source is
            // unchanged.
            setOnCompletionListener { mp ->
                logDebug("OnCompletion " + mp)
                completed = true
                stopProgressTimer()
                notifyEnded()
                callback?.onEnded()
            }
            setOnInfoListener { mp, what, extra ->
                logDebug("OnInfoListener " + mp + ", " + what + ", " + extra)
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) { // buffering started, notify waiting
                    notifyWaiting()
                }
                true
            }
            setOnSeekCompleteListener { mp ->
                logDebug("OnSeekComplete " + mp)
                notifySeeked()
            }
            // extra is checked first because it carries the specific IO, malformed, unsupported or
            // timeout codes; otherwise what is used, and anything else reports -1. For example
            // what=MEDIA_ERROR_UNKNOWN with extra=MEDIA_ERROR_IO reports the IO code. Returning
            // true marks the error handled, so MediaPlayer does not call the completion listener.
            setOnErrorListener { mp, what, extra ->
                logDebug("OnError " + mp + ", " + what + ", " + extra)
                error = true
                stopProgressTimer()
                when (extra) {
                    MediaPlayer.MEDIA_ERROR_IO -> dispatchError(extra, "MEDIA_ERROR_IO")
                    MediaPlayer.MEDIA_ERROR_MALFORMED -> dispatchError(extra, "MEDIA_ERROR_MALFORMED")
                    MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> dispatchError(extra, "MEDIA_ERROR_UNSUPPORTED")
                    MediaPlayer.MEDIA_ERROR_TIMED_OUT -> dispatchError(extra, "MEDIA_ERROR_TIMED_OUT")
                    else -> when (what) {
                        MediaPlayer.MEDIA_ERROR_SERVER_DIED -> dispatchError(what, "MEDIA_ERROR_SERVER_DIED")
                        MediaPlayer.MEDIA_ERROR_UNKNOWN -> dispatchError(what, "MEDIA_ERROR_UNKNOWN")
                        else -> dispatchError(-1, "ERROR_UNKNOWN")
                    }
                }
                callback?.onError()
                // error handled
                true
            }
        }
    }

    /**
     * Only asks for focus when not already playing; the actual start happens inside
     * requestAudioFocus2 after focus is granted.
     */
    private fun start2() {
        try {
            if (!getMediaPlayer().isPlaying) {
                logDebug("start")
                requestAudioFocus2()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun notifyCanplay() {
        sendEvent("onCanplay")
    }

    /**
     * stopProgressTimer removes any pending post and clears progressRunnable, so a new Runnable is
     * built on each call. It reposts itself every 200 ms and sends a time update only while the
     * player is playing.
     */
    private fun startProgressTimer() {
        stopProgressTimer()
        if (progressRunnable == null) {
            progressRunnable = object : Runnable {
                override fun run() {
                    if (getMediaPlayer().isPlaying) {
                        notifyTimeUpdate()
                    }
                    MainThread.getMainHandler2().postDelayed(progressRunnable!!, PROGRESS_REFRESH_INTERVAL_MS)
                }
            }
        }
        MainThread.getMainHandler2().postDelayed(progressRunnable!!, PROGRESS_REFRESH_INTERVAL_MS)
    }

    private fun stopProgressTimer() {
        progressRunnable?.let { MainThread.getMainHandler2().removeCallbacks(it) }
        progressRunnable = null
    }

    /**
     * Clearing error here lets a later play on the same source resume instead of re-preparing.
     */
    private fun handlePlay() {
        playing = true
        error = false
        callback?.onStarted()
        sendEvent("onPlay")
    }

    /**
     * The bitmap is kept only if url still equals coverImgUrl, so a late image from an earlier
     * track is dropped; a failure only logs and leaves coverBitmap unchanged.
     */
    private fun loadCover(url: String) {
        ImageLoader.get(context).load(url, object : BitmapCallback {
            override fun onLoadSuccess(bitmap: Bitmap) {
                logDebug("loadCover onLoadSuccess")
                if (url == coverImgUrl) {
                    coverBitmap = bitmap
                    callback?.onCoverLoaded(bitmap)
                }
            }

            override fun onLoadFailure() {
                logDebug("loadCover onLoadFailure!")
            }
        })
    }

    private fun logDebug(info: String) {
        if (debug) {
            Log.d(TAG, info)
        }
    }

    /**
     * Sends onError with data like {"errCode":-1,"errMsg":"ERROR_UNKNOWN"}.
     */
    private fun dispatchError(errCode: Int, errMsg: String) {
        sendEvent("onError", JSONObject()
            .put("errCode", errCode)
            .put("errMsg", errMsg)
        )
    }

    /**
     * Called before preparing a new source; it clears the flags and cover but leaves the track
     * fields set by play.
     */
    private fun resetState() {
        prepared = false
        paused = false
        stopped = false
        completed = false
        error = false
        bufferedPercent = 0
        playing = false
        coverBitmap = null
    }

    /**
     * Does nothing if the player was never created. Timer and focus are released on every call,
     * but the stop, notifications and reset run once until play clears stopped. reset returns the
     * player to idle, which is why stopped forces the next play to prepare again.
     */
    fun stop2() {
        if (!mediaPlayerLazy.isInitialized()) {
            return
        }

        stopProgressTimer()
        abandonAudioFocus2()

        if (stopped) {
            return
        }

        stopped = true

        try {
            if (playing) {
                logDebug("stop")
                try {
                    getMediaPlayer().stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                notifyStop()
                notifyTimeUpdate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        getMediaPlayer().reset()
    }

    /**
     * position is in seconds, so 12.5 becomes 12500 ms. onSeeking is sent right after the request;
     * onSeeked comes later from the seek-complete listener.
     */
    fun seekTo2(position: Double) {
        if (!mediaPlayerLazy.isInitialized()) {
            return
        }

        if (stopped) {
            return
        }

        logDebug("seekTo ${position}s")

        try {
            getMediaPlayer().seekTo((position * 1000).toInt())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        notifySeeking()
    }

    /**
     * Timer and focus are released on every call. paused is set even if the player is not playing
     * yet, so a pending prepare will not auto-start; onPause is sent only when playback was
     * actually running.
     */
    fun pause2() {
        if (!mediaPlayerLazy.isInitialized()) {
            return
        }

        stopProgressTimer()
        abandonAudioFocus2()

        if (paused || stopped) {
            return
        }

        paused = true

        try {
            if (getMediaPlayer().isPlaying) {
                logDebug("pause")
                try {
                    getMediaPlayer().pause()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                notifyPause()
                notifyTimeUpdate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Replays with the stored fields; since src is unchanged it re-prepares only after a stop,
     * completion or error, otherwise it resumes.
     */
    fun reload() {
        play(src, title, epName, singer, coverImgUrl, startTime, playbackRate)
    }

    fun play(
        src: String,
        title: String,
        epName: String?,
        singer: String?,
        coverImgUrl: String?,
        startTime: Double,
        playbackRate: Double
    ) {
        try {
            val oldSrc = this.src
            this.src = src
            this.title = title
            this.epName = epName
            this.singer = singer
            this.coverImgUrl = coverImgUrl
            this.startTime = startTime
            this.playbackRate = playbackRate
            // 未变src时看作从暂停状态继续播放资源
            if (src != oldSrc || stopped || completed || error) {
                if (stopped) {
                    logDebug("play, previous state:stopped")
                } else if (completed) {
                    logDebug("play, previous state:completion)")
                } else if (error) {
                    logDebug("play, previous state:error")
                } else {
                    logDebug("play（change src）")
                }
                resetState()
                getMediaPlayer().reset()
                getMediaPlayer().setDataSource(src)
                getMediaPlayer().prepareAsync()

                notifyWaiting()
            } else {
                // Clearing paused matters even when not yet prepared: the prepared listener will
                // then start playback.
                paused = false
                if (prepared) {
                    logDebug("play, previous state:paused")
                    start2()
                }
            }
            // Speed is applied on API 23 and above only; playbackRate 1.5 becomes speed 1.5f.
            if (Build.VERSION.SDK_INT >= 23) {
                getMediaPlayer().playbackParams = getMediaPlayer().playbackParams.setSpeed(playbackRate.toFloat())
            }
            // The cover is requested again on every play call, including a plain resume.
            coverImgUrl?.let { loadCover(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun getTitle(): String {
        return title
    }

    fun getArtist(): String? {
        return singer
    }

    fun getSubtitle(): String? {
        return epName
    }

    fun getCover(): Bitmap? {
        return coverBitmap
    }

    fun getCallback(): Callback? {
        return callback
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /**
     * Duration and position are milliseconds clamped at zero and divided by 1000, since
     * MediaPlayer may report -1 for an unknown duration. buffered is duration times percent: 200 s
     * at 25% gives 50 s.
     */
    private fun notifyTimeUpdate() {
        val duration = getMediaPlayer().duration.coerceAtLeast(0) / 1000f
        val currentPosition = getMediaPlayer().currentPosition.coerceAtLeast(0) / 1000f
        sendEvent("onTimeUpdate", JSONObject().apply {
            put("duration", duration)
            put("currentTime", currentPosition)
            put("paused", !getMediaPlayer().isPlaying)
            put("buffered", duration * (bufferedPercent / 100f))
        })
    }

    private fun notifySeeked() {
        sendEvent("onSeeked")
    }

    private fun notifySeeking() {
        sendEvent("onSeeking")
    }

    private fun notifyPause() {
        sendEvent("onPause")
    }

    private fun notifyStop() {
        sendEvent("onStop")
    }

    private fun notifyEnded() {
        sendEvent("onEnded")
    }

    private fun notifyWaiting() {
        sendEvent("onWaiting")
    }

    /**
     * data travels as a JSON string in the "data" extra, and the broadcast reaches only receivers
     * holding the permission returned by broadcastPermission.
     */
    private fun sendEvent(event: String, data: JSONObject? = null) {
        val intent = Intent(ACTION)
        intent.putExtra("event", event)
        if (data != null) {
            intent.putExtra("data", data.toString())
        }
        logDebug("sendBackgroundAudioEventBroadcast event:$event data:${data?.toString()}")
        context.sendBroadcast(intent, broadcastPermission(context))
    }

    private var debug = false
    /**
     * Last values passed to play, read back by reload and the getters.
     */
    private var src = ""
    private var title = ""
    private var epName: String? = null
    private var singer: String? = null
    private var coverImgUrl: String? = null
    private var startTime = 0.0
    private var playbackRate = 1.0
    private var coverBitmap: Bitmap? = null

    /**
     * Playback flags shared by the listeners and the public controls; resetState clears them
     * together.
     */
    private var prepared = false
    private var playing = false
    private var paused = false
    private var stopped = false
    private var bufferedPercent = 0
    private var completed = false
    private var error = false

    /**
     * Non-null only while the timer is scheduled.
     */
    private var progressRunnable: Runnable? = null

    private val audioManagerLazy: Lazy<AudioManager> = lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    /**
     * stop2, seekTo2 and pause2 check isInitialized so they never create a player just to control
     * it.
     */
    private val mediaPlayerLazy: Lazy<MediaPlayer> = lazy {
        MediaPlayer().apply {
            bindPlayerListeners(this)
        }
    }

    /**
     * Only one of these two is used, chosen by API level.
     */
    private var focusListener: OnAudioFocusChangeListener? = null
    private var focusRequest: AudioFocusRequest? = null

    companion object {
        private const val ACTION = "finclip.backgroundaudio.EVENT"
        private const val TAG = "BackgroundAudioManager"
        private const val PROGRESS_REFRESH_INTERVAL_MS = 200L
        /**
         * The instance holds the application context, so the static reference does not keep an
         * activity alive.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: BackgroundAudioManager? = null

        /**
         * Double-checked locking on the volatile field; context and callback are used only when
         * the instance is first created, so later callers must use setCallback to replace the
         * callback.
         */
        fun obtain(context: Context, callback: Callback): BackgroundAudioManager =
            instance ?: synchronized(this) {
                instance ?: BackgroundAudioManager(context.applicationContext, callback).also { instance = it }
            }
    }
}
