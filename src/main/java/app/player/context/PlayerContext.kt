/*
 * Connects one page video component to a media player that sits behind a service connection, and
 * to the view that shows it. When PlayerServiceManager reports no connection, almost every player
 * call is skipped or returns a fixed default. attach stores the page and options, registers the
 * page's listeners, applies the options and binds a DanmuPlayerView. setSource then registers nine
 * adapter objects on iPlayer, and each posts its events to its own listener list on the main
 * handler. Playback commands arrive through handleMessage, option merges and gesture callbacks,
 * and the number from getPlayState picks what applySourceAndAutoplay and startPlayback do. release
 * undoes attach.
 */
package app.player.context

import app.pip.BackgroundListener
import app.pip.BufferingListener
import app.pip.CompletionListener
import app.pip.CompletionListener2
import app.pip.DanmuPlayerView
import app.pip.ErrorListener
import app.pip.InfoListener
import app.pip.Player
import app.pip.PrepareListener
import app.pip.PreparedListener
import app.pip.SeekListener
import app.pip.StateListener
import app.page.PageCore
import app.gesture.GestureListener

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.provider.Settings
import android.util.Patterns
import android.view.Surface
import android.view.View
import android.widget.FrameLayout

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.server.FinMediaPlayerClient
import com.syvonix.lib.applet.media.video.server.MainThreadListener
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.VideoFullscreenManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.autoPauseIfOpenNative
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams.Position

import cover.Cover

import i9.PageBufferListener
import i9.PageControlBarsListener
import i9.PageEndListener
import i9.PageErrorListener
import i9.PagePauseListener
import i9.PageProgressListener
import i9.PageStateListener

import app.display.asActivity
import app.display.dp2pixels
import app.display.copyForEachSafety
import app.display.isTrue
import app.display.isWebUrl
import app.display.oneOf
import app.display.orFalse
import app.display.orZero

import org.json.JSONObject

import app.lifecycle.LifecycleCallback

import app.camera3.closeCompat

import app.util.UrlUtils
import app.util.createSimpleTask
import app.util.MainThread

import java.io.File
import java.lang.reflect.Modifier
import java.util.LinkedList

/**
 * Keeps one iPlayer for its whole life, while the page, the options and the bound view can change.
 * attach must run before bindVideoPlayer or any playback call that uses pageCore or options.
 */
class PlayerContext(private val context: Context, val iPlayer: Player) : MediaPlayer2, GestureListener {

    /**
     * Set only by attach and cleared by release. Calls that dereference this or options with !!
     * (bindVideoPlayer, applyInitialOptions, the source-loading branches) throw
     * NullPointerException outside that span.
     */
    private var pageCore: PageCore? = null
    private var options: PlayerOptions? = null

    private var videoPlayer: DanmuPlayerView? = null
    /**
     * The last Surface that the bound view delivered through observeSurface. resetSurface hands it
     * back to the player after the callbacks registered by attachListeners and after
     * exitBackgroundPlayback.
     */
    private var surface: Surface? = null
    /**
     * Poster or first video frame from loadPoster. Each setSource recycles the previous bitmap
     * before the next one arrives.
     */
    private var frameBitmap: Bitmap? = null
    private var frameCallback: FrameCallback? = null
    /**
     * Frame taken by captureFrame. resetSurface clears it, fullscreen listeners receive it, and
     * bind receives it while isSurfaceAttached is true.
     */
    private var snapshot: Bitmap? = null
    /**
     * A playback position in milliseconds paired with the bitmap taken from a previous view at
     * that position. Progress updates at any other position drop it.
     */
    private var cachedFrame: Pair<Int, Bitmap?>? = null
    /**
     * Sum of the drag fractions since the last onSeek.
     */
    private var seekDragPercent = 0f
    private var backgroundPaused = false
    private var restoreMode = false
    private var fullscreenEnabled = false

    private var playStarted = false
    /**
     * Makes attachListeners register the adapters once. release resets it so that a later
     * setSource registers them again.
     */
    private var listenersAttached = false

    /**
     * Boolean flags kept across view swaps. Bundle.getBoolean returns false for a key that was
     * never put, so an unset flag reads as false.
     */
    private val flags = Bundle()
    /**
     * The label that loadPoster passed with frameBitmap ("poster" or "frame"), not the media URL.
     */
    private var currentSrc = ""
    /**
     * These saved values are read only by resolvePlayerIndex and resolvePlayerId while restoreMode
     * is on.
     */
    private var savedPlayerIndex = -1
    private var savedPlayerId = ""
    private var sourceMd5 = ""

    /**
     * attachListeners registers each of these nine objects on iPlayer with the setter listed
     * there. Each object forwards its callback to its own list through postToListenersLater and
     * passes this PlayerContext instead of the raw Player.
     */
    private val stateListeners = object : StateListener.Listener() {
        val listeners = LinkedList<MediaPlayer2.PlayerStateListener>()
        override fun onStateChanged(player: Player, state: Int) {
            postToListenersLater(listeners) { it.onStateChanged(this@PlayerContext, state) }
        }
    }
    private val progressListeners = object : CompletionListener2.Listener() {
        val listeners = LinkedList<MediaPlayer2.PlayerProgressListener>()
        override fun onProgressChanged(player: Player, position: Int, duration: Int) {
            // A frame cached at another position no longer matches what the player shows. Without
            // this, bindVideoPlayer could hand a stale bitmap to the next view.
            if (cachedFrame?.first != position) {
                cachedFrame = null
            }
            postToListenersLater(listeners) { it.onProgressChanged(this@PlayerContext, position, duration) }
        }
    }
    private val fullscreenListeners = object : BackgroundListener.Listener() {
        val listeners = LinkedList<MediaPlayer2.PlayerCaptureListener>()
        override fun onBackgroundChanged(player: Player, flag: Boolean) {
            // snapshot is read when the posted action runs, not when the event fires.
            postToListenersLater(listeners) { it.onBackgroundChanged(this@PlayerContext, flag, snapshot) }
        }
    }
    private val completionListeners = object : PreparedListener.Listener() {
        val listeners = LinkedList<MediaPlayer2.PlayerCompletionListener>()
        override fun onPrepared(player: Player) {
            postToListenersLater(listeners) { it.onCompletion(this@PlayerContext) }
        }
    }
    private val bufferingListeners = object : InfoListener.Listener() {
        val listeners = LinkedList<MediaPlayer2.PlayerErrorListener>()
        override fun onInfo(player: Player, what: Int, extra: Int): Boolean {
            // Returns true to the player at once. The listeners run later on the main handler, so
            // their outcome cannot affect the return value.
            postToListenersLater(listeners) { it.onError(this@PlayerContext, what, extra) }
            return true
        }
    }
    private val pauseListeners = object : BufferingListener.Listener() {
        val listeners = LinkedList<MediaPlayer2.PlayerBufferListener>()
        override fun onBufferingUpdate(player: Player, percent: Int) {
            postToListenersLater(listeners) { it.onBufferingUpdate(this@PlayerContext, percent) }
        }
    }
    private val endListeners = object : SeekListener.Listener() {
        val listeners = LinkedList<MediaPlayer2.PlayerEndListener>()
        override fun onSeekComplete(player: Player) {
            postToListenersLater(listeners) { it.onEnd(this@PlayerContext) }
        }
    }
    private val preparedListeners = object : CompletionListener.Listener() {
        val listeners = LinkedList<MediaPlayer2.PlayerPreparedListener>()
        override fun onCompletion(player: Player) {
            // resetSurface clears snapshot and gives the remembered surface back to the player
            // before the listeners are told.
            resetSurface(surface)
            postToListenersLater(listeners) { it.onPrepared(this@PlayerContext) }
        }
    }
    private val errorListeners = object : ErrorListener.Listener() {
        val listeners = LinkedList<MediaPlayer2.PlayerInfoListener>()
        override fun onError(player: Player, what: Int, extra: Int): Boolean {
            resetSurface(surface)
            postToListenersLater(listeners) { it.onInfo(this@PlayerContext, what, extra, "error(what=$what, extra=$extra)") }
            return true
        }
    }
    /**
     * attach adds this observer to the activity's lifecycle registry and release removes it.
     * Activity pause and resume go to onActivityPause and onActivityResume.
     */
    private val lifecycleObserver = object : LifecycleCallback {
        override fun onPause() {
            onActivityPause()
        }

        override fun onResume() {
            onActivityResume()
        }
    }

    /**
     * Ignored while disconnected and in states 0, 1, 2, 6 and -1. -1 is also what getPlayState
     * returns when disconnected.
     */
    fun seek(p: Int) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        if (getPlayState().oneOf(0, 1, 2, 6, -1)) return
        iPlayer.seekTo(p)
    }

    fun setDanmuActive(active: Boolean) {
        // Storing the flag in the Bundle lets bindVideoPlayer apply it again to a later view.
        flags.putBoolean(FLAG_IS_DANMU_ACTIVE, active)
        videoPlayer?.setDanmuEnable(active)
    }

    fun isDanmuActive(): Boolean {
        return flags.getBoolean(FLAG_IS_DANMU_ACTIVE)
    }

    fun notifyError(msg: String?) {
        // Uses the same list as player errors, with what and extra set to -1 and the message (or
        // an empty string) as text.
        postToListenersLater(errorListeners.listeners) { it.onInfo(this@PlayerContext, -1, -1, msg.orEmpty()) }
    }

    fun setLocking(b: Boolean) {
        flags.putBoolean(FLAG_IS_LOCKING, b)
    }

    fun isLocking(): Boolean {
        return flags.getBoolean(FLAG_IS_LOCKING)
    }

    fun clearVideoPlayer() {
        // Drops the reference without unbinding. The next bindVideoPlayer then moves no overlay
        // views and takes no snapshot, as on a first bind.
        videoPlayer = null
    }

    fun setFrameCallback(callback: FrameCallback?) {
        // A callback set after the poster loaded still gets it: the stored frameBitmap and its
        // label are replayed to it at once.
        frameCallback = callback
        val bitmap = frameBitmap
        if (bitmap != null && callback != null) {
            callback.onFrame(bitmap, currentSrc)
        }
    }

    fun setRestoreMode(isRestoreMode: Boolean) {
        restoreMode = isRestoreMode
    }

    fun isRestoreMode(): Boolean {
        return restoreMode
    }

    fun setSavedPlayerIndex(index: Int) {
        savedPlayerIndex = index
    }

    fun resolvePlayerIndex(useRestore: Boolean = true): Int {
        // With restoreMode on and savedPlayerIndex 2, this returns 2 whatever the live player
        // reports. Passing useRestore = false always reads the live value.
        return if (useRestore && restoreMode) savedPlayerIndex else getPlayerIndex()
    }

    fun setSavedPlayerId(playerId: String) {
        savedPlayerId = playerId
    }

    fun resolvePlayerId(useRestore: Boolean = true): String {
        return if (useRestore && restoreMode) savedPlayerId else getPlayerId()
    }

    fun getPageCoreInstance(): PageCore? {
        return pageCore
    }

    fun setVideoPlayer(v: DanmuPlayerView?) {
        videoPlayer = v
    }

    fun setSnapshotCallback(callback: (Bitmap, File, Uri, Int, Int, Boolean) -> Unit) {
        // Does nothing when no view is bound.
        videoPlayer?.captureScreenshot(callback)
    }

    fun getFrameBitmap(): Bitmap? {
        return frameBitmap
    }

    fun setFullscreenEnabled(enabled: Boolean) {
        fullscreenEnabled = enabled
    }

    fun setBackgroundPaused(p: Boolean) {
        backgroundPaused = p
    }

    fun applyFullscreen(forceTransition: Boolean = true) {
        // Without setFullscreenEnabled(true) this is a no-op. The context must be an Activity, or
        // the cast throws.
        if (!fullscreenEnabled) {
            return
        }
        val activity = context as Activity
        VideoFullscreenManager.attachPlayer(activity, resolvePlayerIndex(), resolvePlayerId(), forceTransition)
    }

    fun getOptions(): PlayerOptions? {
        return options
    }

    fun getContext(): Context {
        return context
    }

    fun updateSourceMd5() {
        // Hashes the page path joined to the src. For example, path "pages/a" and src "v.mp4" hash
        // "pages/av.mp4". Kotlin's nullable string concatenation turns a missing page or src into
        // the text "null".
        sourceMd5 = UrlUtils.md5(pageCore?.path + options?.src)
    }

    fun getSourceMd5(): String {
        return sourceMd5
    }

    fun getPlayerIndex(): Int {
        // Returns -1 when disconnected; otherwise it returns whatever
        // iPlayer.getBufferedPercentage() returns.
        if (!PlayerServiceManager.isServiceConnected()) {
            return -1
        }
        return iPlayer.getBufferedPercentage()
    }

    fun getPlayState(): Int {
        // -1 stands for both a disconnected service and any player state of -1, so callers that
        // filter states treat the two alike.
        if (!PlayerServiceManager.isServiceConnected()) {
            return -1
        }
        return iPlayer.state
    }

    fun getTag(): String {
        if (!PlayerServiceManager.isServiceConnected()) {
            return ""
        }
        return iPlayer.getUrl()
    }

    override fun isPlaying(): Boolean {
        if (!PlayerServiceManager.isServiceConnected()) {
            return false
        }
        return iPlayer.isPlaying()
    }

    fun isReady(): Boolean {
        // Returns iPlayer.isBuffering(), or false while disconnected. bindVideoPlayer uses it to
        // decide whether to keep a snapshot and restore the position.
        if (!PlayerServiceManager.isServiceConnected()) {
            return false
        }
        return iPlayer.isBuffering()
    }

    fun isLooping(): Boolean {
        if (!PlayerServiceManager.isServiceConnected()) {
            return false
        }
        return iPlayer.isLooping()
    }

    fun isPlayStarted(): Boolean {
        return playStarted
    }

    fun setMuted(muted: Boolean) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        iPlayer.setMuted(muted)
    }

    fun isBackgroundPaused(): Boolean {
        return backgroundPaused
    }

    fun putFlag(key: String?, value: Boolean) {
        flags.putBoolean(key, value)
    }

    fun getFlag(key: String?): Boolean {
        return flags.getBoolean(key)
    }

    fun attach(pageCore: PageCore, videoPlayer: DanmuPlayerView, options: PlayerOptions) {
        // Compares with resolvePlayerId, so in restore mode the saved id must match
        // options.videoPlayerId. A mismatch throws before any state changes.
        if (resolvePlayerId() != options.videoPlayerId) {
            throw IllegalArgumentException("No my(playerId=${getPlayerId()}) PlayerOptions(playerId=${options.videoPlayerId})")
        }
        this.pageCore = pageCore
        this.options = options
        (context.asActivity() as FinAppHomeActivity).lifecycleRegistry.addObserver(lifecycleObserver)
        // Each add call returns early while disconnected, so the page gets no listeners then. The
        // state and progress listeners are called at once with the current values.
        addStateListener(PageStateListener(pageCore))
        addProgressListener(PageProgressListener(pageCore))
        addBufferingListener(PageBufferListener(pageCore))
        addErrorListener(PageErrorListener(pageCore))
        addEndListener(PageEndListener(pageCore))
        addPauseListener(PagePauseListener(pageCore))
        // Runs after pageCore and options are set because it dereferences both. It also runs
        // before bindVideoPlayer, so the source may already be loading when the view binds.
        applyInitialOptions()
        bindVideoPlayer(videoPlayer)
    }

    private fun applyInitialOptions() {
        val options = options ?: return
        if (options.initialTime.orZero() > 0f) {
            options.setInitialTimeWillWork()
        }
        setLoop(options.loop == true)
        setMuted(options.muted == true)
        // A restored context keeps its own danmu flag instead of the option's.
        if (!restoreMode) {
            setDanmuActive(options.enableDanmu == true)
        }
        setBackgroundPoster(options.title, options.getBackgroundPoster(pageCore!!), options.durationInMillSeconds)
        setAutoRotation(options.enableAutoRotation == true)
        applySourceAndAutoplay()
    }

    private fun setAutoRotation(enable: Boolean) {}

    private fun attachListeners() {
        // Called from setSource, so player callbacks reach the lists only after a source has been
        // set once.
        if (!listenersAttached) {
            iPlayer.setOnVideoSizeChangedListener(stateListeners)
            iPlayer.setOnCompletionListener(progressListeners)
            iPlayer.setOnBufferingListener(fullscreenListeners)
            iPlayer.setOnStateListener(completionListeners)
            iPlayer.setOnPreparedListener(bufferingListeners)
            iPlayer.setOnErrorListener(pauseListeners)
            iPlayer.setOnSeekListener(endListeners)
            iPlayer.setOnProgressListener(preparedListeners)
            iPlayer.setOnInfoListener(errorListeners)
            listenersAttached = true
        }
    }

    /**
     * Moves a live player from its current view, if any, to newVideoPlayer. The new view gets an
     * interim bitmap and the player's surface, and the playback position is kept.
     */
    fun bindVideoPlayer(newVideoPlayer: DanmuPlayerView) {
        // Must run before videoPlayer is replaced, because it reads the old view from that field.
        moveOverlayViews(newVideoPlayer)

        val oldVideoPlayer = videoPlayer
        var snapshotBitmap: Bitmap? = null
        if (oldVideoPlayer != null) {
            snapshotBitmap = oldVideoPlayer.unbindPlayer()
            setFrameCallback(null)
            oldVideoPlayer.thumbnailView.setOnControlBarsToggleListener(null)
            // When isReady is false, the bitmap from the old view is thrown away and the new view
            // binds with no bitmap.
            if (isReady()) {
                // Reuse the cached frame if it was taken at the current position
                val frame = cachedFrame
                // Example: a first rebind at 5000 ms stores (5000, bitmap). A second rebind while
                // still at 5000 ms reuses that bitmap instead of the one just taken from the old
                // view.
                if (frame != null && frame.first == getCurrentPosition()) {
                    snapshotBitmap = cachedFrame!!.second
                } else {
                    cachedFrame = Pair(getCurrentPosition(), snapshotBitmap)
                }
            } else {
                snapshotBitmap = null
            }
        }

        val playerIndex = resolvePlayerIndex()
        val playerId = resolvePlayerId()
        // The third argument is snapshot when isSurfaceAttached is true; otherwise it is the old
        // view's bitmap when ready, else null.
        newVideoPlayer.bind(
            playerIndex,
            playerId,
            if (isSurfaceAttached()) snapshot else if (isReady()) snapshotBitmap else null,
        )
        // Runs when the view's surface becomes available. The player gets the surface only while
        // isSurfaceAttached is false, the position is re-seeked when ready, and the surface is
        // always remembered for resetSurface.
        newVideoPlayer.observeSurface {
            if (!isSurfaceAttached()) {
                applySurface(it)
            }
            if (isReady()) {
                seek(getCurrentPosition())
            }
            surface = it
        }
        newVideoPlayer.thumbnailView.setOnControlBarsToggleListener(PageControlBarsListener(pageCore!!))
        newVideoPlayer.thumbnailView.applyOptions(options!!)
        // Replays the current poster or frame to the new thumbnail view.
        setFrameCallback(newVideoPlayer.thumbnailView)

        val surfaceView = newVideoPlayer.surfaceView
        surfaceView.setVideoSize(getVideoWidth(), getVideoHeight())
        surfaceView.setObjectFitMode(options!!.fitMode)

        newVideoPlayer.setDanmuEnable(isDanmuActive())

        // Assigned only after the new view is fully set up, so moveOverlayViews and later calls
        // see the new view only when it is ready.
        videoPlayer = newVideoPlayer
        if (isReady()) {
            seek(getCurrentPosition())
        }
    }

    fun applySourceAndAutoplay() {
        // Returns while disconnected, in state 2, or with no options. Any state other than 0, 3,
        // 5, 6 and 7 also does nothing.
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        if (getPlayState() == 2) {
            return
        }
        val opts = options ?: return
        val autoplay = opts.autoplay == true
        // Acts only when autoplay is on. It seeks to the initial time (through clampSeek) before
        // starting.
        val playNow = {
            if (autoplay) {
                opts.getInitialTimeInMillSeconds { time ->
                    clampSeek(time)
                    true
                }
                play()
            }
        }
        when {
            // In state 0 the source is set, and the decision to play waits for the callback
            // registered through setPlayerCallback.
            getPlayState() == 0 -> opts.getSource(pageCore!!) {
                setSource(it)
                setPlayerCallback(object : MainThreadListener() {
                    override fun runOnMainThread() {
                        // Nothing plays while the isActivityPaused flag is set and
                        // autoPauseIfOpenNative allows the pause.
                        if (getFlag("isActivityPaused") && autoPauseIfOpenNative(options)) {
                            return
                        }
                        val hasResumedAutoplay = getFlag("autoPlayIfResume")
                        // The first time, it plays when the page is active or has no container.
                        if (!hasResumedAutoplay && (pageCore?.videoPlayerContainer?.isPageActive() ?: true)) {
                            playNow()
                            return
                        }
                        // On an inactive page with autoPauseIfNavigate set, autoPlayIfResume is
                        // recorded instead of playing. Once that flag is set, later callbacks skip
                        // the first-time branch.
                        if ((options?.autoPauseIfNavigate).isTrue()) {
                            putFlag("autoPlayIfResume", true)
                            return
                        }
                        playNow()
                    }
                })
            }

            // States 5 and 7 start without the initial-time seek.
            getPlayState().oneOf(5, 7) -> {
                if (autoplay) {
                    play()
                }
            }

            getPlayState() == 3 -> playNow()

            getPlayState() == 6 -> {
                // After refreshSurface the method runs again and picks its branch from whatever
                // state the player reports then.
                refreshSurface()
                applySourceAndAutoplay()
            }
        }
    }

    fun isSurfaceAttached(): Boolean {
        // True only when connected and iPlayer.isReleased() returns true.
        return PlayerServiceManager.isServiceConnected() && iPlayer.isReleased()
    }

    /**
     * Unlike applySourceAndAutoplay, this ignores autoplay and keeps stepping by state until it
     * reaches play(). States 2, 4 and any others do nothing.
     */
    fun startPlayback(context: Context) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        val opts = options ?: return
        when (getPlayState()) {
            0 -> opts.getSource(pageCore!!) {
                setSource(it)
                startPlayback(context)
            }

            1 -> {
                // In state 1 it waits for the player callback and then tries again on the main
                // thread.
                setPlayerCallback(object : MainThreadListener() {
                    override fun runOnMainThread() {
                        startPlayback(context)
                    }
                })
            }

            3 -> {
                // Only state 3 applies the initial time before playing.
                opts.getInitialTimeInMillSeconds { time ->
                    clampSeek(time)
                    true
                }
                play()
            }

            5 -> play()

            6 -> {
                refreshSurface()
                startPlayback(context)
            }

            7 -> play()

            -1, 8 -> opts.getSource(pageCore!!) {
                // States -1 and 8 load the source again, as state 0 does, then re-enter.
                setSource(it)
                startPlayback(context)
            }
        }
    }

    fun stop() {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        iPlayer.stop()
    }

    fun pausePlayback() {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        iPlayer.pause()
    }

    fun onActivityPause() {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        try {
            // Runs on activity pause. A RemoteException from the player is printed, not thrown.
            iPlayer.prepareAsync()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun refreshSurface() {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        // After iPlayer.reset(), a new surface is applied only when
        // FinMediaPlayerClient.hasIjkPlayer() is true.
        iPlayer.reset()
        if (FinMediaPlayerClient.hasIjkPlayer()) {
            videoPlayer?.run {
                observeSurface {
                    applySurface(it)
                }
            }
        }
    }

    fun onActivityResume() {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        try {
            // Runs on activity resume. A RemoteException is printed, not thrown.
            iPlayer.clearSurface()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun captureFrame() {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        // Takes the frame before iPlayer.prepare(). snapshot stays null when no view is bound.
        snapshot = videoPlayer?.surfaceView?.getCurrentFrame()
        iPlayer.prepare()
    }

    fun enterFullScreenActivity() {
        val activity = context as Activity
        // These fullscreen helpers pass the context cast to Activity, so each one throws for any
        // other context.
        VideoFullscreenManager.releaseFullscreen(activity)
    }

    fun requestFullscreen(orientation: Int = -1) {
        VideoFullscreenManager.enterFullscreen(context as Activity, resolvePlayerIndex(), resolvePlayerId(), orientation)
    }

    fun enterFullscreen() {
        VideoFullscreenManager.restorePlayer(context as Activity)
    }

    fun isActivityFullscreen(): Boolean {
        return VideoFullscreenManager.isContainerLocked(context as Activity)
    }

    fun isNativeFullscreen(): Boolean {
        // Asks whether the manager has a pending fullscreen for this index and id, both resolved
        // through restore mode.
        return VideoFullscreenManager.isPendingFor(resolvePlayerIndex(), resolvePlayerId())
    }

    fun exitFullscreen() {
        VideoFullscreenManager.exitFullscreen(context as Activity)
    }

    override fun getDuration(): Int {
        if (!PlayerServiceManager.isServiceConnected()) {
            // Returns 1 rather than 0 while disconnected. onSeekDrag then clamps every position
            // into 0..1.
            return 1
        }
        return iPlayer.getDuration()
    }

    override fun getCurrentPosition(): Int {
        if (!PlayerServiceManager.isServiceConnected()) {
            return 0
        }
        return iPlayer.getCurrentPosition()
    }

    override fun getPlayerId(): String {
        if (!PlayerServiceManager.isServiceConnected()) {
            return ""
        }
        return iPlayer.getPath()
    }

    override fun getVideoWidth(): Int {
        if (!PlayerServiceManager.isServiceConnected()) {
            return 0
        }
        return iPlayer.getVideoWidth()
    }

    override fun getVideoHeight(): Int {
        if (!PlayerServiceManager.isServiceConnected()) {
            return 0
        }
        return iPlayer.getVideoHeight()
    }

    /**
     * Dispatches on the required "type" field. org.json throws JSONException when a required field
     * is missing, and unknown types are ignored.
     */
    fun handleMessage(json: JSONObject) {
        when (json.getString("type")) {
            "playbackRate" -> {
                setPlaybackRate(json.getDouble("rate").toFloat())
            }
            "sendDanmu" -> {
                val text = json.getString("text")
                val color = json.getString("color")
                videoPlayer?.sendDanmu(text, color)
            }
            "play" -> {
                startPlayback(context)
            }
            "pause" -> {
                // pause acts only in state 4, and stop acts in any state except -1.
                if (getPlayState() == 4) {
                    pausePlayback()
                }
            }
            "stop" -> {
                if (getPlayState() != -1) {
                    stop()
                }
            }
            "seek" -> {
                val state = getPlayState()
                // Positions arrive in seconds. Disconnected reads as state -1, which is outside
                // 3..7, so the direct iPlayer.seekTo below only runs while connected.
                if (!(3 <= state && state <= 7)) {
                    return
                }
                val position = json.getInt("position")
                // For example, position 12 becomes 12000 ms.
                val msec = position * 1000
                iPlayer.seekTo(msec)
            }
            "requestFullScreen" -> {
                val directionOverride = json.optInt("direction", -1)
                val direction =
                    if (directionOverride != -1) {
                        directionOverride
                    } else {
                        // && binds tighter than ||. Unknown size (0×0) or a landscape size gives
                        // 90, so 1920×1080 gives 90, 720×1280 gives 0, and 0×0 gives 90.
                        val needRotation = getVideoWidth() == 0 && getVideoHeight() == 0 || getVideoWidth() > getVideoHeight()
                        if (needRotation) 90 else 0
                    }
                requestFullscreen(direction)
            }
            "exitFullScreen" -> {
                exitFullscreen()
            }
            "requestBackgroundPlayback" -> {
                val p = iPlayer
                // Calls iPlayer.prepare() directly, without the connection check the wrapper
                // methods use.
                p.prepare()
            }
            "exitBackgroundPlayback" -> {
                // Clears snapshot and hands the remembered surface back to the player.
                resetSurface(surface)
            }
        }
    }

    /**
     * Each changed option is dispatched as it is copied, then the thumbnail takes the merged
     * options and onComplete runs. When no options are attached, applyOptions returns early and
     * onComplete is never called.
     */
    fun mergeOptions(options: PlayerOptions, onComplete: () -> Unit) {
        applyOptions(
            options,
            onOptionChange = { name, value ->
                dispatchOptionsValueChanged(name, value)
            },
            onOptionApplied = { _, optionsAfterMerge ->
                val videoPlayer = getVideoPlayer()
                videoPlayer?.thumbnailView?.applyOptions(optionsAfterMerge)
                onComplete()
            },
        )
    }

    // Copies every non-null changed, non-final field of the given options into the current ones
    private fun applyOptions(options: PlayerOptions, onOptionChange: (String, Any) -> Unit, onOptionApplied: ((Int, PlayerOptions) -> Unit)?) {
        // count is the number of fields changed. Null fields in the update never clear a value,
        // values are compared with equals, and dispatch follows getDeclaredFields order, which the
        // JVM does not sort.
        val self = this.options ?: return
        var count = 0
        PlayerOptions::class.java.declaredFields.forEach {
            if (!Modifier.isFinal(it.modifiers)) {
                it.isAccessible = true
                val upd = it.get(options)
                val old = it.get(self)
                if (upd != null && upd != old) {
                    // The field is written before onOptionChange runs, so dispatch handlers read
                    // the merged values from options.
                    it.set(self, upd)
                    onOptionChange(it.name, upd)
                    ++count
                }
                it.isAccessible = false
            }
        }
        onOptionApplied?.invoke(count, self)
    }

    private fun dispatchOptionsValueChanged(name: String, value: Any) {
        FinAppTrace.d("PlayerContext", "dispatchOptionsValueChanged(name=$name, value=$value)")
        when (name) {
            "src" -> {
                // Stops first, so applySourceAndAutoplay picks its branch from the state after
                // stop.
                stop()
                applySourceAndAutoplay()
            }

            "autoplay" -> if (value as Boolean) {
                // Switching autoplay off does nothing here; switching it on starts playback
                // through the state steps.
                startPlayback(context)
            }

            "enableAutoRotation" -> setAutoRotation(value as Boolean)

            "position" -> {
                val v = value as Position
                // A view tagged "FullscreenPlayer" keeps its layout. Any other view takes the size
                // and margins from dp, and a missing side becomes 0 px.
                when (videoPlayer?.tag) {
                    "FullscreenPlayer" -> {}

                    else -> {
                        val params = videoPlayer?.layoutParams as? FrameLayout.LayoutParams
                        if (params != null) {
                            params.width = v.width?.dp2pixels(context).orZero()
                            params.height = v.height?.dp2pixels(context).orZero()
                            params.leftMargin = v.left?.dp2pixels(context).orZero()
                            params.topMargin = v.top?.dp2pixels(context).orZero()
                        }
                        videoPlayer?.requestLayout()
                    }
                }
            }

            "objectFit" -> videoPlayer?.surfaceView?.setObjectFitMode(value as String)

            "enableDanmu" -> {
                val enable = value as Boolean
                videoPlayer?.setDanmuEnable(enable)
            }

            "duration" -> {}

            "enablePlayGesture" -> videoPlayer?.setPlayGestureEnabled(value as Boolean)

            "controls", "showCenterPlayBtn" -> videoPlayer?.thumbnailView?.refreshControls()

            "backgroundPoster" -> {
                // Uses the title and duration already merged into options.
                val backgroundPoster = value.toString()
                options?.let {
                    setBackgroundPoster(it.title, backgroundPoster, it.durationInMillSeconds)
                }
            }

            "initialTime" -> {
                // The initial time is set up again only in states 0 to 3.
                if (getPlayState().oneOf(0, 1, 2, 3)) {
                    options?.setInitialTimeWillWork()
                }
            }
            "muted" -> setMuted(value as Boolean)
            "loop" -> setLoop(value as Boolean)
        }
    }

    fun setBackgroundPoster(title: String?, poster: String?, duration: Int) {
        // Returns while disconnected. A null poster becomes an empty string, and the title and
        // duration are passed to iPlayer.setUrl with it.
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        var posterPath = poster
        if (posterPath != null) {
            // Local poster paths are resolved against the applet's files
            if (!Patterns.WEB_URL.matcher(posterPath).matches()) {
                // The context must be a FinAppHomeActivity, or this cast throws.
                posterPath = (context as FinAppHomeActivity).finAppletContainer.appConfig.getLocalFileAbsolutePath(context, posterPath)
            }
        } else {
            posterPath = ""
        }
        iPlayer.setUrl(title, posterPath, duration)
    }

    fun setPlaybackRate(rate: Float) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        iPlayer.setSpeed(rate)
    }

    fun setSource(src: String?) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        // Sets the path before attaching listeners and loading the poster, so the adapters are in
        // place for callbacks caused by the new source.
        iPlayer.setPath(src)
        attachListeners()
        loadPoster(src) { poster, srcPath ->
            frameBitmap?.recycle()
            frameBitmap = null
            // The callback receives the new bitmap before frameBitmap and currentSrc are updated.
            frameCallback?.onFrame(poster, srcPath)
            frameBitmap = poster
            currentSrc = srcPath
        }
    }

    private fun clampSeek(p: Int) {
        // With duration 60000, 75000 seeks to 0 and 30000 seeks to 30000. seek itself still
        // ignores states 0, 1, 2 and 6.
        if (p >= getDuration()) {
            seek(0)
        } else {
            seek(p)
        }
    }

    fun play() {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        iPlayer.start()
        // playStarted is set only here, after start is requested.
        playStarted = true
    }

    fun setPlayerCallback(callback: PrepareListener?) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        // The callback is registered through setOnTimeUpdateListener.
        iPlayer.setOnTimeUpdateListener(callback)
    }

    fun resetSurface(surface: Surface?) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        // Clearing snapshot here means later binds and fullscreen listeners no longer get the old
        // frame.
        snapshot = null
        iPlayer.updateSurface(surface)
    }

    fun applySurface(surface: Surface?) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        FinAppTrace.d("PlayerContext", "setSurface surface=$surface")
        iPlayer.setSurface2(surface)
    }

    fun getVideoPlayer(): DanmuPlayerView? {
        return videoPlayer
    }

    // The gestures on the player's view (PlayerGestureHandler). A horizontal drag seeks over the
    // whole duration; vertical drags change the window's brightness (left) or the music volume (right).
    // The handler passes each step's own fraction with the drag's start, so the steps are added up
    // until the drag ends (onSeek).
    override fun onSeekDrag(start: Int, percent: Float): Int {
        // Example: start 10000, duration 60000, and two steps of 0.05 give a sum of 0.1, which
        // returns 16000, clamped to 0..60000. Without onSeek the sum carries into the next drag.
        seekDragPercent += percent
        return (start + seekDragPercent * getDuration()).toInt().coerceIn(0, getDuration())
    }

    override fun onSeek(position: Int) {
        // Clears the sum so the next drag starts from zero.
        seekDragPercent = 0f
        seek(position)
    }

    override fun onBrightnessStart() {}

    override fun onBrightnessChange(percent: Float) {
        val window = context.asActivity()?.window ?: return
        window.attributes = window.attributes.apply {
            // A negative screenBrightness means the window follows the system setting. The system
            // value (default 128 of 255) is then the base: 128/255 ≈ 0.502, and a step of 0.1
            // gives ≈ 0.602.
            val current = if (screenBrightness < 0) {
                Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
            } else {
                screenBrightness
            }
            // The value is clamped to 0.01..1. Assigning attributes back to the window is what
            // applies the change.
            screenBrightness = (current + percent).coerceIn(0.01f, 1f)
        }
    }

    override fun onBrightnessEnd() {}

    override fun onVolumeStart() {}

    override fun onVolumeChange(percent: Float) {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Example: with a maximum of 15 and a step of 0.1, the volume rises by round(1.5) = 2. The
        // result is clamped to 0..max, and flag 0 means no system volume UI is shown.
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) + Math.round(percent * max)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume.coerceIn(0, max), 0)
    }

    override fun onVolumeEnd() {}

    // A tap shows or hides the controls; a double tap (with enablePlayGesture) plays or pauses.
    override fun onSingleTap() {
        videoPlayer?.thumbnailView?.toggleControls()
    }

    override fun onDoubleTap() {
        // Resumes through startPlayback, so a stopped or unloaded source is brought back step by
        // step by state.
        if (isPlaying()) pausePlayback() else startPlayback(context)
    }

    fun release() {
        // While disconnected, nothing is cleared or released.
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }

        // Unbinds the view before the lists are cleared and the references are dropped.
        videoPlayer?.unbindPlayer()

        stateListeners.listeners.clear()
        progressListeners.listeners.clear()
        fullscreenListeners.listeners.clear()
        completionListeners.listeners.clear()
        bufferingListeners.listeners.clear()
        endListeners.listeners.clear()
        pauseListeners.listeners.clear()
        preparedListeners.listeners.clear()
        errorListeners.listeners.clear()

        (context.asActivity() as? FinAppHomeActivity)?.lifecycleRegistry?.removeObserver(lifecycleObserver)
        pageCore = null
        options = null
        videoPlayer = null

        frameBitmap = null
        snapshot = null
        cachedFrame = null
        iPlayer.release()
        // Reset so that a later setSource registers the adapters on iPlayer again.
        listenersAttached = false
    }

    fun setLoop(loop: Boolean) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        iPlayer.setLooping(loop)
    }

    fun addStateListener(callback: MediaPlayer2.PlayerStateListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        addListener(callback, stateListeners.listeners)
        // Called at once and synchronously, so a new listener learns the current state before any
        // queued posts arrive.
        callback.onStateChanged(this, getPlayState())
    }

    fun addProgressListener(callback: MediaPlayer2.PlayerProgressListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        addListener(callback, progressListeners.listeners)
        callback.onProgressChanged(this, getCurrentPosition(), getDuration())
    }

    fun addFullscreenListener(listener: MediaPlayer2.PlayerCaptureListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        addListener(listener, fullscreenListeners.listeners)
        // The flag passed is isSurfaceAttached, together with the current snapshot.
        listener.onBackgroundChanged(this, isSurfaceAttached(), snapshot)
    }

    fun addBufferingListener(listener: MediaPlayer2.PlayerErrorListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        addListener(listener, bufferingListeners.listeners)
    }

    fun addPauseListener(listener: MediaPlayer2.PlayerBufferListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        addListener(listener, pauseListeners.listeners)
    }

    fun addEndListener(listener: MediaPlayer2.PlayerEndListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        addListener(listener, endListeners.listeners)
    }

    fun removeStateListener(callback: MediaPlayer2.PlayerStateListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        removeListener(callback, stateListeners.listeners)
    }

    fun removeProgressListener(callback: MediaPlayer2.PlayerProgressListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        removeListener(callback, progressListeners.listeners)
    }

    fun removeFullscreenListener(listener: MediaPlayer2.PlayerCaptureListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        removeListener(listener, fullscreenListeners.listeners)
    }

    fun removeBufferingListener(listener: MediaPlayer2.PlayerErrorListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        removeListener(listener, bufferingListeners.listeners)
    }

    fun removePauseListener(listener: MediaPlayer2.PlayerBufferListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        removeListener(listener, pauseListeners.listeners)
    }

    fun removeErrorListener(listener: MediaPlayer2.PlayerInfoListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        removeListener(listener, errorListeners.listeners)
    }

    fun addErrorListener(listener: MediaPlayer2.PlayerInfoListener) {
        if (!PlayerServiceManager.isServiceConnected()) {
            return
        }
        addListener(listener, errorListeners.listeners)
    }

    private fun <T> postToListenersLater(list: List<T>, action: (T) -> Unit) {
        // The list is read when the runnable runs, so a listener removed before then is not
        // called.
        MainThread.getMainHandler2().post {
            list.copyForEachSafety(onEach = action)
        }
    }

    private fun <T : Any> addListener(l: T?, list: MutableList<T>) {
        // Null is ignored and duplicates are added only once, so each listener gets each event
        // once.
        l ?: return
        if (list.contains(l)) return
        list.add(l)
    }

    private fun <T : Any> removeListener(l: T?, list: MutableList<T>) {
        l ?: return
        if (list.contains(l)) {
            list.remove(l)
        }
    }

    /**
     * Receives a bitmap and the label "poster" or "frame" that loadPoster assigned.
     */
    interface FrameCallback {
        fun onFrame(frame: Bitmap, from: String)
    }

    private fun moveOverlayViews(newVideoPlayer: DanmuPlayerView) {
        val oldVideoPlayer = videoPlayer ?: return

        // The covers are collected first and moved afterwards, because removing children while
        // indexing by childCount would shift later indices. Each keeps its own layout params.
        val views = ArrayList<View>().apply {
            repeat(oldVideoPlayer.childCount) {
                val view = oldVideoPlayer.getChildAt(it)
                if (view is Cover<*>) {
                    add(view)
                }
            }
        }
        for (view in views) {
            val params = view.layoutParams
            oldVideoPlayer.removeView(view)
            newVideoPlayer.addView(view, params)
        }
    }

    // Uses the configured poster if there is one, else the first frame of the video
    private fun loadPoster(url: String?, callback: (Bitmap, String) -> Unit) {
        // With a poster configured, the video frame is never used, even when pageCore is null or
        // the image fails to load.
        if (!options?.poster.isNullOrEmpty()) {
            pageCore?.let { core ->
                ImageLoader.get(core.context).load(options!!.getPoster(core), object : BitmapCallback {
                    override fun onLoadSuccess(resource: Bitmap) {
                        MainThread.getMainHandler2().post { callback(resource, "poster") }
                    }

                    override fun onLoadFailure() {}
                },)
            }
            return
        }
        url ?: return
        createSimpleTask {
            val mmr = MediaMetadataRetriever()
            try {
                // Web URLs use the header overload of setDataSource, and other paths are opened as
                // local files.
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    mmr.setDataSource(url, emptyMap())
                } else {
                    mmr.setDataSource(url)
                }
                // A frame near time 0. The retriever is closed whether this succeeds or throws.
                mmr.getFrameAtTime(0)
            } finally {
                mmr.closeCompat()
            }
        }
            .setOnSuccess({ frame -> frame?.let { callback(it, "frame") } })
            .setOnError({ it.printStackTrace() })
            .bindLifecycle(context as BaseActivity).execute()
    }

    companion object {
        /**
         * Keys in the flags Bundle. putFlag with the same text would change them too.
         */
        private const val FLAG_IS_DANMU_ACTIVE = "IS_DANMU_ACTIVE"
        private const val FLAG_IS_LOCKING = "IS_LOCKING"
    }
}

private fun PlayerOptions.getSource(pageCore: PageCore, onSource: (String) -> Unit) {
    // A missing or empty src is passed on as an empty string.
    onSource(resolvePath(pageCore, src).orEmpty())
}

private fun PlayerOptions.getPoster(pageCore: PageCore): String? = resolvePath(pageCore, poster)

// Left as given: setBackgroundPoster resolves a local path itself.
@Suppress("UNUSED_PARAMETER")
private fun PlayerOptions.getBackgroundPoster(pageCore: PageCore): String? = backgroundPoster

/** A web URL stays as it is; any other path is a file of the applet. */
private fun resolvePath(pageCore: PageCore, path: String?): String? =
    if (path.isNullOrEmpty() || path.isWebUrl()) path
    else pageCore.appConfig.getLocalFileAbsolutePath(pageCore.context, path)
