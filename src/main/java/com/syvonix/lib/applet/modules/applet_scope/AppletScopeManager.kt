package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeDialog

/**
 * The user's choices for the scopes of one applet, kept in SharedPreferences per applet and scope.
 * A scope without a stored choice is asked through [AppletScopeDialog].
 */
class AppletScopeManager(private val context: Context, private val appId: String) {

    companion object {
        /** Requests waiting on an open dialog, by applet and scope, so one dialog answers them all. */
        private val requestScopeMap = mutableMapOf<String, MutableList<AppletScopeRequestCallback>>()
    }

    private val scopes = context.getSharedPreferences("fin_applet_scope_$appId", Context.MODE_PRIVATE)
    private val results = context.getSharedPreferences("fin_applet_auth_result_$appId", Context.MODE_PRIVATE)

    private fun getStatus(scope: String) =
        scopes.getString(scope, null)?.let { AppletScopeBean.Status.valueOf(it) }

    /** Answers true once every scope of [request] is allowed, false at the first refused one. */
    fun requestScope(request: ScopeRequest, callback: (Boolean) -> Unit) {
        requestScope(request.requestScopeList, 0, request.alwaysRequest, callback)
    }

    private fun requestScope(list: List<AppletScopeBean>, index: Int, always: Boolean, callback: (Boolean) -> Unit) {
        if (index >= list.size) {
            callback(true)
            return
        }
        val bean = list[index]
        val next = AppletScopeRequestCallback { allow ->
            if (allow) requestScope(list, index + 1, always, callback) else callback(false)
        }
        val status = getStatus(bean.scope)
        if (status != null && !always) {
            next.allow(status.isAllow())
            return
        }
        val activity = context as? FinAppHomeActivity ?: return next.allow(false)
        val key = appId + bean.scope
        synchronized(requestScopeMap) {
            requestScopeMap[key]?.let {
                it += next
                return
            }
            requestScopeMap[key] = mutableListOf(next)
        }
        activity.runOnUiThread {
            AppletScopeDialog(activity, this, requestScopeMap, key, bean).show()
        }
    }

    /** Answers false when the user has refused any of these scopes or permissions for the applet. */
    fun preRequestAuth(vararg scopes: String, callback: (Boolean) -> Unit) {
        callback(scopes.none { getStatus(it) == AppletScopeBean.Status.DISALLOW })
    }

    /** Records the final outcome (scope and system permission) of a request for the applet. */
    fun authResultCallback(scope: String, allowed: Boolean) {
        results.edit().putBoolean(scope, allowed).apply()
    }

    fun authResultCallback(allowed: Boolean, vararg scopes: String) {
        scopes.forEach { authResultCallback(it, allowed) }
    }

    /** The scopes the user has chosen for, or only the allowed ones. */
    fun getAppletScopeList(onlyAllowed: Boolean): List<AppletScopeBean> =
        scopes.all.keys.map { AppletScopeBean(it, getStatus(it)) }.filter { !onlyAllowed || it.isAllow() }

    fun updateAppletScope(bean: AppletScopeBean) {
        scopes.edit().putString(bean.scope, bean.status?.name).apply()
    }
}
