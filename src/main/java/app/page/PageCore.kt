/*
 * Hosts one applet page: a pooled PageWebView inside a pull-to-refresh layout, plus native
 * overlays for keyboard, text editor, camera, canvas, WebRTC, map, covers, confirm bar, accessory,
 * HTML web layout, error and toast. initLayouts builds all of them from the fields the main
 * constructor assigns. The page's bridge calls onPublish and onInvoke, which route events to those
 * overlays or to the service through ServiceImageBridge, and then always hand them to
 * PageCallback. Loading runs from view ready to reloadPackages to package JS. The onAppRoute built
 * after DOMContentLoaded is sent only when runOrDefer allows; otherwise it is held until packages
 * load or the page resumes.
 */
package app.page

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import app.camera.CameraLayout
import app.canvas.CanvasLayout
import app.date.PickerHelper
import app.devtools.RemoteDebugManager
import app.display.JsonUtils
import app.display.StringUtils
import app.display.UiThreadUtils
import app.display.isVisible
import app.ids.StringIds
import app.ids.ViewIds
import app.input.AppletViewHost
import app.input.ConfirmBarHolder
import app.input.TextEditorManager
import app.input.TextEditorManagerImpl
import app.jsengine.AppService
import app.keyboard.KeyboardView
import app.keyboard2.AccessoryController
import app.keyboard2.KeyboardAccessoryManager
import app.keyboard2.KeyboardAccessoryView
import app.keyboard2.TouchDismissLayout
import app.mapview.NativeMapView
import app.nativeview.NativeViewManager
import app.performance.PerformanceApi
import app.pip.VideoPlayerContainer
import app.refresh.FinRefreshHeader
import app.refresh.FinRefreshLayout
import app.store3.StoreProvider
import app.toast.ToastView
import app.util.FileUtil
import app.util.KeyboardUtils
import app.util.UrlUtils
import app.util.StorageUtil
import app.util.ThemeUtils
import app.web.WebResource
import app.webrtc.WebRTCLayout
import cover.AutoHideLayout
import cover.CoversManager
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.RenderingCache
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.WebViewEvent
import com.syvonix.lib.applet.page.view.PageErrorView
import com.syvonix.lib.applet.page.view.webview.BaseWebViewClient
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.page.view.webview.PageWebViewClient
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.xlog.FLog
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Implements WebViewEventListener so the web view bridge delivers publish and invoke calls to this
 * class.
 */
class PageCore : FrameLayout, WebViewEventListener {

    companion object

    /**
     * Set by loadContent for reLaunch and redirectTo loads. The next history update clears the web
     * view history once and then resets the flag.
     */
    private var needClearHistory = false

    /**
     * onAppRoute event held while runOrDefer defers it; cleared just before it is published.
     */
    var pendingOnAppRouteEvent: WebViewEvent? = null
    /**
     * Guard that lets the appLaunch route go out at most once; once it is set, deferred launch
     * events are no longer stored.
     */
    var isAppLaunched = false
    /**
     * Same once-only guard for reLaunch routes.
     */
    private var reLaunchRouted = false

    /**
     * How the page was opened. It selects the route publishing path, and PageChangeListener copies
     * it into the previous page's closeType.
     */
    var openType: String? = null

    /**
     * Set by PageChangeListener when another page is shown; onPause hands it to the display
     * listeners, as an empty string when null.
     */
    var closeType: String? = null

    /**
     * Makes notifyViewReady start onViewReady only once, and only after the web view reports
     * ready.
     */
    private var viewReadyNotified = false
    /**
     * Set once the page HTML has been handed to the web view; later injectPageHtml calls return
     * early.
     */
    private var pageHtmlInjected = false

    // 是否是预加载
    var preload = false

    fun getCurrentInputId(): Long {
        return textEditorManager.getElapsedTime()
    }

    fun getSelectedTextRange(): Pair<Int, Int>? {
        return textEditorManager.getSize()
    }

    /**
     * Mirrors the page container state sent by the pageContainerState invoke. closePageContainer
     * asks the page to close it and clears the flag.
     */
    private var pageContainerShown = false

    /**
     * Set by setError and cleared by resetErrorView; its title decides isRouteErrorPending.
     */
    var error: com.syvonix.lib.applet.model.Error? = null
        private set

    /**
     * Turned on by onShowPage. Size changes are dispatched as resizes only while it is set.
     */
    private var resumed = false

    /**
     * True from posting onResizeRunnable until the runnable runs, so a burst of size changes posts
     * one runnable.
     */
    private var resizing = false

    /**
     * Set when the package JS callback returns; from then on, runOrDefer runs route events at
     * once.
     */
    private var packagesLoaded = false

    /**
     * Toggled by onShow and onHide, and copied into the video container when that is created.
     */
    var pageCoreResumed = false

    private val finAppletContainer
        get() = activity.finAppletContainer
    private val appDataSource
        get() = finAppletContainer.getAppDataSource()
    private val finAppletStateManager
        get() = finAppletContainer.loader
    private val storeManager
        get() = StoreProvider.getOrCreate(activity.application)

    // Width and height at the last dispatched resize
    private val lastSizeForOnResize by lazy(EMPTY_INT_PAIR)

    /**
     * Lazy initializer for lastSizeForOnResize: two null slots, width then height. The width slot
     * stays null until a size is first recorded, which keeps onPageResized from dispatching before
     * then.
     */
    private object EMPTY_INT_PAIR : () -> Array<Int?> {
        override fun invoke(): Array<Int?> {
            return arrayOfNulls(2)
        }
    }

    /**
     * Clears resizing first so a later size change can post again. It dispatches only if this is
     * still the container's current page core, then stores the size as the new baseline; a page
     * that is no longer current keeps its old baseline.
     */
    private val onResizeRunnable by lazy {
        Runnable {
            resizing = false
            if (finAppletContainer.getCurrentPage()?.currentPageCore != this) {
                return@Runnable
            }
            finAppletContainer.onPageResize(pageWebView.viewId)
            lastSizeForOnResize[0] = width
            lastSizeForOnResize[1] = height
        }
    }

    /**
     * Provider owned by the container and shared by all of its pages.
     */
    val keyboardHeightProvider
        get() = finAppletContainer.getKeyboardHeightProvider()

    private lateinit var activity: FinAppHomeActivity
    private lateinit var callback: PageCallback
    lateinit var appConfig: AppConfig
        private set
    private lateinit var appService: AppService
    private lateinit var webApisManager: WebApisManager
    lateinit var page: AppletPageView
    lateinit var path: String

    private lateinit var htmlWebLayoutCallback: HtmlWebLayout.Callback
    private lateinit var pageEventHandler: ServiceImageBridge
    lateinit var finRefreshLayout: FinRefreshLayout
    lateinit var htmlWebLayout: HtmlWebLayout

    private var handler: Handler? = null
    private var scrollDoneRunnable: Runnable? = null
    private var scrollId: String? = null
    lateinit var idKeyboard: KeyboardView
    lateinit var textEditorManager: TextEditorManager
    private lateinit var mNativeView: NativeViewManager
    private lateinit var cameraLayout: CameraLayout
    lateinit var videoPlayerContainer: VideoPlayerContainer
    private lateinit var canvasLayout: CanvasLayout
    private lateinit var webRTCLayout: WebRTCLayout
    private lateinit var mapLayout: NativeMapView
    lateinit var toastView: ToastView
    lateinit var errorView: PageErrorView
    lateinit var textAreaConfirmBarManager: AppletViewHost
    val textAreaConfirmBar get() = textAreaConfirmBarManager.getNavigator()

    lateinit var keyboardAccessoryManager: AccessoryController

    private lateinit var coversManager: CoversManager

    private lateinit var scrollCoversLayout: AutoHideLayout

    private lateinit var fixedCoversLayout: AutoHideLayout

    lateinit var pageWebView: PageWebView

    private var pageDisplayListeners: MutableList<NavigationListener>? = null

    /**
     * Plain view constructor; it assigns none of the lateinit fields and builds no layouts.
     */
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    /**
     * initLayouts reads activity, appConfig, path, webApisManager and htmlWebLayoutCallback, so
     * every assignment here must come before the initLayouts call.
     */
    constructor(
        activity: FinAppHomeActivity,
        appConfig: AppConfig,
        appService: AppService,
        webApisManager: WebApisManager,
        page: AppletPageView,
        path: String,
        openType: String,
        onEventListener: OnEventListener,
        callback: PageCallback,
        htmlWebLayoutCallback: HtmlWebLayout.Callback
    ) : this(activity) {
        this.activity = activity
        this.appConfig = appConfig
        this.appService = appService
        this.webApisManager = webApisManager
        this.page = page
        this.path = path
        this.openType = openType
        // The bridge keeps this page so it can answer through invokeCallback.
        this.pageEventHandler = ServiceImageBridge(appConfig, this, onEventListener)
        this.callback = callback
        this.htmlWebLayoutCallback = htmlWebLayoutCallback
        initLayouts()
    }

    fun getPageCoreId(): Int {
        return pageWebView.viewId
    }

    fun getPageId() = page.webViewId

    /**
     * Null unless the HTML web layout is visible.
     */
    fun getHtmlWebViewUrl(): String? {
        return if (isHtmlWebLayoutVisibleOrNull()) {
            htmlWebLayout.url
        } else null
    }

    fun getHtmlWebViewUserAgent(): String? {
        return if (isHtmlWebLayoutVisibleOrNull()) {
            htmlWebLayout.userAgent
        } else null
    }

    /**
     * Sends a navigation record for the route, with tag, path and page id, to the performance
     * manager. Start time and navigation start are both the current time.
     */
    private fun traceNavigation(openType: String, path: String, pageId: Int) {
        activity.appContext.performanceManager.traceEventEnd(
            Performance("navigation", "route").apply {
                tag = path
                startTime = System.currentTimeMillis()
                navigationType = openType
                navigationStart = System.currentTimeMillis()
                this.path = path
                this.pageId = pageId
            }
        )
    }

    /**
     * The view id is captured now so that a deferred event still names this page. When deferred,
     * appLaunch and reLaunch events are stored only while their once-only guard is still clear,
     * because they could not be published otherwise. Events of any other open type always replace
     * the pending one.
     */
    private fun dispatchAppRoute(paramsString: String, isError: Boolean) {
        val viewId = pageWebView.viewId
        runOrDefer(isError, {
            notifyOnAppRouteEvent(paramsString)
        }, {
            when (openType) {
                "appLaunch" -> {
                    if (!isAppLaunched) {
                        pendingOnAppRouteEvent =
                            WebViewEvent("onAppRoute", paramsString, viewId)
                    }
                }
                "reLaunch" -> {
                    if (!reLaunchRouted) {
                        pendingOnAppRouteEvent =
                            WebViewEvent("onAppRoute", paramsString, viewId)
                    }
                }
                else -> {
                    pendingOnAppRouteEvent =
                        WebViewEvent("onAppRoute", paramsString, viewId)
                }
            }
        })
    }

    /**
     * Sends onAppRoute right away: at most once for appLaunch and reLaunch pages, and every time
     * for other open types.
     */
    private fun notifyOnAppRouteEvent(paramsString: String) {
        when (openType) {
            "appLaunch" -> {
                publishAppLaunchEvent("onAppRoute", paramsString)
            }
            "reLaunch" -> {
                publishReLaunchOnce("onAppRoute", paramsString)
            }
            else -> {
                publishPageEvent("onAppRoute", paramsString)
            }
        }
    }

    /**
     * Decides in this order: service not ready defers, even for errors; applet not ready runs;
     * packages loaded runs; otherwise errors run and everything else defers. Example: service and
     * applet ready, packages still loading, isError false, so defer runs and the route waits for
     * the package callback.
     */
    private fun runOrDefer(isError: Boolean, block: () -> Unit, defer: (()-> Unit)? = null) {
        if (!appService.isServiceReady()) {
            defer?.invoke()
            return
        }
        if (!isAppReady()) {
            block()
            return
        }
        if (packagesLoaded) {
            block()
            return
        }
        if (isError) {
            block()
        } else {
            defer?.invoke()
        }
    }

    /**
     * Runs the resize at once, without the 100 ms delay of onSizeChanged. It needs DOM loaded, the
     * page shown, a recorded baseline, a size different from it and no resize already posted.
     * Example: baseline 1080x1920 and current size 1080x1200, so it dispatches and stores
     * 1080x1200.
     */
    private fun onPageResized() {
        if (pageWebView.isDomContentLoaded() && resumed && lastSizeForOnResize[0] != null &&
            (width != lastSizeForOnResize[0] || height != lastSizeForOnResize[1]) && !resizing
        ) {
            onResizeRunnable.run()
        }
    }

    /**
     * Builds the whole view tree. pageWebView must be obtained before its listeners are set and
     * before the overlays that are added into it.
     */
    fun initLayouts() {
        finRefreshLayout = FinRefreshLayout(context)
        addView(finRefreshLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Pull-down refresh is allowed per path; the captured value also limits re-enabling
        // refresh on scroll.
        val descendChange = appConfig.isEnablePullDownRefresh(path)
        finRefreshLayout.setEnabled(descendChange)
        finRefreshLayout.setOnRefreshListener(object : FinRefreshLayout.OnRefreshListener {
            override fun onRefresh(refreshType: Boolean) {
                FinAppTrace.d(
                    "PageCore",
                    "start onPullDownRefresh"
                )
                val json = JSONObject()
                    .put("webViewId", pageWebView.viewId)
                    .put("refreshType", if (refreshType) "manual" else "")
                publishPageEvent("onPullDownRefresh", json.toString())
            }
        })

        val pageContent = FrameLayout(activity)

        // The web view comes from the data source's pool. Its title is forced to its view id, and
        // onReceivedTitle restores that whenever the page sets another title.
        pageWebView = appDataSource.getWebViewPool().obtainPageWebView()
        pageWebView.evaluateJavascript("document.title = " + pageWebView.viewId, null)
        pageWebView.pageWebViewBridge.setEventListener(this)
        // The path tag is removed again in onDetachedFromWindow.
        pageWebView.setTag(path)
        pageWebView.setWebViewClient(
            PageWebViewClient(
                appConfig,
                object : BaseWebViewClient.Callback {
                    override fun onPageStarted(webView: WebView, url: String) {
                    }

                    override fun onResourceLoaded(resource: WebResource?, url: String?) {
                    }

                    // A finished load can change the content height, so the cover heights are
                    // synced again.
                    override fun onPageFinished(view: WebView, url: String) {
                        syncWebViewScrollRange()
                    }

                    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                        FinAppTrace.d(
                            "PageCore",
                            "doUpdateVisitedHistory url : $url"
                        )
                        // Drops the history entries left before a reLaunch or redirectTo load,
                        // once per such load.
                        if (needClearHistory) {
                            pageWebView.clearHistory()
                            needClearHistory = false
                        }
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        errorCode: String?,
                        isForMainFrame: Boolean,
                        errorDescription: String?
                    ) {
                        FinAppTrace.d(
                            "PageCore",
                            "pageWebView webViewClient onReceivedError : $errorCode, $isForMainFrame, $errorDescription"
                        )
                    }
                }
            )
        )
        pageWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                val viewId = pageWebView.viewId.toString()
                if (title != viewId) {
                    view?.evaluateJavascript("document.title = $viewId", null)
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                if (consoleMessage == null) {
                    FinAppTrace.d(
                        "PageCore",
                        "onConsoleMessage $consoleMessage"
                    )
                    return super.onConsoleMessage(consoleMessage)
                }
                val lineNumber = consoleMessage.lineNumber()
                val msg = consoleMessage.message()
                val messageLevel = consoleMessage.messageLevel()
                val sourceId = consoleMessage.sourceId()
                // An error logged before DOM content loads triggers reloadContent, which reloads
                // the HTML only when the applet is not ready.
                if (messageLevel == ConsoleMessage.MessageLevel.ERROR) {
                    FinAppTrace.d(
                        "PageCore",
                        "onConsoleMessage $lineNumber, $msg, $messageLevel, $sourceId, ${pageWebView.isDomContentLoaded()}, ${pageWebView.isViewReady()}"
                    )
                    if (!pageWebView.isDomContentLoaded()) {
                        reloadContent()
                    }
                }
                return super.onConsoleMessage(consoleMessage)
            }
        })
        pageWebView.setOnScrollListener(object : FinWebView.OnScrollListener {
            override fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int) {
                // Refresh is enabled only at the very top of the page, and only if the path allows
                // it.
                finRefreshLayout.isEnabled = y == 0 && descendChange
                // Scrolling restarts the scroll-done timer only while one is already scheduled.
                if (handler != null && scrollDoneRunnable != null) {
                    scheduleScrollDone(null)
                }
            }
        })
        pageWebView.setSwipeListener(page)
        pageWebView.setOnPassivityTouchListener(object : PageWebView.OnPassivityTouchListener {

            // Set when the web view's own onTouchEvent sees a down, and reset at the start of
            // every dispatched down. The next move, up or cancel then hides the soft keyboard if
            // an EditText holds focus.
            private var keyboardTouched = false

            override fun onDispatchTouchEvent(event: MotionEvent?) {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    keyboardTouched = false
                }
            }

            override fun onTouchEvent(event: MotionEvent?) {
               when (event?.action) {
                   MotionEvent.ACTION_DOWN -> {
                       keyboardTouched = true
                   }
                   MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                       if (keyboardTouched) {
                           val view = activity.currentFocus
                           if (view != null && view is EditText) {
                               KeyboardUtils.hideKeyboard(view.context)
                           }
                           keyboardTouched = false
                       }
                   }
                   else -> {}
               }
            }

            override fun onInterceptTouchEvent(event: MotionEvent?) {

            }
        })
        // Force dark exists from API 29 on. The page is darkened only when the activity is in dark
        // mode and the applet config enables dark mode; otherwise it is switched off explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val activityThemeMode = ThemeUtils.getThemeMode(activity)
            val enableDarkMode = appConfig.darkMode
            if (activityThemeMode == "dark" && enableDarkMode) {
                pageWebView.isForceDarkAllowed = true
                pageWebView.settings.forceDark = WebSettings.FORCE_DARK_ON
            } else {
                pageWebView.isForceDarkAllowed = false
                pageWebView.settings.forceDark = WebSettings.FORCE_DARK_OFF
            }
        }
        pageContent.addView(pageWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Tried as soon as the web view is in place. If the web view is not ready yet, the later
        // custom_event_viewReady publish tries again.
        notifyViewReady()

        val editorParent = FrameLayout(activity)
        pageContent.addView(editorParent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        idKeyboard = KeyboardView(activity)
        idKeyboard.visibility = View.GONE
        // The custom keyboard reports through the shared provider, so observers see it the same
        // way as the system keyboard.
        idKeyboard.keyboardHeightObserver = object : KeyboardHeightObserver {
            override fun onKeyboardHeightChanged(
                keyboardHeight: Int,
                orientation: Int,
                isShowing: Boolean
            ) {
                keyboardHeightProvider.setKeyboardState(keyboardHeight, isShowing)
            }
        }
        pageContent.addView(idKeyboard, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Editors get their own layer in pageContent, above the web view.
        textEditorManager = TextEditorManagerImpl(activity, this, editorParent)

        val nativeViewParent = FrameLayout(activity)
        // Native views, camera, canvas, WebRTC, map and scroll covers are children of the web view
        // itself. The editor layer, keyboard, confirm bar, accessory, HTML layout and error view
        // are siblings inside pageContent.
        pageWebView.addView(nativeViewParent)
        mNativeView = NativeViewManager(activity, this, nativeViewParent)

        cameraLayout = CameraLayout(activity)
        cameraLayout.id = ViewIds.camera_layout
        cameraLayout.attach(this, appConfig)
        pageWebView.addView(cameraLayout)

        canvasLayout = CanvasLayout(activity)
        canvasLayout.attach(this)
        pageWebView.addView(canvasLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        webRTCLayout = WebRTCLayout(activity, this)
        pageWebView.addView(webRTCLayout)

        mapLayout = NativeMapView(activity, this)
        mapLayout.visibility = View.GONE
        pageWebView.addView(mapLayout, LayoutParams.MATCH_PARENT, Int.MAX_VALUE)

        val confirmBarParent = FrameLayout(activity)
        confirmBarParent.visibility = View.GONE
        pageContent.addView(confirmBarParent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        textAreaConfirmBarManager = ConfirmBarHolder(this, confirmBarParent)

        // 创建小程序键盘键盘上方需要显示的视图
        val keyboardAccessoryParent = TouchDismissLayout(activity)
        keyboardAccessoryParent.visibility = View.GONE
        pageContent.addView(keyboardAccessoryParent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        keyboardAccessoryManager = KeyboardAccessoryManager(this, keyboardAccessoryParent)

        // Scroll covers live in the web view and are stretched to its scroll range by
        // syncWebViewScrollRange. Fixed covers sit on this frame, above the refresh layout.
        scrollCoversLayout = AutoHideLayout(activity)
        scrollCoversLayout.visibility = View.GONE
        pageWebView.addView(scrollCoversLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        fixedCoversLayout = AutoHideLayout(activity)
        fixedCoversLayout.visibility = View.GONE
        addView(fixedCoversLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The covers manager receives the other overlay parents; insertVideoPlayerView adds the
        // video container later.
        coversManager = CoversManager(
            this,
            scrollCoversLayout,
            fixedCoversLayout,
            arrayListOf<FrameLayout>(cameraLayout, nativeViewParent, keyboardAccessoryParent, mapLayout)
        )

        htmlWebLayout = HtmlWebLayout(context, appConfig, webApisManager, pageWebView, htmlWebLayoutCallback)
        htmlWebLayout.visibility = View.GONE
        pageContent.addView(htmlWebLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        errorView = PageErrorView(activity)
        errorView.visibility = View.GONE
        errorView.setCallback(object : PageErrorView.Callback {
            override fun onRetry() {
                // Retry runs the package load again.
                reloadPackages()
            }
        })
        pageContent.addView(errorView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        toastView = ToastView(context)
        // Added last, so the toast is drawn above the refresh layout and the fixed covers.
        addView(toastView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        finRefreshLayout.setHeader(FinRefreshHeader(context))
        finRefreshLayout.setContent(pageContent)
        // Tells the applet loader that a page for this path exists.
        appDataSource.getAppletLoader().onPageCreated(path)
    }

    fun handleTextEditorParams(params: String) {
        textEditorManager.loadUrl(params)
    }

    /**
     * event is quoted, but params goes in as raw JavaScript and must be a valid expression.
     * Example: pageonunload with {} gives
     * javascript:FinChatJSBridge.subscribeHandler('pageonunload',{}).
     */
    fun subscribeHtmlEvent(event: String, params: String) {
        htmlWebLayout.webView.loadJavaScript(
            String.format(
                "javascript:FinChatJSBridge.subscribeHandler('%s',%s)",
                event, params
            )
        )
    }

    /**
     * Same format on the page web view; a null params is formatted as null, which is what
     * closePageContainer passes.
     */
    fun subscribeHandler(event: String?, params: String?) {
        val webView = pageWebView
        webView.loadJavaScript(
            String.format(
                "javascript:FinChatJSBridge.subscribeHandler('%s',%s)",
                event, params
            )
        )
    }

    fun isHtmlWebLayoutVisibleOrNull(): Boolean {
        return htmlWebLayout.visibility == View.VISIBLE
    }

    /**
     * Known publish events are handled here and all others are forwarded unchanged;
     * callback.onPublish runs after every event.
     */
    override fun onPublish(webView: PageWebView, event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(
            "PageCore",
            String.format(
                "view@%s publish(), event=%s, params=%s, viewIds=%s",
                webView.viewId,
                event,
                params,
                viewIds
            )
        )
        when (event) {
            "custom_event_H5_LOG_MSG" -> FinAppTrace.d("PageCore", params)
            "custom_event_getImageBase64" -> pageEventHandler.loadImage(event, params)
            "custom_event_viewReady" -> notifyViewReady()
            "custom_event_PAGE_EVENT" -> publishPageEvent(event, params)
            "custom_event_PAGE_SHARE" -> publishPageEvent("onShareAppMessage", params)
            "custom_event_DOMContentLoaded" -> {
                FinAppTrace.d(
                    "PageCore",
                    "custom_event_DOMContentLoaded"
                )
                // Only a visible page that is not preloaded handles the route here.
                // DOMContentLoaded still goes to the service for every page.
                if (isVisible() && !preload) {
                    onDomContentLoaded()
                }

                publishPageEvent("DOMContentLoaded", params)

                //禁用webView滚动条
                webView.setScrollBarEnabled(false,true)
                htmlWebLayout.webView.setScrollBarEnabled(true,true)

                syncWebViewScrollRange()

                //检验是否是debug应用,当前是,就注册到debugManager
                if(appDataSource.finAppInfo.appType == "remoteDebug"){
                    // A remote debug applet registers this web view only when it belongs to the
                    // foreground page.
                    val webViewId = pageWebView.viewId.toString()
                    val currentPageCore = finAppletContainer.getForegroundPage()
                    val coreWebViewId = currentPageCore?.getPageCoreId()?.toString()
                    if(coreWebViewId ==  webViewId){
                        RemoteDebugManager.onWebViewAttached(webViewId)
                    }
                }
            }
            else -> publishPageEvent(event, params)
        }
        callback.onPublish(this, event, params, viewIds)
    }

    // Stretches the cover layouts to the scroll range of the page, retrying while the page is not taller than the view
    private fun syncWebViewScrollRange() {
        // count limits a call to six attempts, 500 ms apart. Each call starts its own count,
        // retries stop once the view is detached, and heights are set only when the scroll range
        // exceeds the view height.
        var count = 0
        fun sync() {
            if (count > 5) return
            count++
            val webViewHeight = pageWebView.computeVerticalScrollRange()

            val height = pageWebView.height

            FinAppTrace.d(
                "PageCore", "syncWebViewScrollRangeToCoverViews : $webViewHeight, " +
                        "${pageWebView.contentHeight}, $height"
            )

            if(webViewHeight > height){
                scrollCoversLayout.minimumHeight = webViewHeight
                scrollCoversLayout.layoutParams.height = webViewHeight

                webRTCLayout.minimumHeight = webViewHeight
                webRTCLayout.layoutParams.height = webViewHeight
            }else{
                if (!isAttachedToWindow) return
                postDelayed({
                    sync()
                }, 500)
            }
        }
        sync()
    }

    /**
     * Events without a branch do nothing here; callback.onInvoke runs for every event, handled or
     * not.
     */
    override fun onInvoke(webView: PageWebView, event: String?, params: String?, callbackIds: String?) {
        FinAppTrace.d(
            "PageCore", String.format(
                "view@%s invoke(), event=%s, params=%s, callbackIds=%s",
                webView.viewId,
                event,
                params,
                callbackIds
            )
        )
        when (event) {
            "showKeyboard" -> textEditorManager.addHeader(params, callbackIds)
            "hideKeyboard" -> textEditorManager.clearCache()
            "updateInput" -> textEditorManager.setCookie(params, callbackIds)
            "updateCamera" -> cameraLayout.updateCamera(params, callbackIds)
            "insertCamera" -> cameraLayout.requestCameraScope(params, callbackIds)
            "insertVideoPlayer" -> {
                // The video container is created on the first insert only.
                insertVideoPlayerView()
                videoPlayerContainer.insertVideoPlayer(params, callbackIds)
            }
            "updateVideoPlayer" -> videoPlayerContainer.updateVideoPlayer(
                params,
                callbackIds
            )
            "removeVideoPlayer" -> videoPlayerContainer.removeVideoPlayer(
                params,
                callbackIds
            )
            "operateVideoPlayer" -> videoPlayerContainer.operateVideoPlayer(
                params,
                callbackIds
            )
            "insertScrollView" -> coversManager.insertScroll(
                params,
                callbackIds
            )
            "updateScrollView" -> coversManager.updateScroll(
                params,
                callbackIds
            )
            "removeScrollView" -> coversManager.removeScroll(
                params,
                callbackIds
            )
            "updateKeyboardAccessory" -> keyboardAccessoryManager.sendMessage(
                params,
                callbackIds
            )
            "insertCanvas" -> canvasLayout.insertCanvas(params, callbackIds)
            "updateCanvas" -> canvasLayout.updateCanvas(params, callbackIds)
            "removeCanvas" -> canvasLayout.removeCanvas(params, callbackIds)
            "showNativeView" -> mNativeView.showNativeView(params.orEmpty(), callbackIds.orEmpty())
            "hideNativeView" -> mNativeView.hideNativeView(params.orEmpty(), callbackIds.orEmpty())
            "invokeNativeViewTask" -> mNativeView.invokeNativeViewTask(
                params.orEmpty(),
                callbackIds.orEmpty()
            )
            "updateNativeView" -> mNativeView.updateNativeView(params.orEmpty(), callbackIds.orEmpty())
            "textarea_showKeyboard" -> textEditorManager.dispatchEvent(params, callbackIds)
            "textarea_updateInput" -> textEditorManager.putExtra(params, callbackIds)
            "removeKeyboardAccessory" -> keyboardAccessoryManager.notifyChange(
                params,
                callbackIds
            )
            "insertKeyboardAccessory" -> keyboardAccessoryManager.dispatchEvent(
                keyboardHeightProvider.keyboardHeight, params, callbackIds
            )
            "insertWebRTCAudio",
            "removeWebRTCAudio",
            "updateWebRTCAudio",
            "insertWebRTCVideo",
            "removeWebRTCVideo",
            "updateWebRTCVideo" -> webRTCLayout.handleEvent(event, params, callbackIds)
            "addPerformance" -> {
                val performanceEvent = Event(event, params, callbackIds)
                PerformanceApi(
                    activity,
                    activity.appContext
                ).invoke(event, performanceEvent.param, null)
            }
            "insertHTMLWebView" -> {
                // The header field is a JSON object string copied into a map; an empty header
                // passes null.
                val param = Event(event, params, callbackIds).param
                val html = param.optString("src")
                val headerDesc = param.optString("header", "")
                val header = if (StringUtils.isNotEmptyText(headerDesc)) {
                    val header = hashMapOf<String, String>()
                    val jHeader = JSONObject(headerDesc)
                    jHeader.keys().forEach {
                        val key = it
                        val value = jHeader.optString(key)
                        header[key] = value
                    }
                    header
                } else null
                ElementStyles.onHtmlWebViewOpen(activity)
                try {
                    htmlWebLayout.open(html, header)
                    // Pull-down refresh stays off while the HTML layout is shown, because
                    // enablePullDownRefresh refuses while it is visible.
                    disableRefresh()
                    publishPageEvent("insertHTMLWebView", params)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    val json = JSONObject()
                    json.put("errMsg", "insertHTMLWebView:fail ${throwable.message}")
                    invokeCallback(callbackIds, json.toString())
                }
            }
            "updateHTMLWebView" -> {
                val param = Event(event, params, callbackIds).param
                val html = param.optString("src")
                val headerDesc = param.optString("header", "")
                val header = if (StringUtils.isNotEmptyText(headerDesc)) {
                    val header = hashMapOf<String, String>()
                    val jHeader = JSONObject(headerDesc)
                    jHeader.keys().forEach {
                        val key = it
                        val value = jHeader.optString(key)
                        header[key] = value
                    }
                    header
                } else null
                ElementStyles.onHtmlWebViewOpen(activity)
                try {
                    htmlWebLayout.open(html, header)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    val json = JSONObject()
                    json.put("errMsg", "updateHTMLWebView:fail ${throwable.message}")
                    invokeCallback(callbackIds, json.toString())
                }
            }
            "removeHTMLWebView" -> {
                // Loading a blank page before hiding stops the HTML content.
                htmlWebLayout.load("about:blank")
                htmlWebLayout.visibility = View.GONE
            }
            "updateNativeMap",
            "updateNativeMapMarkers",
            "removeNativeMap",
            "insertNativeMap"-> {
                mapLayout.dispatchEvent(event,params,callbackIds)
            }
            "saveInitialRenderingCache" -> saveInitialRenderingCache(params, callbackIds)
            "getInitialRenderingCache" -> getInitialRenderingCache(params, callbackIds)
            "insertImageView" -> coversManager.insertImage(
                params,
                callbackIds
            )
            "updateImageView" -> coversManager.updateImage(
                params,
                callbackIds
            )
            "removeImageView" -> coversManager.removeImage(
                params,
                callbackIds
            )
            "insertTextView" -> coversManager.insertText(params, callbackIds)
            "updateTextView" -> coversManager.updateText(params, callbackIds)
            "removeTextView" -> coversManager.removeText(params, callbackIds)
            "animateCoverView" -> coversManager.animateCoverView(params, callbackIds)
            "buttonOpenTypeEvent" -> {

            }
            "pageContainerState" -> {
                pageContainerShown = Event(event, params, callbackIds).param.optBoolean("show")
            }
            "getRegionData" -> {
                // The region asset is read whole as UTF-8 and returned as a string in the data
                // field.
                val json = context.assets.open("picker/fin_applet_region.txt").use { it.readBytes() }.toString(
                    Charsets.UTF_8
                )
                val response = apiOk("getRegionData")
                response.put("data", json)
                invokeCallback(callbackIds, response.toString())
            }
            "showPickerView" -> {
                PickerHelper.showPicker(context, params, callbackIds, this)
            }
            "updateMultiPickerView" -> {
                PickerHelper.updateMultiPicker(context, params, callbackIds, this)
            }
            "showDatePickerView" -> {
                // Null params parse as an empty object, so mode is empty and the fail callback is
                // sent.
                val mode =  JSONObject(params ?: "{}").optString("mode")

                when (mode) {
                    "date" -> {
                        PickerHelper.showDatePicker(context, params, callbackIds, this)
                    }
                    "time" -> {
                        PickerHelper.showTimePicker(context, params, callbackIds, this)
                    }
                    else -> {
                        invokeCallback(callbackIds,apiFailString("showDatePickerView"))
                    }
                }

            }
            "showMultiPickerView" -> {
                val mode =  JSONObject(params ?: "{}").optString("mode")
                when (mode) {
                    "region" -> {
                        PickerHelper.showRegionPicker(context, params, callbackIds, this)
                    }
                    "multiSelector" -> {
                        PickerHelper.showMultiSelector(context, params, callbackIds, this)
                    }
                    else -> {
                        invokeCallback(callbackIds,apiFailString("showMultiPickerView"))
                    }
                }
            }
            "setPageOrientation" -> {
                setPageOrientation(params, callbackIds)
            }
        }
        callback.onInvoke(this, event, params, callbackIds)
    }

    fun disableRefresh() {
        finRefreshLayout.isEnabled = false
    }

    fun onDomContentLoaded() {
        // Returns unless the web view has flagged DOM content as loaded.
        val isDomContentLoaded = pageWebView.isDomContentLoaded()
        FinAppTrace.d(
            "PageCore",
            "onDomContentLoaded path: $path, isDomContentLoaded : $isDomContentLoaded"
        )
        if (!isDomContentLoaded) {
            return
        }
        // A launch page also reports that the applet has launched.
        if (openType == "appLaunch" || openType == "reLaunch") onLaunchRoute() else assembleDomParams()
    }


    fun getKeyboardAccessoryView(parentId: Long): KeyboardAccessoryView? {
        return keyboardAccessoryManager.getAccessory(parentId)
    }

    /**
     * Called by PageChangeListener when another page is shown. Display listeners receive
     * closeType, or an empty string when it is null.
     */
    fun onPause() {
        webRTCLayout.visibility = GONE
        hideHtmlWebLayout()
        textEditorManager.onPause()
        pageDisplayListeners?.forEach {
            it.onPageClose(closeType ?: "")
        }
    }

    /**
     * @param active 键盘是否已经激活
     */
    fun onKeyboardHeightChanged(parentId: Long, height: Int, active: Boolean) {
        // A visible accessory for the input resets the confirm bar. Otherwise an active keyboard
        // lifts the bar to the given height and an inactive one resets it.
        if (keyboardAccessoryManager.updateVisibility(parentId, height)) {
            textAreaConfirmBarManager.resetState()
        } else if (active) {
            textAreaConfirmBarManager.setLevel(height)
        } else {
            textAreaConfirmBarManager.resetState()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pageWebView.setTag(null)
        pageWebView.destroy()
        htmlWebLayout.webView.let {
            // pageonunload is queued on the HTML web view before that view is destroyed.
            subscribeHtmlEvent("pageonunload", "{}")
            it.setTag(null)
            it.destroy()
        }
        toastView.release()
        keyboardAccessoryManager.onDestroy()
        textEditorManager.onDestroy()
    }

    /**
     * Once the page is live, only the current page with window focus posts one resize, 100 ms
     * later. A change that fails those checks is not stored, so the next focus gain compares
     * against the older baseline and dispatches. Before DOM load or the first show, the size is
     * simply stored.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (pageWebView.isDomContentLoaded() && resumed) {
            if (finAppletContainer.getCurrentPage()?.currentPageCore != this) {
                return
            }
            if (!hasWindowFocus()) {
                return
            }
            if (!resizing) {
                resizing = true
                postDelayed(onResizeRunnable, 100)
            }
        } else {
            lastSizeForOnResize[0] = width
            lastSizeForOnResize[1] = height
        }
    }

    /**
     * Regaining focus dispatches a resize that was skipped while the window was unfocused.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            onPageResized()
        }
    }

    /**
     * Only appLaunch and reLaunch pages build route params here and tell the container that the
     * page launched.
     */
    fun onLaunchRoute() {

        if (openType == "appLaunch" || openType == "reLaunch") {
            assembleDomParams()
            finAppletContainer.onPageLaunched(path)
        }

    }

    fun onHide() {
        pageCoreResumed = false

        // The video container may not exist yet.
        if(::videoPlayerContainer.isInitialized) {
            videoPlayerContainer.onPageHide()
        }
    }

    fun onShow() {
        pageCoreResumed = true

        if(::videoPlayerContainer.isInitialized) {
            videoPlayerContainer.onPageShow()
        }
    }

    fun onShowPage() {
        // Runs before resumed is set, so the first show dispatches nothing. A later show
        // dispatches any size change that happened while the page was hidden.
        onPageResized()
        resumed = true
        webRTCLayout.visibility = VISIBLE
        if(appDataSource.finAppInfo.appType == "remoteDebug"){
            RemoteDebugManager.onWebViewAttached(pageWebView.viewId.toString())
        }
        showHtmlWebLayout()
        textEditorManager.onResume()
        pageDisplayListeners?.forEach {
            // Display listeners receive openType, or an empty string when it is null.
            it.onCloseTypeChanged(openType ?: "")
        }
        syncWebViewScrollRange()
    }

    fun onResumeRoute() {
        flushPendingAppRouteEvent()
    }

    /**
     * Returns true when a container was shown and a close request was sent.
     */
    fun closeOpenedPageContainer(): Boolean {
        return closePageContainerIfShown()
    }

    fun closePageContainerIfShown(): Boolean {
        if(pageContainerShown){
            closePageContainer()
            return true
        }
        return false
    }

    private fun closePageContainer() {
        if(!pageContainerShown) return
        subscribeHandler("closePageContainer",null)
        pageContainerShown = false
    }

    fun pauseTextEditor() {
        textEditorManager.reload()
    }

    fun showToast(isLoading: Boolean, params: String?) {
        toastView.show(isLoading, params)
    }

    /**
     * Sends style notifications only; the HTML layout's visibility is not changed.
     */
    fun hideHtmlWebLayout() {
        if(isHtmlWebLayoutVisibleOrNull()){
            ElementStyles.onHtmlWebViewHidden(activity)
        }
    }

    fun showHtmlWebLayout() {
        if (isHtmlWebLayoutVisibleOrNull()) {
            ElementStyles.onHtmlWebViewShown(activity)
        }
    }

    fun setLoadNetUrl(isLoadNetUrl: Boolean) {
    }

    /**
     * Null is passed through to the web view's hold-keyboard setting.
     */
    fun clearHoldKeyboard() {
        setHoldKeyboard(null)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setHoldKeyboard(holdKeyboard: Boolean?) {
        pageWebView.setHoldKeyboard(holdKeyboard)
    }

    /**
     * Loads the page's packages off the main thread, and the callbacks hop back to the UI thread.
     * The loading toast appears on the first progress report only. On success, the package JS
     * loads and its callback marks packages loaded and flushes the pending route; HTML is injected
     * at once if the web view is visible or the page is preloaded. On failure, the message, empty
     * when null, becomes the page error.
     */
    private fun reloadPackages() {

        UiThreadUtils.doAsync(this) {
            var progressShown = false
            appDataSource.getAppletLoader().loadPackages(
                StringUtils.withHtmlSuffix(path),
                object : FinCallback<List<Package>> {
                    override fun onSuccess(result: List<Package>) {

                        activity.runOnUiThread {
                            toastView.hide()
                            pageEventHandler.loadPackageJs(result, ValueCallback<String> { s ->
                                val log = "notifyServiceLoadPackageJs, $s"
                                FLog.d(
                                    "PageCore",
                                    log
                                )
                                packagesLoaded = true
                                flushPendingAppRouteEvent()
                            })

                            if (pageWebView.visibility == View.VISIBLE || preload) {
                                injectPageHtml()
                            }

                            resetErrorView()
                        }
                    }

                    override fun onError(code: Int, msg: String?) {
                        activity.runOnUiThread {
                            toastView.hide()
                            val defMsg = activity.getString(StringIds.fin_applet_page_not_found)
                            val errorMsg = if (msg == defMsg) {
                                defMsg
                            } else {
                                msg ?: ""
                            }

                            setError(code, errorMsg)
                        }

                    }

                    override fun onProgress(progress: Int, downloaded: String?) {
                        if (progressShown) {
                            return
                        }
                        progressShown = true
                        activity.runOnUiThread {
                            toastView.show(
                                true,
                                "{\"title\":\"" + activity.getString(StringIds.fin_applet_loading) + "\"}"
                            )
                        }
                    }
                })
        }
    }

    /**
     * Clearing the error turns isRouteErrorPending false; the view is then hidden.
     */
    private fun resetErrorView() {
        error = null
        errorView.setTitle("")
        errorView.visibility = GONE
    }

    /**
     * Entries are keyed by the MD5 of appId, render-cache: and path, so each path of an app has
     * one entry. Null params, or a missing path or data, raise JSONException and send the fail
     * callback. A literal reply covers a failure to build that callback.
     */
    private fun saveInitialRenderingCache(params: String?, callbackId: String?) {
        FinAppTrace.d("PageCore", "saveInitialRenderingCache params : $params")
        try {
            val jsonParam = JSONObject(params ?: "")
            val path = jsonParam.getString("path")
            val data = jsonParam.getString("data")
            val store = storeManager.renderingCacheStore
            val cache = RenderingCache(
                UrlUtils.md5(appConfig.appId + "render-cache:" + path),
                data
            )
            store.save(cache)
            invokeCallback(callbackId, JSONObject().put("errMsg", "saveInitialRenderingCache:ok").toString())
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                invokeCallback(callbackId, JSONObject().put("errMsg", "saveInitialRenderingCache:fail").toString())
            } catch (e: JSONException) {
                e.printStackTrace()
                invokeCallback(callbackId, "{\"errMsg\":\"saveInitialRenderingCache:fail\"}")
            }
        }
    }

    private fun getInitialRenderingCache(params: String?, callbackId: String?) {
        FinAppTrace.d("PageCore", "getInitialRenderingCache params : $params")
        try {
            val jsonParam = JSONObject(params ?: "")
            val path = jsonParam.getString("path")
            val store = storeManager.renderingCacheStore
            // The cached data, or null when there is none, is pushed to the page through
            // onInitialRenderingCacheReady before the ok callback.
            val cache = store.load(UrlUtils.md5(appConfig.appId + "render-cache:" + path)) as RenderingCache?
            subscribeHandler("onInitialRenderingCacheReady", cache?.data)
            invokeCallback(callbackId, JSONObject().put("errMsg", "getInitialRenderingCache:ok").toString())
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                invokeCallback(callbackId, JSONObject().put("errMsg", "getInitialRenderingCache:fail").toString())
            } catch (e: JSONException) {
                e.printStackTrace()
                invokeCallback(callbackId, "{\"errMsg\":\"getInitialRenderingCache:fail\"}")
            }
        }
    }

    /**
     * Source directory for this store, framework version and app; injectPageHtml reads page files
     * from it.
     */
    private val sourceDir: File
        get() {
            val finAppInfo = appDataSource.finAppInfo
            return StorageUtil.getMiniAppSourceDir(
                activity,
                finAppInfo.finStoreConfig.storeName,
                finAppInfo.frameworkVersion,
                finAppInfo.appId
            )
        }


    private fun isAppReady(): Boolean {
        return appDataSource.getAppletLoader().isAppReady()
    }

    /**
     * Needs the applet ready, no earlier injection and a ready web view. A missing page file
     * returns without setting pageHtmlInjected, so a later call can try again. The file text
     * passes through JSONObject so that it is escaped as a JavaScript string.
     */
    fun injectPageHtml() {
        if (!isAppReady()) {
            FinAppTrace.d("PageCore", "injectPageHtml $path false")
            return
        }
        if (pageHtmlInjected) {
            FinAppTrace.d(
                "PageCore",
                "injectPageHtml $path isPageHtmlInjected=$pageHtmlInjected"
            )
            return
        }
        if (!pageWebView.isViewReady()) {
            FinAppTrace.d(
                "PageCore",
                "injectPageHtml $path isViewReady=${pageWebView.isViewReady()}"
            )
            return
        }
        val injectionContent = sourceDir
        val injectionPath = StringUtils.withHtmlSuffix(path)
        val injectionFile = File(injectionContent, injectionPath)
        if (!injectionFile.exists()) {
            return
        }
        val params = JSONObject().put("content", injectionFile.readText())
        val js = "javascript:window.injectHtml(document.head, $params)"

        FinAppTrace.d("PageCore", "injectPageHtml $injectionPath $js")
        pageWebView.loadJavaScript(js)
        pageHtmlInjected = true
    }

    /**
     * Package loading starts only when the applet is ready. notifyViewReady has already set its
     * flag by then, so this path does not run again.
     */
    private fun onViewReady() {
        if (!isAppReady()) {
            return
        }
        FinAppTrace.d("PageCore", "onViewReady $path")
        reloadPackages()
    }

    /**
     * Builds the onAppRoute params: webviewId, openType, path, query, and optionally referrerInfo
     * and notFound. Launch params from the start params take precedence and are consumed, so only
     * the first page to assemble sees them. Otherwise the query comes from the text after ? in
     * path. Each pair needs a non-empty key and value and is not URL-decoded. Example: a=1&b=&=c&d
     * gives {a:1}.
     */
    private fun assembleDomParams() {
        val isError = isRouteErrorPending()
        val paramsString = try {

            val params = JSONObject()
            params.put("webviewId", pageWebView.viewId)
            params.put("openType", openType)

            if (!TextUtils.isEmpty(path)) {
                params.put("path", appConfig.getPath(path, true))
                val queryMap = JSONObject()
                val startParams = appDataSource.startParams
                val launchParams = startParams?.launchParams
                val referrerInfo = startParams?.referrerInfo

                if (!launchParams.isNullOrEmpty()) {
                    val kvArray = launchParams.split("&")
                    for (kv in kvArray) {
                        val index = kv.indexOf("=")
                        if (index > 0 && index < kv.length - 1) {
                            val key = kv.substring(0, index)
                            val value = kv.substring(index + 1)
                            queryMap.put(key, value)
                        }
                    }
                    startParams!!.launchParams = null
                } else {
                    val querySt = path.substringAfter("?", "")
                    if (querySt.isNotEmpty()) {
                        val kvArray = querySt.split("&")
                        for (kv in kvArray) {
                            val index = kv.indexOf("=")
                            if (index > 0 && index < kv.length - 1) {
                                val key = kv.substring(0, index)
                                val value = kv.substring(index + 1)
                                queryMap.put(key, value)
                            }
                        }
                    }
                }
                params.put("query", queryMap)
                if (null != referrerInfo) {

                    // referrerInfo is copied and then consumed the same way.
                    params.put("referrerInfo", JSONObject(referrerInfo.toString()))
                    startParams!!.referrerInfo = null
                }
            }

            if (isError) {
                params.put("notFound", true)
            }

            params.toString()
        } catch (e: JSONException) {
                // A JSON failure sends {} as params.
                FinAppTrace.e("PageCore", "onDomContentLoaded assembly params exception!")
            "{}"
        }
        dispatchAppRoute(paramsString, isError)
        // appLaunch routes skip navigation tracing.
        if (openType != "appLaunch") {
            traceNavigation(openType!!, path, getPageId())
        }
    }

    /**
     * True when the error title is the page-not-found string, as set by loadContent or by a
     * package load error with that message.
     */
    private fun isRouteErrorPending(): Boolean {
        return error?.title == activity.getString(StringIds.fin_applet_page_not_found)
    }

    /**
     * Publishes the pending event once runOrDefer allows, clearing it first. While still deferred,
     * the event stays pending for the next call from onResumeRoute or the package callback.
     */
    private fun flushPendingAppRouteEvent() {
        runOrDefer(isRouteErrorPending(), {
            pendingOnAppRouteEvent?.let {
                pendingOnAppRouteEvent = null
                when (openType) {
                    "appLaunch" -> {
                        publishAppLaunchEvent(it.name, it.params)
                    }
                    "reLaunch" -> {
                        publishReLaunchOnce(it.name, it.params)
                    }
                    else -> {
                        publishPageEvent(it.name, it.params)
                    }
                }
            }
        })
    }

    /**
     * msg is given as both text arguments of the error, and the loader switches the page to its
     * error state.
     */
    private fun setError(code: Int, msg: String) {
        error = com.syvonix.lib.applet.model.Error(code, msg, msg)
        finAppletStateManager.enterPageErrorState(
            this,
            error!!
        )
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun setPageOrientation(params: String?, callbackId: String?) {
        val orientation = JsonUtils.getStringValue(params, "orientation", "")


        // auto maps to the user's rotation setting and landscape to user-chosen landscape. Any
        // other value, missing included, falls back to portrait and reports failure.
        when (orientation) {
            "auto" -> {
                activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_USER
                invokeCallback(callbackId, apiOkString("setPageOrientation"))
            }
            "portrait" -> {
                activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                invokeCallback(callbackId, apiOkString("setPageOrientation"))
            }
            "landscape" -> {
                activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                invokeCallback(callbackId, apiOkString("setPageOrientation"))
            }
            else -> {
                activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                invokeCallback(callbackId, apiFailString("setPageOrientation"))
            }
        }

    }

    fun reloadContent() {
        // Nothing happens while openType is null.
        openType?.let { loadContent(it) }
    }

    fun loadContent(openType: String) {
        this.openType = openType
        // When the applet is ready, the page loads through packages and HTML injection instead, so
        // this only records openType.
        if (isAppReady()) {
            return
        }
        val injectionContent: String = appConfig.getPath(path, true)
        val childPath: String = appConfig.getMiniAppSourcePath(context)
        val pathUriString = FileUtil.getPathUriString(childPath) + File.separator
        val file = File(childPath, injectionContent)
        if (file.exists()) {
            val fileStr = FileUtil.readFileToString(file)
            FinAppTrace.d(
                "PageCore",
                "loadContent $pageWebView, BaseURL: $pathUriString, ${fileStr.length}"
            )
            // The flag is set before loading so that the history update from this load clears the
            // history.
            if (openType == "reLaunch" || openType == "redirectTo") {
                needClearHistory = true
            }

            pageWebView.loadDataWithBaseURL(pathUriString, fileStr, "text/html", "UTF-8", null)
            if (openType == "reLaunch" || openType == "redirectTo") {
                htmlWebLayout.setNeedClearWebViewHistory(true)
            }
        } else {
            // The page-not-found message makes isRouteErrorPending true, so the route then carries
            // notFound.
            val errorMeessage = activity.getString(StringIds.fin_applet_page_not_found)
            setError(15006, errorMeessage)
        }
    }

    private fun publishAppLaunchEvent(event: String?, params: String?) {
        // Publishes the appLaunch route once.
        if (!isAppLaunched) {
            isAppLaunched = true
            publishPageEvent(event, params)
        }
    }

    private fun publishReLaunchOnce(event: String?, params: String?) {
        if (!reLaunchRouted) {
            reLaunchRouted = true
            publishPageEvent(event, params)
        }
    }

    private fun publishPageEvent(event: String?, params: String?) {
        // Every page event goes to the service tagged with this page's view id.
        pageEventHandler.notifyServiceSubscribe(event, params, pageWebView.viewId)
    }

    private fun notifyViewReady() {
        if (viewReadyNotified) {
            return
        }
        // If the web view is not ready, the flag stays clear and the next call tries again.
        if (pageWebView.isViewReady()) {
            viewReadyNotified = true
            onViewReady()
        }
    }

    /**
     * Both values go into the script unquoted: callbackId must already be a valid JavaScript
     * literal and params a JSON expression. Example: 5 and {"errMsg":"x:ok"} give
     * javascript:FinChatJSBridge.invokeCallbackHandler(5,{"errMsg":"x:ok"}).
     */
    fun invokeCallback(callbackId: String?, params: String?) {
        pageWebView.loadJavaScript(
            String.format(
                "javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)",
                callbackId, params
            )
        )
    }

    /**
     * Creates the container once, copying the current resume state. It then adds the container
     * inside the web view and registers it with the covers manager.
     */
    private fun insertVideoPlayerView() {
        if (::videoPlayerContainer.isInitialized) {
            return
        }
        videoPlayerContainer = VideoPlayerContainer(context).apply {
            pageResumedBeforeLifeOnPause = pageCoreResumed
        }
        videoPlayerContainer.init(
            this,
            appConfig
        )
        pageWebView.addView(
            videoPlayerContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        )
        coversManager.addOtherParent(videoPlayerContainer)
    }

    fun showToastEvent(event: String, params: String?) {
        toastView.handleEvent(event, params)
    }


    fun isPageContainerShown(): Boolean{

        return pageContainerShown
    }

    /**
     * Only ever turns refresh on, never off, and does nothing while the HTML layout is visible.
     */
    fun enablePullDownRefresh() {
        if(isHtmlWebLayoutVisibleOrNull()){
            return
        }
        val descendChange = appConfig.isEnablePullDownRefresh(path)
        if(descendChange){
            finRefreshLayout.isEnabled = true
        }
    }

    /**
     * Resets the confirm bar, removes the accessory and moves the web view back to zero vertical
     * translation.
     */
    fun hideKeyboardAccessory(parentId: Long) {
        textAreaConfirmBarManager.resetState()
        keyboardAccessoryManager.removeAccessory(parentId)
        pageWebView.translationY = 0f
    }

    /**
     * Debounces scroll completion. Each call, and each web view scroll while a call is pending,
     * cancels the runnable and posts a new one 1 s out. The first non-null scrollId is kept until
     * the runnable fires. Firing sends onScrollDone and clears the handler, runnable and id, which
     * also stops scrolls from rescheduling. Example: calls at 0 ms and 400 ms fire once, at 1400
     * ms.
     */
    fun scheduleScrollDone(eventScrollId: String?) {
        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
        }
        scrollDoneRunnable?.let { handler?.removeCallbacks(it) }
        if (scrollId == null && eventScrollId != null) {
            scrollId = eventScrollId
        }
        val runnable = Runnable {
            val json = apiOk("scrollTop")
            json.put("scrollId", scrollId)
            pageEventHandler.notifyServiceSubscribe("onScrollDone", json.toString(), pageWebView.viewId)
            handler = null
            scrollDoneRunnable = null
            scrollId = null
        }
        handler?.postDelayed(runnable, 1000)
        scrollDoneRunnable = runnable
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Becoming visible tries HTML injection; its guards make repeat calls return early.
        if (visibility == View.VISIBLE) {
            injectPageHtml()
        }
    }

    fun onPageHideClose() {
        closePageContainer()
    }

    fun invokeNativeView(data: String?, callback: ICallback?) {
        // Both arguments must be non-null.
        mNativeView.dispatchNativeViewTask(data!!, callback!!)
    }

    /**
     * The list is created on first use, and a listener already present is not added again.
     */
    fun setOnPageDisplayListener(listener: NavigationListener) {
        if (pageDisplayListeners == null) {
            pageDisplayListeners = mutableListOf()
        }
        if (pageDisplayListeners?.contains(listener) != true) {
            pageDisplayListeners?.add(listener)
        }
    }

    /**
     * Receives every invoke and publish after PageCore's own handling.
     */
    interface PageCallback {
        fun onInvoke(pageCore: PageCore, event: String?, params: String?, callbackIds: String?)

        fun onPublish(pageCore: PageCore, event: String?, params: String?, viewIds: String?)
    }
}
