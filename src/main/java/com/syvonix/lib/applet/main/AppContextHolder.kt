package com.syvonix.lib.applet.main

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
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

        /**
         * The config of the applet running in this process, set when its container reads it.
         */
        @Volatile
        private var appConfig: FinAppConfig? = null

        fun setAppConfig(config: FinAppConfig) {
            appConfig = config
        }

        fun hasAppConfig(): Boolean = appConfig != null

        /**
         * Throws when no applet config is set; check hasAppConfig first.
         */
        fun getAppConfig(): FinAppConfig = appConfig!!

        /**
         * The application context reached through the applet's registered activity. Throws when
         * no activity is registered for appId.
         */
        fun getAppContext(appId: String): Context = getActivity(appId)!!.applicationContext

        fun register(appId: String, activity: Activity) {
            activities.register(appId, activity)
            lastAppId = appId
        }

        @Volatile
        private var lastAppId: String? = null

        /** The context of the applet registered last in this process, while its activity lives. */
        val appContext: FinAppContext?
            get() = lastAppId?.let { (getActivity(it) as? FinAppContextProvider)?.appContext }

        fun getActivity(appId: String): Activity? {
            return activities.findActivity(appId)
        }
    }
}
