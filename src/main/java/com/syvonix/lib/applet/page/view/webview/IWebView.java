package com.syvonix.lib.applet.page.view.webview;

/**
 * A web view of a page, known to the service by its view id.
 */
public interface IWebView {

    int getViewId();

    /**
     * The page holding a web view: the web view turns its swipe-back gesture off while the
     * content can scroll left, so the content gets the horizontal drag.
     */
    interface Listener {
        void setEnableGesture(boolean enableGesture);
    }
}
