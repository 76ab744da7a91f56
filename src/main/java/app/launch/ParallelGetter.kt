/*
 * Fetches an applet's info on a background thread, then runs the framework lookup and the package
 * download in parallel and reports the joint outcome to a Listener on the main thread. All three
 * tasks must be set through the chained setters before start, which throws otherwise. Through
 * execute, each task also posts its own onSuccess or onError to the main handler, separately from
 * the Listener. If the info fetch returns no applet, neither inner task runs and the Listener is
 * not called.
 */
package app.launch

import app.display.replaceApplet
import app.util.MainThread
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.AppContextHolder
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ParallelGetter {

    private lateinit var getAppletInfoTask: Task<Unit, FinApplet, ApiError>
    private lateinit var getFrameworkTask: Task<FinApplet, FrameworkInfo, ApiError>
    private lateinit var downloadAppletTask: DownloadTask
    /**
     * A cached pool gives each inner job its own thread while the outer job blocks on the latch; a
     * single-thread executor would leave the outer job waiting for jobs queued behind it.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * isSubPackaged is true with a null file when the applet lists packages; otherwise it is false
     * and file holds the downloaded package.
     */
    data class AppletStats(
        val isSubPackaged: Boolean,
        val file: File?
    )

    fun setGetAppletInfoTask(task: Task<Unit, FinApplet, ApiError>): ParallelGetter {
        getAppletInfoTask = task
        return this
    }

    fun setGetFrameworkTask(task: Task<FinApplet, FrameworkInfo, ApiError>): ParallelGetter {
        getFrameworkTask = task
        return this
    }

    fun setDownloadAppletTask(task: DownloadTask): ParallelGetter {
        downloadAppletTask = task
        return this
    }

    fun start(listener: Listener) {
        // The lateinit checks make a missing setter fail at once on the caller's thread, not
        // inside the executor.
        if (!::getAppletInfoTask.isInitialized || !::getFrameworkTask.isInitialized || !::downloadAppletTask.isInitialized) {
            throw IllegalStateException("You must call setGetAppletInfoTask, setGetFrameworkTask " +
                    "and setDownloadAppletTask before start")
        }
        FinAppTrace.d("ParallelGetter", "getAppletInfoTask before execute")
        executor.execute {
            FinAppTrace.d("ParallelGetter", "getAppletInfoTask execute")
            getAppletInfoTask.execute(Unit).ifPresent { applet ->
                FinAppTrace.d("ParallelGetter", "getAppletInfoTask execute success")
                // Count 2, one for each inner job; each counts down in finally, so await returns
                // even when a task throws.
                val cd = CountDownLatch(2)
                // Written by the inner jobs and read after await; countDown happens-before the
                // return from await, so these writes are visible here.
                var frameworkInfoResult: TaskResult<FrameworkInfo, ApiError>? = null
                var downloadAppletResult: TaskResult<AppletStats, ApiError>? = null
                FinAppTrace.d("ParallelGetter", "getFrameworkTask before execute")
                executor.execute {
                    try {
                        frameworkInfoResult = getFrameworkTask.execute(applet)
                        FinAppTrace.d("ParallelGetter", "getFrameworkTask execute result " + frameworkInfoResult)
                    } catch (e: Throwable) {
                        // A throw becomes a failed result carrying the exception message in both
                        // ApiError fields, so the join below still sees an error.
                        frameworkInfoResult = TaskResult(
                            null, ApiError(
                                e.localizedMessage ?: "",
                                e.localizedMessage ?: ""
                            )
                        )
                        FinAppTrace.d("ParallelGetter", "getFrameworkTask execute Throwable " + frameworkInfoResult)
                    } finally {
                        FinAppTrace.d("ParallelGetter", "getFrameworkTask execute cd.countDown()")
                        cd.countDown()
                    }
                }
                FinAppTrace.d("ParallelGetter", "downloadAppletTask before execute")
                executor.execute {
                    try {
                        downloadAppletResult = downloadAppletTask.execute(applet)
                        FinAppTrace.d("ParallelGetter", "downloadAppletTask execute result " + downloadAppletResult)
                    } catch (e: Throwable) {
                        downloadAppletResult = TaskResult(
                            null, ApiError.withError(e.localizedMessage ?: "")
                        )
                        FinAppTrace.d("ParallelGetter", "downloadAppletTask execute Throwable " + downloadAppletResult)
                    } finally {
                        FinAppTrace.d("ParallelGetter", "downloadAppletTask execute cd.countDown()")
                        cd.countDown()
                    }
                }
                cd.await()
                FinAppTrace.d("ParallelGetter", "await " + frameworkInfoResult + ", " + downloadAppletResult)
                MainThread.getMainHandler2().post {
                    val hasFrameworkResult = frameworkInfoResult?.hasValue() == true
                    val hasDownloadAppletResult = downloadAppletResult?.hasValue() == true
                    // Both succeed gives onReady; only the download succeeds gives a framework
                    // error; only the framework succeeds gives an applet error; neither succeeds
                    // gives a framework error.
                    if (hasFrameworkResult && hasDownloadAppletResult) {
                        // The hasValue checks above make both values non-null here.
                        listener.onReady(applet, frameworkInfoResult!!.value!!, downloadAppletResult!!.value!!)
                    } else if (hasDownloadAppletResult) {
                        // If the failed result carries no error object, a generic framework
                        // message is built instead.
                        listener.onFrameworkError(frameworkInfoResult?.error ?: createFrameworkError())
                    } else if (hasFrameworkResult) {
                        listener.onAppletError(downloadAppletResult?.error ?: createAppletError())
                    } else {
                        // Both failed: the framework error is reported.
                        listener.onFrameworkError(frameworkInfoResult?.error ?: createFrameworkError())
                    }
                }
            }
        }
    }
    interface Listener {
        fun onReady(applet: FinApplet, frameworkInfo: FrameworkInfo, downloadResult: AppletStats)
        fun onAppletError(apiError: ApiError)
        fun onFrameworkError(apiError: ApiError)
    }

    private fun createAppletError() : ApiError {
        // The fixed message goes through replaceApplet with the configured applet text, and the
        // result fills both ApiError fields.
        val errorMsg = "获取小程序失败".replaceApplet(AppContextHolder.getAppConfig().appletText)
        return ApiError(errorMsg, errorMsg)
    }

    private fun createFrameworkError(): ApiError {
        val errorMsg = "获取基础库失败"
        return ApiError(errorMsg, errorMsg)
    }

    /**
     * Subclasses supply load and the two callbacks; execute runs load on the calling thread and
     * posts exactly one of onSuccess or onError to the main handler.
     */
    abstract class Task<P, R, E> {
        abstract fun load(param1: P): TaskResult<R, E>

        abstract fun onSuccess(result: R)

        abstract fun onError(apiError: E)

        fun execute(params: P): TaskResult<R, E> {
            val result = load(params)
            // Only a non-null value counts as success, so a result without one is always sent to
            // onError with its error.
            if (result.hasValue()) {
                MainThread.getMainHandler2().post { onSuccess(result.value!!) }
            } else {
                MainThread.getMainHandler2().post { onError(result.error!!) }
            }
            return result
        }
    }

    /**
     * A download happens only when the applet has no packages; for a packaged applet, success with
     * no file is returned at once and onDownloaded is not posted.
     */
    abstract class DownloadTask : Task<FinApplet, AppletStats, ApiError>() {

        override fun load(params: FinApplet): TaskResult<AppletStats, ApiError> {
            val packages = params.packages
            return if (packages.isNullOrEmpty()) {
                val result = downloadApplet(params)
                // The raw download outcome is posted to onDownloaded; execute then posts onSuccess
                // or onError as well, so both callbacks fire for one download.
                MainThread.getMainHandler2().post { onDownloaded(params, result.hasValue(), result.error) }
                // A downloaded File is wrapped as AppletStats(false, file); a failed download
                // passes its error through unchanged.
                if (result.hasValue()) TaskResult(
                    AppletStats(
                        false,
                        result.value
                    ), null
                ) else TaskResult(null, result.error)
            } else {
                TaskResult(AppletStats(true, null), null)
            }
        }

        abstract fun downloadApplet(applet: FinApplet): TaskResult<File, ApiError>

        abstract fun onDownloaded(applet: FinApplet, success: Boolean, apiError: ApiError?)
    }
}
