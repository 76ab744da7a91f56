/*
 * Brings an applet up from nothing when the host activity is created fresh. launchApplet drives it
 * in a fixed order. It reads the config and applet info JSON from the launch Intent, finishing the
 * activity if either is unusable. It then sets up logging and locale and builds the layout and
 * window. Finally it either starts the engine or enters an error state when the Intent carries an
 * error. The shared container object holds the parsed state that the later helpers read. Session
 * checks and the process report run inside callbacks from the activity's AIDL server.
 */
package app.applet.launch

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.bridge.FinAppProcess
import app.display.cookieJarMap
import app.display.screenOrientation
import app.display.ActivityWindowUtils
import app.display.setupWindow
import app.events.EventLogger
import app.util.AppletStorageHelper
import app.util.LocaleHelper
import app.util.ResultCallback
import app.util.ThemeUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.AppContextHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.xlog.XLog

/**
 * 小程序的冷启动
 */
internal class AppletColdStartState(activity: FinAppHomeActivity) : BaseAppletStartState(activity) {
  override fun onCreate() {
    launchApplet()
  }

  /**
   * 冷启动小程序
   */
  private fun launchApplet() {
    val intent = activity.intent
    // Config must be parsed first, because the XLog setup and every later finAppConfig read depend
    // on it. A false return means the activity is already finishing, so nothing else runs.
    if (!parseFinAppConfig(intent)) {
      return
    }
    if (!parseFinAppInfo(intent)) {
      return
    }
    // Both flags default to false when the extra is missing.
    finAppletContainer.setSingleTask(intent.getBooleanExtra(KEY_SINGLE_TASK, false))
    finAppletContainer.setSingleProcess(intent.getBooleanExtra(KEY_SINGLE_PROCESS, false))
    val appId = finAppInfo.appId
    AppContextHolder.register(appId, activity)
    XLog.getInstance().init(
      activity,
      appId,
      finAppConfig.xLogDir
    )
    XLog.getInstance().setLogLevel(finAppConfig.logLevel)
    XLog.getInstance().setMaxAliveSec(finAppConfig.logMaxAliveSec)
    AppContextHolder.setAppConfig(finAppConfig)
    FinAppTrace.d(
      TAG, String.format("Applet [%s] open", appId)
    )
    activity.finAppletContainer.getLifecycleDispatcher().bind(activity)
    LocaleHelper.applyLocale(activity, LocaleHelper.getAppLocale())
    reportLaunchTiming()
    // The layout must be set before applyWindowSettings, which looks up fin_applet_main_container
    // with !! and would throw if the view did not exist yet.
    activity.setContentView(R.layout.fin_applet_activity_home)
    applyWindowSettings()
    // The base onCreate emits the "start" event, so it is called only after the layout and window
    // are ready.
    super.onCreate()
    // A parcelled Error under KEY_ERROR means the launcher already failed. In that case the engine
    // is never started and no receivers are registered, but reportAppCreate still runs in both
    // branches.
    val getStartErrorValue = getStartError(intent)
    if (getStartErrorValue == null) {
      checkSessionId(intent)
      cookieJarMap[appId]?.onAppletLaunched(appId)
      registerReceivers()
      EventLogger.instance.init(activity)
      engine.start(finAppInfo)
    } else {
      engineController.enterErrorState(getStartErrorValue, false)
    }
    reportAppCreate()
  }

  /**
   * 通过 AIDL 上报 onAppCreate
   */
  private fun reportAppCreate() {
    val freshAppId = finAppInfo.appId
    val sessionId = finAppletContainer.getSessionId()
    FinAppTrace.d(TAG, "onAppCreate : $freshAppId, $sessionId")
    // The record is built only once the server interface reaches this block. Nullable info fields
    // become empty strings, and the record is stored on the container before the server is told
    // about it.
    activity.invokeAidlServerApi("onAppCreate") {
      val processInfo = FinAppProcess(
        android.os.Process.myPid(),
        activity.taskId,
        activity.javaClass.name,
        finAppInfo.codeId,
        freshAppId,
        finAppInfo.appType ?: "",
        finAppInfo.appVersion ?: "",
        finAppInfo.md5 ?: "",
        finAppInfo.finStoreConfig.storeName ?: "",
        finAppInfo.frameworkVersion ?: "",
        finAppletContainer.isSingleTask(),
        finAppletContainer.isSingleProcess()
      )
      finAppletContainer.setFinAppProcess(processInfo)
      it.onProcessCreate(processInfo)
    }
  }

  private fun checkSessionId(intent: Intent) {
    // A missing extra becomes an empty string, so any non-empty server session id counts as a
    // mismatch.
    val extraSessionId = intent.getStringExtra(KEY_SESSION_ID) ?: ""
    activity.invokeAidlServerApi("getSessionId") {
      val sessionId = it.sessionId
      FinAppTrace.d(TAG, "sessionId:$sessionId,extraSessionId:$extraSessionId, ${extraSessionId == sessionId}")
      // On a mismatch with isBindAppletWithMainProcess, the applet is marked invalid and can only
      // be closed through a non-cancelable dialog. Otherwise the server's session id is simply
      // adopted.
      if (sessionId != extraSessionId) {
        if (finAppConfig.isBindAppletWithMainProcess) {
          finAppletContainer.setSessionInvalid(true)
          FinAppTrace.d(TAG, "onAppCreate,different sessionId ,kill process")
          val appId = finAppInfo.appId
          it.onSessionInvalid(appId)
          val killAppletProcessNotice = finAppConfig.killAppletProcessNotice
          AlertDialog.Builder(activity)
            .setMessage(killAppletProcessNotice
              ?: "APP已被关闭，小程序无法单独使用，请您重新打开APP再使用小程序。")
            .setPositiveButton("确定") { _, _ ->
              it.finishRunningApplet(appId)
              finAppletContainer.finishApplet()
            }
            .setCancelable(false)
            .show()
        } else {
          activity.finAppletContainer.updateSessionId(sessionId)
        }
      }
    }
  }

  private fun getStartError(intent: Intent): com.syvonix.lib.applet.model.Error? {
    return intent.getParcelableExtra(KEY_ERROR)
  }

  private fun parseFinAppConfig(intent: Intent): Boolean {
    var config: FinAppConfig? = null
    try {
      // Any parse exception is swallowed, so a null config below is the only failure signal.
      config = gson.fromJson(
        intent.getStringExtra(KEY_FIN_APP_CONFIG),
        FinAppConfig::class.java
      )
    } catch (e: Exception) {
      e.printStackTrace()
    }
    if (config == null) {
      Log.e(TAG, "Invalid finAppConfig, start applet failed.")
      activity.finish()
      return false
    }
    finAppletContainer.initFinAppConfig(config)
    return true
  }

  /**
   * 解析小程序信息
   */
  private fun parseFinAppInfo(intent: Intent): Boolean {
    var finAppInfo: FinAppInfo? = null
    try {
      finAppInfo = gson.fromJson(
        intent.getStringExtra(KEY_FIN_APP_INFO),
        FinAppInfo::class.java
      )
    } catch (e: Exception) {
      e.printStackTrace()
    }
    // The extension whitelist is read before validation and may itself be null.
    val finAppExtensionWhiteList = intent.getStringArrayListExtra(KEY_FIN_APP_EXTENSION_WHITE_LIST)
    if (finAppInfo == null) {
      FinAppTrace.e("Invalid finAppInfo, start applet failed.")
      activity.finish()
      return false
    }
    val appId = finAppInfo.appId
    // An appId that is null or empty is rejected, because launchApplet later keys the context
    // registry and XLog by it.
    if (appId.isNullOrEmpty()) {
      FinAppTrace.e(TAG, "Invalid appId, start applet failed.")
      activity.finish()
      return false
    }

    AppletStorageHelper.init(activity, finAppInfo.finStoreConfig.storeName,
      finAppInfo.appId)
    finAppletContainer.initFinAppInfo(finAppInfo, finAppExtensionWhiteList, false)
    return true
  }

  /**
   * 设置窗口属性
   */
  private fun applyWindowSettings() {
    // Top padding follows the system window inset, except in landscape where it is 0. Left, right
    // and bottom padding are kept as they were. The insets are returned unchanged so child views
    // still receive them.
    ViewCompat.setOnApplyWindowInsetsListener(
      activity.findViewById<FrameLayout>(R.id.fin_applet_main_container)!!
    ) { v: View, insets: WindowInsetsCompat ->
      v.setPadding(
        v.paddingLeft,
        if (finAppletContainer.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) 0 else insets.systemWindowInsetTop,
        v.paddingRight,
        v.paddingBottom
      )
      insets
    }
    activity.setupWindow()
    val delegate = activity.delegate
    ThemeUtils.applyNightMode(delegate, finAppConfig.uiConfig)
    // Orientation and status bar styling apply only outside float mode. The orientation comes from
    // the requestedOrientation extra and defaults to portrait.
    if (!finAppConfig.isFloatModel) {
      activity.requestedOrientation = activity.intent.getIntExtra("requestedOrientation", SCREEN_ORIENTATION_PORTRAIT)
      val themeModeStatusBar = if (ThemeUtils.getThemeMode(activity) == "dark") -0x1000000 else -0x1
      // Screen orientations other than portrait and landscape leave the status bar untouched.
      when (activity.screenOrientation) {
        Configuration.ORIENTATION_PORTRAIT -> {
          ActivityWindowUtils.setStatusBarStyle(activity, null, themeModeStatusBar)
        }
        Configuration.ORIENTATION_LANDSCAPE -> {
          ActivityWindowUtils.setFullScreenStatusBarStyle(activity, null, themeModeStatusBar, false)
        }
        else -> {
        }
      }
    }
    // Runs in every mode. The top bar and loading page are set up only after this, and
    // onViewsReady follows them.
    activity.configFloatWindow(root)
    setupTopBar()
    showLoadingLayout()
    finAppletContainer.onViewsReady()
    // A null configuration falls back to UI_MODE_NIGHT_NO.
    finAppletContainer.setUiMode(activity.resources.configuration?.uiMode ?: Configuration.UI_MODE_NIGHT_NO)
  }

  /**
   * 注册广播监听器
   */
  private fun registerReceivers() {
    val networkMonitor = finAppletContainer.getNetworkReceiver()
    // Connectivity changes reach the engine through the callback set just below.
    activity.registerReceiver(
      finAppletContainer.getNetworkReceiver(),
      IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
      broadcastPermission(activity),
      null
    )
    networkMonitor.setCallback(object : ResultCallback {
      override fun onResult(isConnected: Boolean, networkType: String) {
        engine.onNetworkChanged(isConnected, networkType)
      }
    })
    val appId = finAppInfo.appId
    val filter = IntentFilter("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
    // Cookie actions carry the appId as a suffix, so this receiver only hears cookie broadcasts
    // for its own applet. The callback-handler action is not suffixed.
    filter.addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.$appId")
    filter.addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.$appId")
    activity.registerReceiver(
      finAppletContainer.getSubscribeReceiver(),
      filter,
      broadcastPermission(activity),
      null
    )
  }

  /**
   * 初始化小程序加载中的页面布局
   */
  private fun inflateLoadingLayout() {
    // 创建小程序加载中的布局对象
    val loadingLayoutCls =
      finAppConfig.uiConfig?.loadingLayoutCls ?: FinAppletDefaultLoadingPage::class.java.name
    // The class named in uiConfig, or the default page class, must have a public constructor
    // taking one Context and must implement IFinAppletLoadingPage. Otherwise the reflection call
    // or the cast throws.
    val clazzLoadingLayout = Class.forName(loadingLayoutCls)
    val constructor = clazzLoadingLayout.getConstructor(Context::class.java)
    finAppletContainer.setLoadingPage(constructor.newInstance(activity) as IFinAppletLoadingPage)
    // 添加到根布局中
    val params =
      RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT
      )
    // The page is inserted at index 1, so root must already hold at least one child. It is drawn
    // above child 0 and below any later children.
    root.addView(loadingPage, 1, params)
  }

  /**
   * 创建并显示加载中的页面
   */
  private fun showLoadingLayout() {
    // The page must be created and stored on the container before initLoadingPage runs and before
    // its loadingLayout is shown.
    inflateLoadingLayout()
    finAppletContainer.initLoadingPage()
    loadingPage.loadingLayout.visibility = View.VISIBLE
  }

  private fun setupTopBar() {
    val showSettingsItem = !finAppletContainer.isSettingsHidden()
    capsuleView.initButtons(
      false, showSettingsItem
    )
    capsuleView.setOnMoreButtonClickListener {
      finAppletContainer.getMenuController()?.onMoreButtonClicked()
    }
    capsuleView.setOnCloseButtonClickListener { finAppletContainer.closeApplet() }
    // In dark theme, the buttons switch to the light style only when auto dark adaptation is on
    // and no custom loading page class is configured.
    if (ThemeUtils.getThemeMode(activity) == "dark") {
      val uiConfig = finAppConfig.uiConfig
      if (uiConfig != null) {
        if (uiConfig.isAutoAdaptDarkMode && uiConfig.loadingLayoutCls == null)
          capsuleView.setButtonStyle("light")
      }
    }
  }

  companion object {
    private const val TAG = "ColdStartState"
    private const val KEY_SINGLE_TASK = "isSingleTask"
    private const val KEY_SINGLE_PROCESS = "isSingleProcess"
    private const val KEY_SESSION_ID = "sessionId"
    private const val KEY_FIN_APP_CONFIG = "finAppConfig"
    private const val KEY_FIN_APP_INFO = "finAppInfo"
    private const val KEY_FIN_APP_EXTENSION_WHITE_LIST = "finAppExtensionWhiteList"
    /**
     * Internal rather than private, so other code in the module can put the start error under the
     * same key.
     */
    internal const val KEY_ERROR = "error"
  }
}
