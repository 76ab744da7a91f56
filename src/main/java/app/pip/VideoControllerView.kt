package app.pip

import android.animation.Animator
import android.content.Context
import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.ImageView
import app.player.context.PlayerContext
import com.syvonix.lib.applet.model.PlayerOptions

/**
 * The layer under a DanmuPlayerView's video: shows the poster or last frame until the video draws,
 * and toggles the control bars on a tap unless options.controls is false.
 */
class VideoControllerView(context: Context) : FrameLayout(context), PlayerContext.FrameCallback {

    fun interface OnControlBarsToggleListener {
        fun onControlBarsToggle(playerId: String, show: Boolean)
    }

    private val posterView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private var options: PlayerOptions? = null
    private var controlsShown = false
    private var toggleListener: OnControlBarsToggleListener? = null

    init {
        addView(posterView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener { setControlsShown(!controlsShown) }
    }

    fun setOnControlBarsToggleListener(listener: OnControlBarsToggleListener?) {
        toggleListener = listener
    }

    private fun setControlsShown(show: Boolean) {
        if (show && options?.controls == false || show == controlsShown) return
        controlsShown = show
        toggleListener?.onControlBarsToggle((parent as? DanmuPlayerView)?.playerId.orEmpty(), show)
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
    }

    /** Passes every callback on to the wrapped listener. */
    open class AnimatorListenerWrapper(private val listener: Animator.AnimatorListener) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) = listener.onAnimationStart(animator)
        override fun onAnimationEnd(animator: Animator) = listener.onAnimationEnd(animator)
        override fun onAnimationCancel(animator: Animator) = listener.onAnimationCancel(animator)
        override fun onAnimationRepeat(animator: Animator) = listener.onAnimationRepeat(animator)
    }
}
