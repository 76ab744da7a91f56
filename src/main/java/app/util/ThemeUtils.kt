/*
 * Tracks light and dark mode for the app. getThemeMode reads the system night flag, and
 * getAdaptConfig picks the matching block of a JSON config. updateTheme compares the current mode
 * with the one stored in SharedPreferences and notifies the app service when it changes.
 * applyNightMode sets an AppCompat delegate's night mode from the UI config.
 */
package app.util

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import app.jsengine.AppService
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.AppContextHolder
import org.json.JSONObject

object ThemeUtils {

    private const val KEY_THEME_MODE: String = "theme_mode"

    fun getAdaptConfig(context: Context, config: JSONObject): JSONObject? {
        val uiConfig = AppContextHolder.getAppConfig().uiConfig
        if (uiConfig == null) {
            return null
        }

        if (!uiConfig.isAutoAdaptDarkMode) {
            return null
        }

        // Expects config shaped like {"__theme__": {"dark": {...}, "light": {...}}}, and a missing
        // key at either level yields null.
        val adaptConfig = config.optJSONObject("__theme__")
        return if (adaptConfig != null) {
            when (getThemeMode(context)) {
                "dark" -> adaptConfig.optJSONObject("dark")
                "light" -> adaptConfig.optJSONObject("light")
                else -> null
            }
        } else {
            null
        }
    }

    fun getThemeMode(context: Context): String {
        // Only the UI_MODE_NIGHT_YES bit is tested, so both night-no and undefined read as light.
        val nightModeFlags = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_YES
        return if (nightModeFlags != 0) {
            "dark"
        } else {
            "light"
        }
    }

    fun getSavedThemeMode(context: Context): String {
        // Stored in a preferences file named after the package, and an empty string is returned
        // when nothing has been saved yet.
        return context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                .getString(KEY_THEME_MODE, null) ?: ""
    }

    fun saveThemeMode(context: Context, themeMode: String) {
        val edit = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit()
        edit.putString(KEY_THEME_MODE, themeMode)
        edit.apply()
    }

    fun updateTheme(context: Context, appService: AppService, appConfig: AppConfig) {
        if (!appConfig.darkMode) {
            return
        }
        val currentTheme = getThemeMode(context);
        val oldTheme = getSavedThemeMode(context);

        // The first call only records the mode. With "light" saved and the system now dark, it
        // sends onThemeUpdate with {"theme":"dark"} and then stores "dark".
        if (oldTheme.isNotEmpty() && oldTheme != currentTheme) {
            val extra = JSONObject()
            extra.put("theme", currentTheme)
            appService.subscribeHandler2("onThemeUpdate", extra.toString())
        }
        saveThemeMode(context, currentTheme)
    }

    fun applyNightMode(delegate: AppCompatDelegate, finAppUIConfig: FinAppConfig.UIConfig?) {
        if (shouldAdaptDarkMode(finAppUIConfig)) {
            // Follows the system when auto adaptation is on, and otherwise, including when the
            // config is null, forces light.
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        } else {
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        }
    }

    fun shouldAdaptDarkMode(finAppUIConfig: FinAppConfig.UIConfig?): Boolean {
        return finAppUIConfig?.isAutoAdaptDarkMode ?: false
    }
}
