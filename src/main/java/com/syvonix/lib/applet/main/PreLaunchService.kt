package com.syvonix.lib.applet.main

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Started by FinAppProcessPool (when FinAppConfig.isEnablePreNewProcess) to bring up the applet
 * process of the next slot before an applet is launched there. Each subclass is declared in the
 * manifest in the process of the applet activity with the same number (":FinApp0" … ":FinApp4").
 * Starting it is enough: the process stays alive after the service stops.
 */
open class PreLaunchService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {

        /**
         * Indexed by slot number.
         */
        val serviceClasses: Array<Class<out PreLaunchService>> = arrayOf(
            PreLaunchService0::class.java,
            PreLaunchService1::class.java,
            PreLaunchService2::class.java,
            PreLaunchService3::class.java,
            PreLaunchService4::class.java
        )
    }
}

class PreLaunchService0 : PreLaunchService()

class PreLaunchService1 : PreLaunchService()

class PreLaunchService2 : PreLaunchService()

class PreLaunchService3 : PreLaunchService()

class PreLaunchService4 : PreLaunchService()
