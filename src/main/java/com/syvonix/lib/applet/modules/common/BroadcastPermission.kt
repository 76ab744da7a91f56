package com.syvonix.lib.applet.modules.common

import android.content.Context
import app.display.isPermissionDeclared

/**
 * The permission that guards the SDK's own broadcasts between the host process and applet
 * processes: "<package name>.permission.FIN_APPLET_BROADCAST". It is used only when the host app
 * declares it with uses-permission; otherwise null, and the broadcasts are not restricted.
 */
fun broadcastPermission(context: Context): String? {
    val permission = context.packageName + ".permission.FIN_APPLET_BROADCAST"
    return if (context.isPermissionDeclared(permission)) permission else null
}
