/*
 * Stacks two layers in one transparent frame: a full-size DanmuPlayerView and a PlayerView
 * container drawn above it that floats in a corner. showFrom attaches a player to the container
 * and animates it from a source Rect to a bottom-right box sized by computeSize, once layout has
 * given the container a real size, and keeps that Rect in lastRect. animateCollapse runs the move
 * back toward lastRect, detaches the player at once and hides the container when the animation
 * ends. extractPlayer and showPlayer both return the same playerView instance, hiding or showing
 * it, and a configuration change re-docks a visible container after 500 ms.
 */
package app.pip

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import app.display.NumberUtils
import app.player.context.PlayerContext
import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class FullscreenPlayer(context: Context) : FrameLayout(context) {

    companion object

    /**
     * Gap in pixels kept between the docked container and the right and bottom edges at the end of
     * showFrom.
     */
    private val edgeMargin = NumberUtils.dp2pixels(16, context)

    /**
     * Container width for landscape or square video: 200 dp in pixels, for example 400 at density
     * 2.
     */
    private val wideSize = (200 * context.resources.displayMetrics.density).toInt()

    /**
     * Container width for portrait video: 120 dp in pixels, for example 240 at density 2.
     */
    private val narrowSize = (120 * context.resources.displayMetrics.density).toInt()

    /**
     * Source rectangle of the last showFrom; animateCollapse returns the container to it, and the
     * container's internal close clears it.
     */
    private var lastRect: Rect? = null

    private val playerView = DanmuPlayerView(context).apply {
        visibility = GONE
        tag = "FullscreenPlayer"
    }

    /**
     * When the container closes itself it forgets lastRect and hides, so a later animateCollapse
     * moves it to 0,0 and leaves its size unchanged.
     */
    private val container = PlayerView(context).apply {
        setOnInternalClose {
            lastRect = null
            visibility = GONE
        }
    }

    // Width is fixed by the video's orientation, height keeps the aspect ratio.
    private fun computeSize(videoWidth: Int, videoHeight: Int): Pair<Int, Int> {
        // The >= test sends square video to the wide size. For 1920x1080 at density 2 this picks
        // 400, and the height becomes 400*1080/1920 = 225.
        val targetWidth = if (videoWidth >= videoHeight) wideSize else narrowSize
        // Float division keeps the fraction until toInt truncates it: 1080x1920 at density 2 gives
        // 240*1920/1080 = 426.67, so 426.
        val targetHeight = targetWidth * videoHeight.toFloat() / videoWidth
        return Pair(targetWidth, targetHeight.toInt())
    }

    /**
     * Only forwards to container.togglePlayback; the container's visibility is not changed here.
     */
    fun hideContainer() {
        container.togglePlayback()
    }

    /**
     * Returns at once while the container is showing. Otherwise it sizes the container to
     * rectFrom, shows it and attaches the player right away, and leaves the motion to a layout
     * listener that runs once sizes are measured.
     */
    fun showFrom(player: PlayerContext, rectFrom: Rect) {
        val videoWidth = player.getVideoWidth()
        val videoHeight = player.getVideoHeight()
        if (isContainerVisible()) {
            return
        }

        // Registered before the requestLayout below, so it sees that layout pass; it can fire
        // several times and does nothing until the container has a non-zero width and height.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val listener = this
                with(container) {
                    if (width != 0 && height != 0) {
                        // Removed on the first usable pass, so the animation is set up and started
                        // only once.
                        this@FullscreenPlayer.viewTreeObserver.removeOnGlobalLayoutListener(listener)

                        pivotX = 0f
                        pivotY = 0f

                        val pair = computeSize(videoWidth, videoHeight)
                        // Docks the box bottom-right: a parent 1080 wide, a box 400 wide and a
                        // margin of 32 give toX = 648.
                        val toX = (this@FullscreenPlayer.width - pair.first - edgeMargin).toFloat()
                        val toY =
                            (this@FullscreenPlayer.height - pair.second - edgeMargin).toFloat()

                        // The move begins at rectFrom's top-left corner, which matches the size
                        // set on the container further down.
                        translationX = rectFrom.left.toFloat()
                        translationY = rectFrom.top.toFloat()

                        val layoutParams = layoutParams
                        val xAnim = ObjectAnimator.ofFloat(this, "translationX", translationX, toX)
                        val yAnim = ObjectAnimator.ofFloat(this, "translationY", translationY, toY)
                        // Size changes go through layoutParams: each frame writes the shared
                        // params object and assigns it back, so the View requests a new layout. On
                        // end or cancel the update listeners are dropped together with the
                        // self-removing listener.
                        val widthAnim =
                            ValueAnimator.ofInt(layoutParams.width, pair.first).apply {
                                addUpdateListener {
                                    layoutParams.width = it.animatedValue as Int
                                    this@with.layoutParams = layoutParams
                                }
                                addListener(object : SelfRemovingAnimatorListener() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        super.onAnimationEnd(animation)
                                        removeAllUpdateListeners()
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                        super.onAnimationCancel(animation)
                                        removeAllUpdateListeners()
                                    }
                                })
                            }
                        val heightAnim =
                            ValueAnimator.ofInt(layoutParams.height, pair.second).apply {
                                addUpdateListener {
                                    layoutParams.height = it.animatedValue as Int
                                    this@with.layoutParams = layoutParams
                                }
                                addListener(object : SelfRemovingAnimatorListener() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        super.onAnimationEnd(animation)
                                        removeAllUpdateListeners()
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                        super.onAnimationCancel(animation)
                                        removeAllUpdateListeners()
                                    }
                                })
                            }

                        // Position and size animate together over the platform's short animation
                        // duration.
                        val animator = AnimatorSet()
                        animator.playTogether(xAnim, yAnim, widthAnim, heightAnim)
                        animator.duration =
                            resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
                        animator.start()
                    }
                }
            }
        })

        // Runs synchronously, before the listener above fires: the container starts at rectFrom's
        // size, and requestLayout triggers the pass that the listener waits for.
        container.run {
            layoutParams.run {
                width = rectFrom.width()
                height = rectFrom.height()
            }
            requestLayout()
            visibility = VISIBLE
            // The player is attached here, before the growing animation has started.
            attachPlayer(player)
        }
        lastRect = rectFrom
    }

    /**
     * Hides and returns the shared playerView. The surface observer is posted to a later turn of
     * the message loop, and SurfaceReleaseAction releases each surface passed to it.
     */
    fun extractPlayer(): DanmuPlayerView {
        playerView.visibility = GONE
        playerView.thumbnailView.reset()
        post {
            playerView.observeSurface(SurfaceReleaseAction)
        }
        return playerView
    }

    /**
     * Runs showFrom's move in reverse toward lastRect. Without one, the position goes to 0,0 and
     * the width and height animate to their current values.
     */
    fun animateCollapse() {
        container.layoutParams.also {
            val xAnim = ObjectAnimator.ofFloat(
                container,
                "translationX",
                container.translationX,
                lastRect?.left?.toFloat() ?: 0f
            )
            val yAnim = ObjectAnimator.ofFloat(
                container,
                "translationY",
                container.translationY,
                lastRect?.top?.toFloat() ?: 0f
            )
            // Starting and ending at s when there is no lastRect keeps the width as it is while
            // the animation runs.
            val widthAnim = it.width.let { s ->
                ValueAnimator.ofInt(s, lastRect?.width() ?: s).apply {
                    addUpdateListener { animation ->
                        it.width = animation.animatedValue as Int
                        container.layoutParams = it
                    }
                    addListener(object : SelfRemovingAnimatorListener() {
                        override fun onAnimationEnd(anim: Animator) {
                            super.onAnimationEnd(anim)
                            removeAllUpdateListeners()
                        }

                        override fun onAnimationCancel(anim: Animator) {
                            super.onAnimationCancel(anim)
                            removeAllUpdateListeners()
                        }
                    })
                }
            }
            val heightAnim = it.height.let { s ->
                ValueAnimator.ofInt(
                    s,
                    lastRect?.height() ?: s
                ).apply {
                    addUpdateListener { animation ->
                        it.height = animation.animatedValue as Int
                        container.layoutParams = it
                    }
                    addListener(object : SelfRemovingAnimatorListener() {
                        override fun onAnimationEnd(anim: Animator) {
                            super.onAnimationEnd(anim)
                            removeAllUpdateListeners()
                        }

                        override fun onAnimationCancel(anim: Animator) {
                            super.onAnimationCancel(anim)
                            removeAllUpdateListeners()
                        }
                    })
                }
            }

            val animator = AnimatorSet()
            animator.playTogether(xAnim, yAnim, widthAnim, heightAnim)
            animator.duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            // Hides the container only after the motion finishes; being self-removing, this
            // listener fires once.
            animator.addListener(object : SelfRemovingAnimatorListener() {
                override fun onAnimationEnd(anim: Animator) {
                    super.onAnimationEnd(anim)
                    container.visibility = GONE
                }
            })
            animator.start()
            // Called right after start, so the player leaves the container while it is still
            // shrinking.
            container.detachPlayer()
        }
    }

    fun isPlayerVisible(): Boolean {
        return playerView.visibility == VISIBLE
    }

    fun isContainerVisible(): Boolean {
        return container.visibility == VISIBLE
    }

    /**
     * Re-docks the container from its current measured size and dockEdge. In landscape, y is the
     * navigation bar height read through FinAppHomeActivity, or 0 without a bar, so the cast needs
     * this view's context to be that activity; in portrait it goes to the bottom-right corner.
     */
    private val repositionTask = Runnable {
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            container.translationX = (width - container.width - container.dockEdge).toFloat()
            container.translationY = (context as FinAppHomeActivity).finAppletContainer.getNavigationBar()?.getBarHeight()?.toFloat() ?: 0f
        } else {
            container.translationX = (width - container.width - container.dockEdge).toFloat()
            container.translationY =
                (height - container.height - container.dockEdge).toFloat()
        }
    }

    /**
     * Does nothing while the container is hidden; because of the 500 ms delay, sizes are read when
     * the task runs rather than inside the configuration callback.
     */
    fun scheduleReposition() {
        if (isContainerVisible()) {
            postDelayed(repositionTask, 500L)
        }
    }

    /**
     * Makes the full-size layer visible and returns the same instance that extractPlayer hands
     * out.
     */
    fun showPlayer(): DanmuPlayerView {
        playerView.visibility = VISIBLE
        return playerView
    }

    /**
     * Each configuration change queues another reposition through scheduleReposition.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        scheduleReposition()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Child order sets drawing order: playerView is added first, so the container added after it
     * draws on top. The container starts GONE, and showFrom and isContainerVisible rely on that.
     */
    init {
        setBackgroundColor(Color.TRANSPARENT)

        addView(playerView,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        container.visibility = GONE
        addView(container)
    }
}
