/*
 * Moves a video player between its page and one full-window overlay view attached to the
 * activity's content root. enterFullscreen saves the orientation and records a pending request.
 * Once a player context is obtained, it rotates the activity, binds the player into the overlay
 * and notifies callbacks; exitFullscreen reverses these steps, using the page registry to find the
 * player view to rebind. A separate floating path is tracked through currentContext: attachPlayer
 * sets it and restorePlayer or releaseFullscreen clears it. All of this state lives in the
 * singleton and is shared across every call.
 */
package com.syvonix.lib.applet.media.video.server

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.util.SparseArray
import android.widget.FrameLayout
import app.display.currentAppId
import app.display.copyForEachSafety
import app.display.getRelativePositionTo
import app.ids.ViewIds
import app.pip.FullscreenPlayer
import app.pip.VideoPlayerContainer
import app.pip.getActivityOrientationForFullscreen
import app.pip.isAtLeast
import app.player.context.PlayerContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import java.util.LinkedList

object VideoFullscreenManager {

    /**
     * Non-null from enterFullscreen until exitFullscreen, which is the only place that clears it.
     */
    private var pendingFullscreen: PendingFullscreenInfo? = null
    /**
     * The orientation exitFullscreen restores, so it must hold the value from before any
     * fullscreen rotation.
     */
    private var oldOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    /**
     * The context shown in the overlay by attachPlayer, which releaseFullscreen and restorePlayer
     * set back to null.
     */
    @Volatile
    var currentContext: PlayerContext? = null

    /**
     * Keyed by pageCoreId, so registering a second container with the same id replaces the first.
     */
    private val pageCores: SparseArray<VideoPlayerContainer> = SparseArray()
    private val callbacks: LinkedList<FullscreenCallback> = LinkedList()

    /**
     * Looks the overlay up by its fixed id under the content root and creates it only once, so
     * every method here works on the same view per activity; the !! throws if the content root is
     * absent.
     */
    private fun ensureContainer(activity: Activity): FullscreenPlayer {
        val rootView = activity.findViewById<FrameLayout>(android.R.id.content)!!
        var container: FullscreenPlayer? = rootView.findViewById(ViewIds.videoFullscreenId)
        if (container == null) {
            container = FullscreenPlayer(activity)
            container.id = ViewIds.videoFullscreenId
            rootView.addView(container, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        return container
    }

    fun addPageCore(vpc: VideoPlayerContainer) {
        pageCores.put(vpc.pageCoreId, vpc)
    }

    fun releaseFullscreen(activity: Activity) {
        currentContext?.also {
            val container = ensureContainer(activity)
            container.hideContainer()
        }
        currentContext = null
    }

    fun enterFullscreen(activity: Activity, pageCoreId: Int, playerId: String, targetOrientation: Int) {
        // A repeat request for the same pending player skips this, so the already rotated
        // orientation is not saved as the one to return to.
        if (!isPendingFor(pageCoreId, playerId)) {
            oldOrientation = activity.requestedOrientation
        }
        val newPendingInfo = PendingFullscreenInfo(pageCoreId, playerId,
                pendingFullscreen = true,
                oldOrientationIfNeedRotate = activity.requestedOrientation,
                oldSystemUiVisibility = activity.window.decorView.systemUiVisibility,
                cutoutMode = if (Build.VERSION.SDK_INT >= 28)
                    activity.window.attributes.layoutInDisplayCutoutMode
                else 0)
        // Set before the asynchronous lookup, so isPendingFor is already true while the context is
        // still being obtained.
        pendingFullscreen = newPendingInfo
        PlayerServiceManager.obtainPlayerContext(activity.currentAppId(), pageCoreId, playerId) {
            val container = ensureContainer(activity)
            // Rotation in degrees; -1 lets the player pick the orientation
            val newOrientation = when (targetOrientation) {
                90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                -1 -> it.getActivityOrientationForFullscreen()
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // Any target other than 90, -90 or -1, for example 0 or 180, falls through to
            // portrait.
            activity.requestedOrientation = newOrientation
            it.bindVideoPlayer(container.showPlayer())
            val pageLayout = (activity as FinAppHomeActivity).finAppletContainer.currentPage
            // Posted, so the reload flags change on a later pass of the view's message queue
            // rather than inside this callback.
            pageLayout?.post {
                pageLayout.setReloadFlags(true, true)
            }
            callbacks.copyForEachSafety { callback ->
                callback.onFullscreenChanged(pageCoreId, playerId, true, (activity as FinAppHomeActivity).requestedOrientation)
            }
            // Schedules a reposition only when a floating context is currently set.
            pauseContainer(it.getContext() as Activity)
        }
    }

    fun attachPlayer(activity: Activity, pageCoreId: Int, playerId: String, reuse: Boolean) {
        // A visible overlay means a player is already shown, so nothing is replaced.
        if (isContainerLocked(activity)) {
            return
        }
        val container = ensureContainer(activity)
        val playerContext = PlayerServiceManager.getPlayerContext(activity.currentAppId(), pageCoreId, playerId)
        // Proceeds only when isAtLeast(3) holds and a player view exists; otherwise no state
        // changes.
        if (playerContext?.isAtLeast(3) == true) {
            val player = playerContext.getVideoPlayer()
            if (player != null) {
                val rootRelativePosition = player.getRelativePositionTo(android.R.id.content)
                // A player at x=10, y=200 that is 300 by 150 gives Rect(10, 200, 310, 350), the
                // starting bounds passed to showFrom.
                val rect = Rect(rootRelativePosition.x, rootRelativePosition.y,
                        rootRelativePosition.x + player.width, rootRelativePosition.y + player.height)
                if (reuse) {
                    playerContext.setBackgroundPaused(true)
                    playerContext.updateSourceMd5()
                }
                sendPipStatus(playerContext, true)
                container.showFrom(playerContext, rect)
                playerContext.play()
                currentContext = playerContext
            }
        }
    }

    fun sendPipStatus(pContext: PlayerContext, on: Boolean) {
        val param = JSONObject()
        // With tag "v1" and on=true, the event is "pictureInPictureStatus_v1_enter" carrying
        // {"type":"enter"}.
        val type = if (on) "enter" else "leave"
        param.put("type", type)
        (pContext.getContext() as FinAppHomeActivity).subscribeHandler("pictureInPictureStatus_${pContext.getTag()}_$type", param.toString(), 0, null)
    }

    fun addCallback(callback: FullscreenCallback) {
        // Duplicates are ignored, so each callback is notified once, in registration order.
        if (callbacks.contains(callback)) {
            return
        }
        callbacks += callback
    }

    fun isPending(): Boolean {
        return pendingFullscreen != null
    }

    fun isPendingFor(pageCoreId: Int, playerId: String): Boolean {
        // True only when a request is pending and both its page id and its player id match.
        return isPending() && pendingFullscreen.let {
            it!!.pageId == pageCoreId && it.playerId == playerId
        }
    }

    fun removePageCore(vpc: VideoPlayerContainer) {
        pageCores.remove(vpc.pageCoreId)
    }

    fun removeCallback(callback: FullscreenCallback) {
        if (!callbacks.contains(callback)) {
            return
        }
        callbacks.remove(callback)
    }

    fun isContainerLocked(activity: Activity): Boolean {
        // Calling this creates the overlay if it does not exist yet.
        return ensureContainer(activity).isContainerVisible()
    }

    fun pauseContainer(activity: Activity) {
        currentContext?.also {
            val container = ensureContainer(activity)
            container.scheduleReposition()
        }
    }
    @SuppressLint("SourceLockedOrientationActivity")
    fun exitFullscreen(activity: Activity) {
        // Does nothing when no request is pending; the state is cleared before the player is moved
        // back.
        val pendingInfo = pendingFullscreen ?: return
        pendingFullscreen = null
        pendingInfo.pendingFullscreen = false
        val player = ensureContainer(activity).extractPlayer()
        activity.requestedOrientation = oldOrientation
        PlayerServiceManager.getPlayerContext(activity.currentAppId(), player.pageId, player.playerId)?.let {
            // Rebinds the context to the player view found through the container registered for
            // the page saved at entry.
            it.bindVideoPlayer(pageCores[pendingInfo.pageId].findPlayer(pendingInfo.playerId))
            it.setLocking(false)
        }
        val pageLayout = (activity as FinAppHomeActivity).finAppletContainer.currentPage
        pageLayout?.post {
            pageLayout.setReloadFlags(false, false)
        }
        // Listeners always receive orientation 0 on exit, whereas on entry they get the
        // orientation that was requested.
        callbacks.copyForEachSafety { callback ->
            callback.onFullscreenChanged(pendingInfo.pageId, pendingInfo.playerId, false, 0)
        }
        pauseContainer(activity)
    }

    fun restorePlayer(activity: Activity) {
        currentContext?.also {
            // This return leaves restorePlayer entirely, so currentContext is kept when the
            // context is not in activity fullscreen.
            if (!it.isActivityFullscreen()) {
                return
            }
            val container = ensureContainer(activity)
            container.animateCollapse()
            sendPipStatus(it, false)
            // The surface is reattached only when playback was not paused for background; the
            // paused flag is then cleared in both cases.
            if (!it.isBackgroundPaused()) {
                it.getVideoPlayer()?.let { player ->
                    player.observeSurface { surface -> it.applySurface(surface) }
                }
            }
            it.setBackgroundPaused(false)
        }
        currentContext = null
    }

    internal fun getContainer(activity: Activity): FullscreenPlayer {
        return ensureContainer(activity)
    }

    /**
     * Called after the player is bound into or taken out of the overlay.
     */
    interface FullscreenCallback {

        fun onFullscreenChanged(pageCoreId: Int, playerId: String, fullscreen: Boolean, orientation: Int)
    }

    /**
     * Snapshot taken at entry; of its fields, this object reads only pageId and playerId, and it
     * sets pendingFullscreen to false on exit.
     */
    private data class PendingFullscreenInfo(val pageId: Int,
                                             val playerId: String,
                                             var pendingFullscreen: Boolean,
                                             var oldOrientationIfNeedRotate: Int,
                                             val oldSystemUiVisibility: Int,
                                             val cutoutMode: Int)
}
