package com.syvonix.lib.applet.anim

import app.ids.AnimIds

/**
 * The pair of window animations used when an applet's activity comes to the front. The pair for
 * going back is [reverse].
 */
enum class Anim(val enterAnim: Int, val exitAnim: Int) {

    SlideFromRightToLeft(AnimIds.slideInRight, AnimIds.slideOutLeft),

    SlideFromLeftToRight(android.R.anim.slide_in_left, android.R.anim.slide_out_right),

    Fade(android.R.anim.fade_in, android.R.anim.fade_out),

    NoneAnim(0, 0);

    fun reverse(): Anim {
        return when (this) {
            SlideFromRightToLeft -> SlideFromLeftToRight
            SlideFromLeftToRight -> SlideFromRightToLeft
            Fade -> Fade
            NoneAnim -> NoneAnim
        }
    }
}

@Volatile
private var transitionAnim: Anim = Anim.SlideFromRightToLeft

/**
 * The animation set by the host with [setActivityTransitionAnim], read in the main process.
 */
@get:JvmName("currentActivityTransitionAnim")
val activityTransitionAnim: Anim
    get() = transitionAnim

fun getActivityTransitionAnim(): Anim {
    return transitionAnim
}

fun setActivityTransitionAnim(anim: Anim) {
    transitionAnim = anim
}
