package com.syvonix.lib.applet.modules.applet_scope

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * The scopes one API call needs. With [alwaysRequest] the user is asked even when a choice is
 * already stored.
 */
class ScopeRequest {
    val requestScopeList = mutableListOf<AppletScopeBean>()
    var alwaysRequest = false
        private set

    fun addScope(scope: AppletScopeBean) {
        requestScopeList += scope
    }

    fun addScope(scope: String) = addScope(AppletScopeBean(scope))

    fun setAlwaysRequest(always: Boolean) {
        alwaysRequest = always
    }
}
