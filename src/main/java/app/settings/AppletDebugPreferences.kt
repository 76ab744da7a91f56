package app.settings

import android.content.Context
import app.util.PreferenceDelegate

/**
 * Whether debugging is turned on for the applet appId, kept in this app's preferences.
 */
class AppletDebugPreferences(context: Context, appId: String) {

    private val debugEnabled: Boolean by PreferenceDelegate(context, appId, false, "fin_applet_debug")

    fun isDebugEnabled(): Boolean = debugEnabled
}
