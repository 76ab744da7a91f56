/*
 * Reads values out of JSON text and converts between org.json and Gson types. getIntValue and
 * getStringValue parse the whole text into a JSONObject on each call. They return the supplied
 * default when the text is blank, the key is absent or parsing fails, and they log parse failures
 * through FinAppTrace instead of throwing. The other helpers test for emptiness, check keys, clamp
 * colour channels and turn JSON arrays into lists or an IntArray.
 */
package app.display

import com.syvonix.lib.applet.client.FinAppTrace
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun getIntValue(jsonParams: String?, key: String?, defaultValue: Int): Int {
    if (jsonParams == null || jsonParams.isBlank()) {
        return defaultValue
    }
    try {
        JSONObject(jsonParams).run {
            if (has(key)) {
                // If the key exists but its value isn't numeric, optInt returns 0 rather than
                // defaultValue.
                return optInt(key)
            }
        }
    } catch (e: JSONException) {
        FinAppTrace.e("Json", "getIntValue exception, ${e.message}")
    }
    return defaultValue
}

fun getStringValue(jsonParams: String?, key: String?, defaultValue: String?): String? {
    if (jsonParams == null || jsonParams.isBlank()) {
        return defaultValue
    }
    try {
        JSONObject(jsonParams).run {
            if (has(key)) {
                // A present key yields the value's string form, so the number 5 comes back as "5".
                return optString(key)
            }
        }
    } catch (e: JSONException) {
        FinAppTrace.e("Json", "getStringValue exception, ${e.message}")
    }
    return defaultValue
}

fun <T> JSONArray?.toList(): List<T>? {
    if (this == null) {
        return null
    }
    return mutableListOf<T>().apply {
        if (length() < 1) {
            return@apply
        }
        for (index in 0 until length()) {
            // The cast is unchecked, so a wrong T only fails later, when an element is used as T.
            this@toList.get(index)?.let {
                @Suppress("UNCHECKED_CAST")
                add(it as T)
            }
        }
    }
}

/**
 * null and JsonNull count as empty, and arrays and objects count as empty when they have no
 * members.
 */
fun JsonElement?.isEmptyJson(): Boolean {
    return when {
        this == null || this is JsonNull -> true
        this is JsonArray -> this.size() == 0
        this is JsonObject -> this.size() == 0
        this is JsonPrimitive -> this.toString().isBlank()
        else -> true
    }
}

fun JSONObject.isEmpty(): Boolean {
    return length() < 1
}

/**
 * Returns false when no keys are given; otherwise every key must exist and hold something other
 * than JSON null.
 */
fun JSONObject.hasNonNullValueKeys(vararg keys: String): Boolean {
    return keys.run {
        if (isEmpty()) {
            return@run false
        }
        return@run all {
            has(it) && !isNull(it)
        }
    }
}

fun JSONArray.getColorChannel(index: Int): Int {
    // Clamps the entry to 0..255, so 300 gives 255 and -4 gives 0; getInt throws JSONException for
    // a missing or non-numeric entry.
    return Math.min(Math.max(0, this.getInt(index)), 255)
}

fun parseToIntArray(json: String?): IntArray {
    try {
        // Null text becomes empty text, which fails to parse and is logged. That case, an empty
        // array and any parse or getInt error all return the single-element array [0].
        JSONArray(json.orEmpty()).run {
            val count = length()
            if (count > 0) {
                return IntArray(count) {
                    getInt(it)
                }
            }
        }
    } catch (e: JSONException) {
        FinAppTrace.e("Json", "parseToIntArray $json exception, ${e.message}")
    }
    return intArrayOf(0)
}
