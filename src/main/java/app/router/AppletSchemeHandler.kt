/*
 * Launches an applet from a URL that starts with the configured scheme string and whose text after
 * "://" matches applet/appid/<id>. All query parameters are passed as start parameters, and the
 * apiServer form of the request is used when that parameter is non-empty.
 */
package app.router

import android.content.Context
import android.net.Uri
import app.ids.StringIds
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

/**
 * 小程序跳转处理器
 */
class AppletSchemeHandler(private val context: Context) {
    
    private val finSchemeAppName: String
        get() = context.getString(app.ids.StringIds.appletRouterUrlScheme)
    
    /**
     * Both matches and matchEntire require the whole text to fit, and group 1 also captures the
     * query string; for example, "applet/appid/abc?x=1" yields "abc?x=1", which the
     * substringBefore below cuts to "abc".
     */
    private val pathMatcher = Regex("applet/appid/(.*)")
    
    private fun checkValidFinSchemeUrl(url: String): Boolean {
        return url.startsWith(finSchemeAppName)
    }
    
    fun routeUrl(url: String) {
        if (!checkValidFinSchemeUrl(url)) return
        
        // If "://" is absent, substringAfter returns the whole URL.
        val host = url.substringAfter("://")
        
        // 匹配 applet/appid/xxx
        if (pathMatcher.matches(host)) {
            val result = pathMatcher.matchEntire(host)
            val appId = result?.groupValues?.get(1)?.substringBefore("?")
            
            // A blank id ends the routing silently.
            if (appId.isNullOrBlank()) return
            
            // 解析额外参数
            val params = mutableMapOf<String, String>()
            val queryUri = Uri.parse(url)
            val queryKeys = queryUri.queryParameterNames
            
            if (!queryKeys.isNullOrEmpty()) {
                for (key in queryKeys) {
                    // Parameters with missing values are stored as empty strings, and apiServer
                    // also stays in the start parameters.
                    params[key] = queryUri.getQueryParameter(key) ?: ""
                }
            }
            
            // 优先使用 apiServer，没有则只用 appId
            val apiServer = params["apiServer"]
            
            // 启动小程序
            val finAppRequest = if (!apiServer.isNullOrEmpty()) {
                IFinAppletRequest.fromAppId(apiServer, appId)
            } else {
                IFinAppletRequest.fromAppId(appId)
            }
            
            FinAppClient.appletApiManager.startApplet(
                context, 
                finAppRequest.setStartParams(params)
            )
        }
    }

}
