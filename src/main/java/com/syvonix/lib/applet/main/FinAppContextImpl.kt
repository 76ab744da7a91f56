package com.syvonix.lib.applet.main

import app.domain.DomainChecker
import app.performance3.PerformanceManagerImpl
import app.util.OkHttpClientProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * The applet context of one FinAppHomeActivity. It holds no copy of its own: every member reads
 * the container's current FinAppInfo and FinAppConfig.
 */
class FinAppContextImpl(private val container: FinAppletContainer) : FinAppContextInner {

    private val performance: IAppletPerformanceManager by lazy {
        PerformanceManagerImpl(container.activity)
    }

    override fun getAppId(): String? = container.finAppInfo.appId

    override fun getFinAppInfo(): FinAppInfo = container.finAppInfo

    override fun getFinAppConfig(): FinAppConfig = container.finAppConfig

    override fun getAppConfig(): AppConfig = container.appConfig

    override fun getPerformanceManager(): IAppletPerformanceManager = performance

    override fun isLocalApplet(): Boolean = AppletChecks.isLocalApplet(container.finAppInfo)

    private val httpProvider by lazy { OkHttpClientProvider(this) }

    override fun getOkHttpUtil(): OkHttpClientProvider = httpProvider

    /**
     * Built from the domains the applet's info carries (a store applet's, from the store; a local
     * applet's, from its host).
     */
    private var checker: Lazy<DomainChecker> = newChecker()

    private fun newChecker(): Lazy<DomainChecker> =
        lazy { DomainChecker(this, container.finAppInfo.appRuntimeDomain, false) }

    override fun getDomainChecker(): DomainChecker = checker.value

    override fun getAppRuntime(): AppDataSource.AppletLoader = container.appDataSource.getAppletLoader()

    /**
     * When the current launch started, in ms.
     */
    var startTime = System.currentTimeMillis()
        private set

    /**
     * The current launch's start params, as the pages and the service read them.
     */
    var startParams: FinAppInfo.StartParams?
        get() = container.appDataSource.startParams
        set(value) {
            container.appDataSource.startParams = value
        }

    /**
     * A warm start's new launch intent gives the applet's info anew, and a new launch starts.
     */
    fun restore() {
        startTime = System.currentTimeMillis()
        container.restoreFinAppInfo()
        checker = newChecker()
    }

    /**
     * The launch has succeeded: its time goes to the performance records as the appLaunch
     * navigation.
     */
    fun recordSuccess() {
        performance.addPerformance(Performance("navigation", "appLaunch").also {
            it.navigationType = "appLaunch"
            it.startTime = startTime
            it.duration = System.currentTimeMillis() - startTime
        })
    }

    override fun invokeApi(name: String, params: String?, callback: FinCallback<String?>) {
        FinAppProcessClient.mainProcessCallHandler?.onMainProcessCall(name, params, callback)
    }
}
