/*
 * Forwards performance calls for one appId to the applet's process through FinAppAIDLRouter.
 * addPerformance, traceEventStart and traceEventEnd serialize the entry with Gson and send it with
 * the stage "", "start" or "end", and they only log an error when no process is found. The
 * recorded list is fetched asynchronously through the callback variant, while the synchronous
 * getter returns an empty list. Listeners are kept locally and receive entries only when
 * dispatchPerformance is called.
 */
package app.performance3

import app.bridge.FinAppAIDLRouter
import app.bridge.PerformanceCallback
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.xlog.FLog
import com.google.gson.reflect.TypeToken

class ProcessPerformanceManager(private val appId: String) : IAppletPerformanceManager {

    companion object {
        const val TAG = "MainPerformance"
    }

    private val listeners =
        mutableListOf<Pair<List<String>, IAppletPerformanceManager.PerformanceListener>>()

    /**
     * Delivers one entry, as a one-element list, to each listener whose entry-type list contains
     * its type.
     */
    fun dispatchPerformance(performance: Performance) {
        listeners.forEach {
            if (it.first.contains(performance.entryType)) {
                it.second.onPerformanceEvents(listOf(performance))
            }
        }
    }

    override fun addPerformance(performance: Performance) {
        val params = gSon.toJson(performance)
        FinAppAIDLRouter.checkProcessAndRunForSdkApi(appId, {
            FinAppAIDLRouter.tracePerformanceEvent(it, "", params)
        }) {
            FLog.e(TAG, "traceEvent no process")
        }
    }

    override fun addPerformanceListener(
        entryTypes: MutableList<String>,
        performanceListener: IAppletPerformanceManager.PerformanceListener
    ) {
        listeners.add(entryTypes to performanceListener)

    }

    /**
     * No entries are held on this side, so this is always empty; use the callback variant to fetch
     * them.
     */
    override fun getPerformanceList(): List<Performance> {
        return emptyList()
    }

    override fun removePerformanceListener(performanceListener: IAppletPerformanceManager.PerformanceListener) {
        // Removes every registration of this listener, whatever entry types it was registered
        // with.
        listeners.removeIf { it.second == performanceListener }
    }

    override fun traceEventEnd(performance: Performance) {
        val params = gSon.toJson(performance)
        FinAppAIDLRouter.checkProcessAndRunForSdkApi(appId, {
            FinAppAIDLRouter.tracePerformanceEvent(it, "end", params)
        }) {
            FLog.e(TAG, "traceEventEnd no process")
        }
    }

    override fun traceEventStart(performance: Performance) {
        val params = gSon.toJson(performance)
        FinAppAIDLRouter.checkProcessAndRunForSdkApi(appId, {
            FinAppAIDLRouter.tracePerformanceEvent(it, "start", params)
        }) {
            FLog.e(TAG, "traceEventStart no process")
        }
    }


    /**
     * If no applet process is found, the callback gets onError(-1, "no applet process"). A remote
     * cancel calls neither onSuccess nor onError.
     */
    override fun getPerformanceList(callback: FinCallback<MutableList<Performance>>) {
        FinAppAIDLRouter.checkProcessAndRunForSdkApi(appId,{
            FinAppAIDLRouter.getPerformanceList(it, object : PerformanceCallback.ApiCallback() {

                override fun onSuccess(result: String) {
                    // The result string is parsed as a JSON array of Performance with Gson, and
                    // the parsed list is handed on as-is.
                    val list : MutableList<Performance> = gSon.fromJson(result, object : TypeToken<List<Performance>>() {}.type)
                    callback.onSuccess(list)
                }
                override fun onError(code: Int, message: String?) {
                    callback.onError(code, message)
                }

                override fun onCancel() {
                }

            })
        }, {
            callback.onError(-1, "no applet process")
        })
    }
}
