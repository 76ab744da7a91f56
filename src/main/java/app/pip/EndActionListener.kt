/*
 * Runs the given action after an animation ends; unlike SelfRemovingAnimatorListener, it does not
 * remove itself.
 */
package app.pip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

private class EndActionListener(private val action: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        action()
    }
}
