package com.syvonix.lib.applet.page.view.webview

import android.view.MotionEvent

/** Touch hooks for native views drawn in a page web view's layer. */
object NativeViewTouch {
    /** [isTouchInside]: whether a touch (screen coordinates) falls on the view; [onTouch]: handles it, true if consumed. */
    interface Handler {
        fun onTouch(event: MotionEvent): Boolean

        fun isTouchInside(event: MotionEvent): Boolean
    }
}
