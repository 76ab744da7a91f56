/*
 * Builds and launches Android Intents through extension functions. createIntent makes an explicit
 * Intent for a class and copies each name/value pair into its extras through putExtras. putExtras
 * picks the typed putExtra overload from the runtime type of each value. The flag helpers add
 * flags to the receiver and return that same Intent, so calls can be chained, and startBy finally
 * passes the Intent to Context.startActivity.
 */
package app.display

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

fun <T> createIntent(ctx: Context, clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent {
    val intent = Intent(ctx, clazz)
    // Extras are written only when pairs are given, so an empty vararg adds nothing to the Intent.
    if (params.isNotEmpty()) putExtras(intent, params)
    return intent
}

fun Intent.clearTop(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

/**
 * The predicate is evaluated once, at call time; flags are OR-ed into the existing ones and never
 * removed.
 */
fun Intent.addFlagsIf(flags: Int, predicate: () -> Boolean): Intent {
    if (predicate()) addFlags(flags)
    return this
}

/**
 * Starting an activity from a non-Activity context, such as an application or service context,
 * needs FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case. The receiver Intent itself
 * is changed, not copied.
 */
fun Intent.startBy(context: Context) =
    context.startActivity(addFlagsIf(Intent.FLAG_ACTIVITY_NEW_TASK) { context !is Activity })

@SuppressLint("NewApi")
private fun putExtras(intent: Intent, ts: Array<out Pair<String, Any?>>) {
    ts.forEach {
        // Branches are tried in order, so a value that matches several types takes the first
        // matching branch. A type that no branch lists throws IllegalArgumentException naming the
        // key and the class.
        when (val v = it.second) {
            // The cast selects the Serializable overload for null, so the key is still present in
            // the extras, holding a null value.
            null -> intent.putExtra(it.first, null as Serializable?)
            is Int -> intent.putExtra(it.first, v)
            is Long -> intent.putExtra(it.first, v)
            is CharSequence -> intent.putExtra(it.first, v)
            is String -> intent.putExtra(it.first, v)
            is Float -> intent.putExtra(it.first, v)
            is Double -> intent.putExtra(it.first, v)
            is Char -> intent.putExtra(it.first, v)
            is Short -> intent.putExtra(it.first, v)
            is Boolean -> intent.putExtra(it.first, v)
            is Array<*> -> when {
                // Parcelable arrays are stored as Parcelable arrays, other object arrays as
                // Serializable.
                v.isArrayOf<Parcelable>() -> @Suppress("UNCHECKED_CAST") intent.putExtra(it.first, v as Array<out Parcelable>)
                else -> intent.putExtra(it.first, v as Serializable)
            }
            is Serializable -> intent.putExtra(it.first, v)
            is Bundle -> intent.putExtra(it.first, v)
            is Parcelable -> intent.putExtra(it.first, v)
            is IntArray -> intent.putExtra(it.first, v)
            is LongArray -> intent.putExtra(it.first, v)
            is FloatArray -> intent.putExtra(it.first, v)
            is DoubleArray -> intent.putExtra(it.first, v)
            is CharArray -> intent.putExtra(it.first, v)
            is ShortArray -> intent.putExtra(it.first, v)
            is BooleanArray -> intent.putExtra(it.first, v)
            else -> throw IllegalArgumentException("Intent extra ${it.first} has wrong type ${v.javaClass.name}")
        }
    }
}

fun Intent.newDocument(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

fun Intent.newTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

//启动模式 singleTask下的Intent
fun Intent.singleTask(): Intent = newTask().singleTop().clearTop()

fun Intent.singleTop(): Intent = addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
