/*
 * Collapses concurrent requests that share a key into one network call. addRequest queues each
 * FinRequest under its key and runs the supplied request only when that queue was empty. A success
 * delivers the same result to the finished request and to every request still queued, then drops
 * the key. A failure reports onError only to the failed request and hands the next queued one to
 * the caller's action for sending. The cache is touched only under this manager's lock, and
 * callbacks run after the lock is released.
 */
package app.request2

import com.syvonix.lib.applet.client.FinAppTrace

/**
 * 去重管理
 * 存在一条同样的请求并行返回时，只有第一条请求返回成功，其他均得到返回值处理。
 */
class FinRequestManager<T> {

    companion object {
        private const val TAG = "FinRequestManager"
    }

    /**
     * A non-empty list means a call for that key is already under way.
     */
    private val finRequestCache by lazy { HashMap<String, MutableList<FinRequest<T>>>() }

    fun onRequestFailure(code: Int, error: String, finRequest: FinRequest<T>, action: (nextFinRequest: FinRequest<T>) -> Unit) {
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure finRequest : $finRequest")
        var nextFinRequest: FinRequest<T>? = null

        finRequest.apply {
            val finRequests:MutableList<FinRequest<T>>?
            synchronized(this@FinRequestManager) {
                finRequests = finRequestCache[key]
                FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure finRequests : $finRequests")

                if (finRequests != null && finRequests.isNotEmpty()) {
                    finRequests.remove(finRequest)
                }

                // An emptied list removes the key, so the next addRequest starts a fresh call;
                // otherwise the new head becomes the retry.
                if (finRequests == null || finRequests.isEmpty()) {
                    finRequestCache.remove(key)
                } else {
                    nextFinRequest = finRequests[0]
                    FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure nextFinRequest : $nextFinRequest")
                }
            }
        }

        finRequest.callback?.onError(code, error)

        // The new head stays queued, so its own later success or failure removes it.
        nextFinRequest?.let {
            action(it)
        }
    }

    /**
     * @param finRequest 返回值对应请求
     * @param result 返回值
     * @param interval 多个回调回调间隔
     */
    fun onRequestSuccess(finRequest: FinRequest<T>, result: T, interval: Long = 0L) {
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequest : $finRequest")
        val finRequests:MutableList<FinRequest<T>>? =
            synchronized(this) {
            val finRequests1 = finRequestCache[finRequest.key]
            FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequests : $finRequests1")
            if (finRequests1 != null && finRequests1.isNotEmpty()) {
                finRequests1.remove(finRequest)
            }
            // Requests added after this point start their own call rather than joining this
            // result.
            finRequestCache.remove(finRequest.key)
            FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequestCache : $finRequestCache")
            finRequests1
        }

        finRequest.callback?.onSuccess(result)

        finRequests?.let {
            for (it1 in it) {
                it1.callback?.onSuccess(result)
                // Sleeps after every waiter, e.g. 3 waiters with interval 100 block this thread
                // for about 300 ms.
                if (interval > 0L) {
                    try {
                        Thread.sleep(interval)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            it.clear()
        }
    }

    /**
     * @param finRequest 当前请求对应key
     * @param request 请求方法
     */
    fun addRequest(finRequest: FinRequest<T>, request: () -> Unit) {
        val preventAdd:Boolean = synchronized(this) {
            var finRequests = finRequestCache[finRequest.key]

            if (finRequests == null) {
                finRequests = mutableListOf()
                finRequestCache[finRequest.key] = finRequests
            }

            val preventAddRequest = finRequests.isNotEmpty()
            finRequests.add(finRequest)
            return@synchronized preventAddRequest
        }

        if (!preventAdd) {
            request()
        }
    }

}
