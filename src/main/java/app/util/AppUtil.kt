package app.util

import android.content.Context

object AppUtil {

    /**
     * The host app's application id, that is its package name.
     */
    fun getAppId(context: Context): String? {
        return context.packageName
    }
}
