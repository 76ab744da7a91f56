/*
 * Serves the single cameraContextInvoke API by reading the cname field of its parameters and
 * dispatching to handlers for recording, photos, zoom, frame listening and camera removal. invoke
 * resolves the app id, a scope manager and the camera and record scope beans, and handleCommand
 * then asks for scope approval before the guarded commands run. Handlers check CameraManager for a
 * working camera and the controller's scan and recording state, and fail the callback early when a
 * check does not pass. Success results from recording and photo capture are posted to the main
 * looper through mainHandler. The pending compression task and the frame listener helper are
 * shared state that onDestroy cancels and stops.
 */
package app.image

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import app.camera3.closeCompat
import app.compress.CompressOptions
import app.compress.Compressor
import app.display.orZero
import app.frame.FrameListenerHelper
import camera.CameraController.FrameListener
import camera.CameraController.RecordListener
import camera.CameraController.TakePictureCallback
import camera.CameraManager
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * Each instance owns its own main-thread handler, frame listener helper and compression task
 * reference, while camera state is reached by calling CameraManager directly.
 */
class CameraModule(
    activity: FinAppHomeActivity,
    private val apiListener: ApiListener
) : BaseApi(activity) {

    companion object {
        private val TAG: String = CameraModule::class.java.simpleName
    }

    /**
     * Posts callback results onto the main looper's queue, so they run after the current recording
     * or capture callback returns.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Stops the current recording and reports thumbnail and video paths. It fails the callback at
     * once when no camera is working, the controller is in scan mode, or nothing is being
     * recorded.
     */
    private fun stopRecord(param: JSONObject, callback: ICallback?) {
        if (!CameraManager.hasWorkingCamera()) {
            FinAppTrace.d(TAG, "stopRecord fail(No working camera)")
            callback?.onFail()
            return
        }
        val cameraController = CameraManager.currentController()
        if (cameraController.isScanMode()) {
            FinAppTrace.d(TAG, "stopRecord fail(ScanMode)")
            callback?.onFail()
            return
        }
        if (!cameraController.isRecording()) {
            FinAppTrace.d(TAG, "stopRecord fail(Not recording)")
            callback?.onFail()
            return
        }

        // Reads data.compressed. A missing data object, a missing key or a non-boolean value
        // throws inside the try and is treated as no compression, so {"data":{}} gives false.
        val shouldCompress = param
            .run {
                try {
                    getJSONObject("data").getBoolean("compressed")
                } catch (e: Throwable) {
                    false
                }
            }

        // Saves the first frame as a JPEG thumbnail, renames the video and reports both paths.
        fun writeThumbnail(recordedPath: String) {
            val recordedFile = File(recordedPath)
            val retriever = MediaMetadataRetriever()
            // The thumbnail sits beside the video, with .mp4 swapped for .jpg and a tmp_thumb_
            // prefix added, so clip.mp4 gives tmp_thumb_clip.jpg.
            val thumbFile = File(recordedFile.parentFile, "tmp_thumb_${recordedFile.name.replace(".mp4", ".jpg")}")
            var fos: FileOutputStream? = null
            try {
                retriever.setDataSource(recordedPath)
                // A null frame fails the !! check and is handled by the catch below like any other
                // error.
                val bitmap = retriever.getFrameAtTime(0)!!

                fos = FileOutputStream(thumbFile)
                // JPEG quality 75 on the 0 to 100 scale that Bitmap.compress takes.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)
                fos.flush()
                fos.close()

                // The bitmap is recycled after compression, when it is no longer needed.
                bitmap.recycle()
            } catch (e: Throwable) {
                // On any error the callback fails on the main thread, and the return skips the
                // rename and the success report, although the finally block still runs first.
                FinAppTrace.e(TAG, e.message)
                mainHandler.post {
                    callback?.onFail()
                }
                return
            } finally {
                // The retriever is released only after the frame has been written.
                fos?.close()
                retriever.closeCompat()
            }

            val thumb = "finfile://${thumbFile.name}"

            val tmpFile = File(recordedFile.parentFile, "tmp_${recordedFile.name}")
            recordedFile.renameTo(tmpFile)
            val video = "finfile://${tmpFile.name}"

            mainHandler.post {
                callback?.onSuccess(JSONObject().apply {
                    put("errMsg", "stopRecord:ok")
                    put("tempThumbPath", thumb)
                    put("tempVideoPath", video)
                })
            }
        }

        // Handed to stopRecording, so results arrive here rather than as a return value.
        // onRecorded gets the finished file path and either compresses it first or writes the
        // thumbnail directly.
        val onRecordListener = object : RecordListener {
            override fun onRecorded(path: String) {
                if (shouldCompress) {
                    val file = File(path)
                    // Compressed output goes beside the original with a cps- prefix, so clip.mp4
                    // becomes cps-clip.mp4, and the thumbnail and rename then act on that
                    // compressed file.
                    val compressedFile = File(file.parentFile, "cps-${file.name}")
                    // The running compression is kept in the task field so onDestroy can cancel
                    // it. The cancel and complete handlers both clear the reference again.
                    task = Compressor.compressAsync(
                        getContext(),
                        CompressOptions.factory.fromPathAndOutput(file.absolutePath, compressedFile.absolutePath)
                    )
                        .setOnSuccess {
                            writeThumbnail(compressedFile.absolutePath)
                        }
                        .setOnError {
                            callback?.onFail()
                        }
                        .setOnCancel {
                            callback?.onFail()
                            task = null
                        }
                        .setOnComplete {
                            // Once compression completes, the uncompressed source file is deleted,
                            // leaving only the cps- copy.
                            file.delete()
                            task = null
                        }.execute()
                } else {
                    writeThumbnail(path)
                }
            }

            override fun onRecordError(throwable: Throwable) {
                FinAppTrace.e(TAG, throwable.message)
                mainHandler.post {
                    callback?.onFail()
                }
            }
        }
        CameraManager.currentController().stopRecording(onRecordListener)
    }

    /**
     * Runs only after handleCommand has been granted the record scope. It repeats the camera,
     * scan-mode and recording checks, then needs both the CAMERA and RECORD_AUDIO runtime
     * permissions before recording starts.
     */
    private fun startRecord(
        event: String,
        manager: AppletScopeManager,
        request: ScopeRequest,
        callback: ICallback?
    ) {
        if (!CameraManager.hasWorkingCamera()) {
            FinAppTrace.d(TAG, "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }
        val cameraController = CameraManager.currentController()
        if (cameraController.isScanMode()) {
            FinAppTrace.d(TAG, "startRecord fail(ScanMode)")
            callback?.onFail()
            return
        }
        if (cameraController.isRecording()) {
            FinAppTrace.d(TAG, "startRecord fail(Already recording)")
            callback?.onFail()
            return
        }

        (getContext() as Activity).checkPermissions(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            {
                // Reports the first requested scope as granted before recording starts;
                // handleCommand filled that list with the record scope. requestScopeList must be
                // non-null and non-empty, or this throws.
                manager.authResultCallback(request.requestScopeList!!.first().scope, true)
                CameraManager.currentController().startRecording()
                callback?.onSuccess(JSONObject().apply {
                    put("errMsg", "startRecord:ok")
                })
            },
            null,
            {
                // A denied permission reports the scope as refused and forwards the denial detail
                // to the applet through unauthorized.
                manager.authResultCallback(request.requestScopeList!!.first().scope, false)
                callback?.unauthorized(event, it)
            },
            {
                // The last lambda records the scope as refused as well and answers the applet
                // through disableAuthorized.
                manager.authResultCallback(request.requestScopeList!!.first().scope, false)
                callback?.disableAuthorized(event)
            }
        )
    }

    /**
     * Captures a still image at the requested quality. Unlike the recording handlers, it checks
     * the CAMERA runtime permission directly and fails instead of asking for it.
     */
    private fun takePhoto(param: JSONObject, callback: ICallback?) {
        if (!CameraManager.hasWorkingCamera()) {
            callback?.onFail()
            return
        }
        if (!isPermissionGranted(getContext(), Manifest.permission.CAMERA)) {
            callback?.onFail()
            return
        }
        val cameraController = CameraManager.currentController()
        if (cameraController.isScanMode()) {
            callback?.onFail()
            return
        }

        // data.quality is required. getJSONObject and getString throw JSONException when either is
        // missing, and nothing here catches it.
        val quality = param
            .run { getJSONObject("data") }
            .run { getString("quality") }
        cameraController.takePicture(quality, object : TakePictureCallback {
            override fun onPictureTaken(path: String) {
                val file = File(path)
                val parentFile = file.parentFile
                val tmpFile = File(parentFile, "tmp_${file.name}")
                file.renameTo(tmpFile)
                val filePath = "finfile://${tmpFile.name}"

                mainHandler.post {
                    callback?.onSuccess(JSONObject().apply {
                        put("errMsg", "takePhoto:ok")
                        put("tempImagePath", filePath)
                    })
                }
            }

            override fun onPictureError(throwable: Throwable) {
                callback?.onFail()
            }
        })
    }

    /**
     * Only one frame listener may run at a time, so a second start while listening fails. The
     * controller is looked up by webviewId rather than taken as the current one, and the helper is
     * prepared before any frame can arrive.
     */
    private fun startCameraFrameListener(param: JSONObject, callback: ICallback?) {
        if (frameListener.isListening()) {
            callback?.onFail()
            return
        }

        val webviewId = param.getInt("webviewId")
        val cameraController = CameraManager.getController(webviewId, getContext())
        frameListener.prepare()
        cameraController.addFrameListener(object : FrameListener {
            override fun onFrame(frame: ByteArray, width: Int, height: Int) {
                // A frame is dropped while no camera is working, or when the controller has no
                // frame path or no frame name.
                if (!CameraManager.hasWorkingCamera()) {
                    return
                }
                val framePath = cameraController.framePath() ?: return
                val frameName = cameraController.frameName() ?: return

                frameListener.sendFrame(frame, width, height, framePath, frameName)
            }
        })

        // Success is reported as soon as the listener is registered, before any frame has been
        // delivered.
        callback?.onSuccess(apiOk("startCameraFrameListener"))
    }

    /**
     * Closes the controller for webviewId and stops the helper. It reports success without
     * checking whether a listener was running.
     */
    private fun stopCameraFrameListener(param: JSONObject, callback: ICallback?) {
        val webviewId = param.getInt("webviewId")
        CameraManager.getController(webviewId, getContext()).close()
        frameListener.stop()

        callback?.onSuccess(apiOk("stopCameraFrameListener"))
    }

    private fun removeCameraFrameListener(param: JSONObject, callback: ICallback?) {
        // Removal is left entirely to the helper, which receives the callback; param is not read.
        frameListener.remove(callback)
    }

    /**
     * Shared by the start, stop and remove handlers and by onDestroy. It is built from the
     * activity and the cameraFrameListenerStart event name.
     */
    private val frameListener = FrameListenerHelper(activity, "cameraFrameListenerStart")

    private fun setZoom(param: JSONObject, callback: ICallback?) {
        val event = param.optString("event").orEmpty()
        if (!CameraManager.hasWorkingCamera()) {
            FinAppTrace.d(TAG, "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }
        // When data is absent, the chain yields null and orZero is applied to that null. When data
        // exists without a zoom key, optDouble returns NaN, and that NaN converted to Float is
        // what orZero receives.
        val zoom = param.optJSONObject("data")?.run { optDouble("zoom").toFloat() }.orZero()
        (getContext() as Activity).askForPermissions(Manifest.permission.CAMERA)
            .onGranted {
                // The reply carries the value returned by the controller's setZoom, not the zoom
                // that was requested.
                val actualZoom = CameraManager.withController {
                    setZoom(zoom)
                }
                callback?.onSuccess(apiOk(event).put("zoom", actualZoom))
            }
            .onDenied {
                callback?.unauthorized(event, it)
            }
            .onDisallowByApplet {
                callback?.disableAuthorized(event)
            }
            .go()
    }

    /**
     * startRecord, takePhoto and cameraFrameListenerStart pass through a scope request first, and
     * the other commands run directly. An unknown cname is only logged, and its callback is never
     * answered.
     */
    private fun handleCommand(
        cname: String,
        event: String,
        param: JSONObject,
        callback: ICallback?,
        manager: AppletScopeManager,
        scope: AppletScopeBean,
        requestScope: AppletScopeBean
    ) {
        when (cname) {
            "startRecord" -> {
                val request = ScopeRequest()
                request.addScope(requestScope)
                // For startRecord a granted scope is not reported here, because startRecord
                // reports it once the runtime permissions are known. A refusal is reported here,
                // before authDeny.
                manager.requestScope(request) { allow ->
                    if (allow) {
                        startRecord(cname, manager, request, callback)
                    } else {
                        manager.authResultCallback(requestScope.scope, false)
                        callback?.authDeny(cname)
                    }
                }
            }
            "stopRecord" -> {
                stopRecord(param, callback)
            }
            "takePhoto" -> {
                // Uses the camera scope, not the record scope, and reports the scope decision to
                // the manager before branching, whichever way it went.
                val request = ScopeRequest()
                request.addScope(scope)
                manager.requestScope(request) { allow ->
                    manager.authResultCallback(scope.scope, allow)
                    if (allow) {
                        takePhoto(param, callback)
                    } else {
                        callback?.authDeny(cname)
                    }
                }
            }
            "setZoom" -> {
                setZoom(param, callback)
            }
            "cameraFrameListenerStart" -> {
                // The same camera-scope gate as takePhoto, reporting the decision before the
                // listener starts.
                val request = ScopeRequest()
                request.addScope(scope)
                manager.requestScope(request) { allow ->
                    manager.authResultCallback(scope.scope, allow)
                    if (allow) {
                        startCameraFrameListener(param, callback)
                    } else {
                        callback?.authDeny(cname)
                    }
                }
            }
            "cameraFrameListenerRemove" -> {
                removeCameraFrameListener(param, callback)
            }
            "cameraFrameListenerStop" -> {
                stopCameraFrameListener(param, callback)
            }
            "removeCamera" -> {
                // The boolean from removeCamera chooses between the ok and fail messages. getInt
                // throws if webviewId is missing.
                val webviewId = param.getInt("webviewId")
                if (CameraManager.removeCamera(webviewId)) {
                    callback?.onSuccess(JSONObject().apply {
                        put("errMsg", "removeCamera:ok")
                    })
                } else {
                    callback?.onFail(JSONObject().apply {
                        put("errMsg", "removeCamera:fail")
                    })
                }
            }
            else -> FinAppTrace.d(TAG, "invoke event=$event param=$param")
        }
    }

    /**
     * Only this one API name is exposed, and every camera operation is picked by cname inside its
     * parameters.
     */
    override fun apis() = arrayOf("cameraContextInvoke")

    /**
     * Holds the compression task started when a recording stops, so it can be cancelled later.
     */
    private var task: AsyncTask<*, *, *>? = null

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback) {
        if (event == null || param == null)
            return
        val cname = param.optString("cname") ?: return
        FinAppTrace.d(TAG, "invoke: $param")
        // Returns without answering the callback when no app id is available, and the same happens
        // when either scope bean below is missing.
        val appId = apiListener.appContext.appId ?: return
        // A new scope manager is built for every call, bound to this applet's id.
        val manager = AppletScopeManager(getContext(), appId)
        val scope = AppletScopeBean.getBean("scope.camera") ?: return
        val requestScope = AppletScopeBean.getBean("scope.record") ?: return
        return handleCommand(cname, event, param, callback, manager, scope, requestScope)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any compression still in progress, allowing interruption, and then stops the
        // frame listener helper.
        task?.cancel(true)
        task = null
        frameListener.stop()
    }

}
