package app.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.apievent.ApiEventHandler;
import app.apievent.FinAppletApiEvent;
import app.display.ActivityWindowUtils;
import app.display.BitmapDecoder;
import app.display.CollectionUtils;
import app.display.ContextUtilsKt;
import app.ids.LayoutIds;
import app.ids.ViewIds;
import app.jsengine.AppService;
import app.refresh.ChrysanthemumView;
import app.refresh.ClassicRefreshHeader;
import app.refresh.RefreshHeader;
import app.swipeback.LifecycleHelper;
import app.swipeback.SwipeBackLayout;
import app.util.KeyboardUtilsKt;
import app.util.SlideAnimations;

import com.syvonix.lib.applet.api.WebApisManager;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.page.view.CapsuleView;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.page.view.NavigationBarColors;
import com.syvonix.lib.applet.page.view.TabBar;
import com.syvonix.lib.applet.page.view.TabItemView;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenu;
import com.syvonix.lib.applet.page.view.webview.FinWebView;
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout;
import com.syvonix.lib.applet.page.view.webview.IWebView;
import com.syvonix.lib.applet.page.view.webview.PageWebView;
import com.syvonix.lib.applet.sdk.api.IAppletProcessHandler;
import com.syvonix.lib.applet.utils.ColorUtil;
import com.syvonix.xlog.FLog;

import debug.console.FloatingView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a whole page. A page may consist one or multiple WebViews.
 */
@SuppressLint("ViewConstructor")
public class AppletPageView extends SwipeBackLayout implements IWebView.Listener,
        TabBar.OnTabSelectedListener,
        PageCore.PageCallback {

    private final CapsuleView capsuleView;
    private final FinAppConfig finAppConfig;
    private final AppConfig appConfig;
    private final WebApisManager apiHandler;
    private final AppService appletContext;
    private final OnEventListener eventListener;
    private final PageChecker pageChecker;
    private final Map<String, NavigationBarColors> navBarStyleCache;
    private FrameLayout coverView;
    private TabBar tabBar;
    private NavigationBar navBar;
    private String pagePath;
    private final MoreMenu moreMenu;
    private ValueAnimator titleAnimator;
    private PageCore currentPage;
    private final FinAppHomeActivity activity;
    private boolean pageHidden = false;
    private boolean fullScreenFlag = false;
    private boolean statusBarFlag = false;
    private final Map<String, String> navTitleCache;
    private final boolean orientationEnabled;
    private final boolean floatingTabBar;
    private boolean tabBarReady;
    private String pendingDialogMessage = null;
    private List<PageListener> pageListeners = new LinkedList<>();
    private FrameLayout pageContainer;
    private RelativeLayout rootLayout;
    private LifecycleHelper lifecycleHelper;
    private boolean moreMenuAdded;
    private final IAppletProcessHandler appletProcessHandler;

    public AppletPageView(
            final FinAppHomeActivity activity,
            final String pagePath,
            FinAppConfig finAppConfig,
            final AppConfig appConfig,
            final WebApisManager apiHandler,
            final AppService appletContext,
            final OnEventListener eventListener,
            final PageChecker pageChecker,
            String openType
    ) {
        super(activity);

        this.orientationEnabled = ContextUtilsKt.isPhone(activity);
        this.activity = activity;
        this.capsuleView = activity.finAppletContainer.getCapsuleView();
        this.finAppConfig = finAppConfig;
        this.appConfig = appConfig;
        this.apiHandler = apiHandler;
        this.appletContext = appletContext;
        this.eventListener = eventListener;
        this.pageChecker = pageChecker;
        this.navBarStyleCache = new HashMap<>();
        this.navTitleCache = new HashMap<>();
        this.appletProcessHandler = FinAppProcessClient.INSTANCE.getAppletProcessHandler();
        this.moreMenu = MoreMenu.Companion.create(getContext());
        this.floatingTabBar = FloatingView.Companion.isEnabled(activity);

        initViews(activity, pagePath, openType);

        setSwipeBackInterceptCallback(new SwipeBackLayout.SwipeBackInterceptCallback() {
            @Override
            public boolean shouldInterceptSwipeBack() {
                // While the page container is shown, a swipe-back closes that container instead of
                // leaving the page.
                return currentPage != null && currentPage.isPageContainerShown();
            }

            @Override
            public void onSwipeBackIntercepted() {
                if (currentPage != null) {
                    currentPage.closePageContainerIfShown();
                }
            }
        });
    }

    public boolean hasDialogMessage() {
        return pendingDialogMessage != null;
    }

    public void setDialogMessage(String message) {
        // A root page never keeps a pending dialog message, so showDialog has nothing to show for
        // it.
        if (pageChecker.isRootPage(this)) {
            pendingDialogMessage = null;
        } else {
            this.pendingDialogMessage = message;
        }
    }

    public boolean handleBackPress() {
        // Back closes the more menu first, then any open page container. False means the caller
        // must handle back itself.
        if (moreMenu.isShown()) {
            moreMenu.toggle();
            return true;
        }

        boolean handled = currentPage != null && currentPage.closePageContainerIfShown();
        return handled;
    }

    @Override
    public void onInvoke(PageCore pageCore, String event, String params, String callbackIds) {
        FinAppTrace.d("Page",
                String.format("view@%s invoke(), event=%s, params=%s, callbackIds=%s", viewIdOf(pageCore.getPageWebView()), event, params, callbackIds));
        if ("insertHTMLWebView".equals(event)) {
            updateWindowStyleForPage();
            updateNavigationBar(pagePath);
            updateCapsuleState(pagePath);
            setTopLayout(pagePath);
            if (floatingTabBar) {
                final FloatingView floatingView = activity.finAppletContainer.getFloatingView();
                if (floatingView.getView().getParent() == rootLayout) {
                    floatingView.onHtmlWebViewShown();
                }
            }
        } else if ("removeHTMLWebView".equals(event)) {
            setNavigationBarLayout(pagePath);
            setCapsuleVisibility(getNavigationStyle(pagePath));
            setTopLayout(pagePath);
            if (floatingTabBar) {
                final FloatingView floatingView = activity.finAppletContainer.getFloatingView();
                if (floatingView.getView().getParent() == rootLayout) {
                    floatingView.onHtmlWebViewHidden();
                }
            }
        } else if ("enablePullDownRefresh".equals(event)) {
            enablePullDownRefreshFor(params);
        } else if ("disablePullDownRefresh".equals(event)) {
            disablePullDownRefreshFor(params);
        }
    }

    private int viewIdOf(IWebView pageWebView) {
        return pageWebView != null ? pageWebView.getViewId() : 0;
    }

    // 解析 params 中的 webviewIds，逐个处理；没有有效 id 时处理当前页面
    private void forEachWebViewId(String params, Function0<Void> onCurrentPage, Function1<Integer, Void> onWebViewId) {
        // An empty params string, a missing or empty "webviewIds" array, or unparsable JSON all
        // fall back to the current page. A non-integer entry is passed on as -1.
        if (TextUtils.isEmpty(params)) {
            onCurrentPage.invoke();
            return;
        }
        try {
            JSONArray webViewIds = new JSONObject(params).optJSONArray("webviewIds");
            if (webViewIds == null) {
                onCurrentPage.invoke();
                return;
            }
            int length = webViewIds.length();
            if (length < 1) {
                onCurrentPage.invoke();
                return;
            }
            for (int i = 0; i < length; i++) {
                onWebViewId.invoke(webViewIds.optInt(i, -1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onCurrentPage.invoke();
        }
    }

    private void disablePullDownRefreshFor(String params) {
        forEachWebViewId(params, new Function0<Void>() {
            @Override
            public Void invoke() {
                pauseCurrentPage();
                return null;
            }
        }, new Function1<Integer, Void>() {
            @Override
            public Void invoke(Integer viewId) {
                pauseWebViewById(viewId);
                return null;
            }
        });
    }

    private void enablePullDownRefreshFor(String params) {
        forEachWebViewId(params, new Function0<Void>() {
            @Override
            public Void invoke() {
                resumeCurrentPage();
                return null;
            }
        }, new Function1<Integer, Void>() {
            @Override
            public Void invoke(Integer viewId) {
                resumeWebViewById(viewId);
                return null;
            }
        });
    }

    @Override
    public void onPublish(PageCore pageCore, String event, String params, String viewIds) {
        FinAppTrace.d("Page",
                String.format("view@%s publish(), event=%s, params=%s, viewIds=%s",
                        viewIdOf(pageCore.getPageWebView()), event, params, viewIds));
        if ("custom_event_DOMContentLoaded".equals(event)) {
            FinAppTrace.d("Page", "custom_event_DOMContentLoaded");
            // applyPageState skips orientation for "appLaunch", so the launch page gets its
            // orientation here, once its DOM has loaded.
            if ("appLaunch".equals(pageCore.getOpenType())) {
                setRequestedOrientation(pagePath);
            }
            // The tab bar stays "not ready" for 1000 ms after the first DOMContentLoaded. Until
            // then, onTabSelected only moves the highlight. When the delay ends, the highlighted
            // tab is compared with the current path, and a tab tapped in the meantime is opened
            // through the same switchTab event.
            if (!tabBarReady) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tabBarReady = true;
                        if (tabBar != null) {
                            final TabItemView item = tabBar.getCurrentTabItemView();
                            if (item == null) {
                                return;
                            }
                            final String tabPagePath = item.getPagePath();
                            if (!TextUtils.equals(tabPagePath, appConfig.getPath(pagePath, true))) {
                                activity.finAppletContainer.dispatchApiEvent(new FinAppletApiEvent("switchTab", tabPagePath, false, new ApiEventHandler() {
                                    @Override
                                    public boolean handle(FinAppletApiEvent ev) {
                                        switchToTab(tabPagePath);
                                        return true;
                                    }
                                }), new Function0<Unit>() {
                                    @Override
                                    public Unit invoke() {
                                        switchToTab(tabPagePath);
                                        return null;
                                    }
                                });
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    public void notifySubscribe(PageCore pageCore, String event, String json) {
        if (pageCore == null) {
            return;
        }
        pageCore.subscribeHandler(event, json);
    }

    private void notifyWebSubscribe(PageCore pageCore, String event, String json) {
        if (pageCore == null) {
            return;
        }
        pageCore.subscribeHtmlEvent(event, json);
    }

    private void notifyServiceSubscribe(final String event, final String params, final int viewId) {
        eventListener.notifyServiceSubscribeHandler(event, params, viewId);
    }

    private void initTabBar(Context context, String pagePath, String openType) {
        tabBar = new TabBar(context, appConfig);
        tabBar.setTabBarListener(this);
        FrameLayout topTabBarContainer = (FrameLayout) findViewById(ViewIds.topTabBarContainer);
        FrameLayout bottomTabBarContainer = (FrameLayout) findViewById(ViewIds.bottomTabBarContainer);
        if (isTopTabBarActive()) {
            rootLayout.setBackgroundColor(Color.WHITE);
            bottomTabBarContainer.setVisibility(View.GONE);
            topTabBarContainer.addView(tabBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setTopLayout(pagePath);
        } else {
            topTabBarContainer.setVisibility(View.GONE);
            bottomTabBarContainer.setVisibility(View.VISIBLE);
            bottomTabBarContainer.addView(tabBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        List<TabItemInfo> tabItemList = appConfig.getTabItemList();
        final int count = tabItemList == null ? 0 : tabItemList.size();
        // One PageCore is created per tab item, in tab order, so child index i of pageContainer is
        // tab i. preloadTabPage walks the children by that index. A null item yields a PageCore
        // with a null path.
        for (int i = 0; i < count; i++) {
            TabItemInfo item = tabItemList.get(i);
            final String pagePathTmp = item != null ? item.pagePath : null;
            // The tab matching the start page is created with the path as passed in, rather than
            // the tab item's path. Other tabs use the item path.
            if (appConfig.getPath(pagePath, true).equals(pagePathTmp)) {
                PageCore pageCore = createPage(pagePath, openType);
                pageContainer.addView(pageCore, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                PageCore pageCore = createPage(pagePathTmp, openType);
                pageContainer.addView(pageCore, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    private Boolean isDefaultNavigationStyle(final String pagePath) {
        return "default".equals(getNavigationStyle(pagePath));
    }

    private void switchToPage(final String pagePath, String openType, int index) {
        final String path = appConfig.getPath(pagePath, true);
        if (tabBar != null) {
            tabBar.selectTab(path, index);
        }
        final int count = pageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            PageCore pageCore = (PageCore) pageContainer.getChildAt(i);
            PageWebView pageWebView = pageCore.getPageWebView();
            Object tag = pageWebView.getTag();
            // Both sides are normalised with getPath(..., true) before comparing, so the requested
            // path and the tag match even when their raw forms differ. Exactly the matching child
            // becomes visible and current, and every other child has its refresh finished, is set
            // to GONE and gets onHide.
            if (tag != null && TextUtils.equals(path, appConfig.getPath(tag.toString(), true))) {
                pageCore.setPreload(false);
                pageCore.setVisibility(View.VISIBLE);
                currentPage = pageCore;
                if (floatingTabBar) {
                    syncFloatingView(activity.finAppletContainer.getFloatingView());
                }
                // A tab shown for the first time has no URL yet, so it is loaded through loadUrl2.
                // An already loaded tab gets its window, nav bar, capsule and orientation
                // re-applied synchronously, and page listeners are told about the switch.
                if (TextUtils.isEmpty(pageWebView.getUrl())) {
                    loadUrl2(pagePath, openType);
                } else {
                    final String tmp = pagePath;
                    // The old path is captured before this.pagePath is overwritten, so listeners
                    // receive both old and new paths.
                    final String oldPagePath = this.pagePath;
                    this.pagePath = pagePath;
                    pageCore.setOpenType(openType);
                    setBackgroundColor(appConfig.getBackgroundColor(getContext(), pagePath));
                    setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), pagePath));
                    updateWindowStyleForPage();
                    updateNavigationBar(pagePath);
                    updateCapsuleState(pagePath);
                    setRequestedOrientation(pagePath);
                    pageCore.onDomContentLoaded();

                    // onTabPageShown is reported only once the page web view has finished loading.
                    if (pageCore.pageWebView.isLoaded()) {
                        activity.finAppletContainer.onTabPageShown(tmp);
                    }

                    CollectionUtils.forEach(pageListeners, new Function1<PageListener, Unit>() {
                        @Override
                        public Unit invoke(PageListener pageListener) {
                            pageListener.onPageSwitched(AppletPageView.this, pagePath, oldPagePath);
                            return null;
                        }
                    });
                }

                pageCore.onShow();
            } else {
                pageCore.finRefreshLayout.finishRefresh();
                pageCore.setVisibility(View.GONE);
                pageCore.onHide();
            }
        }
        setTopLayout(pagePath);
    }

    private boolean isTabPage(String pagePath) {
        return appConfig.isTabPage(pagePath);
    }

    private boolean shouldShowBackButton() {
        // An HTML overlay with history always gets a back button, even on the root page.
        if (hasHtmlOverlay()) {
            return true;
        }
        return !pageChecker.isRootPage(this);
    }

    private void updateBackButtonStyle() {
        if (shouldShowBackButton()) {
            int color = getNavBarTextColor(pagePath);

            navBar.showBackButton(getContext(), getNavBarBackButtonColor(ColorUtil.isLightColor(color)), false);
        } else {
            navBar.hideBackButton(false);
        }
    }

    private void animateTabBar(boolean showing) {
        // A request for a state the tab bar is already in is ignored, so the slide never replays.
        if (tabBar.getVisibility() == View.VISIBLE && showing) {
            return;
        }
        if (tabBar.getVisibility() != View.VISIBLE && !showing) {
            return;
        }

        Animation animIn = SlideAnimations.INSTANCE.createSlideUp(200);
        Animation animOut = SlideAnimations.INSTANCE.createSlideDown(200);
        tabBar.startAnimation(showing ? animIn : animOut);
        // The tab bar becomes INVISIBLE while the slide-out runs, so it keeps its space, and GONE
        // only when animOut ends. The listener sits on animOut only, so showing never triggers it.
        tabBar.setVisibility(showing ? View.VISIBLE : View.INVISIBLE);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tabBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void updateCapsuleState(String pagePath) {
        int color = getNavBarTextColor(pagePath);
        setCapsuleViewButtonStyle(color);

        boolean homeButton = !appConfig.isHideNavigationBarMoreButton(pagePath);
        boolean closeButton = !appConfig.isHideNavigationBarCloseButton(pagePath);
        capsuleView.setButtonsVisible(homeButton, closeButton);

        String style = getNavigationStyle(pagePath);
        setCapsuleVisibility(style);
        navBar.setCapsuleView(capsuleView, null);
    }

    private void pauseCurrentPage() {
        PageCore pageCore = currentPage;
        if (pageCore == null) {
            return;
        }
        pageCore.disableRefresh();
    }

    private void pauseWebViewById(int viewId) {
        PageCore pageCore = findPageById(viewId);
        if (pageCore == null) {
            return;
        }
        pageCore.disableRefresh();
    }

    private void resumeCurrentPage() {
        PageCore pageCore = currentPage;
        if (pageCore == null) {
            return;
        }
        pageCore.enablePullDownRefresh();
    }

    private void resumeWebViewById(int viewId) {
        PageCore pageCore = findPageById(viewId);
        if (pageCore == null) {
            return;
        }
        pageCore.enablePullDownRefresh();
    }

    private void updateNavigationBar(String pagePath) {
        setNavigationBarLayout(pagePath);
        setNavigationBarTextStyle(getNavBarTextColor(pagePath));
        setNavigationBarBackgroundColor(pagePath);
        updateMoreMenu(pagePath);
        // A page that disables navigation back loses its back button. The root page loses it as
        // well, so the two checks run in this order and both can apply.
        if (appConfig.isDisableNavigationBack(pagePath)) {
            navBar.hideBackButton(true);
        }
        if (pageChecker.isRootPage(this)) {
            navBar.hideBackButton(false);
        }
        // A title set through setNavigationBarTitle is cached per path and wins over the
        // configured title when the page is shown again.
        String title = navTitleCache.get(pagePath);
        if (title == null) {
            title = appConfig.getNavigationBarTitleText(pagePath);
        }
        navBar.setTitle(title);
    }

    /**
     * 获取导航按钮颜色
     *
     * @return 导航按钮颜色
     */
    private int getNavBarBackButtonColor(boolean light) {
        final FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
        if (light) {
            final Integer lightColor = uiConfig.getNavigationBarBackBtnLightColor();
            // Without a configured colour, a light bar gets a white button and a dark bar a black
            // one.
            return lightColor != null ? lightColor : ColorUtil.parseColor("#ffffffff");
        } else {
            final Integer darkColor = uiConfig.getNavigationBarBackBtnDarkColor();
            return darkColor != null ? darkColor : ColorUtil.parseColor("#ff000000");
        }
    }

    private void applyPageState(String pagePath, String openType) {
        setBackgroundColor(appConfig.getBackgroundColor(getContext(), pagePath));
        setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), pagePath));
        updateWindowStyleForPage();
        updateNavigationBar(pagePath);
        updateCapsuleState(pagePath);
        // For "appLaunch" the orientation is applied later, on custom_event_DOMContentLoaded in
        // onPagePublish, not here.
        if (!"appLaunch".equals(openType)) {
            setRequestedOrientation(pagePath);
        }
        PageCore pageCore = findPageCoreByPath(pagePath);
        if (pageCore != null) {
            pageCore.loadContent(openType);
        }
    }

    private int getNavBarTitleColor(boolean light) {
        final FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
        if (light) {
            final Integer lightColor = uiConfig.getNavigationBarTitleLightColor();
            return lightColor != null ? lightColor : ColorUtil.parseColor("#ffffffff");
        } else {
            final Integer darkColor = uiConfig.getNavigationBarTitleDarkColor();
            return darkColor != null ? darkColor : ColorUtil.parseColor("#ff000000");
        }
    }

    private void showTabPage(String pagePath, String openType) {
        switchToPage(pagePath, openType, -1);
    }

    private void addMoreMenu() {
        // The menu is attached to the root layout once, on first use, and its layout then follows
        // the current orientation.
        if (moreMenuAdded) {
            return;
        }
        moreMenuAdded = true;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rootLayout.addView(moreMenu, params);
        moreMenu.setMoreMenuListener(new MoreMenu.MoreMenuListener() {
            @Override
            public int getWebViewId() {
                return AppletPageView.this.getWebViewId();
            }

            @Override
            public void onMenuVisibilityChanged(boolean open) {
                if (open) {
                    // Opening the menu fades the capsule out only in landscape. Closing always
                    // fades it back in, making it visible first.
                    if (ContextUtilsKt.screenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
                        capsuleView.animate().setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                capsuleView.setVisibility(INVISIBLE);
                            }
                        }).setInterpolator(new LinearInterpolator()).setDuration(300).alpha(0.0f).start();

                    }
                } else {
                    capsuleView.animate().setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            capsuleView.setVisibility(VISIBLE);
                        }
                    }).setInterpolator(new LinearInterpolator()).setDuration(300).alpha(1.0f).start();
                }
            }

            @Override
            public String getPagePath() {
                return AppletPageView.this.getPagePath();
            }

            @Override
            public String getHtmlWebViewUrl() {
                // The menu sees an HTML URL only while the HTML layout is visible. Otherwise it
                // gets null.
                if (currentPage == null) {
                    return null;
                }
                HtmlWebLayout htmlWebLayout = currentPage.getHtmlWebLayout();
                boolean visible = htmlWebLayout.getVisibility() == View.VISIBLE;
                if (visible) {
                    return htmlWebLayout.getUrl();
                }
                return null;
            }
        });
        updateMoreMenuLayout(ContextUtilsKt.screenOrientation(getContext()));
    }

    private PageCore createPage(String pagePath, String openType) {
        // Every call replaces currentPage with the new PageCore. After initTabBar, currentPage is
        // therefore the last tab created, until switchToPage picks the matching one.
        currentPage = new PageCore(activity, appConfig, appletContext, apiHandler, this, pagePath, openType, eventListener, this, new HtmlWebLayout.Callback() {
            @Override
            public void onNavigationStateChanged() {
                updateBackButtonStyle();
            }

            @Override
            public void onReceivedTitle(String title) {
                // A fixed title in the config wins over titles reported by the embedded HTML page.
                if (appConfig.isNavigationBarTitleFixed(AppletPageView.this.pagePath)) {
                    return;
                }
                // pagePath here is the path this PageCore was created for. A received title is
                // shown only while currentPage's page web view is tagged with that path, so titles
                // from hidden tab pages are ignored.
                if (Objects.equals(currentPage.getPageWebView().getTag(), pagePath)) {
                    navBar.setTitle(title);
                }
            }
        });
        return currentPage;
    }

    private void initLayout() {
        setContentView(rootLayout);
        // 添加所有生命周期的回调
        lifecycleHelper = new LifecycleHelper(this);
        addListener(lifecycleHelper);
    }

    private void setCapsuleVisibility(String style) {
        if ("hide".equals(style)) {
            capsuleView.setVisibility(GONE);
        } else {
            capsuleView.setVisibility(VISIBLE);
        }
    }

    private void animateTopTabBar(boolean isOpen) {
        final View container = findViewById(ViewIds.topTabBarContainer);
        if (tabBar.getVisibility() == View.VISIBLE && isOpen) {
            return;
        }
        if (tabBar.getVisibility() != View.VISIBLE && !isOpen) {
            return;
        }

        // The negative tab bar height is used as the top margin, so the container starts fully
        // above its slot and slides down into place. After hiding, the margin goes back to 0 and
        // the tab bar becomes GONE.
        int tabBarHeight = -tabBar.getHeight();
        if (isOpen) {
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).topMargin = tabBarHeight;
                container.requestLayout();
            }

            SlideAnimations.INSTANCE.animateMarginOut(container, tabBarHeight, 200, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    tabBar.setVisibility(View.VISIBLE);
                }
            });
        } else {
            SlideAnimations.INSTANCE.animateMarginIn(container, tabBarHeight, 200, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ViewGroup.LayoutParams lp = container.getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) lp).topMargin = 0;
                        container.requestLayout();
                    }
                    tabBar.setVisibility(View.GONE);
                }
            });
        }
    }

    public int getNavBarBackgroundColor(String pagePath) {
        // This value marks "no cached colour". If a cached entry's colour equals it, the config
        // colour is used instead.
        int color = -2147483647;
        if (navBarStyleCache != null && navBarStyleCache.containsKey(pagePath)) {
            NavigationBarColors style = navBarStyleCache.get(pagePath);
            if (style != null) {
                color = style.getBackgroundColor();
            }
        }
        if (color == -2147483647) {
            String colorHex = appConfig.getNavigationBarBackgroundColor(getContext(), pagePath);
            // "black" maps to #000000. "white", or any value not starting with '#', maps to
            // #ffffff. The result is composed with white as the backdrop, so a partly transparent
            // config colour never shows what lies behind the bar.
            if ("black".equals(colorHex)) {
                colorHex = "#000000";
            } else if ("white".equals(colorHex) || colorHex != null && !colorHex.startsWith("#")) {
                colorHex = "#ffffff";
            }
            int rgba = ColorUtil.parseRGBA(colorHex);
            int bg = Color.WHITE;
            color = ColorUtil.composeColor(rgba, bg);
        }
        return color;
    }

    private void updateMoreMenu(String pagePath) {
        int color = getNavBarTextColor(pagePath);
        String style = getNavigationStyle(pagePath);
        // The home button appears only on a default-style page that is the root of the stack but
        // not the app's root path and has no tab bar, so the user can reach the home page from
        // there. Otherwise the nav bar is reset.
        if ("default".equals(style)
                && !appConfig.isRootPath(pagePath)
                && tabBar == null
                && pageChecker.isRootPage(this)
        ) {
            navBar.setHomeButton(true, getContext(), color);
        } else {
            resetNavigationBar();
        }
    }

    private void updateMoreMenuLayout(int orientation) {
        if (!moreMenuAdded) {
            return;
        }

        moreMenu.onOrientationChanged(orientation);
        boolean floatModel = finAppConfig.isFloatModel();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) moreMenu.getLayoutParams();
        // In portrait or float mode the menu is aligned to the anchor view. In landscape the
        // alignment is removed.
        if (orientation == Configuration.ORIENTATION_PORTRAIT || floatModel) {
            params.addRule(RelativeLayout.ALIGN_TOP, ViewIds.moreMenuAnchor);
        } else {
            params.removeRule(RelativeLayout.ALIGN_TOP);
        }
        moreMenu.setLayoutParams(params);
    }

    public void loadUrl2(final String pagePath, final String openType) {
        FinAppTrace.d("Page", String.format("loadUrl(%s, %s) view@%s", pagePath, openType, getWebViewId()));
        if (TextUtils.isEmpty(pagePath)) {
            return;
        }
        this.pagePath = pagePath;
        // pagePath is stored now, but the page state is applied on the next frame and reads the
        // field at that time. If two calls happen before it runs, both runnables apply the latest
        // path. For example, navigateTo("a") then redirectPage("b") applies "b" twice, each with
        // its own openType.
        post(new Runnable() {
            @Override
            public void run() {
                applyPageState(AppletPageView.this.pagePath, openType);
            }
        });
    }

    private void initViews(Context context,
                           String path,
                           String openType) {

        inflate(context, LayoutIds.page, this);

        rootLayout = (RelativeLayout) findViewById(ViewIds.rootLayout);
        navBar = (NavigationBar) findViewById(ViewIds.navigationBar);
        navBar.setAdaptToCapsule(true);
        ViewCompat.setOnApplyWindowInsetsListener(navBar, new androidx.core.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                int paddingHeight;
                int systemTop = insets.getSystemWindowInsetTop();
                // In float mode the nav bar gets no top padding. In every other mode it is
                // padded by the system top inset, so it sits below the status bar.
                if (finAppConfig.isFloatModel()) {
                    // 浮窗模式下不为navBar设置顶部padding
                    paddingHeight = 0;
                } else {
                    paddingHeight = systemTop;
                }
                view.setPadding(view.getPaddingLeft(), paddingHeight, view.getPaddingRight(), view.getPaddingBottom());
                return insets;
            }
        });

        pageContainer = (FrameLayout) findViewById(ViewIds.pageContainer);
        pageContainer.setClipChildren(false);
        pageContainer.setClipToPadding(false);

        coverView = findViewById(ViewIds.cover);

        boolean homeButton = !appConfig.isHideNavigationBarMoreButton(path);
        boolean closeButton = !appConfig.isHideNavigationBarCloseButton(path);
        capsuleView.setButtonsVisible(homeButton, closeButton);
        navBar.setCapsuleView(capsuleView, null);

        // pagePath must be set before the tab bar or page are created, since both read it through
        // setTopLayout and createPage.
        this.pagePath = path;

        // TabBar 页面
        boolean isTabPage = isTabPage(path);
        if (isTabPage) {
            initTabBar(context, path, openType);
        } else {
            addPageView(openType);
        }

        // 初始化布局
        initLayout();
    }

    private void addPageView(String openType) {
        pageContainer = findViewById(ViewIds.pageContainer);
        PageCore pageCore = createPage(pagePath, openType);
        pageContainer.addView(pageCore, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void updateWindowStyle(String pagePath, int navColor) {
        // In float mode the host window's status bar is left untouched.
        if (finAppConfig.isFloatModel()) {
            return;
        }

        boolean isDefaultStyle = "default".equals(getNavigationStyle(pagePath));
        boolean isLandScape = ContextUtilsKt.screenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE;
        // The default style tints the status bar without a page background. Other styles also pass
        // the page background colour. Landscape or the full-screen flag switch to the full-screen
        // variant, which also takes statusBarFlag.
        if (isDefaultStyle) {
            if (!isLandScape && !fullScreenFlag) {
                ActivityWindowUtils.setStatusBarStyle(activity, navColor, null);
            } else {
                ActivityWindowUtils.setFullScreenStatusBarStyle(activity, navColor, null, statusBarFlag);
            }
        } else {
            // 非默认导航栏样式，使用页面背景色
            int bgColor = ColorUtil.parseRGB(appConfig.getBackgroundColor(activity, pagePath));
            if (!isLandScape && !fullScreenFlag) {
                ActivityWindowUtils.setStatusBarStyle(activity, navColor, bgColor);
            } else {
                ActivityWindowUtils.setFullScreenStatusBarStyle(activity, navColor, bgColor, statusBarFlag);
            }
        }
    }

    public int getNavBarTextColor(String pagePath) {
        int color = -2147483647;
        if (navBarStyleCache != null && navBarStyleCache.containsKey(pagePath)) {
            NavigationBarColors style = navBarStyleCache.get(pagePath);
            if (style != null) {
                color = style.getTextColor();
            }
        }
        if (color == -2147483647) {
            // Unlike the background, only "black" and "white" are mapped here. Any other value
            // goes to parseColor unchanged.
            String colorHex = appConfig.getNavigationBarTextStyle(getContext(), pagePath);
            if ("black".equals(colorHex)) {
                colorHex = "#000000";
            } else if ("white".equals(colorHex)) {
                colorHex = "#ffffff";
            }
            color = ColorUtil.parseColor(colorHex);
        }
        return color;
    }

    private void setCapsuleViewButtonStyle(int color) {
        if (ColorUtil.isLightColor(color)) {
            capsuleView.setButtonStyle("light");
        } else {
            capsuleView.setButtonStyle("dark");
        }
    }

    private void setNavigationBarBackgroundColor(String pagePath) {
        int color = getNavBarBackgroundColor(pagePath);
        navBar.setBackgroundColor(color);
    }

    private void setNavigationBarLayout(String pagePath) {
        String oldStyle = navBar.getNavigationStyle();
        String newStyle = getNavigationStyle(pagePath);
        // No work is done when the nav bar already shows the requested non-empty style.
        if (!TextUtils.isEmpty(oldStyle) && oldStyle.equals(newStyle)) {
            return;
        }
        if ("custom".equals(newStyle)
                || "customV2".equals(newStyle)) {
            navBar.setNavigationStyle(newStyle);
            // With a top tab bar, the custom style keeps the nav bar INVISIBLE rather than GONE.
            // The top tab bar container is laid out BELOW the nav bar, so the nav bar must keep
            // its place in the layout.
            if (isTopTabBarActive()) {
                navBar.setVisibility(View.INVISIBLE);
            } else {
                navBar.setVisibility(View.GONE);
            }
        } else if ("default".equals(newStyle)) {
            navBar.setNavigationStyle("default");
            navBar.setVisibility(View.VISIBLE);
        } else {
            navBar.setNavigationStyle("hide");
            navBar.setVisibility(View.GONE);
        }

        FrameLayout topTabBar = findViewById(ViewIds.topTabBarContainer);
        if (topTabBar.getVisibility() != View.VISIBLE
                && isTopTabBarActive()
        ) {
            // topTabBar 需要基于 navBar 布局的，这里需要手动设置显示
            topTabBar.setVisibility(View.VISIBLE);
        }

        if (floatingTabBar) {
            FloatingView floatingView = activity.finAppletContainer.getFloatingView();
            if (floatingView.getView().getParent() == rootLayout) {
                floatingView.setNavigationStyle(navBar.getNavigationStyle());
            }
        }
    }

    private void setTopLayout(String pagePath) {
        if (!appConfig.isTopTabBar()) {
            return;
        }
        FrameLayout topTabBar = findViewById(ViewIds.topTabBarContainer);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topTabBar.getLayoutParams();
        String newStyle = getNavigationStyle(pagePath);
        // The top tab bar sits below the nav bar unless the style is "hide". With "hide" the BELOW
        // rule is dropped, so the tab bar moves to the top.
        if (!"hide".equals(newStyle)) {
            params.addRule(RelativeLayout.BELOW, ViewIds.navigationBar);
        } else {
            params.removeRule(RelativeLayout.BELOW);
        }
        topTabBar.setLayoutParams(params);
    }

    private void setNavigationBarTextStyle(int color) {
        if (ColorUtil.isLightColor(color)) {
            navBar.setTitleTextColor(getNavBarTitleColor(true));
            navBar.setLeftBtnColor(getNavBarBackButtonColor(true));
        } else {
            navBar.setTitleTextColor(getNavBarTitleColor(false));
            navBar.setLeftBtnColor(getNavBarBackButtonColor(false));
        }
    }

    private TimeInterpolator createInterpolator(String timingFunction) {
        TimeInterpolator interpolator;
        if ("easeInOut".equals(timingFunction)) {
            interpolator = new AccelerateDecelerateInterpolator();
        } else if ("easeIn".equals(timingFunction)) {
            interpolator = new AccelerateInterpolator();
        } else if ("easeOut".equals(timingFunction)) {
            interpolator = new DecelerateInterpolator();
        } else {
            // linear
            interpolator = new LinearInterpolator();
        }
        return interpolator;
    }

    private void syncFloatingView(FloatingView floatingView) {
        if (currentPage.isHtmlWebLayoutVisibleOrNull()) {
            floatingView.onHtmlWebViewShown();
        } else {
            floatingView.onHtmlWebViewHidden();
        }
    }

    private void setRequestedOrientation(String pagePath) {
        if (appConfig == null) {
            return;
        }
        // orientationEnabled is fixed at construction from isPhone. On other devices the activity
        // orientation is never requested from here.
        if (!orientationEnabled) {
            return;
        }
        // Only the top page of the stack may change the activity's orientation, so a page
        // underneath cannot override the one on screen.
        if (!pageChecker.isTopPage(this)) {
            FLog.d("Page", "setRequestedOrientation isTopPage false");
            return;
        }
        String pageOrientation = appConfig.getPageOrientation(pagePath);
        if (finAppConfig.isFloatModel()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            return;
        }
        // Unknown or missing-case values fall back to portrait. Float mode overrides the page
        // setting with the full sensor-driven user orientation.
        switch (pageOrientation) {
            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                break;
            case "auto":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            case "portrait":
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    public int getTabBarHeight() {
        if (tabBar == null) {
            return 0;
        }
        return tabBar.getMeasuredHeight();
    }

    /**
     * Returns 0 unless this is a tab page and both the active container and the tab bar are
     * VISIBLE. Otherwise it returns the tab bar's last measured height.
     */
    public int getRealTabBarHeight() {
        if (isCurrentTabPage()) {
            if (appConfig.isTopTabBar()) {
                if (findViewById(ViewIds.topTabBarContainer).getVisibility() != View.VISIBLE) {
                    return 0;
                }
            } else {
                if (findViewById(ViewIds.bottomTabBarContainer).getVisibility() != View.VISIBLE) {
                    return 0;
                }
            }
            if (tabBar.getVisibility() != View.VISIBLE) {
                return 0;
            }
            return getTabBarHeight();
        }
        return 0;
    }

    public PageCore getCurrentPageCore() {
        return currentPage;
    }

    private PageCore findPageCoreByPath(final String pagePath) {
        PageCore pageCore = null;

        final int count = pageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            PageCore pageCoreTmp = (PageCore) pageContainer.getChildAt(i);
            PageWebView pageWebView = pageCoreTmp.getPageWebView();
            Object tmp = pageWebView.getTag();
            if (tmp != null) {
                String path = appConfig.getPath(pagePath, true);
                String tmpPath = appConfig.getPath(tmp.toString(), true);
                if (TextUtils.equals(path, tmpPath)) {
                    pageCore = pageCoreTmp;
                    break;
                }
            }
        }
        return pageCore;
    }

    public int getWebViewId() {
        return currentPage == null ? 0 : viewIdOf(currentPage.getPageWebView());
    }

    public String getPagePath() {
        return pagePath;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    private String getNavigationStyle(String pagePath) {
        String navStyle = appConfig.getNavigationStyle(pagePath);
        // While the HTML web layout is visible, a "custom" nav bar is treated as "default", so the
        // embedded web page gets a title bar and back button. "customV2" is not remapped.
        if (currentPage != null && currentPage.isHtmlWebLayoutVisibleOrNull()
                && "custom".equals(navStyle)) {
            return "default";
        }
        return navStyle;
    }

    public String getPageOrientation() {
        return appConfig.getPageOrientation(pagePath);
    }

    @Override
    public void onTabSelected(int index, TabItemInfo item) {
        if (item == null) {
            return;
        }
        final String tabPagePath = item.pagePath;
        // Before the first DOMContentLoaded plus 1000 ms, a tap only selects the tab and reports
        // onTabItemTap. The page switch is deferred to the runnable posted in onPagePublish.
        if (!tabBarReady) {
            if (tabBar != null) {
                tabBar.selectTab(tabPagePath, index);
                notifyTabTap(index, item);
            }
        } else {
            activity.finAppletContainer.dispatchApiEvent(new FinAppletApiEvent("switchTab", tabPagePath, false, new ApiEventHandler() {
                @Override
                public boolean handle(FinAppletApiEvent ev) {
                    switchToPage(tabPagePath, "switchTab", index);
                    notifyTabTap(index, item);
                    return true;
                }
            }), new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    switchToPage(tabPagePath, "switchTab", index);
                    notifyTabTap(index, item);
                    return null;
                }
            });
        }
    }

    public void onAppLaunch(final String pagePath) {
        FinAppTrace.d("Page", String.format("onAppLaunch view@%s (%s)", getWebViewId(), pagePath));
        if (isTabPage(pagePath)) {
            showTabPage(pagePath, "appLaunch");
            pageContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadTabPage(0, false);
                }
            }, 100);
        } else {
            loadUrl2(pagePath, "appLaunch");
        }
        appConfig.setShowBackToHomePage(false);
    }

    private void notifyTabTap(int index, TabItemInfo item) {
        JSONObject jsonObject = new JSONObject();
        String tabItemPagePath = kotlin.text.StringsKt.removeSuffix(item.pagePath, ".html");
        // If a put fails, the event is still sent with the fields already set.
        try {
            jsonObject.put("index", index);
            jsonObject.put("pagePath", tabItemPagePath);
            jsonObject.put("text", item.text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyServiceSubscribe("onTabItemTap", jsonObject.toString(), getWebViewId());
    }

    private void preloadTabPage(final int nextIndex, final boolean reLaunch) {
        if (nextIndex >= pageContainer.getChildCount()) {
            return;
        }
        PageCore pageCore = (PageCore) pageContainer.getChildAt(nextIndex);
        Object tag = pageCore.getPageWebView().getTag();
        // The raw tag is compared with the raw current path, without getPath normalisation. The
        // current tab is skipped, and every other tab is marked preload and loaded in the
        // background.
        if (tag != null && !TextUtils.equals(pagePath, tag.toString())) {
            pageCore.setPreload(true);
            if (!activity.finAppletContainer.getAppDataSource().getAppletLoader().isAppReady()) {
                // The openType mirrors the caller: relaunchPage passes reLaunch = true,
                // onAppLaunch passes false. In inject mode the page HTML is injected instead of
                // loaded.
                pageCore.loadContent(reLaunch ? "reLaunch" : "appLaunch");
            } else {
                pageCore.injectPageHtml();
            }
        }
        // Tabs are preloaded one at a time, 100 ms apart. With 4 tabs, index 0 starts 100 ms after
        // launch and index 3 about 400 ms after launch.
        if (nextIndex + 1 < pageContainer.getChildCount()) {
            pageContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadTabPage(nextIndex + 1, reLaunch);
                }
            }, 100);
        }
    }

    public void hideForwardMenu() {
        moreMenu.setShowForwardMenuByAppletApi(Boolean.FALSE);
    }

    public void showForwardMenu() {
        moreMenu.setShowForwardMenuByAppletApi(Boolean.TRUE);
    }

    public void onMoreButtonClicked() {
        // Taps before the page web view has loaded are ignored.
        if (!currentPage.getPageWebView().isLoaded()) {
            return;
        }
        KeyboardUtilsKt.hideKeyboard(activity, null);
        // The process handler may consume the more button. In that case the built-in menu is
        // neither added nor toggled.
        if (appletProcessHandler != null
                && appletProcessHandler.onNavigationBarMoreButtonClicked(activity, appConfig.getAppId())
        ) {
            return;
        }
        addMoreMenu();
        moreMenu.toggle();
    }

    public void setTabBarBadge(int index, String text) {
        if (tabBar == null) {
            return;
        }
        tabBar.setBadge(index, text);
    }

    public void setTabBarItem(int index, String text, String iconPath, String selectedIconPath) {
        if (tabBar == null) {
            return;
        }
        tabBar.setItem(index, text, iconPath, selectedIconPath);
    }

    public void setTabBarBadgeVisible(int index, boolean visible) {
        if (tabBar == null) {
            return;
        }
        tabBar.setBadgeVisible(index, visible);
    }

    public void sendTabBarMessage(String type, String jsCode, String jsCode2, String extras) {
        if (tabBar == null) {
            return;
        }
        tabBar.setStyle(type, jsCode, jsCode2, extras);
    }

    public void relaunchPage(final String pagePath) {
        FinAppTrace.d("Page",
                String.format("Page route onReLaunch view@%s onReLaunch(%s)", getWebViewId(), pagePath));
        if (isTabPage(pagePath)) {
            showTabPage(pagePath, "reLaunch");
            pageContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadTabPage(0, true);
                }
            }, 100);

        } else {
            loadUrl2(pagePath, "reLaunch");
        }
        if (appConfig.isRootPath(pagePath)) {
            appConfig.setShowBackToHomePage(false);
        }
    }

    public boolean dismissPopupIfShowing() {
        if (currentPage == null) {
            return false;
        }
        if (currentPage.finRefreshLayout.isRefreshing()) {
            currentPage.finRefreshLayout.finishRefresh();
        }
        return true;
    }

    public void navigateTo(final String pagePath) {
        FinAppTrace.d("Page", String.format("Page route onNavigateTo view@%s, url:%s", getWebViewId(), pagePath));
        loadUrl2(pagePath, "navigateTo");
    }

    public void redirectPage(String pagePath) {
        FinAppTrace.d("Page", String.format("Page route onRedirectTo view@%s, url:%s", getWebViewId(), pagePath));
        if (tabBar != null) {
            tabBar.setVisibility(View.GONE);
        }
        loadUrl2(pagePath, "redirectTo");
    }

    public void navigateBack() {
        FinAppTrace.d("Page", String.format("Page route onNavigateBack view@%s", getWebViewId()));
        if (currentPage != null) {
            currentPage.setOpenType("navigateBack");
            currentPage.onDomContentLoaded();
        }
        updateWindowStyleForPage();
        setRequestedOrientation(pagePath);
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentPage == null) {
            return;
        }
        HtmlWebLayout htmlWebLayout = currentPage.getHtmlWebLayout();
        htmlWebLayout.onActivityResult(requestCode, resultCode, data);
    }

    public void onOrientationChanged(int orientation) {
        updateMoreMenuLayout(orientation);
        if (floatingTabBar) {
            final FloatingView floatingView = activity.finAppletContainer.getFloatingView();
            if (floatingView.getView().getParent() == rootLayout) {
                floatingView.onOrientationChanged(orientation);
            }
        }
    }

    public void dispatchSubscribe(String event, String params, int[] viewIds) {
        FinAppTrace.d("Page", String.format("subscribeHandler('%s',%s)", event, params));
        if (viewIds == null || viewIds.length == 0) {
            return;
        }
        int count = pageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            PageCore pageCore = (PageCore) pageContainer.getChildAt(i);
            FinWebView pw = pageCore.getPageWebView();
            // A page is notified at most once, even if its id appears several times in viewIds.
            for (int viewId : viewIds) {
                if (viewId == pw.getViewId()) {
                    notifySubscribe(pageCore, event, params);
                    // break here, we do not want to dispatch multiple times on one pw
                    break;
                }
            }
        }
    }

    public void showDialog(DialogInterface.OnClickListener listener) {
        if (hasDialogMessage()) {
            new AlertDialog.Builder(getContext())
                    .setMessage(pendingDialogMessage)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    public void clearDialogMessage() {
        this.pendingDialogMessage = null;
    }

    public void scrollPageTo(int scrollTop, int duration, String callbackId) {
        if (currentPage == null) {
            return;
        }
        PageWebView webView = currentPage.getPageWebView();
        // The page web view's scrollY is animated to scrollTop, and the callback is completed by
        // the page once scrolling is done.
        ObjectAnimator.ofInt(webView, "scrollY", new int[]{scrollTop}).setDuration(duration).start();
        currentPage.scheduleScrollDone(callbackId);
    }

    public boolean stopPullRefreshByNativePageId(int webViewId) {
        PageCore pageCore = findPageById(webViewId);
        if (pageCore == null) {
            return false;
        }
        if (pageCore.finRefreshLayout.isRefreshing()) {
            pageCore.finRefreshLayout.finishRefresh();
        }
        return true;
    }

    public void stopAllPages() {
        // pageHidden stops the nav bar colour animation from touching the status bar. On a tab
        // page every tab gets onHide. On other pages the single PageCore from addPageView does.
        pageHidden = true;
        if (isCurrentTabPage()) {
            int count = pageContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                PageCore pageCore = (PageCore) pageContainer.getChildAt(i);
                pageCore.onHide();
            }
        } else {
            currentPage.onHide();
        }
    }

    public void updateWindowStyleForPage() {
        int color = getNavBarTextColor(pagePath);
        updateWindowStyle(pagePath, color);
    }

    public void resumePage() {
        pageHidden = false;
        updateCapsuleState(pagePath);

        if (floatingTabBar) {
            FloatingView floatingView = activity.finAppletContainer.getFloatingView();
            View view = floatingView.getView();
            ViewParent parent = view.getParent();
            // The floating console view is shared across pages. It is moved under this page's root
            // layout below the nav bar, after being synced with the HTML layout state and the nav
            // style.
            if (parent != rootLayout) {
                syncFloatingView(floatingView);
                if (parent != null) {
                    ((ViewGroup) parent).removeView(view);
                }
                String navigationStyle = navBar.getNavigationStyle();
                if (navigationStyle != null) {
                    floatingView.setNavigationStyle(navigationStyle);
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.BELOW, ViewIds.navigationBar);
                rootLayout.addView(view, params);
            }
        }

        if (isCurrentTabPage()) {
            int count = pageContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                PageCore pageCore = (PageCore) pageContainer.getChildAt(i);
                // Only the visible tab gets onShow, matching what switchToPage left visible.
                if (pageCore.getVisibility() == View.VISIBLE) {
                    pageCore.onShow();
                }
            }
        } else {
            currentPage.onShow();
        }
    }

    public void destroyAllPages() {
        // A PageCore destroys its web views when it is detached.
        pageContainer.removeAllViews();
    }

    public boolean hasHtmlOverlay() {
        if (currentPage == null) {
            return false;
        }

        return currentPage.getHtmlWebLayout().canGoBack();
    }

    public boolean tryGoBackHtml() {
        if (currentPage == null) {
            return false;
        }
        boolean todo = currentPage.getHtmlWebLayout().goBack();
        // When the HTML layout has no history left, the page is hidden and false is returned.
        if (!todo) {
            currentPage.onHide();
        }
        return todo;
    }

    public Bitmap captureSnapshot(boolean contains) {
        PageCore pageCore = currentPage;
        // Captures the HTML web view while it is visible, otherwise the page web view.
        return BitmapDecoder.fromView(pageCore != null && pageCore.isHtmlWebLayoutVisibleOrNull()
                ? currentPage.getHtmlWebLayout().getWebView()
                : currentPage.getPageWebView(), contains);
    }

    public boolean isPageBackEnabled() {
        return currentPage.closeOpenedPageContainer();
    }

    public void invokeCallback(String action, ICallback callback) {
        if (currentPage == null) {
            return;
        }
        currentPage.invokeNativeView(action, callback);
    }

    public void dispatchWebSubscribe(String event, String params, int[] viewIds) {
        FinAppTrace.d("Page", String.format("webSubscribeHandler('%s',%s)", event, params));
        if (viewIds == null || viewIds.length == 0) {
            return;
        }
        final int count = pageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            PageCore pageCore = (PageCore) pageContainer.getChildAt(i);
            FinWebView pageWebView = pageCore.getPageWebView();
            for (int webViewId : viewIds) {
                if (webViewId == pageWebView.getViewId()) {
                    notifyWebSubscribe(pageCore, event, params);
                    // break here, we do not want to dispatch multiple times on one pw
                    break;
                }
            }
        }
    }

    public void evaluateSubscribeCallback(String event, String params, int sourceViewId, ValueCallback<String> callback) {
        if (currentPage != null) {
            FinAppTrace.d("Page", String.format("page webSubscribeCallBackHandler('%s',%s,%s)", event, params, sourceViewId));
            // event is quoted, but params and sourceViewId are inserted as bare JavaScript, so
            // params must already be a valid JS expression such as JSON.
            String jsCode = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s,%s)", event, params, sourceViewId);
            currentPage.getHtmlWebLayout().evaluateJavascript(jsCode, callback);
        }
    }

    public void addPageListener(PageListener listener) {
        // Listeners are kept only on tab pages, since only switchToPage notifies them. Adding the
        // same listener twice has no effect.
        if (!isCurrentTabPage()) {
            return;
        }
        if (pageListeners.contains(listener)) {
            return;
        }
        this.pageListeners.add(listener);
    }

    public void removePageListener(PageListener listener) {
        this.pageListeners.remove(listener);
    }

    public boolean isCurrentTabPage() {
        return isTabPage(pagePath);
    }

    public boolean isTopTabBarActive() {
        return appConfig.isTopTabBar() && isCurrentTabPage();
    }

    public void switchToTab(final String tabPagePath) {
        showTabPage(tabPagePath, "switchTab");
    }

    public void resetNavigationBar() {
        navBar.setHomeButton(false, null, null);
    }

    public void resetNavigationBarState() {
        navBar.resetState();
    }

    public String getHtmlWebViewUrl() {
        return currentPage == null ? null : currentPage.getHtmlWebViewUrl();

    }

    public String getHtmlWebViewUserAgent() {
        return currentPage == null ? null : currentPage.getHtmlWebViewUserAgent();
    }

    public kotlin.Pair<Integer, Integer> getSelectedTextRange() {
        return currentPage == null ? null : currentPage.getSelectedTextRange();
    }

    @Override
    public boolean canSwipeBack() {
        // Swipe-back is blocked while the embedded HTML page has history to go back through.
        return super.canSwipeBack() && !hasHtmlOverlay();
    }

    @Override
    public boolean isRootPage() {
        return pageChecker.isRootPage(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FinAppTrace.d("Page", String.format("view@%s onAttachedToWindow()", getWebViewId()));
        if (pageChecker.isRootPage(this)) {
            navBar.hideBackButton(false);
            final FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
            // A missing UI config leaves the gesture enabled.
            setEnableGesture(uiConfig == null || !uiConfig.isDisableSlideCloseAppletGesture());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FinAppTrace.d("Page", String.format("view@%s onDetachedFromWindow()", getWebViewId()));
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Detaching hides the keyboard and drops the lifecycle helper and all page listeners.
        removeListener(lifecycleHelper);
        pageListeners.clear();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Regaining focus re-applies the status bar style, but only for the activity's current
        // page.
        if (hasWindowFocus && activity.finAppletContainer.getCurrentPage() == this) {
            updateWindowStyleForPage();
        }
    }

    @Override
    public void setEnableGesture(boolean enableGesture) {
        if (enableGesture) {
            // On the root page, swiping to close follows the UI config switch. Other pages always
            // allow swiping when enabled.
            if (pageChecker.isRootPage(this)) {
                final FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
                boolean disableSlide =
                        uiConfig != null && uiConfig.isDisableSlideCloseAppletGesture();
                super.setEnableGesture(!disableSlide);
            } else {
                super.setEnableGesture(true);
            }
        } else {
            super.setEnableGesture(false);
        }
    }

    public void setTabBarVisible(boolean visible, boolean animation) {
        if (tabBar == null) {
            return;
        }
        if (animation) {
            if (isTopTabBarActive()) {
                animateTopTabBar(visible);
            } else {
                animateTabBar(visible);
            }
        } else {
            tabBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void animateNavigationBar(final String colorHex,
                                     final String colorHex2,
                                     final int duration,
                                     String timingFunction) {

        // A new call cancels any colour animation still running, so two animations never drive the
        // nav bar at once.
        if (titleAnimator != null) {
            titleAnimator.cancel();
        }
        final int toTitleTextColor = ColorUtil.parseColor(colorHex);
        final boolean isLight = ColorUtil.isLightColor(toTitleTextColor);
        final int toBackButtonTextColor = getNavBarTitleColor(isLight);
        final int toBackButtonColor = getNavBarBackButtonColor(isLight);
        int fromTextColor = Color.WHITE;
        final int toBackButtonBackgroundColor = ColorUtil.composeColor(ColorUtil.parseRGBA(colorHex2), Color.WHITE);

        boolean defaultStyle = isDefaultNavigationStyle(pagePath);
        // 设置 Default 类型导航栏背景色动画
        if (defaultStyle && duration > 0) {
            NavigationBarColors oldColors = navBarStyleCache.get(pagePath);
            NavigationBarColors fontColorStyle = new NavigationBarColors(toTitleTextColor, toBackButtonBackgroundColor);
            // The target colours are cached before the animation starts. getNavBarTextColor and
            // getNavBarBackgroundColor therefore already report the end state while the animation
            // is running.
            navBarStyleCache.put(pagePath, fontColorStyle);

            // The start text colour comes from the previous animation's cache. Without a cache it
            // is white when the config text style is "white", and black otherwise.
            if (oldColors != null) {
                fromTextColor = oldColors.getTextColor();
            } else if (!"white".equals(appConfig.getNavigationBarTextStyle(getContext(), pagePath))) {
                fromTextColor = Color.BLACK;
            }
            boolean isLightKey = ColorUtil.isLightColor(fromTextColor);

            PropertyValuesHolder titleTextColorHolder = PropertyValuesHolder.ofInt(
                    "titleTextColor",
                    getNavBarTitleColor(isLightKey),
                    toBackButtonTextColor
            );
            titleTextColorHolder.setEvaluator(new ArgbEvaluator());

            PropertyValuesHolder backButtonTextColorHolder = PropertyValuesHolder.ofInt(
                    "leftBtnColor",
                    getNavBarBackButtonColor(isLightKey),
                    toBackButtonColor
            );
            backButtonTextColorHolder.setEvaluator(new ArgbEvaluator());

            PropertyValuesHolder backgroundColorHolder = PropertyValuesHolder.ofInt(
                    "backgroundColor",
                    oldColors != null ? oldColors.getBackgroundColor() : ColorUtil.parseRGBA(appConfig.getNavigationBarBackgroundColor(getContext(), pagePath)),
                    toBackButtonBackgroundColor
            );
            backgroundColorHolder.setEvaluator(new ArgbEvaluator());
            titleAnimator = ObjectAnimator.ofPropertyValuesHolder(navBar, titleTextColorHolder, backButtonTextColorHolder, backgroundColorHolder);
            titleAnimator.setDuration(duration);
            titleAnimator.setInterpolator(createInterpolator(timingFunction));
            titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (animation == null) {
                        return;
                    }
                    int title = (int) animation.getAnimatedValue("titleTextColor");
                    int bg = (int) animation.getAnimatedValue("backgroundColor");
                    // The status bar follows the animated title colour on every frame, but only
                    // while the page is shown and in portrait. Landscape is handled once, by
                    // updateWindowStyleForPage in the end listener.
                    if (!pageHidden && ContextUtilsKt.screenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                        ActivityWindowUtils.setStatusBarStyle(activity, title, null);
                    }
                }
            });
            titleAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A page hidden during the animation skips the final capsule and window
                    // updates. resumePage re-applies the capsule state.
                    if (pageHidden) {
                        return;
                    }
                    // Light capsule buttons go with a light title colour, as the title's own.
                    if (isLight) {
                        capsuleView.setButtonStyle("light");
                    } else {
                        capsuleView.setButtonStyle("dark");
                    }
                    updateWindowStyleForPage();
                    updateMoreMenu(pagePath);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            titleAnimator.start();
        } else {
            navBar.setTitleTextColor(toBackButtonTextColor);
            navBar.setLeftBtnColor(toBackButtonColor);
            navBar.setBackgroundColor(toBackButtonBackgroundColor);
            if (isLight) {
                capsuleView.setButtonStyle("light");
            } else {
                capsuleView.setButtonStyle("dark");
            }
            // 缓存页面导航栏样式
            NavigationBarColors fontColorStyle = new NavigationBarColors(toTitleTextColor, toBackButtonBackgroundColor);
            navBarStyleCache.put(pagePath, fontColorStyle);

            updateWindowStyleForPage();
        }
    }

    public void setReloadFlags(final boolean fullScreenFlag, final boolean statusBarFlag) {
        this.fullScreenFlag = fullScreenFlag;
        this.statusBarFlag = statusBarFlag;
        updateWindowStyleForPage();
    }

    public void setNavigationBarTitle(String title) {
        FinAppTrace.d("Page", String.format("setNavigationBarTitle view@%s", getWebViewId()));
        navTitleCache.put(pagePath, title);
        navBar.setTitle(title);
    }

    public boolean sendEventToCurrentPage(String event, String params) {
        if (currentPage == null) {
            return false;
        }
        currentPage.showToastEvent(event, params);
        return true;
    }

    public boolean updateCurrentPageState(boolean visible, String content) {
        if (currentPage == null) {
            return false;
        }
        currentPage.showToast(visible, content);
        return true;
    }

    public void setBackgroundColor(String backgroundColor) {
        if (currentPage == null) {
            return;
        }
        int colorInt = ColorUtil.parseRGB(backgroundColor);
        currentPage.setBackgroundColor(colorInt);

        //设置下拉刷新头部的背景
        RefreshHeader headerView = currentPage.finRefreshLayout.getHeader();
        if (headerView instanceof View) {
            View header = (View) headerView;
            header.setBackgroundColor(colorInt);
        }
    }

    public void setCoverVisibility(boolean visible) {
        if (coverView == null) {
            return;
        }
        if (visible) {
            coverView.setVisibility(View.VISIBLE);
        } else {
            coverView.setVisibility(View.GONE);
        }
    }

    public void setBackgroundTextStyle(final String backgroundTextStyle) {
        if (currentPage == null) {
            return;
        }
        //设置下拉刷新的字体颜色
        RefreshHeader headerView = currentPage.finRefreshLayout.getHeader();
        if (headerView instanceof ClassicRefreshHeader) {
            ClassicRefreshHeader classicHeader = (ClassicRefreshHeader) headerView;
            classicHeader.getTextView().setTextColor(ColorUtil.parseColor(backgroundTextStyle));
            //设置下拉Loading菊花效果的颜色
            ChrysanthemumView mChrysanthemumView = classicHeader.getChrysanthemumView();
            // Only the exact value "#99ffffff" selects the white spinner. Any other style gets the
            // grey one.
            if (TextUtils.equals(backgroundTextStyle, "#99ffffff")) {
                //下拉刷新白色
                mChrysanthemumView.setColors(Color.parseColor("#1affffff"), Color.parseColor("#99ffffff"));
            } else {
                //下拉刷新黑色
                mChrysanthemumView.setColors(Color.parseColor("#1a888888"), Color.parseColor("#cc888888"));
            }
        }
    }

    public boolean hasWebViewId(int viewId) {
        return findPageById(viewId) != null;
    }

    public PageCore findPageById(int viewId) {
        int count = pageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            PageCore pageCore = (PageCore) pageContainer.getChildAt(i);
            if (pageCore.getPageWebView().getViewId() == viewId) {
                return pageCore;
            }
        }
        return null;
    }

    public boolean updatePageState(int webViewId, boolean visible, String content) {
        PageCore pageCore = findPageById(webViewId);
        if (pageCore == null) {
            return false;
        }
        pageCore.showToast(visible, content);
        return true;
    }

    public boolean sendEventToWebView(String event, int webViewId, String params) {
        PageCore pageCore = findPageById(webViewId);
        if (pageCore == null) {
            return false;
        }
        pageCore.showToastEvent(event, params);
        return true;
    }

    public Boolean isCurrentDefaultNavigation() {
        return isDefaultNavigationStyle(pagePath);
    }

    public Boolean getForwardMenuState() {
        if (moreMenu != null) {
            return moreMenu.getShowForwardMenuByAppletApi();
        }
        return null;
    }

    public boolean startPullRefreshById(int webViewId) {
        PageCore pageCore = findPageById(webViewId);
        if (pageCore == null) {
            return false;
        }

        if (pageCore.isEnabled() && !pageCore.finRefreshLayout.isRefreshing()) {
            pageCore.finRefreshLayout.autoRefresh(true);
        }
        return true;
    }

    public boolean startPullRefresh() {
        PageCore pageCore = currentPage;
        if (pageCore == null) {
            return false;
        }

        if (pageCore.isEnabled() && !pageCore.finRefreshLayout.isRefreshing()) {
            pageCore.finRefreshLayout.autoRefresh(true);
        }
        return true;
    }

    public boolean hasTabPageForPath(String path) {
        // Checks that this view shows a tab page, then whether one of its tabs matches path after
        // normalisation.
        boolean isTabPage = appConfig.isTabPage(this.pagePath);
        if (isTabPage) {
            PageCore pageCore = findPageCoreByPath(path);
            return pageCore != null;
        }
        return false;
    }

    public void hideNavBarPopup() {
        navBar.hidePopup();
    }

    public interface PageListener {
        void onPageSwitched(final AppletPageView page, final String pagePath, final String oldPagePath);
    }

    public interface PageChecker {
        boolean isRootPage(AppletPageView pageView);

        boolean isTopPage(AppletPageView pageView);

    }

}
