/*
 * A draggable picture-in-picture window that shows an attached PlayerContext's video on an
 * inflated TextureView, with an optional progress bar and a close button. attachPlayer gives the
 * player this view's surface, now or once VideoSurfaceListener2 creates it, and subscribes to
 * state and progress. detachPlayer undoes the subscriptions and, unless the player is
 * background-paused, reapplies its video player's own surface. A tap returns to the player's page,
 * the close button runs togglePlayback, and a drag past the touch slop moves the window, snapping
 * it to a side on release.
 */
package app.pip

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import app.display.NumberUtils
import app.display.currentAppId
import app.display.getStatusBarHeightInPixel
import app.ids.LayoutIds
import app.ids.ViewIds
import app.player.context.PlayerContext
import app.player.context.MediaPlayer2
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.VideoFullscreenManager
import kotlin.math.abs

/**
 * The remote player view.
 *
 */
class PlayerView(context: Context) : FrameLayout(context) {

	/**
	 * Set by VideoSurfaceListener2 when the texture becomes available; the destroy callback clears
	 * only surfaceCallback, not this.
	 */
	internal var surface: Surface? = null
	internal var surfaceCallback: ((Surface) -> Unit)? = null
	internal var player: PlayerContext? = null
		private set
	private var internalCloseCallback: ( () -> Unit)? = null

	/**
	 * The down point is kept to test the slop; lastX and lastY hold the previous event so each
	 * move adds only its delta.
	 */
	private var touchDownX = 0f
	private var touchDownY = 0f
	private var lastX = 0f
	private var lastY = 0f
	private var dragging = false
	private val touchSlop: Int
	private val dockMargin: Int

	private val textureView by lazy { findViewById<TextureView>(ViewIds.pipTextureView)!! }
	private val closeBtn by lazy { findViewById<ImageView>(ViewIds.pipCloseButton)!! }
	private val progressBar by lazy { findViewById<ProgressBar>(ViewIds.pipProgressBar)!! }

	private val playStateListener = MediaPlayer2.PlayerStateListener { _, _ -> }
	/**
	 * The max is updated only for a positive duration, so a duration of 0 keeps the earlier max.
	 */
	private val playerEventListener = MediaPlayer2.PlayerProgressListener { _, position, duration ->
		if (duration > 0) {
			progressBar.max = duration
		}
		progressBar.progress = position
	}

	init {
		LayoutInflater.from(context).inflate(LayoutIds.pipPlayerView, this, true)
		this.id = ViewIds.pipPlayerView
		setBackgroundColor(0xff000000.toInt())
		textureView.surfaceTextureListener = VideoSurfaceListener2(this)
		setOnClickListener(BackToPageClickListener(this))
		closeBtn.setOnClickListener(CloseClickListener(this))
		val tc = ViewConfiguration.get(context)
		touchSlop = tc.scaledTouchSlop
		dockMargin = NumberUtils.dp2pixels(16, context)
	}

	/** The distance from the last closest edge that the view should dock to. */
	val dockEdge: Int
		get() = dockMargin

	/**
	 * The page id of the attached player.
	 *
	 * @throws IllegalStateException When there is no player attached yet.
	 */
	val pageId: Int
		get() = (player
			?: throw IllegalStateException("No remote player.")).resolvePlayerIndex()

	/**
	 * Throws when no player is attached or when the attached player's id is null.
	 */
	val playerId: String
		get() = (player
			?: throw IllegalStateException("No remote player.")).getPlayerId()
			?: throw IllegalStateException("No remote player.")

	fun attachPlayer(player: PlayerContext) {
		this.player = player
		// The bar shows only when the option is exactly true; null options hide it.
		if (player.getOptions()?.pictureInPictureShowProgress == true) {
			progressBar.visibility = VISIBLE
		} else {
			progressBar.visibility = GONE
		}
		deliverSurface {
			player.applySurface(it)
		}
		player.addStateListener(playStateListener)
		player.addProgressListener(playerEventListener)
	}

	fun detachPlayer() {
		val player = player ?: return
		player.removeStateListener(playStateListener)
		player.removeProgressListener(playerEventListener)
		// Dropped so that a surface created later is not applied to a player that is no longer
		// attached.
		surfaceCallback = null
		this.player = null
		// A background-paused player gets no surface back; otherwise the surface from its video
		// player's observeSurface is applied again.
		if (!player.isBackgroundPaused()) {
			player.getVideoPlayer()?.observeSurface {
				player.applySurface(it)
			}
		}
	}

	private fun deliverSurface(callback: (Surface) -> Unit) {
		val surface = surface
		if (surface != null) {
			callback(surface)
			return
		}
		surfaceCallback = callback
	}

	private fun snapToEdge() {
		val parent = parent as View
		val width = this.width * this.scaleX
		val height = this.height * this.scaleY
		// Docks to whichever half holds the scaled centre. Example: parent right 1080, width 300,
		// margin 48 and translationX 500 give a centre of 650, which is more than 540, so x = 1080
		// - 300 - 48 = 732.
		val x = if (translationX + width / 2 > parent.right / 2.0)
			parent.right - width - dockMargin
		else
			dockMargin.toFloat()

		val activity = context as FinAppHomeActivity
		val navigationBar = activity.finAppletContainer.navigationBar
		val headHeight = navigationBar?.getBarHeight() ?: 0
		var statusBarHeight = context.getStatusBarHeightInPixel()
		// While VideoFullscreenManager.isPending() is true, the status bar height is not counted.
		if (VideoFullscreenManager.isPending()) {
			statusBarHeight = 0
		}
		// Within a margin of the navigation and status bars, the view snaps flush below them. Past
		// the bottom margin it is pulled up to sit a margin above the parent's bottom. Otherwise
		// its y stays.
		val y = if (translationY < headHeight + dockMargin + statusBarHeight) {
			(headHeight + statusBarHeight).toFloat()
		} else if (translationY > parent.bottom - height - dockMargin) {
			parent.bottom - height - dockMargin
		} else {
			translationY
		}

		AnimatorSet().apply {
			playTogether(
				ObjectAnimator.ofFloat(this@PlayerView, "translationX", translationX, x),
				ObjectAnimator.ofFloat(this@PlayerView, "translationY", translationY, y)
			)
			duration =
				context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
			start()
		}
	}

	fun togglePlayback() {
		val player = player ?: return
		// A background-paused player is released through PlayerServiceManager and unflagged, while
		// a playing one is paused and flagged autoPlayIfResume. Either way, the close callback
		// runs before detachPlayer, then PiP status false is sent and currentContext is cleared.
		if (player.isBackgroundPaused()) {
			PlayerServiceManager.releasePlayerContext(
				player.getContext().currentAppId(),
				player.resolvePlayerIndex(),
				player.getPlayerId()
			)
			player.setBackgroundPaused(false)
		} else {
			player.pausePlayback()
			player.putFlag("autoPlayIfResume", true)
		}
		internalCloseCallback?.invoke()
		detachPlayer()
		VideoFullscreenManager.sendPipStatus(player, false)
		VideoFullscreenManager.currentContext = null
	}

	fun setOnInternalClose(callback: () -> Unit) {
		this.internalCloseCallback = callback
	}

	/**
	 * Stops and releases both the manager's current context and the attached player, then clears
	 * both references.
	 */
	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		VideoFullscreenManager.currentContext?.let { player ->
			player.stop()
			player.release()
		}
		player?.let { player ->
			player.stop()
			player.release()
		}
		VideoFullscreenManager.currentContext = null
		this.player = null
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(ev: MotionEvent?): Boolean {
		if (ev == null) {
			return super.onTouchEvent(ev)
		}
		val x = ev.rawX
		val y = ev.rawY
		when (ev.action) {
			// Records the start point; the event still reaches the superclass so a tap can become
			// a click.
			MotionEvent.ACTION_DOWN -> {
				lastX = x
				lastY = y
				touchDownX = x
				touchDownY = y
				dragging = false
			}
			// A finished drag snaps and consumes the up event, so no click fires. A plain tap
			// resets the points and falls through to the superclass, letting the click listener
			// run.
			MotionEvent.ACTION_UP -> when {
				dragging -> {
					snapToEdge()
					dragging = false
					return true
				}
				else -> {
					touchDownX = 0f
					touchDownY = 0f
					lastX = 0f
					lastY = 0f
					dragging = false
				}
			}
			MotionEvent.ACTION_MOVE -> {
				if (!dragging) {
					val dx = x - touchDownX
					val dy = y - touchDownY
					// Dragging starts once either axis moves touchSlop from the down point, for
					// example 30 px sideways against a slop of 24. That move only sets the flag
					// and does not translate the view.
					dragging = abs(dx) >= touchSlop || abs(dy) >= touchSlop
				} else {
					val deltaX = x - lastX
					val deltaY = y - lastY
					Log.v("PipPlayer", "translationX=$translationX ; translationY=$translationY" + "  ;  deltaX=$deltaX ;deltaY=$deltaY")
					translationX += deltaX
					translationY += deltaY
				}
				// Updated on every move, so the distance covered before crossing the slop is never
				// applied as translation.
				lastX = x
				lastY = y
				// Moves before a drag starts go to the superclass; during a drag they are
				// consumed.
				return if (!dragging) {
					super.onTouchEvent(ev)
				} else true
			}
		}
		return super.onTouchEvent(ev)
	}
}
