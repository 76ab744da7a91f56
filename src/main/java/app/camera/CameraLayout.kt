/*
 * Hosts camera preview views on a page and connects page requests to the camera controllers. A
 * request first goes through requestCameraScope, which asks for the applet's camera scope and then
 * the Android CAMERA permission. Only after both are granted does insertCamera parse the
 * parameters, add a Camera1View, and prepare and open a controller. updateCamera changes the
 * current controller later on, and window focus changes pause and resume it. sendResult returns
 * each outcome and tracks the one outstanding callback id, so detaching from the window can fail
 * it.
 */
package app.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.widget.FrameLayout
import app.camera3.Camera1View
import app.display.dp2pixels
import app.page.PageCore
import barcode.BarcodeResultHelper
import camera.Camera2
import camera.CameraController
import camera.CameraManager
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppContextProvider
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.google.zxing.Result
import com.google.gson.Gson
import java.io.File
import org.json.JSONObject

class CameraLayout(context: Context) : FrameLayout(context) {

    companion object {
        private val TAG = CameraLayout::class.java.simpleName
    }

    /**
     * Registered with CameraManager only after a successful open, so that removing the camera also
     * removes the Camera2 child from this layout.
     */
    private val viewListener = CameraViewListener(this)
    private lateinit var pageCore: PageCore
    private lateinit var appConfig: AppConfig
    /**
     * Holds the id of the request still waiting for a reply. Each new request overwrites it,
     * sendResult clears it when the ids match, and onDetachedFromWindow fails whatever is left.
     */
    private var pendingCallbackId: String? = null
    /**
     * True only between a focus-loss pause and the matching resume, so repeated focus events never
     * pause twice or resume without a pause.
     */
    private var resumePending = false

    /**
     * Gson is built only when insertCamera first parses parameters.
     */
    private val gsonLazy = lazy { Gson() }

    /**
     * Call this before any request, because sendResult and insertCamera read these lateinit fields
     * and throw UninitializedPropertyAccessException if they are unset.
     */
    fun attach(pageCore: PageCore, config: AppConfig) {
        this.pageCore = pageCore
        this.appConfig = config
    }

    /**
     * Passes two gates in order: the applet scope grant, then the runtime CAMERA permission, and
     * reports each outcome to the scope manager through authResultCallback. A null data or a null
     * app id returns without any reply, which leaves the callback id pending. The context must be
     * both a FinAppContextProvider and an Activity, or the casts throw.
     */
    fun requestCameraScope(data: String?, callbackId: String?) {
        pendingCallbackId = callbackId
        if (data != null) {
            val miniAppId = (context as FinAppContextProvider).appContext.appId
            if (miniAppId != null) {
                val appletKey = miniAppId
                val scopeManager = AppletScopeManager(context, appletKey)
                scopeManager.requestScope(ScopeRequest().apply {
                    addScope("scope.camera")
                }) { auth ->
                    if (auth) {
                        (context as Activity).checkPermissions(
                            arrayOf(Manifest.permission.CAMERA),
                            authorized = {
                                scopeManager.authResultCallback("scope.camera", true)
                                insertCamera(data, callbackId)
                            },
                            unauthorized = {
                                scopeManager.authResultCallback("scope.camera", false)
                                sendResult(callbackId, "insertCamera:fail unauthorized")
                            },
                            disableauthorized = {
                                scopeManager.authResultCallback("scope.camera", false)
                                sendResult(callbackId,
                                        "insertCamera:fail unauthorized disableauthorized")
                            })
                    } else {
                        // The scope was denied, so the runtime permission is never requested.
                        scopeManager.authResultCallback("scope.camera", false)
                        sendResult(callbackId, "insertCamera:fail auth deny")
                    }
                }

            }
        }
    }

    /**
     * Dispatches on "cname": "frameSize" applies the "frameSize" field, "devicePosition" switches
     * cameras, and "flash" applies the mode in "data". An unknown cname or an empty frameSize
     * sends no reply, so the id stays pending. Malformed JSON or a missing "cname" makes
     * JSONObject or getString throw JSONException.
     */
    fun updateCamera(data: String?, callbackId: String?) {
        pendingCallbackId = callbackId
        if (data == null) {
            return
        }
        val cm = CameraManager
        if (!cm.hasWorkingCamera()) {
            sendResult(callbackId, "updateCamera:fail - no working camera")
            return
        }
        val json = JSONObject(data)
        val type = json.getString("cname")
        if (type == "frameSize") {
            val frameSize = json.optString("frameSize")
            if (frameSize.isNotEmpty()) {
                CameraManager.currentController().setFrameSize(frameSize)
                sendResult(callbackId, "updateCamera:ok")
            }
        } else if (type == "devicePosition") {
            CameraManager.currentController().switchCamera()
            sendResult(callbackId, "updateCamera:ok")
        } else if (type == "flash") {
            val mode = json.getString("data")
            val controller = CameraManager.currentController()
            controller.setFlashMode(mode)
            sendResult(callbackId, "updateCamera:ok")
        }
    }

    /**
     * Answers any still-unanswered request with "action fail" once the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pendingCallbackId?.let {
            sendResult(it, "action fail")
        }
    }

    // Pauses the camera when the window loses focus and resumes it once focus returns
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Returns early unless the permission is granted, a working camera exists and the
        // controller is open, so pause and resume only touch a live camera.
        if (!isPermissionGranted(context, Manifest.permission.CAMERA)) {
            return
        }
        if (!CameraManager.hasWorkingCamera()) {
            return
        }
        if (!CameraManager.currentController().isOpened()) {
            return
        }
        if (hasFocus) {
            if (hasCameraView() && resumePending) {
                // Checks focus again when it runs, because the delayed form may run after focus
                // has been lost again. resumePending is cleared only when the resume really
                // happens.
                val resume = {
                    if (hasWindowFocus()) {
                        CameraManager.currentController().resume()
                        resumePending = false
                    }
                }
                // On API 21 and below the resume waits 500 ms; on newer versions it runs at once.
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    postDelayed(resume, 500)
                } else {
                    resume.invoke()
                }
            }
        } else {
            // On focus loss, any active recording is stopped before the preview is paused.
            CameraManager.withController {
                //有数据保存，应该停止保存
                if (isRecording()) {
                    stopRecord()
                }
                if (hasCameraView() && !resumePending) {
                    pause()
                    resumePending = true
                }
            }
        }
    }

    /**
     * Looks only at direct children, not nested views.
     */
    private fun hasCameraView(): Boolean {
        for (i in 0 until childCount) {
            if (getChildAt(i) is Camera2) {
                return true
            }
        }
        return false
    }

    /**
     * Builds and delivers the reply on the UI thread through post. The optional callback adds
     * fields before serialization, for example errMsg "insertCamera:ok" plus "maxZoom". The
     * pending id is cleared right away, before the posted block runs.
     */
    private fun sendResult(callbackId: String?, errMsg: String, callback: ((JSONObject) -> Unit)? = null) {
        post {
            val result = JSONObject()
            result.put("errMsg", errMsg)
            if (callback != null) {
                callback(result)
            }
            pageCore.invokeCallback(callbackId, result.toString())
        }
        // Clear callback记录
        if (this.pendingCallbackId == callbackId) {
            this.pendingCallbackId = null
        }
    }

    private fun insertCamera(paramsJson: String, callbackId: String?) {
        // If parsing fails, the trace is printed and the method returns without sending a reply.
        val cameraParam = try {
            gsonLazy.value.fromJson(paramsJson, CameraParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }
        val context = context

        // Each position value is converted from dp to pixels. A missing value becomes 0, so with
        // no width or height the view is zero-sized at the top-left.
        val cameraWidth = cameraParam.position.width?.let { it.toInt().dp2pixels(context) }
                ?: 0
        val cameraHeight = cameraParam.position.height?.let { it.toInt().dp2pixels(context) }
                ?: 0
        val params = FrameLayout.LayoutParams(cameraWidth, cameraHeight)
        params.leftMargin = cameraParam.position.left?.let { it.toInt().dp2pixels(context) }
                ?: 0
        params.topMargin = cameraParam.position.top?.let { it.toInt().dp2pixels(context) }
                ?: 0
        val view = Camera1View(context)
        // Tags the view with the page's cameraId.
        view.tag = cameraParam.cameraId
        addView(view, params)
        //camera存储目录
        val cachePathFile = File(appConfig.getMiniAppTempPathWithUserId(context))
        if (!cachePathFile.exists()) {
            cachePathFile.mkdirs()
        }
        val imagePathFile = File(appConfig.getMiniAppTempPathWithUserId(context))

        // Controllers are keyed by webviewId, so each webview reuses its own controller.
        val manager = CameraManager.getController(cameraParam.webviewId, context)
        manager.prepare(view,
                CameraController.Config(cachePathFile, imagePathFile),
                object : CameraController.OnPreparedListener {
                    override fun onPrepared(wrapper: CameraController) {
                        // Opens only after prepare reports ready. On failure the view is removed
                        // on the UI thread and an error reply is sent.
                        manager.open(context, cameraParam) {
                            if (!it) {
                                this@CameraLayout.post {
                                    removeView(view)
                                }
                                sendResult(callbackId,
                                        "insertCamera:fail " +
                                                "can not connect to camera service, may using by another app")
                                return@open
                            }
                            // Scan results go to the page as "onCameraScanCode" events, with
                            // "type" set to the barcode format name and delivery on the UI thread.
                            if (cameraParam.isScanCodeMode) {
                                manager.setScanCodeListener(object : CameraController.ResultListener {
                                    override fun onResult(result: Result) {
                                        val lastResult = result.barcodeFormat.name
                                        val json = BarcodeResultHelper.createResultJson(result.text, lastResult, null)
                                        json.put("type", lastResult)
                                        this@CameraLayout.post {
                                            //二维码识别回调
                                            pageCore.subscribeHandler("onCameraScanCode", json.toString())
                                        }
                                    }
                                })
                            }
                            sendResult(callbackId, "insertCamera:ok") { json ->
                                json.put("maxZoom", view.getMaxZoom())
                            }
                            // Registered only after a successful open, so a failed insert never
                            // gets removal callbacks.
                            CameraManager.registerListener(cameraParam.webviewId, viewListener)
                        }
                    }
                })
    }
}
