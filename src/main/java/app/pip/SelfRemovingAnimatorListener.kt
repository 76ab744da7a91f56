/*
 * Base listener that removes itself from its animator on cancel or on end, so a subclass reacts to
 * a single run and the animator does not keep it afterward.
 */
package app.pip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

open class SelfRemovingAnimatorListener : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator) {
        super.onAnimationCancel(animation)
        animation.removeListener(this)
    }

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        animation.removeListener(this)
    }

    /**
     * Also overridden, so the listener is removed when the end is reported through this
     * two-argument callback too.
     */
    override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
        super.onAnimationEnd(animation, isReverse)
        animation.removeListener(this)
    }
}
