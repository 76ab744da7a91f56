/*
 * Builds slide animations in two ways. TranslateAnimation factories move a view by its own height
 * without changing its layout. ValueAnimator helpers step the view's top margin between zero and a
 * given distance and reapply the layout params on every frame, so the view's real position
 * changes. The margin helpers start their animator themselves and hand it the caller's listener.
 */
package app.util

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

object SlideAnimations {
    /**
     * 从下到上动画
     */
    fun createSlideUp(duration: Long): TranslateAnimation {
        // Y runs from 1, one own height below its place, to 0; X stays fixed.
        return TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f,
            Animation.RELATIVE_TO_SELF, 0f
        ).apply {
            this.duration = duration
        }
    }

    /**
     * 从上到下动画
     */
    fun createSlideDown(duration: Long): TranslateAnimation {
        // Y runs from 0 to 1, ending one own height below its place.
        return TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f
        ).apply {
            this.duration = duration
        }
    }

    private class SlideInUpdateListener(
        private val params: (MarginLayoutParams)?,
        private val target: View
    ) :
        ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            // The value is an Int because the animator comes from ValueAnimator.ofInt.
            params?.topMargin = animator.animatedValue as Int
            params?.let {
                target.setLayoutParams(it)
            }
        }
    }

    /**
     * 从上到下动画
     */
    fun animateMarginIn(
        target: View,
        distance: Int,
        duration: Long,
        listener: Animator.AnimatorListener
    ) {
        // If the params are not MarginLayoutParams, params is null, so updates change nothing
        // while the listener still gets callbacks.
        val params = target.layoutParams as? MarginLayoutParams
        // With distance 200 the top margin climbs from 0 to 200 over the duration, and each frame
        // requests a new layout.
        ValueAnimator.ofInt(0, distance).apply {
            addListener(listener)
            addUpdateListener(
                SlideInUpdateListener(
                    params,
                    target
                )
            )
            this.duration = duration
        }.start()
    }

    private class SlideOutUpdateListener(
        private val params: (MarginLayoutParams)?,
        private val target: View
    ) :
        ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            params?.topMargin = animator.animatedValue as Int
            params?.let {
                target.setLayoutParams(it)
            }
        }
    }

    /**
     * 从下到上动画
     */
    fun animateMarginOut(
        target: View,
        distance: Int,
        duration: Long,
        listener: Animator.AnimatorListener
    ) {
        val params = target.layoutParams as? MarginLayoutParams
        // Reverse of animateMarginIn: the top margin falls from distance back to 0.
        ValueAnimator.ofInt(distance, 0).apply {
            addListener(listener)
            addUpdateListener(
                SlideOutUpdateListener(
                    params,
                    target
                )
            )
            this.duration = duration
        }.start()
    }

}
