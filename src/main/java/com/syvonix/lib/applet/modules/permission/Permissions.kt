package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.display.isPermissionDeclared

fun isPermissionGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Asks the system for the permissions not yet granted. [disableauthorized] runs when the host app
 * does not declare one of them, so it cannot be asked; [rationale] runs before asking when Android
 * advises explaining one; [unauthorized] gets the refused ones.
 */
fun Activity.checkPermissions(
    permissions: Array<String>,
    authorized: () -> Unit,
    rationale: (() -> Unit)? = null,
    unauthorized: (Array<String>) -> Unit,
    disableauthorized: () -> Unit
) {
    if (permissions.any { !isPermissionDeclared(it) }) return disableauthorized()
    val missing = permissions.filterNot { isPermissionGranted(this, it) }
    if (missing.isEmpty()) return authorized()
    if (missing.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }) rationale?.invoke()
    var launcher: ActivityResultLauncher<Array<String>>? = null
    launcher = (this as ComponentActivity).activityResultRegistry.register(
        "permissions#" + System.nanoTime(),
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        launcher?.unregister()
        val denied = missing.filter { result[it] != true }.toTypedArray()
        if (denied.isEmpty()) authorized() else unauthorized(denied)
    }
    launcher.launch(missing.toTypedArray())
}

/** The handlers of one permission request; [go] asks. */
class PermissionRequest(private val activity: Activity, private val permissions: Array<String>) {
    private var granted: () -> Unit = {}
    private var denied: (Array<String>) -> Unit = {}
    private var disallowed: () -> Unit = {}

    fun onGranted(block: () -> Unit) = apply { granted = block }

    fun onDenied(block: (Array<String>) -> Unit) = apply { denied = block }

    fun onDisallowByApplet(block: () -> Unit) = apply { disallowed = block }

    fun go() = activity.checkPermissions(permissions, granted, null, denied, disallowed)
}

fun Activity.askForPermissions(vararg permissions: String) = PermissionRequest(this, arrayOf(*permissions))
