package app.pip

import android.animation.Animator
import android.view.View
import app.ids.ViewIds

/**
 * After the wrapped end, it posts the runnable with a 4 s delay and stores that same instance in
 * the view tag under ViewIds.postDelayedRunnable.
 */
private class DelayedRunnableListener(
    listener: Animator.AnimatorListener,
    private val view: View,
    private val runnable: Runnable?,
    listener1: Animator.AnimatorListener
) : VideoControllerView.AnimatorListenerWrapper(listener) {
    override fun onAnimationEnd(animator: Animator) {
        super.onAnimationEnd(animator)
        runnable?.let {
            view.postDelayed(it, 4000L)
            view.setTag(ViewIds.postDelayedRunnable, it)
        }
    }
}
