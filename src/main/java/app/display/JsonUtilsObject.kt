package app.display

import com.google.gson.JsonElement
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON helpers of JsonUtils.kt, called through their file's name.
 */
object JsonUtils {

    /**
     * A null object counts as empty.
     */
    fun isEmpty(json: JSONObject?): Boolean = json == null || json.isEmpty()

    fun isEmptyJson(json: JsonElement?): Boolean = json.isEmptyJson()

    fun getColorChannel(array: JSONArray, index: Int): Int = array.getColorChannel(index)

    fun getStringValue(jsonParams: String?, key: String?, defaultValue: String?): String? =
        app.display.getStringValue(jsonParams, key, defaultValue)

    fun <T> toList(array: JSONArray?): List<T>? = array.toList()

    fun parseToIntArray(json: String?): IntArray = app.display.parseToIntArray(json)
}
