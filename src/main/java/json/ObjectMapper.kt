package json

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.JsonSerializer
import org.json.JSONObject

/**
 * Turns an object into its org.json form, its fields by name; JSONObject values inside it keep
 * their content.
 */
class ObjectMapper {

    private val gson = GsonBuilder()
        .registerTypeHierarchyAdapter(
            JSONObject::class.java,
            JsonSerializer<JSONObject> { src, _, _ -> JsonParser.parseString(src.toString()) }
        )
        .create()

    fun convertValue(value: Any, type: Class<JSONObject>): JSONObject = JSONObject(gson.toJson(value))
}
