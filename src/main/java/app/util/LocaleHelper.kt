/*
 * Picks the app's configured locale and writes a locale into a context's resource configuration.
 */
package app.util

import android.content.Context
import android.os.Build
import android.os.LocaleList
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.AppContextHolder
import java.util.Locale

object LocaleHelper {

    fun getAppLocale(): Locale {
        val acm = AppContextHolder
        // The AppContextHolder config wins when present; if the chosen config or its locale is
        // null, Simplified Chinese is used.
        val locale = if (acm.hasAppConfig()) {
            acm.getAppConfig()
        } else {
            FinAppClient.getFinAppConfig()
        }?.locale ?: Locale.SIMPLIFIED_CHINESE

        return locale
    }

    fun applyLocale(context: Context, locale: Locale) {
        val resources = context.resources
        val configuration = resources.configuration

        // On API 24 and up the locale list is also set, so this locale is its only entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale)
            configuration.setLocales(LocaleList(locale))
            context.createConfigurationContext(configuration)
        } else {
            configuration.setLocale(locale)
        }

        // updateConfiguration changes this context's Resources in place, so later lookups through
        // it use the new locale.
        context.resources.updateConfiguration(
            configuration,
            context.resources.displayMetrics
        )
    }

}
