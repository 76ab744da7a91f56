package app.storage

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * The key/value storage of a web page's JSSDK, kept per applet and user in shared preferences.
 * Each value is stored as the JSON text of {"data": value}, so it reads back with its type.
 */
class StorageModuleHandler(
    activity: FinAppHomeActivity,
    api: BaseApi,
    apiListener: ApiListener
) {

    private val preferences = activity.getSharedPreferences(
        "fin_applet_storage_${apiListener.appContext.appId}_${apiListener.appContext.finAppConfig.userId}",
        Context.MODE_PRIVATE
    )

    fun setStorage(apiName: String, param: JSONObject, callback: ICallback) {
        val key = param.optString("key")
        if (key.isEmpty()) {
            callback.onFail(apiFail(apiName, "key is empty"))
            return
        }
        preferences.edit().putString(key, JSONObject().put("data", param.opt("data")).toString()).apply()
        callback.onSuccess(apiOk(apiName))
    }

    fun getStorage(apiName: String, param: JSONObject, callback: ICallback) {
        val value = preferences.getString(param.optString("key"), null)
        if (value == null) {
            callback.onFail(apiFail(apiName, "data not found"))
            return
        }
        callback.onSuccess(apiOk(apiName).put("data", JSONObject(value).opt("data")))
    }

    /** keys, and currentSize / limitSize in KB. */
    fun getStorageInfo(apiName: String, callback: ICallback) {
        val all = preferences.all
        val size = all.entries.sumOf { it.key.length + it.value.toString().length }
        callback.onSuccess(
            apiOk(apiName).put("keys", JSONArray(all.keys))
                .put("currentSize", (size + 1023) / 1024).put("limitSize", LIMIT_SIZE_KB)
        )
    }

    fun removeStorage(apiName: String, param: JSONObject, callback: ICallback) {
        preferences.edit().remove(param.optString("key")).apply()
        callback.onSuccess(apiOk(apiName))
    }

    fun clearStorage(apiName: String, callback: ICallback) {
        preferences.edit().clear().apply()
        callback.onSuccess(apiOk(apiName))
    }

    private companion object {
        const val LIMIT_SIZE_KB = 10240
    }
}
