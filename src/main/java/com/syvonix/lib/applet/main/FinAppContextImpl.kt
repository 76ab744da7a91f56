package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * The applet context of one FinAppHomeActivity. It holds no copy of its own: every member reads
 * the container's current FinAppInfo and FinAppConfig.
 */
class FinAppContextImpl(private val container: FinAppletContainer) : FinAppContext {

    override fun getAppId(): String? = container.finAppInfo.appId

    override fun getFinAppInfo(): FinAppInfo = container.finAppInfo

    override fun getFinAppConfig(): FinAppConfig = container.finAppConfig
}
