package app.display

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * An unchecked cast, for example context.justAs<Activity>().
 */
inline fun <reified T> Any?.justAs(): T = this as T

/**
 * The Activity this context is or wraps, or null when there is none.
 */
fun Context.asActivity(): Activity? {
    var context: Context? = this
    while (context != null) {
        if (context is Activity) {
            return context
        }
        context = (context as? ContextWrapper)?.baseContext
    }
    return null
}
