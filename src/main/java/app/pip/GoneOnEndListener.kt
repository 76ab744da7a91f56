/*
 * Self-removing listener that sets the given view to GONE once the animation ends.
 */
package app.pip

import android.animation.Animator
import android.view.View

private class GoneOnEndListener(private val view: View) : SelfRemovingAnimatorListener() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        view.visibility = View.GONE
    }
}
