/*
 * A stateless zero-argument function object that constructs a fresh
 * AccelerateDecelerateInterpolator on every call, so no interpolator instance is shared between
 * callers.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.jvm.internal.Lambda

 internal object AnimationInterpolatorLambda : Lambda<AccelerateDecelerateInterpolator>(0), Function0<AccelerateDecelerateInterpolator> {
    override fun invoke(): AccelerateDecelerateInterpolator {
        return AccelerateDecelerateInterpolator()
    }
}
