/*
 * Runs a block on an AsyncTask worker thread with one input and reports the outcome through
 * optional callbacks set by chained setters. Progress flows from ProgressUpdater.update through
 * publishProgress to onProgressUpdate on the main thread. A run ends on the success, error or
 * cancel path. Each of those paths calls the complete callback and then clears all callbacks.
 */
package app.util

import android.os.AsyncTask
import app.lifecycle.LifecycleCallback
import com.syvonix.lib.applet.modules.base.BaseActivity

class BackgroundTask<I, O>(
    private val input: I?,
    private val block: (ProgressUpdater, I?) -> O
) : AsyncTask<I, Int, O>() {

    private var onStartCallback: (() -> Unit)? = null
    private var onProgressCallback: ((Int) -> Unit)? = null
    private var onSuccessCallback: ((O) -> Unit)? = null
    private var onErrorCallback: ((Throwable) -> Unit)? = null
    private var onCancelCallback: (() -> Unit)? = null
    private var onCompleteCallback: (() -> Unit)? = null
    /**
     * Given to block so it can report progress from the worker thread.
     */
    private val progressUpdater = object : ProgressUpdater {
        override fun update(progress: Int) {
            publishProgress(progress)
        }
    }

    /**
     * True from onPreExecute until a run ends; bindLifecycle cancels only while it is set.
     */
    private var running = false

    /**
     * Set when block throws, so onPostExecute skips the success path.
     */
    private var failed = false

    fun execute(): BackgroundTask<I, O> {
        // AsyncTask runs an instance only once; a second execute throws IllegalStateException.
        super.execute(input)
        return this
    }

    /**
     * 将任务与activity的生命周期绑定，Activity销毁后自动终止任务
     */
    fun bindLifecycle(activity: BaseActivity): BackgroundTask<I, O> {
        activity.lifecycleRegistry.addObserver(object : LifecycleCallback {
            override fun onCreate() {
            }

            override fun onStart() {
            }

            override fun onResume() {
            }

            override fun onPause() {
            }

            override fun onStop() {
            }

            override fun onDestroy() {
                // 如果任务已经执行完了或已经被取消，就不需要做什么
                if (running) {
                    // Passing true interrupts the worker thread, and AsyncTask then calls
                    // onCancelled instead of onPostExecute.
                    this@BackgroundTask.cancel(true)
                }
            }
        })
        return this
    }

    override fun onPreExecute() {
        running = true;
        // onPreExecute runs inside execute, so posting defers onStart until that call returns. A
        // setOnStart chained after execute therefore still takes effect.
        MainThread.getMainHandler2().post {
            onStartCallback?.invoke()
        }
    }

    override fun doInBackground(vararg params: I?): O? {
        return try {
            block(progressUpdater, params[0])
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            failed = true
            // Error and complete run on the main thread, and the callbacks are cleared there after
            // use.
            MainThread.getMainHandler2().post {
                onErrorCallback?.invoke(throwable)
                onCompleteCallback?.invoke()
                running = false
                clearAllCallbacks()
            }
            null
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // A null progress value returns early without invoking the callback.
        onProgressCallback?.invoke(values[0] ?: return)
    }

    override fun onPostExecute(result: O?) {
        running = false
        // After a failed run, no callbacks fire here. A null from block itself is still a success
        // result.
        if (!failed) {
            onSuccessCallback?.invoke(result as O)
            onCompleteCallback?.invoke()
            clearAllCallbacks()
        }
    }

    override fun onCancelled() {
        running = false
        onCancelCallback?.invoke()
        onCompleteCallback?.invoke()
        clearAllCallbacks()
    }

    fun setOnStart(onStart: () -> Unit): BackgroundTask<I, O> {
        this.onStartCallback = onStart
        return this
    }

    fun setOnSuccess(onSuccess: (O) -> Unit): BackgroundTask<I, O> {
        this.onSuccessCallback = onSuccess
        return this
    }

    fun setOnError(onError: (Throwable) -> Unit): BackgroundTask<I, O> {
        this.onErrorCallback = onError
        return this
    }

    fun setOnCancel(onCancel: () -> Unit): BackgroundTask<I, O> {
        this.onCancelCallback = onCancel
        return this
    }

    fun setOnComplete(onComplete: () -> Unit): BackgroundTask<I, O> {
        this.onCompleteCallback = onComplete
        return this
    }

    private fun clearAllCallbacks() {
        onStartCallback = null
        onProgressCallback = null
        onSuccessCallback = null
        onErrorCallback = null
        onCancelCallback = null
        onCompleteCallback = null
    }

}
