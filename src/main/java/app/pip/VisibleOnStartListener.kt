/*
 * Self-removing listener that sets the given view VISIBLE through setVisibility when the animation
 * starts.
 */
package app.pip

import android.animation.Animator
import android.view.View

private class VisibleOnStartListener(private val view: View) : SelfRemovingAnimatorListener() {
    override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
        view.setVisibility(View.VISIBLE)
    }
}
