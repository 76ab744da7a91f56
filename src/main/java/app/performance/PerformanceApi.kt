/*
 * Handles the "addPerformance" call by reading the "performances" JSON array and parsing it with
 * Gson into Performance objects. It then passes each object, in array order, to the applet
 * context's performance manager.
 */
package app.performance

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.model.Performance
import org.json.JSONObject

class PerformanceApi(context: Context, private val appContext: FinAppContext): BaseApi(context) {
    override fun apis(): Array<String> {
        return arrayOf("addPerformance")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback?) {
        param.optJSONArray("performances")?.let {
            // The TypeToken subclass keeps the generic element type, so Gson builds Performance
            // objects instead of untyped maps. A missing or non-array "performances" key skips the
            // whole block.
            val performances = gSon.fromJson<List<Performance>>(it.toString(),PerformanceListType().type)
            performances.forEach {
                appContext.performanceManager.addPerformance(it)
            }
        }
    }
}
