package com.syvonix.lib.applet.modules.applet_scope.ui

import kotlin.jvm.internal.Lambda
import lifecycle.LifecycleObserver

 internal class LifecycleObserverLambda(private val scopeDialog: AppletScopeDialog) : Lambda<LifecycleObserver>(0), Function0<LifecycleObserver> {
    override fun invoke(): LifecycleObserver {
        // Dismisses the dialog when the observed lifecycle is destroyed, so it is not left showing
        // after its owner goes away.
        return object : LifecycleObserver() {
            override fun onDestroy() {
                scopeDialog.dismiss()
            }
        }
    }
}
