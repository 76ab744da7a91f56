package app.pip

import android.animation.Animator
import android.content.Context
import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.display.currentAppId
import app.ids.StringIds
import app.player.context.PlayerContext
import com.syvonix.lib.applet.media.video.cast.ui.CastPopupUIController
import com.syvonix.lib.applet.media.video.cast.ui.VideoData
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.model.PlayerOptions

/**
 * The layer under a DanmuPlayerView's video: shows the poster or last frame until the video draws.
 * A tap on the video (the player's gesture) toggles the control bars unless options.controls is
 * false; [controls], which the player view puts on top, holds the cast button shown with them and
 * the casting bar.
 */
class VideoControllerView(context: Context) : FrameLayout(context), PlayerContext.FrameCallback {

    fun interface OnControlBarsToggleListener {
        fun onControlBarsToggle(playerId: String, show: Boolean)
    }

    private val posterView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private var options: PlayerOptions? = null
    private var controlsShown = false
    private var toggleListener: OnControlBarsToggleListener? = null
    private var castPopup: CastPopupUIController? = null

    private val castButton = TextView(context).apply {
        setText(StringIds.CAST)
        visibility = GONE
        setOnClickListener { showCastPopup() }
    }

    val controls = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(castButton)
    }

    init {
        addView(posterView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnControlBarsToggleListener(listener: OnControlBarsToggleListener?) {
        toggleListener = listener
    }

    fun toggleControls() {
        setControlsShown(!controlsShown)
    }

    private fun setControlsShown(show: Boolean) {
        if (show && options?.controls == false || show == controlsShown) return
        controlsShown = show
        castButton.visibility = if (show) VISIBLE else GONE
        toggleListener?.onControlBarsToggle((parent as? DanmuPlayerView)?.playerId.orEmpty(), show)
    }

    /** Opens the cast device picker for this view's video at its current position. */
    private fun showCastPopup() {
        val view = parent as? DanmuPlayerView ?: return
        val player = PlayerServiceManager.getPlayerContext(context.currentAppId(), view.pageId, view.playerId) ?: return
        val popup = castPopup ?: CastPopupUIController(context, CastingBarProvider(context).invoke()).also {
            controls.addView(it.castBBarUIController.view, 0)
            it.init()
            castPopup = it
        }
        val options = player.getOptions()
        popup.createDevicesPopup(videoData = VideoData(options?.src.orEmpty(), options?.title, player.getCurrentPosition()))
        popup.showPopup()
    }

    override fun onFrame(frame: Bitmap, from: String) {
        posterView.setImageBitmap(frame)
    }

    fun applyOptions(options: PlayerOptions) {
        this.options = options
        refreshControls()
    }

    /** Hides the bars once controls are turned off. */
    fun refreshControls() {
        if (options?.controls == false) setControlsShown(false)
    }

    fun reset() {
        posterView.setImageDrawable(null)
        controlsShown = false
        castButton.visibility = GONE
    }

    /** Passes every callback on to the wrapped listener. */
    open class AnimatorListenerWrapper(private val listener: Animator.AnimatorListener) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) = listener.onAnimationStart(animator)
        override fun onAnimationEnd(animator: Animator) = listener.onAnimationEnd(animator)
        override fun onAnimationCancel(animator: Animator) = listener.onAnimationCancel(animator)
        override fun onAnimationRepeat(animator: Animator) = listener.onAnimationRepeat(animator)
    }
}
