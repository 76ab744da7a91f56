/*
 * Hosts a page's embedded video players in a FrameLayout and routes the page's JSON commands
 * (insert, operate, update, remove) to player contexts held by PlayerServiceManager, answering
 * each one through pageCore.invokeCallback. init must run before anything reads pageCore, since it
 * is lateinit and used by the command and lifecycle methods. The players list tracks the
 * DanmuPlayerView children added here and is what show/hide, detach and orientation handling
 * iterate over. Fullscreen changes reported by VideoFullscreenManager return to the page through
 * playerListener. The inner OrientationListener turns device rotation into entering or leaving
 * fullscreen for a chosen player.
 */
package app.pip

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import app.display.currentAppId
import app.display.dp2pixels
import app.display.copyForEachSafety
import app.display.justAs
import app.display.orZero
import app.page.NavigationListener
import app.page.PageCore
import app.player.context.PlayerContext
import app.sensor.OrientationDetector
import app.util.UrlUtils
import app.util.MainThread
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.VideoFullscreenManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.google.gson.Gson
import java.util.LinkedList
import org.json.JSONObject

class VideoPlayerContainer(context: Context) : FrameLayout(context) {

    private lateinit var pageCore: PageCore
    /**
     * Set true by onPageShow and false by onPageHide, so onPageHide only updates each player's
     * fullscreen permission when the page was shown since the previous hide.
     */
    var pageResumedBeforeLifeOnPause: Boolean = false
    private val utils: Gson = Gson()
    /**
     * Insertion order matters: findAutoRotatePlayer picks the last matching entry. addPlayerView
     * refuses a second entry with the same playerId.
     */
    private val players = LinkedList<DanmuPlayerView>()

    /**
     * Registered in onAttachedToWindow and removed in onDetachedFromWindow. A direction of 1 is
     * sent as "vertical"; any other value is sent as "horizontal".
     */
    private val playerListener = object : VideoFullscreenManager.FullscreenCallback {
        override fun onFullscreenChanged(pageCoreId: Int, playerId: String, fullScreen: Boolean, direction: Int) {
            val params = JSONObject()
                .put("eventName", "onVideoFullscreenChange")
                .put("videoPlayerId", playerId)
                .put("fullScreen", fullScreen)
                .put("direction", if (direction == 1) "vertical" else "horizontal")
            pageCore.subscribeHandler("custom_event_onVideoEvent", params.toString())
        }
    }
    private val orientationListener = OrientationListener(context, context)
    /**
     * Read once when the container is built, then written back to the Activity window on detach,
     * so the window returns to the brightness it had at that moment.
     */
    private val originalBrightness = context.justAs<Activity>().window.attributes.screenBrightness

    /**
     * Delegates to pageCore, so reading it before init throws.
     */
    val pageCoreId: Int
        get() = pageCore.getPageCoreId()

    fun init(pageCore: PageCore, appConfig: AppConfig) {
        this.pageCore = pageCore
    }

    fun isPageActive(): Boolean {
        return pageCore.pageCoreResumed
    }

    /**
     * The ok callback also fires when a player with this id already exists, because addPlayerView
     * reports success for duplicates.
     */
    fun insertVideoPlayer(params: String?, callbackId: String?) {
        FinAppTrace.d("VideoPlayerContainer", "insertVideoPlayer params=$params callbackId=$callbackId")
        // On a parse failure the method reports a failure to the callback and returns.
        val options = try {
            utils.fromJson(params, PlayerOptions::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString("insertVideoPlayer"))
            return
        }
        // A null src becomes empty so the key built in addPlayerView does not contain the text
        // "null" from string interpolation.
        if (options.src.isNullOrEmpty()) {
            options.src = ""
        }

        VideoFullscreenManager.restorePlayer(context as Activity)

        addPlayerView(options.videoPlayerId, options) {
            if (it) {
                pageCore.invokeCallback(callbackId, apiOkString("insertVideoPlayer"))
            } else {
                pageCore.invokeCallback(callbackId, apiFailString("insertVideoPlayer"))
            }
        }
    }

    /**
     * A null params returns without any callback. Malformed JSON or a missing videoPlayerId throws
     * from JSONObject. The ok callback is sent only after the obtained context has handled the
     * message.
     */
    fun operateVideoPlayer(params: String?, callbackId: String?) {
        FinAppTrace.d("VideoPlayerContainer", "operateVideoPlayer params=$params callbackId=$callbackId")
        params ?: return
        val message = JSONObject(params)
        val playerId = message.getString("videoPlayerId")
        PlayerServiceManager.obtainPlayerContext(context.currentAppId(), pageCoreId, playerId) {
            it.handleMessage(message)
            pageCore.invokeCallback(callbackId, apiOkString("operateVideoPlayer"))
        }
    }

    /**
     * Sets the flag before resuming players, and re-enables orientation tracking if any player
     * wants auto-rotation.
     */
    fun onPageShow() {
        pageResumedBeforeLifeOnPause = true
        orientationListener.enableIfAutoRotate()
        players.copyForEachSafety { it.onPageResume() }
    }

    /**
     * The ok callback fires even for an unknown id, because removePlayerView ignores a missing
     * entry. Orientation tracking stops once no remaining player enables auto-rotation.
     */
    fun removeVideoPlayer(params: String?, callbackId: String?) {
        FinAppTrace.d("VideoPlayerContainer", "removeVideoPlayer params=$params callbackId=$callbackId")
        params ?: return
        val json = JSONObject(params)

        val playerId = json.getString("videoPlayerId")
        removePlayerView(playerId)
        orientationListener.disableIfNoAutoRotate()

        pageCore.invokeCallback(callbackId, apiOkString("removeVideoPlayer"))
    }

    /**
     * The ok callback waits for mergeOptions to finish. Orientation is re-checked because the
     * merged options may have turned auto-rotation on.
     */
    fun updateVideoPlayer(params: String?, callbackId: String?) {
        FinAppTrace.d("VideoPlayerContainer", "updateVideoPlayer params=$params callbackId=$callbackId")
        val options = try {
            utils.fromJson(params, PlayerOptions::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString("updateVideoPlayer"))
            return
        }
        PlayerServiceManager.obtainPlayerContext(context.currentAppId(), pageCoreId, options.videoPlayerId) {
            it.mergeOptions(options) {
                orientationListener.enableIfAutoRotate()
                pageCore.invokeCallback(callbackId, apiOkString("updateVideoPlayer"))
            }
        }
    }

    /**
     * Fullscreen stays enabled only for players that are playing at hide time. Pausing players and
     * disabling the orientation detector happen on every hide, whatever the flag says.
     */
    fun onPageHide() {
        if (pageResumedBeforeLifeOnPause) {
            players.copyForEachSafety {
                PlayerServiceManager.getPlayerContext(context.currentAppId(), it.pageId, it.playerId)?.run {
                    setFullscreenEnabled(isPlaying())
                }
            }
        }
        pageResumedBeforeLifeOnPause = false
        players.copyForEachSafety {
            it.onPagePause()
        }
        orientationListener.disable()
    }

    /**
     * Registers this container and its callback with VideoFullscreenManager. Orientation tracking
     * starts only if enableIfAutoRotate's conditions already hold.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        orientationListener.enableIfAutoRotate()
        VideoFullscreenManager.addPageCore(this)
        VideoFullscreenManager.addCallback(playerListener)
    }

    /**
     * Undoes the attach registrations and releases every player's context. The players list and
     * child views are left as they are.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        orientationListener.disable()
        VideoFullscreenManager.removePageCore(this)
        VideoFullscreenManager.removeCallback(playerListener)
        // Detached with its page, which is closed: the page's players stop and go with it.
        players.forEach { PlayerServiceManager.releasePlayerContext(context.currentAppId(), pageCoreId, it.playerId) }
        context.justAs<Activity>().window.apply {
            attributes = attributes.apply {
                screenBrightness = originalBrightness
            }
        }
    }

    /**
     * Throws NoSuchElementException when no player has this id.
     */
    fun findPlayer(playerId: String): DanmuPlayerView {
        return players.first { it.playerId == playerId }
    }

    /**
     * Creates the player context asynchronously and adds the view only if the container is still
     * attached when the context arrives. callback receives true on success or duplicate, and false
     * when the container was detached in the meantime.
     */
    private fun addPlayerView(playerId: String?, options: PlayerOptions, callback: (Boolean) -> Unit) {
        if (players.any { it.playerId == playerId }) {
            callback(true)
            return
        }
        val parentContext = VideoFullscreenManager.currentContext
        // The key hashes page path plus source, so the same source on two pages yields two
        // different keys.
        val src = UrlUtils.md5("${pageCore.path}${options.src}")
        val context = this.context
        val position = options.position

        PlayerServiceManager.createPlayerContext(
            context,
            pageCoreId,
            options.videoPlayerId,
            src,
            parentContext
        ) { channel ->
            if (!isAttachedToWindow) {
                // A reused floating player stays for its window, which releases it when closed.
                if (channel !== parentContext) {
                    playerId?.let { PlayerServiceManager.releasePlayerContext(context.currentAppId(), pageCoreId, it) }
                }
                callback(false)
                return@createPlayerContext
            }
            val playerView = DanmuPlayerView(context).apply {
                tag = playerId
            }

            // Position values go through dp2pixels, and missing fields become 0 via orZero. A
            // player sent with no position gets a 0x0 size at the top-left. toInt truncates any
            // fraction.
            val width = (position?.width?.let { it.dp2pixels(context) }).orZero().toInt()
            val height = (position?.height?.let { it.dp2pixels(context) }).orZero().toInt()
            val layoutParams = FrameLayout.LayoutParams(width, height).apply {
                leftMargin = (position?.left?.let { it.dp2pixels(context) }).orZero().toInt()
                topMargin = (position?.top?.let { it.dp2pixels(context) }).orZero().toInt()
            }
            addView(playerView, layoutParams)
            // The view joins players before enableIfAutoRotate runs below, so its auto-rotation
            // option is counted.
            channel.attach(pageCore, playerView, options)
            players.add(playerView)
            // A restored context whose activity is fullscreen goes straight back into fullscreen.
            if (channel.isRestoreMode() && channel.isActivityFullscreen()) {
                channel.enterFullscreen()
            }
            // Installed after attach, so the channel's page core instance can be looked up.
            setPictureInPLaunchListener(channel)
            callback.invoke(true)
            // Runs after the callback, so the page is answered before orientation tracking may
            // start.
            orientationListener.enableIfAutoRotate()
        }
    }

    private fun removePlayerView(playerId: String) {
        // The context is released even when no view with this id exists.
        PlayerServiceManager.releasePlayerContext(context.currentAppId(), pageCoreId, playerId)
        val index = players.indexOfFirst { playerId == it.playerId }
        if (index >= 0) {
            removeView(players.removeAt(index))
        }
    }

    /**
     * Hooks the channel's page-core navigation events: a close-type change can enter fullscreen,
     * navigating back can exit it and navigating forward can apply it, each gated by the channel's
     * options.
     */
    private fun setPictureInPLaunchListener(channel: PlayerContext) {
        channel.getPageCoreInstance()?.setOnPageDisplayListener(object : NavigationListener {
            override fun onPageClose(closeType: String) {
                super.onPageClose(closeType)
            }

            override fun onCloseTypeChanged(openType: String) {
                FinAppTrace.d("VideoPlayerContainer-PIP", "onShow : $openType")
                // Only the channel equal to VideoFullscreenManager.currentContext enters fullscreen.
                if(VideoFullscreenManager.currentContext == channel){
                    channel.enterFullscreen()
                }
            }

            override fun onNavigateBack() {
                super.onNavigateBack()
                FinAppTrace.d("VideoPlayerContainer-PIP", "onPop")
                // Exits fullscreen only when the options ask for pop mode; a null options object
                // counts as no.
                if (channel.getOptions()?.isPopMode == true) {
                    channel.exitFullscreen()
                }
            }

            override fun onNavigateTo() {
                super.onNavigateTo()
                FinAppTrace.d("VideoPlayerContainer-PIP", "onPush")
                // Applies fullscreen with false only in push mode.
                if (channel.getOptions()?.isPushMode == true) {
                    channel.applyFullscreen(false)
                }
            }
        })
    }

    /**
     * activityContext is cast to Activity for the decor view and is used for settings and app-id
     * lookups.
     */
    inner class OrientationListener(private val activityContext: Context, context: Context) : OrientationDetector(context) {
        private val rotateTask = OrientationRunnable()
        /**
         * Latest reading; the delayed runnable compares its scheduled angle against it.
         */
        private var currentOrientation = -1
        private val layoutListener = DecorLayoutListener()

        private fun isAutoRotateEnabled(context: Context): Boolean {
            // Reads the system auto-rotate setting, and an unset value counts as off (0).
            return Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
        }

        private fun findAutoRotatePlayer(): PlayerContext? {
            // A player matched by isPendingFor wins. Otherwise the last started player that enables auto
            // rotation is used, or null when there is none.
            val p = players.firstOrNull { VideoFullscreenManager.isPendingFor(it.pageId, it.playerId) }
            if (p != null) {
                return PlayerServiceManager.getPlayerContext(activityContext.currentAppId(), p.pageId, p.playerId)
            }
            val cx = players.lastOrNull {
                val c = PlayerServiceManager.getPlayerContext(activityContext.currentAppId(), it.pageId, it.playerId)
                c != null && c.getOptions()?.enableAutoRotation == true && c.isPlayStarted()
            } ?: return null
            return PlayerServiceManager.getPlayerContext(activityContext.currentAppId(), cx.pageId, cx.playerId)
        }

        /**
         * Debounces readings. With auto-rotate on and nothing pending, the angle is recorded and
         * the task is posted 400 ms later. Readings that arrive while the task is pending only
         * update currentOrientation. Example: 90 is scheduled, and a reading of 0 arrives 200 ms
         * later; the run then sees 90 against 0 and does nothing.
         */
        override fun onOrientationChanged(orientation: Int) {
            if (isAutoRotateEnabled(activityContext) && !rotateTask.isPending()) {
                MainThread.getMainHandler2().removeCallbacks(rotateTask)
                rotateTask.schedule(orientation)
                MainThread.getMainHandler2().postDelayed(rotateTask, 400)
            }
            currentOrientation = orientation
        }

        /**
         * All three conditions must hold: attached, page resumed, and at least one player whose
         * options enable auto-rotation.
         */
        fun enableIfAutoRotate() {
            val hasRotatePage = players.any {
                PlayerServiceManager.getPlayerContext(activityContext.currentAppId(), it.pageId, it.playerId)?.getOptions()?.enableAutoRotation == true
            }
            if (isAttachedToWindow && isPageActive() && hasRotatePage) {
                enable()
            }
        }

        /**
         * Unlike enableIfAutoRotate, this ignores attachment and page state.
         */
        fun disableIfNoAutoRotate() {
            val hasRotatePage = players.any {
                PlayerServiceManager.getPlayerContext(activityContext.currentAppId(), it.pageId, it.playerId)?.getOptions()?.enableAutoRotation == true
            }
            if (!hasRotatePage) {
                disable()
            }
        }

        /**
         * One-shot guard: attach registers on the decor view, and the first global layout pass
         * unregisters it. While it is registered, rotation runs are skipped.
         */
        inner class DecorLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
            private var attached = false

            fun isAttached(): Boolean {
                return attached
            }

            fun attach() {
                (activityContext as Activity).window.decorView.getViewTreeObserver().addOnGlobalLayoutListener(this)
                // The flag is set after registering; onGlobalLayout is the only place that clears
                // it.
                attached = true
            }

            override fun onGlobalLayout() {
                (activityContext as Activity).window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                attached = false
            }
        }

        inner class OrientationRunnable : Runnable {
            /**
             * hasPending is cleared at the start of run, so a new reading can be scheduled even
             * when this run exits early.
             */
            private var hasPending = false
            private var pendingOrientation = -1

            fun schedule(orientation: Int) {
                pendingOrientation = orientation
                hasPending = true
            }

            fun isPending(): Boolean {
                return hasPending
            }

            override fun run() {
                hasPending = false
                // 上一次旋转后的布局尚未完成，跳过
                if (layoutListener.isAttached()) {
                    return
                }
                // 判断当前角度，有可能已经发生变化
                if (pendingOrientation != currentOrientation) {
                    return
                }
                // isVerticalScreen becomes true whenever this run requested a fullscreen change,
                // for 0 as well as for 90 and -90. It then arms layoutListener to block the next
                // rotation.
                var isVerticalScreen = false
                when (pendingOrientation) {
                    // 竖屏
                    0 -> {
                        // At 0, fullscreen is exited only when VideoFullscreenManager.isPending()
                        // reports true.
                        if (VideoFullscreenManager.isPending()) {
                            VideoFullscreenManager.exitFullscreen(activityContext as Activity)
                            isVerticalScreen = true
                        }
                    }
                    // 横屏，正向
                    90 -> {
                        // Only a player whose playback has started is asked to go fullscreen, and
                        // it receives the angle.
                        findAutoRotatePlayer()?.run {
                            if (isPlayStarted()) {
                                requestFullscreen(pendingOrientation)
                                isVerticalScreen = true
                            }
                        }
                    }
                    // 横屏，反向
                    -90 -> {
                        findAutoRotatePlayer()?.run {
                            if (isPlayStarted()) {
                                requestFullscreen(pendingOrientation)
                                isVerticalScreen = true
                            }
                        }
                    }
                }
                if (isVerticalScreen) {
                    // Registered after the request so the layout pass it triggers clears the
                    // guard.
                    layoutListener.attach()
                }
            }
        }
    }

    companion object {

    }
}
