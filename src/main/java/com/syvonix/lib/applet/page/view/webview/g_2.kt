package com.syvonix.lib.applet.page.view.webview

import android.view.MotionEvent

/** Touch hooks for native views drawn in a page web view's layer. */
object g_2 {
    /** [b]: whether a touch (screen coordinates) falls on the view; [a]: handles it, true if consumed. */
    interface a_2 {
        fun a(event: MotionEvent): Boolean

        fun b(event: MotionEvent): Boolean
    }
}
