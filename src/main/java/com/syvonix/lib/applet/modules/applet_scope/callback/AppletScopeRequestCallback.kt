package com.syvonix.lib.applet.modules.applet_scope.callback

/** Answered once the user's choice for a requested scope is known. */
fun interface AppletScopeRequestCallback {
    fun allow(allow: Boolean)
}
