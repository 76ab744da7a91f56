package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gSon

/**
 * Holds the state of the applet that a FinAppHomeActivity runs. It is created with the activity,
 * before the launch intent is attached, so the applet's info and config are read from the intent
 * on first use: FinAppAIDLRouter puts both there as JSON under "finAppInfo" and "finAppConfig".
 */
class FinAppletContainer(private val activity: FinAppHomeActivity) {

    private var launchInfo: FinAppInfo? = null

    private var launchConfig: FinAppConfig? = null

    /**
     * The applet's info. Reading it before the activity has a launch intent carrying the extra
     * throws.
     */
    val finAppInfo: FinAppInfo
        get() = launchInfo ?: readExtra(EXTRA_FIN_APP_INFO, FinAppInfo::class.java)
            .also { launchInfo = it }

    /**
     * The config the applet was started with. Once read it is also the process's config in
     * AppContextHolder, which the SDK's texts and screens consult.
     */
    val finAppConfig: FinAppConfig
        get() = launchConfig ?: readExtra(EXTRA_FIN_APP_CONFIG, FinAppConfig::class.java)
            .also {
                launchConfig = it
                AppContextHolder.setAppConfig(it)
            }

    val appContext: FinAppContextImpl = FinAppContextImpl(this)

    /**
     * The orientation the applet is shown in (Configuration.ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE), as the activity's current configuration reports it.
     */
    fun getOrientation(): Int = activity.resources.configuration.orientation

    private fun <T> readExtra(name: String, type: Class<T>): T {
        return gSon.fromJson(activity.intent.getStringExtra(name), type)
            ?: throw IllegalStateException("The launch intent has no $name")
    }

    private companion object {
        const val EXTRA_FIN_APP_INFO = "finAppInfo"
        const val EXTRA_FIN_APP_CONFIG = "finAppConfig"
    }
}
