/*
 * Answers the one applet call "getNonBusinessDomainHtmlParams" with a JSON object holding the
 * applet's display name, its avatar and the URL the domain checker gives for the "business" type.
 * The host activity supplies both the applet info and the app context.
 */
package api.htmlparams

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONException
import org.json.JSONObject

class NonBusinessDomainApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {
    private val appContext = activity.getAppContext()
    override fun apis(): Array<String> {
        return arrayOf("getNonBusinessDomainHtmlParams")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Any other event name falls through, and its callback is never called.
        when (event) {
            "getNonBusinessDomainHtmlParams" -> sendHtmlParams(callback)
        }
    }

    private fun sendHtmlParams(callback: ICallback) {
        val data = JSONObject()
        try {
            val appInfo = activity.mFinAppInfo
            // A null, empty or whitespace-only title falls back to the applet id.
            data.put("appName", appInfo.appTitle.takeIf { it.isNullOrBlank().not() } ?: appInfo.appId)
            data.put("appAvatar", appInfo.appAvatar)
            data.put("url", (appContext as FinAppContextInner).getDomainChecker()?.getUrlByType("business"))
            callback.onSuccess(data)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFail()
        }
    }
}
