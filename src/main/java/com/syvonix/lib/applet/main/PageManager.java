package com.syvonix.lib.applet.main;

import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import api.htmlparams.NonBusinessDomainApi;
import api.htmlparams.WebModuleApi;
import app.jsengine.AppService;
import app.launch.AppletController;
import app.page.AppletPageView;
import app.page.PageCore;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.WebApisManager;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.interfaces.IApi;

/**
 * The running applet's pages and how it was started: a warm start (the activity was kept) and
 * whether its first page is still to be launched. Java, for the getter-form callers.
 * <p>
 * The pages stand as a stack of AppletPageViews in the activity's main container, the last one
 * shown; the routes (appLaunch, navigateTo …) push, pop and replace them.
 */
public class PageManager implements AppletPageView.PageChecker {

    private final FinAppHomeActivity activity;

    private final List<AppletPageView> pages = new ArrayList<>();

    private WebApisManager webApisManager;

    public PageManager(FinAppHomeActivity activity) {
        this.activity = activity;
    }

    private boolean hotStart;

    private boolean firstLaunch = true;

    public boolean isHotStart() {
        return hotStart;
    }

    public void setHotStart(boolean hotStart) {
        this.hotStart = hotStart;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    public AppletPageView getCurrentPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public PageCore getCurrentPageCore() {
        AppletPageView page = getCurrentPage();
        return page == null ? null : page.getCurrentPageCore();
    }

    /**
     * The page that holds the page web view viewId.
     */
    public AppletPageView findPageById(int viewId) {
        for (AppletPageView page : pages) {
            if (page.hasWebViewId(viewId)) {
                return page;
            }
        }
        return null;
    }

    @Override
    public boolean isRootPage(AppletPageView pageView) {
        return !pages.isEmpty() && pages.get(0) == pageView;
    }

    @Override
    public boolean isTopPage(AppletPageView pageView) {
        return getCurrentPage() == pageView;
    }

    /**
     * Null viewIds mean the current page.
     */
    private int[] orCurrent(int[] viewIds) {
        PageCore pageCore = getCurrentPageCore();
        if (viewIds == null && pageCore != null) {
            return new int[]{pageCore.getPageCoreId()};
        }
        return viewIds;
    }

    public void notifyPageSubscribeHandler(String event, String params, int[] viewIds) {
        int[] ids = orCurrent(viewIds);
        for (AppletPageView page : pages) {
            page.dispatchSubscribe(event, params, ids);
        }
    }

    public void notifyWebSubscribeHandler(String event, String params, int[] viewIds) {
        int[] ids = orCurrent(viewIds);
        for (AppletPageView page : pages) {
            page.dispatchWebSubscribe(event, params, ids);
        }
    }

    private WebApisManager getWebApisManager(AppService appService) {
        if (webApisManager == null) {
            List<IApi> plugins = new ArrayList<>(
                    FinAppClient.INSTANCE.getExtensionWebApiManager().getRegisteredApis().values());
            List<IApi> modules = Arrays.asList(new NonBusinessDomainApi(activity),
                    new WebModuleApi(activity, plugins, appService.getMApisManager().getApiListener()));
            webApisManager = new WebApisManager(activity, appService.getMApisManager(), modules);
        }
        return webApisManager;
    }

    private ViewGroup getPageContainer() {
        return activity.findViewById(R.id.fin_applet_main_container);
    }

    /**
     * The new page covers the current one, which is told it is hidden.
     */
    private AppletPageView push(String url, String openType) {
        AppletPageView covered = getCurrentPage();
        if (covered != null) {
            covered.stopAllPages();
        }
        FinAppletContainer container = activity.finAppletContainer;
        AppletController controller = container.getAppletController();
        AppService appService = controller.getNavigator();
        AppletPageView page = new AppletPageView(activity, url, container.getFinAppConfig(),
                container.getAppConfig(), getWebApisManager(appService), appService, controller, this,
                openType);
        pages.add(page);
        getPageContainer().addView(page, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    /**
     * The pages closed are hidden and destroyed (their page cores go with their web views and
     * video players).
     */
    private void pop(int count) {
        for (int i = 0; i < count && !pages.isEmpty(); i++) {
            AppletPageView page = pages.remove(pages.size() - 1);
            page.stopAllPages();
            getPageContainer().removeView(page);
        }
    }

    /**
     * Goes back count pages; the page uncovered is told it is shown again.
     */
    private void back(int count) {
        pop(count);
        AppletPageView top = getCurrentPage();
        if (count > 0 && top != null) {
            top.resumePage();
        }
    }

    /**
     * The activity's pause and resume reach the page shown, its destroy every page.
     */
    public void onPause() {
        AppletPageView page = getCurrentPage();
        if (page != null) {
            page.stopAllPages();
        }
    }

    public void onResume() {
        AppletPageView page = getCurrentPage();
        if (page != null) {
            page.resumePage();
        }
    }

    public void onDestroy() {
        pop(pages.size());
    }

    /**
     * The back key, the navigation bar's back button and a swipe back: the current page first
     * closes its more menu or page container, then goes back in its HTML overlay's history, then
     * shows its alert before unload if it asked for one, and goes back one page. False on the
     * first page, where back closes the applet.
     */
    public boolean onBackPressed() {
        AppletPageView page = getCurrentPage();
        if (page == null) {
            return false;
        }
        if (page.handleBackPress() || page.hasHtmlOverlay() && page.tryGoBackHtml()) {
            return true;
        }
        if (isRootPage(page)) {
            return false;
        }
        if (page.hasDialogMessage()) {
            page.showDialog((dialog, which) -> navigateBack());
        } else {
            navigateBack();
        }
        return true;
    }

    private void navigateBack() {
        activity.finAppletContainer.dispatchEvent("navigateBack", "{\"delta\":1}", true, null);
    }

    /**
     * Runs a route: params carry the page's "url" (path and query), or for navigateBack the
     * "delta" of pages to go back.
     */
    public void route(String event, String params) {
        JSONObject json;
        try {
            json = new JSONObject(params == null ? "{}" : params);
        } catch (Exception e) {
            json = new JSONObject();
        }
        String url = json.optString("url");
        switch (event) {
            case "appLaunch":
                push(url, event).onAppLaunch(url);
                break;
            case "reLaunch":
                pop(pages.size());
                push(url, event).relaunchPage(url);
                getCurrentPage().resumePage();
                break;
            case "navigateTo":
                push(url, event).navigateTo(url);
                getCurrentPage().resumePage();
                break;
            case "redirectTo":
                pop(1);
                push(url, event).redirectPage(url);
                getCurrentPage().resumePage();
                break;
            case "navigateBack":
                back(Math.min(json.optInt("delta", 1), pages.size() - 1));
                AppletPageView top = getCurrentPage();
                if (top != null) {
                    top.navigateBack();
                }
                break;
            case "switchTab":
                int index = pages.size() - 1;
                while (index >= 0 && !pages.get(index).hasTabPageForPath(url)) {
                    index--;
                }
                if (index < 0) {
                    pop(pages.size());
                    push(url, event).switchToTab(url);
                } else {
                    back(pages.size() - 1 - index);
                    pages.get(index).switchToTab(url);
                }
                break;
            default:
                break;
        }
    }
}
