package com.syvonix.lib.applet.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import app.apievent.EventQueueManager;
import app.apievent.FinAppletApiEvent;
import app.bridge.AidlServiceSession;
import app.bridge.FinAppProcess;
import app.bridge.FinAppProcessPool;
import app.bridge.PerformanceCallback;
import app.domain.DomainCrtStore;
import app.ids.ViewIds;
import app.launch.AppletController;
import app.launch.AppletEngine;
import app.page.AppletPageView;
import app.page.KeyboardHeightProvider;
import app.page.PageChangeListener;
import app.page.PageCore;
import app.util.ResultCallback;
import applet.state.StateManager;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.INativeView;
import com.syvonix.lib.applet.sdk.api.INativeViewManager;
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.common.NetworkUtils;
import com.syvonix.lib.applet.modules.webview.WebViewCookieManager;
import com.syvonix.lib.applet.page.view.CapsuleView;
import com.syvonix.lib.applet.page.view.NavigationBar;

import com.syvonix.lib.applet.db.entity.DomainCrt;

import debug.console.BranoRia;
import debug.console.FloatingView;

/**
 * Holds the state of the applet that a FinAppHomeActivity runs. The cold start hands it the
 * applet's info and config parsed from the launch intent; read before that, both are parsed from
 * the intent's "finAppInfo" and "finAppConfig" extras on first use. Java, because Kotlin callers
 * use both the property and the getter form of its members.
 */
public class FinAppletContainer {

    private final FinAppHomeActivity activity;

    private FinAppInfo finAppInfo;

    private FinAppConfig finAppConfig;

    private final FinAppContextImpl appContext = new FinAppContextImpl(this);

    private AppletController appletController;

    private AppConfig appConfig;

    private PageManager pageManager;

    private AppDataSource appDataSource;

    private KeyboardHeightProvider keyboardHeightProvider;

    private final EventQueueManager eventQueue = new EventQueueManager();

    private CapsuleView capsuleView;

    private FloatingView floatingView;

    private BranoRia branoRia;

    private final DomainCrtStore domainCrtStore = new DomainCrtStore();

    private IFinAppletLoadingPage loadingPage;

    private View watermarkView;

    private boolean singleTask;

    private boolean singleProcess;

    private String sessionId;

    private boolean sessionInvalid;

    private int uiMode;

    private final NetworkReceiver networkReceiver = new NetworkReceiver();

    private final SubscribeReceiver subscribeReceiver = new SubscribeReceiver();

    private final LifecycleDispatcher lifecycleDispatcher = new LifecycleDispatcher();

    private FinAppProcess finAppProcess;

    public FinAppletContainer(FinAppHomeActivity activity) {
        this.activity = activity;
        pageManager = new PageManager(activity);
    }

    public FinAppHomeActivity getActivity() {
        return activity;
    }

    /**
     * Reading it before the activity has a launch intent carrying the extra throws.
     */
    public FinAppInfo getFinAppInfo() {
        if (finAppInfo == null) {
            finAppInfo = readExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO, FinAppInfo.class);
        }
        return finAppInfo;
    }

    /**
     * Once set it is also the process's config in AppContextHolder, which the SDK's texts and
     * screens consult.
     */
    public FinAppConfig getFinAppConfig() {
        if (finAppConfig == null) {
            initFinAppConfig(readExtra(FinAppBaseActivity.EXTRA_FIN_APP_CONFIG, FinAppConfig.class));
        }
        return finAppConfig;
    }

    public void initFinAppConfig(FinAppConfig config) {
        finAppConfig = config;
        AppContextHolder.Companion.setAppConfig(config);
    }

    /**
     * Takes the applet's info and registers, in this process, the extension APIs the host allows
     * it. The last flag is not read here.
     */
    public void initFinAppInfo(FinAppInfo info, List<String> extensionApiWhiteList, boolean update) {
        updateAppInfo(info);
        FinAppClient.INSTANCE.getExtensionApiManager()
                .setLocalAppletApiWhiteList(info.getAppId(), extensionApiWhiteList);
    }

    /**
     * The applet's config is read anew for the new info.
     */
    public void updateAppInfo(FinAppInfo info) {
        finAppInfo = info;
        appConfig = null;
    }

    /**
     * On a warm start, takes the applet's info (with its start params) from the new launch
     * intent; its config and pages stay.
     */
    public void restoreFinAppInfo() {
        finAppInfo = readExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO, FinAppInfo.class);
    }

    private <T> T readExtra(String name, Class<T> type) {
        T value = CommonKt.getGSon().fromJson(activity.getIntent().getStringExtra(name), type);
        if (value == null) {
            throw new IllegalStateException("The launch intent has no " + name);
        }
        return value;
    }

    public FinAppContextImpl getAppContext() {
        return appContext;
    }

    public FinStoreConfig getFinStoreConfig() {
        return getFinAppInfo().getFinStoreConfig();
    }

    public String getStoreName() {
        return getFinStoreConfig().getStoreName();
    }

    public AppletController getAppletController() {
        if (appletController == null) {
            appletController = new AppletEngine(activity);
        }
        return appletController;
    }

    public StateManager getLoader() {
        return getAppletController().getLoader();
    }

    public AppConfig getAppConfig() {
        if (appConfig == null) {
            String userId = getFinAppConfig().getUserId();
            appConfig = new AppConfig(getFinAppInfo(), userId == null ? "" : userId);
        }
        return appConfig;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public AppDataSource getAppDataSource() {
        if (appDataSource == null) {
            appDataSource = new AppDataSource(activity);
        }
        return appDataSource;
    }

    public AppletPageView getCurrentPage() {
        return pageManager.getCurrentPage();
    }

    /**
     * The page core the user sees.
     */
    public PageCore getForegroundPage() {
        return pageManager.getCurrentPageCore();
    }

    /**
     * Runs block on the page that holds the page web view viewId, if there is one.
     */
    public void runOnPage(int viewId, Function1<AppletPageView, Unit> block) {
        AppletPageView page = pageManager.findPageById(viewId);
        if (page != null) {
            block.invoke(page);
        }
    }

    /**
     * The current page's navigation bar.
     */
    public NavigationBar getNavigationBar() {
        AppletPageView page = getCurrentPage();
        return page == null ? null : (NavigationBar) page.findViewById(ViewIds.navigationBar);
    }

    /**
     * Whether the current page is not the first one, so a navigateBack has somewhere to go.
     */
    public boolean canNavigateBack() {
        AppletPageView page = getCurrentPage();
        return page != null && !page.isRootPage();
    }

    /**
     * Sets the badge of the current page's tab index; a null text removes it.
     */
    public void setTabBarBadgeText(int index, String text) {
        AppletPageView page = getCurrentPage();
        if (page != null) {
            page.setTabBarBadge(index, text);
        }
    }

    /**
     * The native view types this applet can show, with their class names: the SDK's own ones
     * (camera, live player and pusher) and those the host registered.
     */
    public Map<String, String> getNativeViewClassNames() {
        INativeViewManager manager = FinAppClient.INSTANCE.getNativeViewManager();
        Map<String, String> names = new HashMap<>(manager.getInnerRegisterViews());
        for (Map.Entry<String, Class<? extends INativeView>> entry : manager.getRegisterViews().entrySet()) {
            names.put(entry.getKey(), entry.getValue().getName());
        }
        return names;
    }

    public View getWatermarkView() {
        return watermarkView;
    }

    public void setWatermarkView(View watermarkView) {
        this.watermarkView = watermarkView;
    }

    /**
     * The "more" button's handler: the current page, none while the applet loads.
     */
    public AppletPageView getMenuController() {
        return pageManager.getCurrentPage();
    }

    /**
     * Watches the soft keyboard's height over the activity's window, from when it is first asked.
     */
    public KeyboardHeightProvider getKeyboardHeightProvider() {
        if (keyboardHeightProvider == null) {
            final KeyboardHeightProvider provider = new KeyboardHeightProvider(activity);
            activity.getWindow().getDecorView().post(provider::show);
            keyboardHeightProvider = provider;
        }
        return keyboardHeightProvider;
    }

    /**
     * The first page of a cold start has launched: the launch has succeeded.
     */
    public void onPageLaunched(String path) {
        if (pageManager.isFirstLaunch()) {
            pageManager.setFirstLaunch(false);
            getLoader().enterRouteState("cold_start", path);
        }
    }

    /**
     * Tells the service the page viewId has a new size (onResize, in dp).
     */
    public void onPageResize(int viewId) {
        PageCore pageCore = pageManager.getCurrentPageCore();
        if (pageCore == null) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        try {
            JSONObject size = new JSONObject()
                    .put("windowWidth", Math.round(pageCore.getWidth() / density))
                    .put("windowHeight", Math.round(pageCore.getHeight() / density));
            JSONObject params = new JSONObject().put("size", size).put("deviceOrientation",
                    getOrientation() == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                            ? "landscape" : "portrait");
            getAppletController().notifyServiceSubscribeHandler("onResize", params.toString(), viewId);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a route (appLaunch, navigateTo …) for the pages; params carry its "url". Routes run
     * one after another; callback, if any, hears when this one has run.
     */
    public void dispatchEvent(final String event, final String params, boolean keyEvent,
                              final ICallback callback) {
        dispatchApiEvent(new FinAppletApiEvent(event, String.valueOf(params), keyEvent, e -> {
            pageManager.route(event, params);
            if (callback != null) {
                callback.onSuccess(null);
            }
            return false;
        }), () -> Unit.INSTANCE);
    }

    /**
     * Puts an event on the route queue; onNotRouted runs at once for an event that is no route.
     * An event its handler takes (true) completes once the handler's work has run.
     */
    public void dispatchApiEvent(FinAppletApiEvent event, Function0<Unit> onNotRouted) {
        eventQueue.postEvent(new FinAppletApiEvent(event.getName(), event.getKey(), event.isKeyEvent(), e -> {
            boolean taken = event.dispatch();
            if (taken) {
                new Handler(Looper.getMainLooper()).post(() -> eventQueue.completeEvent(e.getKey()));
            }
            return taken;
        }), onNotRouted);
    }

    /**
     * A route asked for by a web page (navigateTo …); params carry its "url".
     */
    public void onPageEvent(ICallback callback, String event, String params) {
        dispatchEvent(event, params, false, callback);
    }

    /**
     * A page API asked for by a web page, on the current page; params carry its "arg". Only
     * setNavigationBarTitle (arg.title) is one; other names, or no page, fail.
     */
    public void invokePageApi(String name, String params, boolean keyEvent, ICallback callback) {
        AppletPageView page = pageManager.getCurrentPage();
        if (page == null || !"setNavigationBarTitle".equals(name)) {
            callback.onFail();
            return;
        }
        try {
            JSONObject arg = new JSONObject(params).optJSONObject("arg");
            page.setNavigationBarTitle(arg == null ? "" : arg.optString("title"));
            callback.onSuccess(null);
        } catch (org.json.JSONException e) {
            callback.onFail();
        }
    }

    /**
     * An already loaded tab page shown by a tab switch counts as launched, as a loaded page does.
     */
    public void onTabPageShown(String path) {
        onPageLaunched(path);
    }

    public FloatingView getFloatingView() {
        if (floatingView == null) {
            floatingView = new FloatingView(activity);
        }
        return floatingView;
    }

    public BranoRia getBranoRia() {
        if (branoRia == null) {
            branoRia = new BranoRia(this);
        }
        return branoRia;
    }

    /**
     * The certificates of the applet's organisation, by bare host.
     */
    public DomainCrtStore getDomainCrtStore() {
        return domainCrtStore;
    }

    public void setDomainCrts(String organId, List<DomainCrt> crts) {
        domainCrtStore.setCrtList(crts);
    }

    /**
     * Whether the capsule's more button stays hidden: the app config hides it on the root page.
     */
    public boolean isSettingsHidden() {
        return getAppConfig().isHideNavigationBarMoreButton(getAppConfig().getRootPath());
    }

    public CapsuleView getCapsuleView() {
        if (capsuleView == null) {
            capsuleView = new CapsuleView(activity);
        }
        return capsuleView;
    }

    /**
     * The orientation the applet is shown in (Configuration.ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE), as the activity's current configuration reports it.
     */
    public int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    public void setSingleTask(boolean singleTask) {
        this.singleTask = singleTask;
    }

    public boolean isSingleTask() {
        return singleTask;
    }

    public void setSingleProcess(boolean singleProcess) {
        this.singleProcess = singleProcess;
    }

    public boolean isSingleProcess() {
        return singleProcess;
    }

    /**
     * The launch intent's session id until the main process gives another.
     */
    public String getSessionId() {
        if (sessionId == null) {
            String extra = activity.getIntent().getStringExtra(FinAppBaseActivity.EXTRA_SESSION_ID);
            sessionId = extra == null ? "" : extra;
        }
        return sessionId;
    }

    public void updateSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Set when the main process started a new session; the applet is then killed.
     */
    public void setSessionInvalid(boolean sessionInvalid) {
        this.sessionInvalid = sessionInvalid;
    }

    public boolean isSessionInvalid() {
        return sessionInvalid;
    }

    /**
     * The activity's configuration uiMode (night mode bits), as last reported.
     */
    public void setUiMode(int uiMode) {
        this.uiMode = uiMode;
    }

    public int getUiMode() {
        return uiMode;
    }

    public IFinAppletLoadingPage getLoadingPage() {
        return loadingPage;
    }

    public void setLoadingPage(IFinAppletLoadingPage loadingPage) {
        this.loadingPage = loadingPage;
    }

    /**
     * Shows the loading layout for this applet.
     */
    public void initLoadingPage() {
        loadingPage.update(false, true);
    }

    /**
     * Once the root layout is set up, the capsule is put at its top right, over the loading page,
     * so the applet can be closed while it loads. A page's navigation bar takes it over later.
     * From then on the page container's layouts tell pages they are shown or hidden.
     */
    public void onViewsReady() {
        CapsuleView capsule = getCapsuleView();
        if (capsule.getParent() != null) {
            return;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        ((ViewGroup) activity.findViewById(ViewIds.rootLayout)).addView(capsule, params);
        activity.findViewById(R.id.fin_applet_main_container).addOnLayoutChangeListener(new PageChangeListener(activity));
    }

    /**
     * Starts the applet over: fresh config and pages, and an empty main container.
     */
    public void reset() {
        appConfig = null;
        pageManager = new PageManager(activity);
        ((ViewGroup) activity.findViewById(R.id.fin_applet_main_container)).removeAllViews();
    }

    /**
     * Shows the new applet's info on the loading page, shown or hidden as it was, and the float
     * window.
     */
    public void refreshUi() {
        loadingPage.update(false, loadingPage.getVisibility() == View.VISIBLE);
        refreshFloatWindow();
    }

    public void refreshFloatWindow() {
        activity.configFloatWindow((RelativeLayout) activity.findViewById(ViewIds.rootLayout));
    }

    private interface AidlCall {
        void call(AidlServiceSession session) throws RemoteException;
    }

    private void callAidl(String name, AidlCall call) {
        activity.invokeAidlServerApi(name, session -> {
            try {
                call.call(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    /**
     * Calls the host's handler in the main process (IAppletApiManager.AppletProcessCallHandler).
     */
    public void callMainProcess(String name, String params, PerformanceCallback callback) {
        callAidl("processCall", session -> session.processCall(name, params, callback));
    }

    /**
     * Moves the applet to the background; it keeps running and comes back with a warm start.
     */
    public void closeApplet() {
        activity.moveTaskToBack(true);
    }

    /**
     * Whether the applet's activity is out of sight (stopped, or moved to the back).
     */
    public boolean isHidden() {
        return !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public void finishApplet() {
        activity.finish();
    }

    public LifecycleDispatcher getLifecycleDispatcher() {
        return lifecycleDispatcher;
    }

    /**
     * The process record the cold start reported to the main process (onProcessCreate).
     */
    public void setFinAppProcess(FinAppProcess finAppProcess) {
        this.finAppProcess = finAppProcess;
    }

    /**
     * Tells the main process (and so the host's IAppletLifecycleCallback) when the applet's
     * activity starts, resumes, pauses, stops and is destroyed. On destroy the main process drops
     * the applet's process record; in single-process mode the pool, in this process, also frees
     * the activity's slot.
     */
    public class LifecycleDispatcher implements LifecycleEventObserver {

        public void bind(FinAppHomeActivity activity) {
            activity.getLifecycle().addObserver(this);
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            String appId = getFinAppInfo().getAppId();
            switch (event) {
                case ON_START:
                    callAidl("onAppletStart", session -> session.onAppletStart(appId));
                    break;
                case ON_RESUME:
                    callAidl("onResume", session -> session.onResume(appId));
                    break;
                case ON_PAUSE:
                    callAidl("onAppletPause", session -> session.onAppletPause(appId));
                    break;
                case ON_STOP:
                    callAidl("onAppletStop", session -> session.onAppletStop(appId));
                    break;
                case ON_DESTROY:
                    if (finAppProcess != null) {
                        callAidl("onProcessDestroy", session -> session.onProcessDestroy(finAppProcess));
                    }
                    FinAppProcessPool.INSTANCE.removeMainActivity(appId, activity);
                    break;
                default:
                    break;
            }
        }
    }

    public NetworkReceiver getNetworkReceiver() {
        return networkReceiver;
    }

    public SubscribeReceiver getSubscribeReceiver() {
        return subscribeReceiver;
    }

    /**
     * Tells its callback whether the device is online, and on which network type, at each
     * connectivity change.
     */
    public static class NetworkReceiver extends BroadcastReceiver {

        private ResultCallback callback;

        public void setCallback(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (callback != null) {
                callback.onResult(NetworkUtils.INSTANCE.isNetworkConnected(context),
                        NetworkUtils.INSTANCE.getNetworkType(context));
            }
        }
    }

    /**
     * Hands events sent to the applet ("event", "params") to its service, and sets or removes the
     * cookies the host sends for this applet.
     */
    public class SubscribeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.startsWith(FinAppBaseActivity.ACTION_SERVICE_SUBSCRIBE_COOKIE_SET)) {
                new WebViewCookieManager().setCookie(intent.getStringExtra("url"),
                        intent.getStringExtra("cookie"));
            } else if (action.startsWith(FinAppBaseActivity.ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE)) {
                new WebViewCookieManager().removeCookie(intent.getStringExtra("url"));
            } else {
                getAppletController().notifyServiceSubscribeHandler(intent.getStringExtra("event"),
                        intent.getStringExtra("params"), 0);
            }
        }
    }
}
