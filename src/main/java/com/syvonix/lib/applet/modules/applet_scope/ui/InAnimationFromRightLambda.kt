/*
 * Builds the slide-in animation for the scope dialog, moving from one full width to the right into
 * place, using the dialog's interpolator and duration. Its end listener later resets the dialog's
 * isInAnimation flag.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import kotlin.jvm.internal.Lambda
import app.util.MainThread

internal class InAnimationFromRightLambda(private val scopeDialog: AppletScopeDialog) : Lambda<TranslateAnimation>(0), Function0<TranslateAnimation> {
    override fun invoke(): TranslateAnimation {
        // Type 1 is relative to self and 0 is absolute, so X goes from 1.0 of the view's width to
        // 0 while Y does not move.
        val animation = TranslateAnimation(1, 1.0F, 1, 0.0F, 0, 0.0F, 0, 0.0F)
        animation.setInterpolator(scopeDialog.animationInterpolator)
        animation.setDuration(scopeDialog.animationDuration)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Clears the animation flag shortly after the slide-in ends
                MainThread.getMainHandler2().postDelayed(Runnable {
                    scopeDialog.isInAnimation = false
                }, 100L)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        return animation
    }
}
