/*
 * Builds a lifecycle callback whose onDestroy dismisses the scope dialog, so the dialog does not
 * outlive the lifecycle it is registered with.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import kotlin.jvm.internal.Lambda
import app.lifecycle.LifecycleCallback

 internal class LifecycleObserverLambda(private val scopeDialog: AppletScopeDialog) : Lambda<LifecycleCallback>(0), Function0<LifecycleCallback> {
    override fun invoke(): LifecycleCallback {
        return object : LifecycleCallback {
            override fun onDestroy() {
                scopeDialog.dismiss()
            }
        }
    }
}
