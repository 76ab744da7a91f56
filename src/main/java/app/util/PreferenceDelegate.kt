/*
 * Property delegate that reads and writes one SharedPreferences entry. It picks the typed getter
 * and putter from the runtime type of defaultValue, not from T. Lists are stored as one
 * comma-joined string. Preferences come from the named file when prefsName is given, otherwise
 * from the default file, and are opened lazily on first access.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import kotlin.reflect.KProperty

open class PreferenceDelegate<T>(
    val context: Context,
    private val name: String,
    private val defaultValue: T,
    private val prefsName: String? = null
) {
    open operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // A null default matches no branch and throws. Lists are split on commas and empty parts
        // are dropped, so a stored "a,,b" reads back as [a, b]. An element that itself contains a
        // comma comes back as two elements.
        return when (defaultValue) {
            is Boolean -> preferences.getBoolean(name, defaultValue)
            is String -> preferences.getString(name, defaultValue)
            is Int -> preferences.getInt(name, defaultValue)
            is Float -> preferences.getFloat(name, defaultValue)
            is Long -> preferences.getLong(name, defaultValue)
            is Set<*> -> preferences.getStringSet(name, defaultValue as MutableSet<String>)
            is List<*> -> preferences.getString(name, null)?.split(",")?.filter { it.isNotEmpty() } ?: defaultValue
            else -> throw IllegalArgumentException("illegal type")
        } as T
    }

    open operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        preferences.edit().apply {
            when (defaultValue) {
                is Boolean -> putBoolean(name, value as Boolean)
                is String -> putString(name, value as String)
                is Int -> putInt(name, value as Int)
                is Float -> putFloat(name, value as Float)
                is Long -> putLong(name, value as Long)
                is Set<*> -> putStringSet(name, value as MutableSet<String>)
                is List<*> -> putString(name, (value as List<String>).joinToString(","))
                else -> throw IllegalArgumentException("illegal type")
            }
            // apply updates memory at once and writes to disk asynchronously.
            apply()
        }
    }

    private val preferences: SharedPreferences by lazy {
        if (prefsName != null) {
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                ?: PreferenceManager.getDefaultSharedPreferences(context)
        } else {
            PreferenceManager.getDefaultSharedPreferences(context)
        }
    }
}
