/*
 * Self-removing listener that makes the given view VISIBLE as the animation starts.
 */
package app.pip

import android.animation.Animator
import android.view.View

private class ShowOnStartListener(private val view: View) : SelfRemovingAnimatorListener() {
    override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
        view.visibility = View.VISIBLE
    }
}
