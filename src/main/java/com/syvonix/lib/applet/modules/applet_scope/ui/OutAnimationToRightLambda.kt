/*
 * Builds the slide-out animation for the scope dialog, mirroring the slide-in with the same
 * interpolator and duration, and clears the dialog's isInAnimation flag 100 ms after it ends.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import kotlin.jvm.internal.Lambda
import app.util.MainThread

 internal class OutAnimationToRightLambda(private val scopeDialog: AppletScopeDialog) : Lambda<TranslateAnimation>(0), Function0<TranslateAnimation> {
    override fun invoke(): TranslateAnimation {
        // X goes from 0 to 1.0 of the view's own width, ending one full width to the right, while
        // Y stays fixed.
        val animation = TranslateAnimation(1, 0.0F, 1, 1.0F, 0, 0.0F, 0, 0.0F)
        animation.setInterpolator(scopeDialog.animationInterpolator)
        animation.setDuration(scopeDialog.animationDuration)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                MainThread.getMainHandler2().postDelayed(Runnable {
                    scopeDialog.isInAnimation = false
                }, 100L)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        return animation
    }
}
