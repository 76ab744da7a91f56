package com.syvonix.lib.applet.interfaces

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package

/**
 * Handed to the host's navigate delegate; the host calls navigate to open a local applet whose
 * files it provides.
 */
interface Navigator {

    fun navigate(
        context: Context,
        appId: String,
        appVersion: String,
        title: String?,
        avatar: String?,
        domain: AppRuntimeDomain?,
        packages: List<Package>?,
        startParams: FinAppInfo.StartParams?,
        frameworkPath: String,
        environment: Boolean
    )
}
