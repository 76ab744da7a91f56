/*
 * A zero-argument function object that returns the auth view configuration from the app config's
 * UI config, or a newly built default when the UI config or its auth view config is null.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.AppContextHolder
import kotlin.jvm.internal.Lambda

 internal object AuthViewConfigLambda : Lambda<FinAppConfig.UIConfig.AuthViewConfig>(0), Function0<FinAppConfig.UIConfig.AuthViewConfig> {
    override fun invoke(): FinAppConfig.UIConfig.AuthViewConfig {
        return AppContextHolder.getAppConfig().uiConfig?.authViewConfig ?: FinAppConfig.UIConfig.AuthViewConfig()
    }
}
