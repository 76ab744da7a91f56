/*
 * Runs applet JavaScript off the caller's thread: scripts and launch options are queued as string
 * messages to a J2V8 V8Executor, whose registered Java messageHandler executes them on the
 * engine's runtime. Results for evaluateScript go back by id through a Handler to the waiting
 * ValueCallback. Calls made before the executor's setup has run are retried until it has, and
 * onDestroy stops the executor and drops pending work.
 */
package com.syvonix.lib.applet.service.j2v8

import android.os.Handler
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.annotation.Keep
import app.jsengine.AppService
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import com.eclipsesource.v8.utils.V8Executor
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace

open class J2V8AsyncEngine(appService: AppService) : J2V8Engine(appService) {

    private lateinit var v8Executor: V8Executor
    /**
     * Set from the executor's setup; gates every script post.
     */
    private var v8Ready = false
    /**
     * Callbacks waiting for a result, keyed by the id sent with the script; entries are removed
     * when their result arrives.
     */
    private lateinit var postMessageValueCallbacks: MutableMap<String, ValueCallback<String>>
    private lateinit var handler: ResultHandler

    override fun initEngine() {
        super.initEngine()
        postMessageValueCallbacks = mutableMapOf()
        handler = ResultHandler(this)
        val userAgent = WebView(activity).settings.userAgentString

        // Long-running executor: each postMessage call invokes the JS function messageHandler with
        // the posted strings as one array.
        v8Executor = object : V8Executor(null, true, "messageHandler") {
            override fun setup(runtime: V8) {
                // Binds the JS name messageHandler to MessageHandler.messageHandler, which takes a
                // single V8Array.
                runtime.registerJavaMethod(MessageHandler(this@J2V8AsyncEngine), "messageHandler", "messageHandler", arrayOf<Class<*>>(V8Array::class.java))
                v8Ready = true
            }
        }
        v8Executor.start()
    }

    override fun setLaunchParams(params: FinAppInfo.StartParams?) {
        val launchOption = buildLaunchOptions(params)
        // Sent as an add command, so the runtime gets a global _launchOption; null options become
        // "{}".
        v8Executor.postMessage("add", "_launchOption", launchOption?.toString() ?: "{}")
    }

    override fun onDestroy() {
        super.onDestroy()
        v8Executor.forceTermination()
        postMessageValueCallbacks.clear()
        // Cancels pending ready-retries and undelivered results, so no callback fires after
        // destroy.
        handler.removeCallbacksAndMessages(null)
        v8Ready = false
    }

    /**
     * Posts only two strings, so no result is ever returned for these scripts.
     */
    override fun executeScriptAsync(js: String, flag: Boolean) {
        fun postScript() {
            try {
                v8Executor.postMessage("executeScript", js)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Retries every 20 ms until the engine is ready
        fun postWhenReady() {
            if (v8Ready) {
                postScript()
            } else {
                handler.postDelayed({ postWhenReady() }, 20)
            }
        }

        postWhenReady()
    }

    override fun evaluateScript(script: String?, callback: ValueCallback<String>?) {
        // Blank or null scripts answer at once with null and never reach the executor.
        if (script.isNullOrBlank()) {
            callback?.onReceiveValue(null)
            return
        }

        fun postScript() {
            try {
                if (callback == null) {
                    v8Executor.postMessage("executeScript", script)
                } else {
                    // The same callback object registered again before its result arrives
                    // overwrites its entry, so it receives only one result.
                    val id = callback.hashCode().toString()
                    postMessageValueCallbacks[id] = callback
                    v8Executor.postMessage("executeScript", script, id)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Retries every 20 ms until the engine is ready
        fun postWhenReady() {
            if (v8Ready) {
                postScript()
            } else {
                handler.postDelayed({ postWhenReady() }, 20)
            }
        }

        postWhenReady()
    }

    @Keep // don't remove this or rename, it will causes j2v8 error
    class MessageHandler(private val engine: J2V8AsyncEngine) {

        private fun getV8() = engine.getV8Runtime()
        private fun getHandler() = engine.handler

        @Keep // don't remove this or rename, it will causes j2v8 error
        fun messageHandler(v8Array: V8Array) {
            val paramCount = v8Array.length()
            // Element 0 is the first string given to postMessage: add or executeScript.
            val cmd = v8Array[0]
            FinAppTrace.d("J2V8AsyncEngine", "messageHandler $v8Array, $paramCount, $cmd")
            if (cmd == "add") {
                if (paramCount < 3) {
                    return
                }
                val key = v8Array[1]?.toString()
                if (key == null) {
                    return
                }

                // Values posted through V8Executor arrive as strings; the value is set on the
                // engine's runtime under the key.
                when (val value = v8Array[2]) {
                    is V8Object -> getV8().add(key, value)
                    is String -> getV8().add(key, value)
                    is Int -> getV8().add(key, value)
                    is Double -> getV8().add(key, value)
                    is Boolean -> getV8().add(key, value)
                }
            } else if (cmd == "executeScript") {
                if (paramCount < 2) {
                    return
                }

                val script = v8Array[1]?.toString()
                if (script == null || script.isBlank()) {
                    return
                }

                // A failing script is logged and treated as a null result.
                val result = try {
                    getV8().executeScript(script)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // The string is taken before release, since a released V8 value can no longer be
                // read.
                val resultString = result?.toString()
                if (result is V8Value) {
                    result.release()
                }
                // A third element exists only when evaluateScript sent a callback id.
                if (paramCount > 2) {
                    val id = v8Array[2]?.toString()
                    if (id == null || id.isBlank()) {
                        return
                    }
                    // Hands the result to ResultHandler so the callback runs on the handler's
                    // looper thread, not the executor's.
                    getHandler().obtainMessage(1, mapOf("valueCallbackId" to id, "result" to resultString)).sendToTarget()
                }
            }
        }

    }

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * ran initEngine.
     */
    private class ResultHandler(private val engine: J2V8AsyncEngine) : Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    // Messages of another shape are ignored.
                    val data = msg.obj as? Map<String, String?> ?: return
                    val callbackId = data["valueCallbackId"]
                    // Removing the entry makes each id deliver once; an unknown id does nothing.
                    engine.postMessageValueCallbacks.remove(callbackId)?.onReceiveValue(data["result"])
                }
            }
        }

    }

    companion object {

    }

}
