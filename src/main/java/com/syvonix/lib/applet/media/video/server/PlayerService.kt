package com.syvonix.lib.applet.media.video.server

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Hosts the video players of all applets in the main process; PlayerServiceManager binds it. */
class PlayerService : Service() {

    private val binder by lazy { PlayerServiceBinder(this) }

    override fun onBind(intent: Intent?): IBinder = binder
}
