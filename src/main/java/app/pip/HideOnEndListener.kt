/*
 * Self-removing listener that hides the given view with GONE after the animation ends.
 */
package app.pip

import android.animation.Animator
import android.view.View

private class HideOnEndListener(private val view: View) : SelfRemovingAnimatorListener() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        view.visibility = View.GONE
    }
}
