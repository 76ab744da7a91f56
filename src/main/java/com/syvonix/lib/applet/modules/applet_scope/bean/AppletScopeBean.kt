package com.syvonix.lib.applet.modules.applet_scope.bean

import android.app.Activity
import android.content.Context
import app.ids.StringIds

/** One scope of an applet and the user's choice for it (null while the user has not chosen). */
class AppletScopeBean(val scope: String, var status: Status? = null) {

    enum class Status {
        ALLOW, ALLOW_WHEN_USING, DISALLOW;

        fun isAllow() = this != DISALLOW
    }

    fun isLocationBackgroundScope() = scope == SCOPE_LOCATION_BACKGROUND

    fun isAllow() = status?.isAllow() == true

    fun getScopeName(activity: Activity): String =
        SCOPE_NAMES[scope]?.let { activity.getString(it) } ?: scope

    fun getDesc(context: Context): String =
        context.getString(StringIds.scopeDescFormat, SCOPE_NAMES[scope]?.let { context.getString(it) } ?: scope)

    companion object {
        private const val SCOPE_LOCATION = "scope.userLocation"
        private const val SCOPE_LOCATION_BACKGROUND = "scope.userLocationBackground"
        private val SCOPE_NAMES = mapOf(
            "scope.userInfo" to StringIds.scopeUserInfo,
            "scope.getPhoneNumber" to StringIds.scopePhoneNumber,
            SCOPE_LOCATION to StringIds.scopeLocation,
            SCOPE_LOCATION_BACKGROUND to StringIds.scopeLocationBackground,
            "scope.writePhotosAlbum" to StringIds.scopePhotosAlbum,
            "scope.addPhoneContact" to StringIds.scopePhoneContact,
            "scope.camera" to StringIds.scopeCamera,
            "scope.record" to StringIds.scopeRecord,
            "scope.bluetooth" to StringIds.scopeBluetooth
        )

        /** A bean for a known scope, or null. */
        fun getBean(scope: String): AppletScopeBean? =
            if (SCOPE_NAMES.containsKey(scope)) AppletScopeBean(scope) else null

        /**
         * The location choice of both location scopes together: the background scope's when set,
         * else the foreground one's.
         */
        fun getCombineLocationScopeStatus(list: List<AppletScopeBean>): Status =
            list.firstOrNull { it.isLocationBackgroundScope() }?.status
                ?: list.firstOrNull { it.scope == SCOPE_LOCATION }?.status
                ?: Status.DISALLOW
    }
}
