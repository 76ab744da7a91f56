/*
 * Implements the chooseMedia API. invoke routes the event to chooseMedia, which reads the count,
 * media, source and size options and then starts the album picker or the camera, or shows a bottom
 * sheet when several sources are allowed. Each source first settles applet scope and runtime
 * permissions, then launches an activity under one of the two request codes. onActivityResult
 * turns the returned URIs or camera photo into FileInfo entries and hands them to assembleResults
 * on a background executor, which copies and optionally compresses each file into the per-user
 * temp directory and reports a JSON array. maxCount and needCompress are set by chooseMedia and
 * read later on the result path, so a request must start before its result arrives.
 */
package app.image

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import app.camera2.CameraCaptureBuilder
import app.camera2.PhotoResultParser
import app.compress.CompressOptions
import app.compress.Compressor
import app.display.FileUtils
import app.display.StringUtils
import app.ids.StringIds
import app.ids.ThemeRes
import app.util.AsyncTasks
import app.util.FileUtil
import app.util.ThemeUtils
import app.util.UrlUtils
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.ApiListener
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
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.permission.askForPermissions
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * API handler bound to one activity. Its mutable fields carry settings from the latest chooseMedia
 * call into the later result handling.
 */
class ChooseMediaModule(private val activity: Activity,
                        private val apiListener: ApiListener) : BaseApi(activity) {
    private val appContext: FinAppContext = apiListener.appContext

    /**
     * Result handling is submitted here so it starts off the thread that delivers
     * onActivityResult. With one thread, submissions start in the order they were made.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Resolved on first use. It is used to open picked URIs as streams and to read their MIME
     * types.
     */
    private val contentResolver: ContentResolver by lazy {
        activity.contentResolver
    }

    /**
     * Set from sizeType on every chooseMedia call. Both result builders and the waiting-dialog
     * label read it.
     */
    private var needCompress = false

    /**
     * Recompresses the file in place by writing over its own path, then returns the same File.
     * Only png or PNG selects PNG, so any other extension, including mixed case such as Png, is
     * written as JPEG with the same 512 * 1024 argument.
     */
    private fun compressFile(file: File): File {
        val extension = StringUtils.fileExt(file.name)
        if (extension == "png" || extension == "PNG") {
            FileUtils.compressImage(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.PNG, 512 * 1024)
        } else {
            FileUtils.compressImage(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.JPEG, 512 * 1024)
        }
        return file
    }

    /**
     * Copies a picked image into the per-user temp directory and describes it. It returns null
     * when the URI is missing or the path is null or blank, and assembleResults then leaves that
     * item out.
     */
    private fun buildImageResult(info: FileInfo): JSONObject? {
        val uri = info.uri
        val path = info.path
        if (uri == null || path.isNullOrBlank()) {
            return null
        }
        val imageResult = JSONObject()
        // The name depends only on the source path: tmp_ plus the MD5 of chooseImage_ and the
        // path, plus the path's extension. Picking the same file again therefore overwrites the
        // earlier copy.
        val tmpName = "tmp_" + UrlUtils.md5("chooseImage_$path") + FileUtil.getFileExtension(path)
        val desFile = File(apiListener.appConfig.getMiniAppTempPathWithUserId(activity), tmpName)
        // From Android 10 (Q) on, the copy is read through the content URI stream; older releases
        // copy by file path.
        val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            FileUtil.copyStreamToFile(contentResolver.openInputStream(uri), desFile.absolutePath)
        } else {
            FileUtil.copyFile(path, desFile.absolutePath)
        }

        if (saved) {
            var file = desFile
            desFile.length()
            if (needCompress) {
                file = compressFile(desFile)
            }
            file.length()
            imageResult.put("tempFilePath", "finfile://" + file.name)
            imageResult.put("size", FileUtil.getFileSize(file.absolutePath))
            imageResult.put("fileType", "image")
        }  else {
            imageResult.put("tempFilePath", "file:$path")
            imageResult.put("size", FileUtil.getFileSize(path!!))
            imageResult.put("fileType", "image")
        }
        return imageResult
    }

    /**
     * Requests the storage read and write permissions through the scope manager and then at
     * runtime before opening the system content picker. Every outcome is reported to the scope
     * manager, and each refusal branch ends the call through its own helper, so a refusal does not
     * leave the call pending.
     */
    private fun pickFromAlbum(event: String, mediaTypes: List<String?>, count: Int, callback: ICallback) {
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        val permission2 = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val scope = arrayOf(permission, permission2)
        val scopeManager = AppletScopeManager(activity, appContext.appId ?: "")
        scopeManager.preRequestAuth(*scope) { preRequestAuth ->
            if (preRequestAuth) {
                activity.askForPermissions(permission, permission2).onGranted {
                    scopeManager.authResultCallback(true, *scope)
                    val typesTemp: MutableSet<String> = LinkedHashSet()
                    for (type in mediaTypes) {
                        when (type) {
                            "image" -> typesTemp.add("image/*")
                            "video" -> typesTemp.add("video/*")
                            "mix" -> typesTemp.addAll(listOf("image/*", "video/*"))
                        }
                    }
                    val mimeTypeStr = typesTemp.joinToString(";")
                    val typeArray = typesTemp.toTypedArray()
                    val intent = Intent(Intent.ACTION_GET_CONTENT).setType(mimeTypeStr)
                            .putExtra(Intent.EXTRA_MIME_TYPES, typeArray)
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
                    // The picked items come back through onActivityResult under
                    // REQUEST_CODE_CHOOSE.
                    callback.startActivityForResult(intent, REQUEST_CODE_CHOOSE)
                }.onDenied { list: Array<String> ->
                    scopeManager.authResultCallback(false, *list)
                    unauthorized(callback, event, list)
                }.onDisallowByApplet {
                    scopeManager.authResultCallback(false, *scope)
                    disableAuthorized(callback, event)
                }.go()
            } else {
                scopeManager.authResultCallback(false, *scope)
                authDeny(callback, event)
            }
            Unit
        }

    }

    /**
     * Follows the same scope-then-permission flow as pickFromAlbum, but for scope.camera, and
     * requests CAMERA and RECORD_AUDIO together. The capture screen returns through
     * REQUEST_CODE_CHOOSE_FROM_CAMERA.
     */
    private fun pickFromCamera(event: String, mediaTypes: List<String?>, maxDuration: Int, cameraDir: String, callback: ICallback) {
        val camera = "scope.camera"
        val scopeManager = AppletScopeManager(context,
                appContext.appId ?: "")
        val scope = ScopeRequest()
        scope.addScope(camera)
        scopeManager.requestScope(scope) { requestScope: Boolean ->
            if (requestScope) {
                activity.askForPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).onGranted {
                    scopeManager.authResultCallback(camera, true)
                    val cameraBuilder = CameraCaptureBuilder(activity)
                    // Picks the capture mode. It is ALL when image and video are both listed or
                    // mix is listed, VIDEO when video is listed without image, and IMAGE
                    // otherwise. For example, [video] gives VIDEO, while [image] or only unknown
                    // values give IMAGE.
                    if (mediaTypes.contains("image") && mediaTypes.contains("video") || mediaTypes.contains("mix")) {
                        cameraBuilder.setCaptureType("ALL")
                    } else if (mediaTypes.contains("video")) {
                        cameraBuilder.setCaptureType("VIDEO")
                    } else {
                        cameraBuilder.setCaptureType("IMAGE")
                    }
                    cameraBuilder.setMaxCount(maxDuration * 1000)
                    cameraBuilder.setEnabled(cameraDir == "front")
                    // Captured files go into the same per-user temp directory that the result
                    // builders copy into.
                    val path = apiListener.appConfig.getMiniAppTempPathWithUserId(activity)
                    cameraBuilder.setStoredDirPath(path)
                    cameraBuilder.startCamera(REQUEST_CODE_CHOOSE_FROM_CAMERA)
                }.onDenied { list: Array<String> ->
                    scopeManager.authResultCallback(camera, false)
                    unauthorized(callback, event, list)
                }.onDisallowByApplet {
                    scopeManager.authResultCallback(camera, false)
                    disableAuthorized(callback, event)
                }.go()
            } else {
                scopeManager.authResultCallback(camera, false)
                authDeny(callback, event)
            }
        }


    }

    /**
     * Kept from the latest chooseMedia call so that assembleResults can cap how many items are
     * returned.
     */
    private var maxCount = 0
    private fun chooseMedia(event: String, args: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "chooseMedia event=$event param=$args")
        // count defaults to 9 when the key is absent.
        maxCount = args.optInt("count", 9)
        // Each array option is read element by element with optString. A missing array falls back
        // to a default list: mediaType to image and video, sourceType to album and camera.
        val mediaTypes = args.optJSONArray("mediaType")?.let { jsonArray ->
            jsonArray.length().let {
                mutableListOf<String>().apply {
                    for (i in 0 until it) {
                        add(jsonArray.optString(i))
                    }
                }
            }
        } ?: listOf("image", "video")

        val sourceTypes = args.optJSONArray("sourceType")?.let { jsonArray ->
            jsonArray.length().let {
                mutableListOf<String>().apply {
                    for (i in 0 until it) {
                        add(jsonArray.optString(i))
                    }
                }
            }
        } ?: listOf("album", "camera")

        val maxDuration = args.optInt("maxDuration", 10)
        // sizeType has no default, so null means the key was absent.
        val sizeTypes = args.optJSONArray("sizeType")?.let { jsonArray ->
            jsonArray.length().let {
                mutableListOf<String>().apply {
                    for (i in 0 until it) {
                        add(jsonArray.optString(i))
                    }
                }
            }
        }
        // Compress unless only the original size was requested
        needCompress = !(sizeTypes != null && sizeTypes.size == 1 && sizeTypes[0] == "original")
        // camera defaults to back when the key is absent.
        val camera = args.optString("camera", "back")
        // Exactly one source skips the menu: album opens the picker, and any other single value
        // opens the camera. Zero or several sources show the bottom sheet instead, which offers
        // only Cancel when the list is empty.
        if (sourceTypes?.size == 1) {
            if (sourceTypes[0] == "album") {
                pickFromAlbum(event, mediaTypes, maxCount, callback)
            } else {
                pickFromCamera(event, mediaTypes, maxDuration, camera, callback)
            }
        } else {
            // Menu item ids are the source indexes and Cancel takes sourceTypes.size, so the ids
            // never collide. Unknown source strings get no item.
            val items = mutableListOf<MenuItem>()
            for (index in sourceTypes.indices) {
                when (sourceTypes[index]) {
                    "album" -> {
                        items.add(BottomSheetMenuItem(activity, index, activity.getString(StringIds.ALBUM), null))
                    }
                    "camera" -> {
                        items.add(BottomSheetMenuItem(activity, index, activity.getString(StringIds.CAMERA), null))
                    }
                }
            }
            items.add(BottomSheetMenuItem(activity, sourceTypes.size, activity.getString(StringIds.CANCEL), null))
            val uiConfig = appContext.finAppConfig.uiConfig
            val themeResId: Int
            val themeMode = ThemeUtils.getThemeMode(activity)
            // The dark sheet theme is used only when a UI config exists, it enables auto dark mode
            // and the current theme mode is dark. In every other case the sheet is light.
            themeResId = if (uiConfig != null && uiConfig.isAutoAdaptDarkMode
                    && themeMode == "dark") {
                ThemeRes.DARK
            } else {
                ThemeRes.LIGHT
            }
            BottomSheet.Builder(activity, themeResId).setMenuItems(items).setListener(object : BottomSheetListener {
                // Set after the first selection. Later selections are then ignored, and a
                // dismissal reports a cancel only if nothing was selected.
                private var executed = false
                override fun onSheetItemSelected(sheet: BottomSheet, item: MenuItem, data: Any?) {
                    if (executed) {
                        return
                    }
                    when {
                        // The chosen item is matched by comparing its title with the same string
                        // resources used to build the menu. Any other title, including Cancel,
                        // cancels the call.
                        activity.getString(StringIds.ALBUM) == item.title.toString() -> {
                            pickFromAlbum(event, mediaTypes, maxCount, callback)
                        }
                        activity.getString(StringIds.CAMERA) == item.title.toString() -> {
                            pickFromCamera(event, mediaTypes, maxDuration, camera, callback)
                        }
                        else -> {
                            callback.onCancel()
                        }
                    }
                    executed = true
                }

                override fun onSheetShown(sheet: BottomSheet, data: Any?) {}
                override fun onSheetDismissed(sheet: BottomSheet, data: Any?, which: Int) {
                    if (!executed) callback.onCancel()
                }
            }).show()
        }
    }

    /**
     * Keeps the first maxCount items when maxCount is positive, then builds the results in an
     * async task while a waiting dialog is shown. Item order is kept and null entries are skipped;
     * for example, five picks with count 3 return only the first three.
     */
    private fun assembleResults(list: List<FileInfo?>, callback: ICallback) {
        val resultList = if (maxCount > 0) {
            list.take(maxCount)
        } else {
            list
        }
        // Records each kind in the order it is first seen and feeds the type field of the result.
        val mediaTypes: MutableSet<String> = LinkedHashSet()
        AsyncTasks.createSimpleTask<JSONArray> {
            val resultArray = JSONArray()
            for (mediaItem in resultList) {
                if (mediaItem == null) {
                    continue
                }
                // An item counts as a video when its path ends in mp4 or the resolver reports a
                // video MIME type; every other item is handled as an image.
                if (mediaItem.path?.endsWith("mp4") == true ||
                        contentResolver.getType(mediaItem.uri!!)?.startsWith("video") == true) {
                    mediaTypes.add("video")
                    val videoResult = buildVideoResult(mediaItem)
                    if(videoResult != null) {
                        resultArray.put(videoResult)
                    }
                } else {
                    mediaTypes.add("image")
                    val imageResult = buildImageResult(mediaItem)
                    if(imageResult != null) {
                        resultArray.put(imageResult)
                    }
                }
            }
            return@createSimpleTask resultArray
        }.setOnStart {
            // Showing and dismissing the dialog are posted through HANDLER. The label reads
            // compressing when needCompress is set and processing otherwise.
            HANDLER.post {
                (activity as FinAppHomeActivity).showStickyWaitingDialog(
                        if (needCompress) StringIds.COMPRESSING else StringIds.PROCESSING)
            }
        }.setOnSuccess {
            FinAppTrace.d(TAG, "handleResult onSuccess thread=" + Thread.currentThread().name)
            val resultMap = JSONObject()
            resultMap.put("tempFiles", it)
            // type is mix when both kinds appeared, and otherwise the single kind that was seen.
            resultMap.put("type", if (mediaTypes.size > 1) "mix" else mediaTypes.elementAt(0))
            Log.v(TAG, "resultData=$resultMap")
            callback.onSuccess(resultMap)
        }.setOnError {
            // The error hook logs the throwable and fails the whole call, discarding any items
            // already built.
            FinAppTrace.d(TAG, "handleResult onError thread=" + Thread.currentThread().name)
            it.printStackTrace()
            FinAppTrace.e(TAG, "chooseMedia assemble result exception!")
            callback.onFail()
        }.setOnComplete {
            // Dismisses the dialog that the start hook opened.
            HANDLER.post {
                (activity as FinAppHomeActivity).dismissStickyWaitingDialog()
            }
        }.execute()
    }

    /**
     * Copies or compresses a picked video into the temp directory, then reads a thumbnail and
     * metadata from that copy. It returns null for a missing URI or an empty path; other
     * exceptions are logged and rethrown.
     */
    private fun buildVideoResult(info: FileInfo): JSONObject? {
        val uri = info.uri
        var path = info.path
        if (uri == null || TextUtils.isEmpty(path)) {
            return null
        }
        (activity as FinAppHomeActivity).currentPage
        val retriever = MediaMetadataRetriever()
        try {
            // One MD5, of chooseVideo_ plus the path, names both the video copy and its PNG
            // thumbnail, so picking the same file again reuses both names.
            val pathMd5 = UrlUtils.md5("chooseVideo_$path")
            val tmpName = "tmp_" + pathMd5 + FileUtil.getFileExtension(path)
            val dirPath = apiListener.appConfig.getMiniAppTempPathWithUserId(activity)
            val desFile = File(dirPath, tmpName)
            FileUtils.ensureDir(desFile.parentFile)
            // With compression on, the compressor writes straight to desFile. Otherwise the file
            // is copied, through the URI stream from Android 10 on and by path on older releases.
            val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (needCompress) {
                    Compressor.compress(context,
                            CompressOptions.fromUriAndOutput(context, uri, desFile.absolutePath)
                    ).isSuccess
                } else {
                    FileUtil.copyStreamToFile(contentResolver.openInputStream(uri), desFile.absolutePath)
                }
            } else {
                if (needCompress) {
                    Compressor.compress(context,
                            CompressOptions.fromPathAndOutput(path!!, desFile.absolutePath)
                    ).isSuccess
                } else {
                    FileUtil.copyFile(path, desFile.absolutePath)
                }
            }
            if (saved) {
                path = "finfile://$tmpName"
            } else {
                path = "file:$path"
            }
            // The thumbnail, size and duration are always read from desFile, whichever path string
            // is reported.
            retriever.setDataSource(desFile.absolutePath)
            // A negative time lets the retriever return a frame it considers representative. The
            // width and height in the result come from this frame.
            val thumbBitmap = retriever.getFrameAtTime(-1)!!
            val width = thumbBitmap.width
            val height = thumbBitmap.height
            // The thumbnail is scaled to a quarter of each side with integer division, so a
            // 1920x1080 frame gives 480x270.
            val scaleWidth = width / 4
            val scaleHeight = height / 4
            val realThumbBitmap = Bitmap.createScaledBitmap(thumbBitmap, scaleWidth, scaleHeight, false)
            val thumbTmpName = "tmp_" + pathMd5 + ".png"
            FileUtil.saveBitmap(File(dirPath, thumbTmpName), realThumbBitmap,
                    Bitmap.CompressFormat.PNG, 50)
            val thumbTmpPath = "finfile://$thumbTmpName"
            val videoResult = JSONObject()
            videoResult.put("tempFilePath", path)
            videoResult.put("thumbTempFilePath", thumbTmpPath)
            // The duration metadata is in milliseconds and is reported in whole seconds,
            // truncated, so 12500 gives 12.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt()
            videoResult.put("duration", duration / 1000)
            videoResult.put("size", FileUtil.getFileSize(desFile.absolutePath))
            videoResult.put("width", width)
            videoResult.put("height", height)
            videoResult.put("fileType", "video")
            return videoResult
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "chooseVideo assemble result exception!")
            throw e
        } finally {
            // The retriever is released on every exit from the try block, including the rethrow.
            retriever.release()
        }
    }

    /**
     * chooseMedia is the only event this module registers.
     */
    override fun apis(): Array<String> {
        return arrayOf(EVENT_CHOOSE_MEDIA)
    }

    /**
     * Dispatches by event name, and any other name fails at once.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event=$event param=$param callback=$callback")
        when (event) {
            EVENT_CHOOSE_MEDIA -> {
                chooseMedia(event, param, callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    /**
     * Holds the latest camera result, which is passed to the executor task.
     */
    private var selectedFile: FileInfo? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Results of other modules' requests are theirs; any other result than OK is a cancel.
        if (requestCode != REQUEST_CODE_CHOOSE && requestCode != REQUEST_CODE_CHOOSE_FROM_CAMERA) return
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }
        when (requestCode) {
            REQUEST_CODE_CHOOSE -> {
                if (data == null) {
                    callback.onFail()
                    return
                }
                // Multiple selection arrives as clipData with one URI per item, and a single pick
                // arrives in data.data. Each URI is resolved to a path; a null or blank path makes
                // the result builder drop that item.
                val selectedList = if (data.clipData != null) {
                    data.clipData!!.itemCount.let {
                        mutableListOf<FileInfo>().apply {
                            for (i in 0 until it) {
                                val clipData = data.clipData!!.getItemAt(i)
                                val uri = clipData.uri
                                val path = FileUtil.getPathFromUri(activity, uri)
                                add(FileInfo(uri, path))
                            }
                        }
                    }
                } else {
                    val path = FileUtil.getPathFromUri(activity, data.data)
                    listOf(FileInfo(data.data, path))
                }

                executor.execute {
                    assembleResults(selectedList, callback)
                }
            }
            REQUEST_CODE_CHOOSE_FROM_CAMERA -> {
                // The capture result is parsed into a photo that carries a file path, and a null
                // parse fails the call.
                val photo = PhotoResultParser.parse(data)
                if (photo == null) {
                    callback.onFail()
                    return
                }
                val photoFile = File(photo.path)
                // From Android 7 (N) on, a FileProvider content URI is built for the captured
                // file; earlier releases use a plain file URI.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileUtil.getFileProviderUri(activity, photoFile)
                } else {
                    Uri.fromFile(photoFile)
                }
                selectedFile = FileInfo(uri, photoFile.absolutePath)
                executor.execute {
                    assembleResults(listOf(selectedFile), callback)
                }
            }
            else -> {
                callback.onCancel()
            }

        }
    }

    /**
     * The two request codes mark this module's results in onActivityResult, and TAG labels its log
     * lines.
     */
    companion object {
        private const val TAG = "MediaModule"
        const val EVENT_CHOOSE_MEDIA = "chooseMedia"
        const val REQUEST_CODE_CHOOSE = 1021
        const val REQUEST_CODE_CHOOSE_FROM_CAMERA = 1022
    }
}
