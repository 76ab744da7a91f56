/*
 * Keeps an in-memory cache of favorite state for each user and applet pair, and syncs it with the
 * applet store through asynchronous Retrofit calls. queryFavoriteState fills the cache from the
 * server and has no callbacks. addFavorite and removeFavoriteById change the state on the server
 * and, on success, replace the cached entry. isFavorite only reads the cache. fetchFavoriteList
 * hands the server's page straight to the caller and leaves the cache alone. Each request sends
 * the store config serialized with Gson alongside the ids.
 */
package app.favorite

import app.favorite.model.FavoriteEntry
import applet.store.api.createAppletStoreApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppInfoChecker
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.getResponseError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Vector

class FavoriteManager private constructor() {

    companion object {
        /**
         * Kotlin's lazy uses its synchronized mode by default, so the first getInstance call from
         * any thread creates the one shared instance.
         */
        private val instance = lazy { FavoriteManager() }

        fun getInstance(): FavoriteManager {
            return instance.value
        }
    }

    /**
     * Vector synchronizes each single call, since callbacks write here while callers read through
     * isFavorite. Every write first removes a matching entry and then adds the new one.
     */
    private val favorites: Vector<FavoriteEntry> = Vector()

    fun queryFavoriteState(appContext: FinAppContext) {
        if (FinAppInfoChecker.isRestricted(appContext.finAppInfo)) {
            return
        }

        // A missing user id or app id becomes an empty string, which ends the query with nothing
        // cached and nothing reported.
        val userId = appContext.finAppConfig.userId ?: ""
        val appId = appContext.appId ?: ""
        if (userId.isEmpty() || appId.isEmpty()) {
            return
        }

        val finStoreConfig = appContext.finAppInfo.finStoreConfig
        val client = createAppletStoreApi()
        client.requestAppletFavoriteState(gSon.toJson(finStoreConfig), appId, userId).enqueue(object : Callback<ApiResponse<AppletFavoriteStateResp>> {
            // This request has no callbacks, so failures are only logged and the cache keeps
            // whatever it held before.
            override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateResp>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
            }

            override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateResp>>, response: Response<ApiResponse<AppletFavoriteStateResp>>) {
                if (response.isSuccessful) {
                    val resp = response.body()!!
                    // A success with null data leaves the cache unchanged. Otherwise the server's
                    // flag replaces any cached entry for this pair.
                    resp.data?.also {
                        val result = FavoriteEntry(userId, appId, it.isFavorite)
                        val existEntry = findFavoriteEntry(userId, appId)
                        if (existEntry != null) {
                            favorites.remove(existEntry)
                        }
                        favorites.add(result)
                    }
                } else {
                    FinAppTrace.d("RestUtil", "response is not successful:${response}")
                    val msg = parseResponseError(response.errorBody()?.string())
                    val throwable = Throwable(msg)
                    throwable.localizedMessage
                }
            }
        })
    }

    /**
     * page and pageSize may be null and are passed to the request as they are.
     */
    fun fetchFavoriteList(appContext: FinAppContext, page: Int?, pageSize: Int?, onSuccess: (FavoriteAppletListResp) -> Unit, onError: () -> Unit) {
        val userId = appContext.finAppConfig.userId ?: ""
        // Only the user id is checked here; the restriction check and the app id check used by the
        // other calls are not applied.
        if (userId.isEmpty()) {
            onError()
            return
        }

        val finStoreConfig = appContext.finAppInfo.finStoreConfig
        val client = createAppletStoreApi()
        client.requestFavoriteAppletList(gSon.toJson(finStoreConfig), userId, page, pageSize).enqueue(object : Callback<ApiResponse<FavoriteAppletListResp>> {
            override fun onFailure(call: Call<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                onError()
            }

            override fun onResponse(call: Call<ApiResponse<FavoriteAppletListResp>>, response: Response<ApiResponse<FavoriteAppletListResp>>) {
                if (response.isSuccessful) {
                    val resp = response.body()!!
                    // resp.data is passed to onSuccess as is; list results never update the cache.
                    onSuccess(resp.data)
                } else {
                    FinAppTrace.d("RestUtil", "response is not successful:${response}")
                    val msg = parseResponseError(response.errorBody()?.string())
                    val throwable = Throwable(msg)
                    throwable.localizedMessage
                    onError()
                }
            }
        })
    }

    /**
     * Reads only the cache. It returns true or false once a query, add or remove has stored an
     * entry, and null when there is no entry or either id is null.
     */
    fun isFavorite(userId: String?, appId: String?): Boolean? {
        val entry = findFavoriteEntry(userId, appId)
        return entry?.isFavorite
    }

    fun addFavorite(appContext: FinAppContext, onSuccess: () -> Unit, onError: () -> Unit) {
        if (FinAppInfoChecker.isRestricted(appContext.finAppInfo)) {
            onError()
            return
        }

        // Only an appType of exactly "release" can be added; any other type fails before a request
        // is made. Removal has no such check.
        if (appContext.finAppInfo.appType != "release") {
            onError()
            return
        }

        val userId = appContext.finAppConfig.userId ?: ""
        val appId = appContext.appId ?: ""
        if (userId.isEmpty() || appId.isEmpty()) {
            onError()
            return
        }

        val finStoreConfig = appContext.finAppInfo.finStoreConfig
        val appletFavoriteStateChangeReq = AppletFavoriteStateChangeReq(appId, userId)
        val client = createAppletStoreApi()
        client.addFavoriteApplet(gSon.toJson(finStoreConfig), appletFavoriteStateChangeReq).enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
            override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                onError()
            }

            override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, response: Response<ApiResponse<AppletFavoriteStateChangeResp>>) {
                if (response.isSuccessful) {
                    // A successful HTTP status alone marks the pair as a favorite in the cache;
                    // the response body is not read.
                    val result = FavoriteEntry(userId, appId, true)
                    val existEntry = findFavoriteEntry(userId, appId)
                    if (existEntry != null) {
                        favorites.remove(existEntry)
                    }
                    favorites.add(result)
                    onSuccess()
                } else {
                    FinAppTrace.d("RestUtil", "response is not successful:${response}")
                    val msg = parseResponseError(response.errorBody()?.string())
                    val throwable = Throwable(msg)
                    onError()
                    throwable.localizedMessage
                }
            }
        })
    }

    fun removeFavorite(appContext: FinAppContext, onSuccess: () -> Unit, onError: () -> Unit) {
        // A null appId becomes empty, which makes removeFavoriteById call onError.
        val appId = appContext.appId ?: ""
        removeFavoriteById(appId, appContext, onSuccess, onError)
    }

    /**
     * The appId comes from the caller, so any applet of the current user can be removed, not only
     * the one in appContext.
     */
    fun removeFavoriteById(appId: String, appContext: FinAppContext, onSuccess: () -> Unit, onError: () -> Unit) {
        if (FinAppInfoChecker.isRestricted(appContext.finAppInfo)) {
            onError()
            return
        }

        val userId = appContext.finAppConfig.userId ?: ""
        if (userId.isEmpty() || appId.isEmpty()) {
            onError()
            return
        }

        val finStoreConfig = appContext.finAppInfo.finStoreConfig
        val appletFavoriteStateChangeReq = AppletFavoriteStateChangeReq(appId, userId)
        val client = createAppletStoreApi()
        client.removeFavoriteApplet(gSon.toJson(finStoreConfig), appletFavoriteStateChangeReq).enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
            override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                onError()
            }

            override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, response: Response<ApiResponse<AppletFavoriteStateChangeResp>>) {
                if (response.isSuccessful) {
                    // Stores false instead of deleting the entry, so isFavorite then returns false
                    // rather than null for this pair.
                    val result = FavoriteEntry(userId, appId, false)
                    val existEntry = findFavoriteEntry(userId, appId)
                    if (existEntry != null) {
                        favorites.remove(existEntry)
                    }
                    favorites.add(result)
                    onSuccess()
                } else {
                    FinAppTrace.d("RestUtil", "response is not successful:${response}")
                    val msg = parseResponseError(response.errorBody()?.string())
                    val throwable = Throwable(msg)
                    onError()
                    throwable.localizedMessage
                }
            }
        })
    }

    // Prefers the error text from the response body, falls back to the raw body when it is blank or absent
    private fun parseResponseError(body: String?): String? {
        var message = body
        val error = getResponseError(body)?.error
        if (error != null) {
            message = if (error.isBlank()) body else error
        }
        return message
    }

    /**
     * Scans the list in order and returns the first entry whose ids both match; a null id matches
     * nothing.
     */
    private fun findFavoriteEntry(userId: String?, appId: String?): FavoriteEntry? {
        if (userId == null || appId == null) {
            return null
        }

        for (entry in favorites) {
            if (entry.userId == userId && entry.appId == appId) {
                return entry
            }
        }

        return null
    }

}
