/*
 * Reposts each onPrepared callback to the main handler, so subclasses handle preparation in
 * runOnMainThread.
 */
package com.syvonix.lib.applet.media.video.server

import app.pip.PrepareListener
import app.util.MainThread

abstract class MainThreadListener : PrepareListener.Stub() {

    override fun onPrepared() {
        MainThread.getMainHandler2().post(object : Runnable {
            override fun run() {
                runOnMainThread()
            }
        })
    }

    abstract fun runOnMainThread()

}
