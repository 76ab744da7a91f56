package com.syvonix.lib.applet.client

import android.app.Application
import android.graphics.Bitmap
import android.os.Bundle
import app.applet.AppletApiManagerImpl
import app.applet.ExtensionApiManager
import app.applet.ExtensionWebApiManager
import app.applet.NativeViewManager
import app.bridge.FinAppAIDLRouter
import app.crash.ExceptionHandler
import app.dalnodex.DalnoDexManager
import app.performance3.ProcessPerformanceManager
import app.store2.StoreRegistry
import app.util.isMainProcess
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.api.IAppletOpenTypeHandler
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager
import com.syvonix.lib.applet.sdk.api.INativeViewManager
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's entry point in the host app. The host's Application calls [init] in every process;
 * the stores, the applet manager and the link to the applet processes are set up in the main
 * process only.
 */
object FinAppClient {

    private const val TAG = "FinAppClient"

    @Volatile
    private var app: Application? = null

    @Volatile
    private var config: FinAppConfig? = null

    @Volatile
    private var session: String? = null

    @get:JvmName("application")
    val application: Application?
        get() = app

    fun getApplication(): Application? = app

    @get:JvmName("finAppConfig")
    val finAppConfig: FinAppConfig?
        get() = config

    fun getFinAppConfig(): FinAppConfig? = config

    /**
     * A random id made by each [init]. Applet processes compare it with the one they were started
     * with to tell that the main process has been restarted.
     */
    @get:JvmName("sessionId")
    val sessionId: String?
        get() = session

    fun getSessionId(): String? = session

    /**
     * Null until [init] has run in the main process.
     */
    @Volatile
    var finAppManager: FinAppManager? = null
        private set

    val appletApiManager: IAppletApiManager = AppletApiManagerImpl()

    val extensionApiManager: IExtensionApiManager = ExtensionApiManager()

    val extensionWebApiManager: IExtensionWebApiManager = ExtensionWebApiManager()

    val nativeViewManager: INativeViewManager = NativeViewManager()

    private val performanceManagers = ConcurrentHashMap<String, ProcessPerformanceManager>()

    @Volatile
    private var lifecycleCallback: IAppletLifecycleCallback = NoLifecycleCallback

    @Volatile
    private var handler: IAppletHandler = NoAppletHandler

    @Volatile
    private var openTypeHandler: IAppletOpenTypeHandler? = null

    @Volatile
    private var sessionCallback: IAppletApiManager.AppletSessionCallback? = null

    @Volatile
    private var processCallHandler: IAppletApiManager.AppletProcessCallHandler? = null

    val appletLifecycleCallback: IAppletLifecycleCallback
        get() = lifecycleCallback

    fun setAppletLifecycleCallback(appletLifecycleCallback: IAppletLifecycleCallback) {
        lifecycleCallback = appletLifecycleCallback
    }

    val appletHandler: IAppletHandler
        get() = handler

    fun setAppletHandler(appletHandler: IAppletHandler) {
        handler = appletHandler
    }

    /**
     * When set, its methods are used instead of the same methods of [appletHandler].
     */
    val appletOpenTypeHandler: IAppletOpenTypeHandler?
        get() = openTypeHandler

    fun setAppletOpenTypeHandler(appletOpenTypeHandler: IAppletOpenTypeHandler) {
        openTypeHandler = appletOpenTypeHandler
    }

    val appletSessionCallback: IAppletApiManager.AppletSessionCallback?
        get() = sessionCallback

    fun setAppletSessionCallback(appletSessionCallback: IAppletApiManager.AppletSessionCallback) {
        sessionCallback = appletSessionCallback
    }

    val appletProcessCallHandler: IAppletApiManager.AppletProcessCallHandler?
        get() = processCallHandler

    fun setAppletProcessCallHandler(appletProcessCallHandler: IAppletApiManager.AppletProcessCallHandler) {
        processCallHandler = appletProcessCallHandler
    }

    /**
     * Keeps the application and the config and installs the crash handler. In the main process it
     * also builds one applet store per finAppConfig.finStoreConfigs entry, the applet manager over
     * them and the link to the applet processes, and lets the stores check their last used applets
     * for updates.
     */
    fun init(application: Application, finAppConfig: FinAppConfig) {
        app = application
        config = finAppConfig
        session = UUID.randomUUID().toString()
        // Touching the handler makes it the default uncaught-exception handler of this process.
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler)
        if (!isMainProcess(application)) {
            FinAppTrace.d(TAG, "init in an applet process")
            return
        }
        DalnoDexManager.addDeviceInfo()
        val manager = FinAppManager(application, finAppConfig, StoreRegistry(application, finAppConfig))
        finAppManager = manager
        FinAppAIDLRouter.init(application)
        manager.checkForUpdates()
        FinAppTrace.d(TAG, "init, session $session")
    }

    /**
     * Asks the core SDK's licence service whether this app's SDK licence is valid.
     */
    fun checkLicense(): Boolean {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService().isLicenseValid()
    }

    /**
     * The performance records of appId's applet process, as seen from the main process. The same
     * manager is returned for an appId each time, so its listeners keep hearing the records the
     * applet process reports.
     */
    fun getPerformanceManager(appId: String): IAppletPerformanceManager {
        return performanceManagers.getOrPut(appId) { ProcessPerformanceManager(appId) }
    }

    /**
     * The config an applet is started with. Every applet currently runs with the host's config as
     * it is.
     */
    fun getMergedFinAppConfig(appId: String?, startParams: FinAppInfo.StartParams?): FinAppConfig? {
        return config
    }

    /**
     * Used until the host sets its own callback.
     */
    private object NoLifecycleCallback : IAppletLifecycleCallback {
        override fun onCreate(appId: String) {}
        override fun onInitComplete(appId: String) {}
        override fun onFailure(appId: String, errMsg: String?) {}
        override fun onStart(appId: String) {}
        override fun onResume(appId: String) {}
        override fun onPause(appId: String) {}
        override fun onStop(appId: String) {}
        override fun onDestroy(appId: String) {}
    }

    /**
     * Used until the host sets its own handler: nothing is provided, so requests fail, nothing is
     * handled and there is no user info.
     */
    private object NoAppletHandler : IAppletHandler {

        override val userInfo: Map<String, String>?
            get() = null

        override fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IAppletHandler.IAppletCallback) {
            callback.onFailure()
        }

        override fun getWebViewCookie(appId: String): MutableMap<String, String> = mutableMapOf()

        override fun getPhoneNumber(callback: IAppletHandler.IAppletCallback) {
            callback.onFailure()
        }

        override fun chooseAvatar(callback: IAppletHandler.IAppletCallback) {
            callback.onFailure()
        }

        override fun contact(json: JSONObject): Boolean = false

        override fun feedback(bundle: Bundle): Boolean = false

        override fun launchApp(appParameter: String?): Boolean = false

        override fun getJSSDKConfig(json: JSONObject, callback: IAppletHandler.IAppletCallback) {
            callback.onFailure()
        }

        override fun getRegisteredMoreMenuItems(appId: String): List<IAppletHandler.MoreMenuItem>? = null

        override fun onRegisteredMoreMenuItemClicked(
            appId: String,
            path: String,
            menuItemId: String,
            title: String?,
            icon: Bitmap?,
            callback: IAppletHandler.IAppletCallback
        ) {
            callback.onFailure()
        }

        override fun onNavigationBarCloseButtonClicked(appId: String) {}

        override fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? = null
    }
}
