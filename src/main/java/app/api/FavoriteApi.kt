/*
 * Exposes two bridge events backed by FavoriteManager's shared instance: one fetches a page of
 * favorite applets and one removes a favorite by appId. Each handler forwards the request with the
 * applet context and turns the manager's success and failure lambdas into apiOk or apiFail
 * responses tagged with the event name. Unknown events are ignored without answering the callback.
 */
package app.api

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.gSon
import app.favorite.FavoriteManager
import org.json.JSONObject

class FavoriteApi(context: Context, private val appContext: FinAppContext) : BaseApi(context) {

    companion object {

        private const val EVENT_FAVORITE_GET_LIST = "favoriteAppletGetList"
        private const val EVENT_FAVORITE_DELETE = "favoriteAppletDelete"
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            EVENT_FAVORITE_GET_LIST -> getFavoriteList(event, param, callback)
            EVENT_FAVORITE_DELETE -> deleteFavorite(event, param, callback)
            else -> {
            }
        }
    }

    override fun apis(): Array<String> = arrayOf(
        EVENT_FAVORITE_GET_LIST,
        EVENT_FAVORITE_DELETE
    )

    private fun deleteFavorite(event: String, param: JSONObject, callback: ICallback) {
        // optString yields an empty string when appId is missing, and that value is passed to
        // removeFavoriteById as is.
        val minAppId = param.optString("appId")
        val manager = FavoriteManager.getInstance()

        manager.removeFavoriteById(
            minAppId,
            appContext,
            {
                callback.onSuccess(apiOk(event))
            },
            {
                callback.onFail(apiFail(event))
            })
    }

    private fun getFavoriteList(event: String, param: JSONObject, callback: ICallback) {
        // has() separates an absent key from a given one, so a missing pageNo or pageSize reaches
        // the manager as null rather than as optInt's default of 0.
        val pageNo = if (param.has("pageNo")) param.optInt("pageNo") else null
        val pageSize = if (param.has("pageSize")) param.optInt("pageSize") else null
        val manager = FavoriteManager.getInstance()

        manager.fetchFavoriteList(
            appContext,
            pageNo,
            pageSize,
            {
                // A null result is treated as failure. Otherwise the result is serialized with
                // Gson and reparsed into a JSONObject under data, which only works when it
                // serializes to a JSON object.
                if (it == null) {
                    callback.onFail(apiFail(event))
                } else {
                    val resp = apiOk(event)
                    resp.put("data", JSONObject(gSon.toJson(it)))
                    callback.onSuccess(resp)
                }
            },
            {
                callback.onFail(apiFail(event))
            })
    }
}
