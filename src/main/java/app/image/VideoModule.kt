/*
 * Serves a mini-app's video calls: picking a video from the album or camera, previewing, saving to
 * Downloads, compressing, and leaving picture-in-picture. invoke sends each event name to its
 * handler. Album and camera picks start an activity whose result returns through onActivityResult,
 * which builds a FileInfo and queues processChosenVideo on a single worker thread. That step
 * copies or compresses the video into the mini-app temp folder, writes a cover PNG and returns
 * paths, duration, size and dimensions. Scope checks through AppletScopeManager come before
 * runtime permissions, and each outcome is reported back with authResultCallback.
 */
package app.image

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.MenuItem

import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.server.VideoFullscreenManager
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions

import app.compress.CompressOptions
import app.compress.Compressor
import app.ids.StringIds
import app.display.JsonUtils
import app.display.StringUtils
import app.camera2.CameraCaptureBuilder
import app.camera2.PhotoResultParser
import app.util.AsyncTasks
import app.util.FileUtil
import app.util.UrlUtils

import java.io.File
import java.util.ArrayList
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Each event arrives through invoke with a JSON param and an ICallback, and every result goes back
 * through that callback's onSuccess, onFail or onCancel.
 */
internal class VideoModule(mActivity: Activity, private val apiListener: ApiListener) : BaseApi(mActivity) {

    companion object {
        private const val TAG = "VideoModule"
        /**
         * These request codes let onActivityResult tell a document-picker result apart from a
         * camera capture result.
         */
        private const val REQ_CODE_CHOOSE_VIDEO = 1019
        private const val REQ_CODE_TAKE_VIDEO = 1020
    }

    private val activity = mActivity

    private val contentResolver = activity.contentResolver

    /**
     * A single worker thread runs picked videos one at a time, in the order they are queued.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds the camera result from onActivityResult until the queued task reads it.
     */
    private var pendingFileInfo: FileInfo? = null

    private val appContext: FinAppContext = apiListener.appContext

    /**
     * Set from the "compressed" param when an album or camera pick starts and read later in
     * processChosenVideo, so it holds the value from the most recent pick request.
     */
    private var compressed = false
    /**
     * One retriever serves every task. Each processChosenVideo run points it at its own output
     * file before reading the frame and the duration. It is released with the module.
     */
    private val metadataRetriever = android.media.MediaMetadataRetriever()

    override fun onDestroy() {
        // Frees the retriever's native resources, so no processChosenVideo task can use it after
        // this.
        metadataRetriever.release()
    }

    /**
     * invoke handles only these names; any other event falls into its empty else branch and gets
     * no callback at all.
     */
    override fun apis(): Array<String> {
        return arrayOf("chooseVideo", "previewVideo", "saveVideoToPhotosAlbum", "compressVideo", "exitPictureInPicture")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event=$event param=$param")
        when (event) {
            "exitPictureInPicture" -> {
                exitPictureInPicture(callback)
            }
            "chooseVideo" -> {
                chooseVideo(event, param, callback)
            }
            "previewVideo" -> {
                previewVideo(param, callback)
            }
            "saveVideoToPhotosAlbum" -> {
                // A null appId becomes an empty string for the scope manager.
                val appId = appContext.appId
                //申请权限
                val authManager = AppletScopeManager(context, appId ?: "")
                val scopeRequest = ScopeRequest().apply {
                    addScope("scope.writePhotosAlbum")
                }
                // If the photo-album scope passes, saving goes on and asks for runtime storage
                // permissions. If it is refused, the manager is told false and the caller gets an
                // auth-deny reply.
                authManager.requestScope(scopeRequest) { passed ->
                    if (passed) {
                        saveVideoToDownloads(event, param, authManager, scopeRequest, callback)
                    } else {
                        authManager.authResultCallback("scope.writePhotosAlbum", false)
                        authDeny(callback, event)
                    }
                }
            }
            "compressVideo" -> {
                compressVideo(param, callback)
            }
            else -> {
            }
        }
    }

    private fun exitPictureInPicture(callback: ICallback) {
        val resp = JSONObject()
        // When the video sits in the picture-in-picture container, the current fullscreen context
        // is sent back to its fullscreen activity. If currentContext is null nothing is reopened,
        // but success is still reported. Otherwise the fail reply carries an error number.
        val currentActivity = context as Activity
        if (VideoFullscreenManager.isContainerLocked(currentActivity)) {
            VideoFullscreenManager.currentContext?.enterFullScreenActivity()
            resp.put("errMsg", "exitPictureInPicture:ok")
            resp.put("errno", 0)
            callback.onSuccess(resp)
        } else {
            resp.put("errMsg", "exitPictureInPicture:fail:not in picture in picture mode now")
            resp.put("errno", 1107007)
            callback.onFail(resp)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Any result other than OK, including the user backing out, is reported as cancel before
        // the request code is checked.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }
        when (requestCode) {
            REQ_CODE_CHOOSE_VIDEO -> {
                if (data == null) {
                    callback.onFail()
                    return
                }
                val uri: Uri?
                val uriPath: String?
                if (null != data.clipData) {
                    val clipData = data.clipData
                    val itemCount = clipData!!.itemCount
                    if (itemCount < 1) {
                        callback.onFail()
                        return
                    }
                    var item: ClipData.Item? = null
                    for (i in 0 until itemCount) {
                        item = clipData.getItemAt(i)
                        if (item != null) {
                            break
                        }
                    }
                    if (item == null) {
                        callback.onFail()
                        return
                    }
                    uri = item.uri
                    uriPath = FileUtil.getPathFromUri(activity, uri)
                } else {
                    uri = data!!.data
                    uriPath = FileUtil.getPathFromUri(activity, uri)
                }
                // A uri that cannot be mapped to a path fails here, because processChosenVideo
                // needs the path to name its output and to copy before Android Q.
                if (uri == null || TextUtils.isEmpty(uriPath)) {
                    callback.onFail()
                    return
                }
                val fileInfo = FileInfo(uri, uriPath)
                executor.execute {
                    processChosenVideo(fileInfo, callback)
                }
            }
            REQ_CODE_TAKE_VIDEO -> {
                // The parser returns null when the camera gave no usable result, and that ends in
                // a plain fail.
                val result = PhotoResultParser.parse(data)
                if (result == null) {
                    callback.onFail()
                    return
                }
                val src = File(result.path)
                val uri: Uri =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileUtil.getFileProviderUri(activity, src)
                    } else {
                        Uri.fromFile(src)
                    }
                pendingFileInfo = FileInfo(uri, src.absolutePath)
                executor.execute {
                    processChosenVideo(pendingFileInfo!!, callback)
                }
            }
            else -> {
            }
        }
    }

    //Use media provider file name and path to copy/compress file to miniapp tmp folder
    private fun processChosenVideo(info: FileInfo, callback: ICallback) {
        // The path is checked again because a camera FileInfo is built from the parser's path
        // without the empty check the album branch has.
        val uri = info.uri
        val path = info.path
        if (uri == null || TextUtils.isEmpty(path)) {
            callback.onFail()
            return
        }
        // The task body builds the result JSON off the main thread. The onStart and onComplete
        // hooks show and dismiss the waiting dialog, and any exception in the body goes to
        // setOnError.
        AsyncTasks.createSimpleTask {
            // The name comes from the md5 of "chooseVideo_" plus the source path. Picking the same
            // path again therefore reuses the same temp video and cover names and overwrites the
            // earlier files.
            val md5 = UrlUtils.md5("chooseVideo_$path")
            val suffix = FileUtil.getFileExtension(path)
            // The extension returned by FileUtil.getFileExtension is appended as is, with no
            // separator added here.
            val outputName = "tmp_$md5$suffix"
            val appConfig = apiListener.appConfig
            val parent = appConfig.getMiniAppTempPathWithUserId(activity)
            val outputFile = File(parent, outputName)
            val ret : Boolean
            // From Android Q on, the video is read through its content uri, either by stream copy
            // or by the compressor. Below Q the file path is used directly.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ret = if (compressed) {
                    Compressor.compress(context, CompressOptions.factory.fromUriAndOutput(context, uri, outputFile.absolutePath)).isSuccess
                } else {
                    FileUtil.copyStreamToFile(contentResolver.openInputStream(uri), outputFile.absolutePath)
                }
            } else {
                ret = if (compressed) {
                    Compressor.compress(context, CompressOptions.factory.fromPathAndOutput(path!!, outputFile.absolutePath)).isSuccess
                } else {
                    FileUtil.copyFile(path, outputFile.absolutePath)
                }
            }
            val tempFilePath = if (ret) "finfile://$outputName" else "file:$path"
            val mediaPath = if (ret) outputFile.absolutePath else path!!
            // Points the shared retriever at the file the result describes, so the frame and
            // duration match that file.
            metadataRetriever.setDataSource(mediaPath)
            val bitmap = metadataRetriever.frameAtTime!!
            val width = bitmap.width
            val height = bitmap.height

            // The cover is scaled by integer division to a quarter on each side, for example
            // 1920x1080 becomes 480x270. The reported width and height stay those of the full
            // frame.
            val compressedTmp = Bitmap.createScaledBitmap(bitmap, width / 4, height / 4, false)
            val imgName = "tmp_$md5.png"
            val imgDir = File(parent, imgName)
            // The cover uses the same md5 as the video copy, so a repeated pick also overwrites
            // its cover.
            FileUtil.saveBitmap(imgDir, compressedTmp, Bitmap.CompressFormat.PNG, 50)
            val coverImage = "finfile://$imgName"

            return@createSimpleTask JSONObject().apply {
                put("tempFilePath", tempFilePath)
                put("coverImagePath", coverImage)
                // The duration metadata is a millisecond string parsed to Int. The size comes from
                // FileUtil.getFileSize on whichever file was chosen above.
                put("duration", metadataRetriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt())
                put("size", FileUtil.getFileSize(mediaPath))
                put("width", width)
                put("height", height)
            }
        }.setOnStart {
            (activity as FinAppHomeActivity).showStickyWaitingDialog(
                if (compressed) StringIds.fin_applet_compressing_file else StringIds.fin_applet_saving
            )
        }.setOnSuccess {
            callback.onSuccess(it)
        }.setOnError {
            // Any exception in the body, such as a missing frame or duration, ends in a plain fail
            // with no message.
            it.printStackTrace()
            callback.onFail()
        }.setOnComplete {
            (activity as FinAppHomeActivity).dismissStickyWaitingDialog()
        }.execute()
    }


    private fun compressVideo(param: JSONObject, callback: ICallback) {
        try {
            // getString throws when "src" is missing. The outer catch turns that into a fail that
            // carries the exception message.
            val src = param.getString("src")
            val quality = param.optString("quality")

            //unsupported source type
            val source = if (src.startsWith("finfile://")) {
                val fullPath = apiListener.appConfig.getFinFileAbsolutePath(context, src)
                File(fullPath)
            } else {
                null
            }

            if (source == null || !source.exists()) {
                callback.onFail(apiFail("compressVideo", "src path not be supported"))
                return
            }

            // The output is named from the md5 of the source's absolute path plus a dot and its
            // extension, so a.mp4 becomes "tmp_<md5>.mp4". Compressing the same source twice
            // writes to the same file.
            val dstName = "tmp_" + UrlUtils.md5(source.absolutePath) + "." + source.extension
            val outputFile = apiListener.appConfig.getMiniAppTempPendingFile(context, dstName)

            //use default quality in preset
            val builder =
                if (quality.isNullOrEmpty()) {
                    //check advanced params
                    if (param.has("bitrate") || param.has("fps") || param.has("resolution")) {
                        val bitrate = param.optInt("bitrate", -1) //kbps
                        val fps = param.optInt("fps", -1)
                        val resolution = param.optDouble("resolution", -1.0).toFloat()
                        if (bitrate > 0 || fps > 0 || resolution > 0) {
                            CompressOptions.factory.fromFile(source.absolutePath).apply {
                                if (bitrate > 0) {
                                    bitrate(bitrate * 1000)
                                }
                                if (fps > 0) {
                                    fps(fps)
                                }
                                if (resolution > 0) {
                                    scale(resolution)
                                }
                            }
                        } else {
                            callback.onFail(apiFail("compressVideo", "Invalid data"))
                            return
                        }
                    } else {
                        //no params given: return the source file as is
                        val resp = JSONObject()
                        resp.put("tempFilePath", src)
                        resp.put("size", source.length() / 1024)
                        callback.onSuccess(resp)
                        return
                    }
                } else {
                    // The presets are: "low" at scale 0.3 and 650000 bitrate, "medium" at 0.5 and
                    // 1000000, and any other non-empty string at 0.8 and 1280000. All run at 25
                    // fps.
                    when (quality) {
                        "low" -> {
                            CompressOptions.factory.fromFile(source.absolutePath).scale(0.3f).bitrate(650000).fps(25)
                        }
                        "medium" -> {
                            CompressOptions.factory.fromFile(source.absolutePath).scale(0.5f).bitrate(1000000).fps(25)
                        }
                        else -> {
                            CompressOptions.factory.fromFile(source.absolutePath).scale(0.80f).bitrate(1280000).fps(25)
                        }
                    }
                }

            Compressor.compressAsync(context, builder.output(outputFile.absolutePath).build())
                .setOnStart {
                    (activity as FinAppHomeActivity).showStickyWaitingDialog(StringIds.fin_applet_compressing_file)
                }
                .setOnSuccess {
                    val resp = JSONObject()
                    resp.put("tempFilePath", "finfile://" + it.output.name)
                    resp.put("size", it.output.length() / 1024)
                    callback.onSuccess(resp)
                }
                .setOnError {
                    callback.onFail(apiFail("compressVideo", it.message.orEmpty()))
                }
                .setOnComplete {
                    (activity as FinAppHomeActivity).dismissStickyWaitingDialog()
                }.execute()
        } catch (t: Throwable) {
            // This catch covers JSON errors and anything thrown while the options are built or the
            // task is started, but not failures inside the async task, which go to setOnError.
            t.printStackTrace()
            callback.onFail(apiFail("compressVideo", t.message.orEmpty()))
        }
    }

    private fun previewVideo(param: JSONObject?, callback: ICallback) {
        if (param == null || JsonUtils.isEmpty(param)) {
            callback.onFail()
            return
        }
        // A missing or empty "url" fails before any path handling.
        var url = param.optString("url", "")
        if (TextUtils.isEmpty(url)) {
            FinAppTrace.w(TAG, "urls is null")
            callback.onFail()
            return
        }
        if (url.startsWith("finfile://")) {
            val absolutePath = if (url.startsWith("finfile://usr/")) {
                apiListener.appConfig.getUserDataFileAbsolutePath(activity, url)
            } else {
                apiListener.appConfig.getFinFileAbsolutePath(activity, url)
            }
            if (absolutePath == null) {
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
            val file = File(absolutePath)
            if (file.exists()) {
                url = absolutePath
            } else {
                FinAppTrace.d(TAG, "The url($url) is not exists.")
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
        } else if (!StringUtils.isWebUrl(url)) {
            var file = apiListener.appConfig.getMiniAppSourcePendingFile(activity, url)
            if (file.exists() && isInsideMiniAppStore(file)) {
                url = file.absolutePath
            } else {
                file = File(url)
                if (file.exists() && isInsideMiniAppStore(file)) {
                    url = file.absolutePath
                } else {
                    url = null
                }
            }
            if (url == null) {
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
        }
        val datas = ArrayList<MediaViewerData>()
        // The viewer gets a one-item list, opens at index 0, and takes the store path as its media
        // parent directory.
        datas.add(MediaViewerData(2, url))

        val mediaParentDir = apiListener.appConfig.getMiniAppStorePath(activity)
        MediaViewerActivity.start(activity, datas, 0, null, mediaParentDir)
        // Success is reported as soon as the viewer is started, before it shows anything.
        callback.onSuccess(null)
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the check, so "store/../x" is judged
     * by where it really points.
     */
    private fun isInsideMiniAppStore(file: File): Boolean {
        val base = File(apiListener.appConfig.getMiniAppStorePath(activity)).canonicalFile.path
        val target = file.canonicalFile.path
        // Adding the separator stops a sibling such as "/data/store2/a" from matching the base
        // "/data/store". Only the base itself or a path below it passes.
        return target == base || target.startsWith(base + File.separator)
    }

    private fun chooseVideo(event: String, param: JSONObject?, callback: ICallback) {
        if (param == null || JsonUtils.isEmpty(param)) {
            callback.onFail()
            return
        }
        // A sourceType array is required and an empty one fails. With a single entry, "album"
        // opens the picker and any other value, even an unknown one, opens the camera.
        val sourceType = param.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }
        val length = sourceType.length()
        if (length < 1) {
            callback.onFail()
        } else if (length == 1) {
            val type = sourceType.optString(0)
            if ("album" == type) {
                chooseVideoFromAlbum(event, param, callback)
            } else {
                chooseVideoFromCamera(event, param, callback)
            }
        } else {
            // With several entries, each "album" or "camera" entry becomes a menu row whose id is
            // its array index, and other entries are skipped. A Cancel row with id equal to the
            // array length is added at the end.
            val menuList = ArrayList<BottomSheetMenuItem>()
            for (i in 0 until length) {
                val type = sourceType.optString(i)
                if ("album" == type) {
                    menuList.add(BottomSheetMenuItem(context, i, activity.getString(StringIds.fin_applet_album), null))
                } else if ("camera" == type) {
                    menuList.add(BottomSheetMenuItem(context, i, activity.getString(StringIds.fin_applet_camera), null))
                }
            }
            menuList.add(
                BottomSheetMenuItem(
                    context,
                    length,
                    activity.getString(StringIds.fin_applet_cancel),
                    null
                )
            )
            BottomSheet.Builder(context).setMenuItems(menuList)
                .setListener(object : BottomSheetListener {
                    override fun onSheetShown(bottomSheet: BottomSheet, item: Any?) {}

                    override fun onSheetItemSelected(
                        bottomSheet: BottomSheet,
                        menuItem: MenuItem,
                        `object`: Any?
                    ) {
                        // The selection is matched by title, not id, so duplicate entries behave
                        // the same. Any other row, such as Cancel, replies onCancel.
                        val title = menuItem.title.toString()
                        if (title == activity.getString(StringIds.fin_applet_album)) {
                            chooseVideoFromAlbum(event, param, callback)
                        } else if (title == activity.getString(StringIds.fin_applet_camera)) {
                            chooseVideoFromCamera(event, param, callback)
                        } else {
                            callback.onCancel()
                        }
                    }

                    // Closing the sheet without picking a row sends no callback.
                    override fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int) {}
                }).show()
        }
    }


    private fun chooseVideoFromCamera(event: String, param: JSONObject, callback: ICallback) {
        val appId = appContext.appId
        //申请权限
        val authManager = AppletScopeManager(activity, appId ?: "")
        val scopeRequest = ScopeRequest().apply {
            addScope("scope.camera")
        }
        // The camera scope is checked first, then the CAMERA and RECORD_AUDIO runtime permissions.
        // Each outcome is reported back to the scope manager.
        authManager.requestScope(scopeRequest) { passed ->
            if (passed) {
                // camera defaults to "back" and maxDuration to 60 seconds. The duration is passed
                // in milliseconds, so 60 becomes 60000.
                val camera = param.optString("camera", "back")
                val maxDuration = param.optInt("maxDuration", 60)
                // The flag is set before the permission result, so a denied request still leaves
                // it changed.
                compressed = param.optBoolean("compressed")
                activity.askForPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                    .onGranted {
                        authManager.authResultCallback("scope.camera", true)
                        val builder = CameraCaptureBuilder(activity)
                        builder.setCaptureType("VIDEO")
                        // The flag is true only for the exact value "front".
                        builder.setEnabled(camera == "front")
                        builder.setMaxCount(maxDuration * 1000)
                        val folderDir = apiListener.appConfig.getMiniAppTempPathWithUserId(activity)
                        // The recording goes to the user's temp folder, and its result returns to
                        // onActivityResult under REQ_CODE_TAKE_VIDEO.
                        builder.setStoredDirPath(folderDir)
                        builder.startCamera(REQ_CODE_TAKE_VIDEO)
                    }
                    .onDenied { deniedList ->
                        authManager.authResultCallback("scope.camera", false)
                        // Denied permissions reply with the denied list, and onDisallowByApplet
                        // replies with a disable-authorized error.
                        unauthorized(callback, event, deniedList)
                    }
                    .onDisallowByApplet {
                        authManager.authResultCallback("scope.camera", false)
                        disableAuthorized(callback, event)
                    }
                    .go()
            } else {
                authManager.authResultCallback("scope.camera", false)
                authDeny(callback, event)
            }
        }
    }

    private fun chooseVideoFromAlbum(event: String, param: JSONObject, callback: ICallback) {
        val appId = appContext.appId
        //申请权限
        val authManager = AppletScopeManager(activity, appId ?: "")
        authManager.preRequestAuth(Manifest.permission.READ_EXTERNAL_STORAGE) { passed ->
            if (passed) {
                activity.checkPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        authManager.authResultCallback(Manifest.permission.READ_EXTERNAL_STORAGE, true)

                        val mimetypes = arrayOf("video/*")
                        type = "video/*"
                        putExtra(Intent.EXTRA_MIME_TYPES, mimetypes)
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                    }
                    // The picker is started through the callback, so its result comes back to
                    // onActivityResult under REQ_CODE_CHOOSE_VIDEO.
                    callback.startActivityForResult(intent, REQ_CODE_CHOOSE_VIDEO)
                    // The flag is set after launch, but the result arrives later, so
                    // processChosenVideo reads this value.
                    compressed = param.optBoolean("compressed")
                }, null, unauthorized = { deniedList ->
                    authManager.authResultCallback(Manifest.permission.READ_EXTERNAL_STORAGE, false)
                    unauthorized(callback, event, deniedList)
                }, disableauthorized = {
                    authManager.authResultCallback(Manifest.permission.READ_EXTERNAL_STORAGE, false)
                    disableAuthorized(callback, event)
                })
            } else {
                // A failed pre-check reports the permission as refused and replies with auth deny.
                authManager.authResultCallback(Manifest.permission.READ_EXTERNAL_STORAGE, false)
                authDeny(callback, event)
            }
        }
    }

    private fun saveVideoToDownloads(event: String, param: JSONObject?, authManager: AppletScopeManager, scopeRequest: ScopeRequest, callback: ICallback) {
        // Runtime read and write storage permissions are checked. The scope result uses the first
        // scope in the request, scope.writePhotosAlbum, and is reported as granted before the
        // input is validated.
        activity.checkPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), {
            authManager.authResultCallback(scopeRequest.requestScopeList.first().scope, true)
            if (param == null || JsonUtils.isEmpty(param)) {
                callback.onFail()
                return@checkPermissions
            }
            val filePath = param.optString("filePath")
            if (TextUtils.isEmpty(filePath)) {
                callback.onFail()
                return@checkPermissions
            }
            if (!filePath.startsWith("finfile://")) {
                callback.onFail()
                return@checkPermissions
            }
            val file = apiListener.appConfig.getLocalFile(activity, filePath)
            if (!file.exists()) {
                callback.onFail()
                return@checkPermissions
            }
            val mimeType = FileUtil.getMimeType(activity, Uri.fromFile(file))
            if (TextUtils.isEmpty(mimeType) || !mimeType!!.startsWith("video/")) {
                callback.onFail()
                return@checkPermissions
            }

            // The file goes to the public Downloads directory, which is created if it is missing.
            val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!publicDir.exists()) {
                publicDir.mkdirs()
            }
            // The name is the current time in milliseconds followed by the source's extension, so
            // each save makes a new file. The helper's boolean picks success or fail.
            val filename = System.currentTimeMillis().toString() + FileUtil.getFileExtension(filePath)
            val ret = FileUtil.saveToPublicDirectory(activity, file, publicDir, filename, mimeType)
            if (ret) {
                callback.onSuccess(null)
            } else {
                callback.onFail()
            }
        }, null, unauthorized = { deniedList ->
            authManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
            unauthorized(callback, event, deniedList)
        }, disableauthorized = {
            authManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
            disableAuthorized(callback, event)
        })
    }
}
