package com.syvonix.lib.applet.main

import android.app.Activity
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds, per process, the applet activities by appId (registered when an applet starts, see
 * AppletColdStartState), so that SDK calls made with an appId can reach the applet's activity.
 */
class AppContextHolder {

    /**
     * The registered activities. They are held weakly, so a destroyed activity does not stay in
     * memory because of this registry.
     */
    class Activities {

        private val activities = ConcurrentHashMap<String, WeakReference<Activity>>()

        fun register(appId: String, activity: Activity) {
            activities[appId] = WeakReference(activity)
        }

        fun findActivity(appId: String): Activity? {
            return activities[appId]?.get()
        }
    }

    companion object {

        val activities = Activities()

        fun register(appId: String, activity: Activity) {
            activities.register(appId, activity)
        }

        fun getActivity(appId: String): Activity? {
            return activities.findActivity(appId)
        }
    }
}
