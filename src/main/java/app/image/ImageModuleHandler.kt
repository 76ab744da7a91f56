package app.image

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.webkit.MimeTypeMap
import app.camera2.CameraCaptureBuilder
import app.display.FileUtils
import app.display.JsonUtils
import app.display.StringUtils
import app.ids.StringIds
import app.ids.ThemeRes
import app.camera2.PhotoResultParser
import app.util.DataUriUtils
import app.util.FileUtil
import app.util.UrlUtils
import app.util.ThemeUtils
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback as ApiCallback
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

/**
 * Fields written by chooseImage are read later, when the picker result arrives. A second
 * chooseImage made before that result replaces the count and compression settings the first result
 * will use.
 */
class ImageModuleHandler(
    private val mActivity: Activity,
    private val mApiListener: ApiListener
) {
    private val appContext = mApiListener.appContext
    /**
     * Single thread, so copy jobs for successive picker results run one after another off the main
     * thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * First used on the executor thread inside buildChooseResult, and only on Android Q and later.
     */
    private val contentResolver by lazy { mActivity.contentResolver }
    /**
     * Set by chooseImage and read by buildChooseResult, so it applies to whichever picker result
     * is processed next.
     */
    private var compressWhenChooseImage = false

    /**
     * Also set by chooseImage. It decides whether the album allows multiple selection and how many
     * results buildChooseResult keeps. Zero or a negative value disables truncation.
     */
    private var maxCount = 0
    /**
     * Holds the captured photo between onActivityResult and the executor job that copies it.
     */
    private var selectedFile: FileInfo? = null

    /**
     * Checks sourceType, stores sizeType and count in fields, then opens one source directly or
     * shows a bottom sheet to choose between sources. A missing or empty sourceType array fails
     * immediately.
     */
    fun chooseImage(event: String, param: JSONObject, callback: ApiCallback) {
        val sourceType = param.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }

        val sourceTypesLen: Int = sourceType.length()
        if (sourceTypesLen < 1) {
            callback.onFail()
            return
        }

        val sizeType = param.optJSONArray("sizeType")
        // Compression stays on unless sizeType is exactly ["original"]. Missing gives true,
        // ["original","compressed"] gives true, and ["original"] gives false.
        compressWhenChooseImage = !(sizeType != null && sizeType.length() == 1 && sizeType[0] == "original")

        // Defaults to 9 when count is absent.
        maxCount = param.optInt("count", 9)

        val camera = param.optString("camera", "back")

        // With a single entry, any value other than "album", including unknown strings, goes to
        // the camera.
        if (sourceTypesLen == 1) {
            if (sourceType.optString(0) == "album") {
                chooseFromAlbum(event, callback)
            } else {
                chooseFromCamera(event, camera, callback)
            }
            return
        }

        // Item ids are array positions, but selection below matches titles, so ids only order the
        // items. Unrecognised entries get no item.
        val mMenuItems: MutableList<MenuItem> = ArrayList()
        for (i in 0 until sourceTypesLen) {
            val stType = sourceType.optString(i)
            when {
                ALBUM == (stType) -> {
                    mMenuItems.add(BottomSheetMenuItem(mActivity, i, mActivity.getString(StringIds.ALBUM), null))
                }
                CAMERA == (stType) -> {
                    mMenuItems.add(BottomSheetMenuItem(mActivity, i, mActivity.getString(StringIds.CAMERA), null))
                }
            }
        }
        // Cancel uses id sourceTypesLen, one past the last source position, so it never shares an
        // id with a source item.
        mMenuItems.add(BottomSheetMenuItem(mActivity, sourceTypesLen, mActivity.getString(StringIds.CANCEL), null))

        val uiConfig = appContext.finAppConfig.uiConfig
        val isDarkMode = ThemeUtils.getThemeMode(mActivity) == "dark"
        // The dark sheet theme is used only when the config opts into auto dark mode and the
        // current mode is "dark". A null uiConfig gives the default theme.
        val themeRes = if (uiConfig?.isAutoAdaptDarkMode == true && isDarkMode) ThemeRes.DARK else ThemeRes.DEFAULT

        BottomSheet.Builder(mActivity, themeRes)
            .setMenuItems(mMenuItems)
            .setListener(object : BottomSheetListener {
                // Ensures one report per sheet: after a selection, a later dismiss must not also
                // send onCancel, and a repeated selection is ignored.
                private var selected = false
                override fun onSheetItemSelected(bottomSheet: BottomSheet, item: MenuItem, `object`: Any?) {
                    if (selected) {
                        return
                    }
                    // Matched by the localized title, so listing "album" twice shows two items and
                    // either one opens the album.
                    val stType: String = item.title.toString()
                    when {
                        stType == (mActivity.getString(StringIds.ALBUM)) -> {
                            chooseFromAlbum(event, callback)
                        }
                        stType == (mActivity.getString(StringIds.CAMERA)) -> {
                            chooseFromCamera(event, camera, callback)
                        }
                        else -> {
                            callback.onCancel()
                        }
                    }
                    selected = true
                }

                override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) {
                }

                // Dismissing without a choice, such as by back press or an outside tap, reports
                // cancel. After a selection it does nothing.
                override fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int) {
                    if (!selected) {
                        callback.onCancel()
                    }
                }
            })
            .show()
    }

    /**
     * Checks the applet scope first and the Android runtime permission second. Each outcome is
     * reported to scopeManager so the applet's stored authorisation follows what actually
     * happened.
     */
    private fun chooseFromAlbum(event: String, callback: ApiCallback) {
        val perms = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Uses an empty app id when appContext has none.
        val scopeManager = AppletScopeManager(mActivity, appContext.appId ?: "")
        scopeManager.preRequestAuth(*perms) { authForCurrentApplet ->
            if (authForCurrentApplet) {
                mActivity.askForPermissions(*perms)
                    .onGranted {
                        scopeManager.authResultCallback(true, *perms)
                        val intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.type = MIME_TYPE_IMG
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(MIME_TYPE_IMG))
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
                        callback.startActivityForResult(intent, IMAGE_REQUEST_CODE_ALBUM)
                    }
                    .onDenied { permissions: Array<String> ->
                        val mergePermissions = perms.toSet() - permissions.toSet()
                        scopeManager.authResultCallback(true, *mergePermissions.toTypedArray())
                        scopeManager.authResultCallback(false, *permissions)
                        unauthorized(callback, event, permissions)
                    }
                    .onDisallowByApplet {
                        scopeManager.authResultCallback(false, *perms)
                        disableAuthorized(callback, event)
                    }
                    .go()
            } else {
                // Refused at applet level, so the runtime permission dialog is never shown.
                scopeManager.authResultCallback(false, *perms)
                authDeny(callback, event)
            }
        }
    }

    /**
     * Same two-stage flow as chooseFromAlbum, but it uses "scope.camera" and only the CAMERA
     * permission, and reports results by scope name.
     */
    private fun chooseFromCamera(event: String, camera: String, callback: ApiCallback) {
        val scopeManager = AppletScopeManager(mActivity, appContext.appId ?: "")
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.camera")
        scopeManager.requestScope(scopeRequest) { authForCurrentApplet ->
            if (authForCurrentApplet) {
                mActivity.askForPermissions(Manifest.permission.CAMERA)
                    .onGranted {
                        scopeManager.authResultCallback("scope.camera", true)
                        val builder = CameraCaptureBuilder(mActivity)
                        builder.setCaptureType("IMAGE")
                        // Passes true only when the camera parameter is exactly "front". The
                        // default "back" passes false.
                        builder.setEnabled(camera == "front")
                        // The capture is stored in the per-user applet temp directory and answered
                        // through onActivityResult with IMAGE_REQUEST_CODE_CAMERA.
                        builder.setStoredDirPath(mApiListener.appConfig.getMiniAppTempPathWithUserId(mActivity))
                        builder.startCamera(IMAGE_REQUEST_CODE_CAMERA)
                    }
                    .onDenied { permissions: Array<String> ->
                        scopeManager.authResultCallback("scope.camera", false)
                        unauthorized(callback, event, permissions)
                    }
                    .onDisallowByApplet {
                        scopeManager.authResultCallback("scope.camera", false)
                        disableAuthorized(callback, event)
                    }
                    .go()
            } else {
                scopeManager.authResultCallback("scope.camera", false)
                authDeny(callback, event)
            }
        }
    }

    /**
     * Any result code other than RESULT_OK cancels before the request code is checked. A cancelled
     * album pick and a cancelled capture both report onCancel.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }

        if (requestCode == IMAGE_REQUEST_CODE_ALBUM) {
            if (data == null) {
                callback.onFail()
                return
            }
            val fileInfoList = ArrayList<FileInfo?>()
            val clipData = data.clipData
            // Single selection returns the Uri in data.data. Multiple selection returns it in
            // clipData, one item per picked image.
            if (clipData == null) {   /// 单选模式
                val fileUri = data.data
                // The path may be null for some Uris. Such entries are kept here and skipped in
                // buildChooseResult.
                var filePath = FileUtil.getPathFromUri(mActivity, fileUri)
                fileInfoList.add(FileInfo(data.data, filePath))
            } else {
                val itemCount = clipData.itemCount
                for (i in 0 until itemCount) {
                    val item = clipData.getItemAt(i)
                    val uri = item.uri
                    var filePath = FileUtil.getPathFromUri(mActivity, uri)
                    fileInfoList.add(FileInfo(uri, filePath))
                }
            }

            // Copying and compression run on the executor. buildChooseResult posts the callback
            // back to the UI thread.
            executor.execute { buildChooseResult(fileInfoList, callback) }
        } else if (requestCode == IMAGE_REQUEST_CODE_CAMERA) {
            // A null parse result means no photo was returned, so the request fails.
            val photo = PhotoResultParser.parse(data)
            if (photo == null) {
                callback.onFail()
                return
            }
            val file = File(photo.path)
            selectedFile = when {
                // From Android N on, a content Uri from FileUtil's provider replaces the file Uri.
                // The absolute path is stored either way.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                    FileInfo(FileUtil.getFileProviderUri(mActivity, file), file.absolutePath)
                }
                else -> {
                    FileInfo(Uri.fromFile(file), file.absolutePath)
                }
            }
            executor.execute { buildChooseResult(listOf(selectedFile), callback) }
        } else {
            // Unrecognised request codes are treated as a cancellation.
            callback.onCancel()
        }
    }

    /**
     * Runs on the executor. It copies each picked image into the temp directory and optionally
     * compresses it. It then builds tempFilePaths and tempFiles as two arrays with one entry each
     * per kept file, in the same order.
     */
    private fun buildChooseResult(sourceFiles: List<FileInfo?>, callback: ICallback) {
        var jsonTempFilePaths = JSONArray()
        var jsonTempFiles = JSONArray()

        // Keeps at most count entries. Twelve picked with count 9 keeps the first 9.
        val files: List<FileInfo?> = if (maxCount > 0) {
            sourceFiles.take(maxCount)
        } else {
            sourceFiles
        }
        try {
            for (fileInfo in files) {
                if (fileInfo == null) {
                    continue
                }

                val srcFileUri = fileInfo.uri
                val srcFilePath = fileInfo.path
                // Entries missing a Uri or a path are skipped without error, so the result arrays
                // can be shorter than the selection, or empty.
                if (srcFileUri == null || srcFilePath.isNullOrBlank()) {
                    continue
                }

                // The name comes from the source path, so picking the same image again reuses and
                // overwrites the same temp file.
                val fileMd5 = UrlUtils.md5("chooseImage_$srcFilePath")
                val fileName = "tmp_$fileMd5${FileUtil.getFileExtension(srcFilePath)}"
                val destFile = File(mApiListener.appConfig.getMiniAppTempPathWithUserId(mActivity), fileName)
                // On Q and later the copy reads through the content resolver using the Uri.
                // Earlier versions copy directly from the file path.
                val copySuccess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val inputStream = contentResolver.openInputStream(srcFileUri)
                    FileUtil.copyStreamToFile(inputStream, destFile.absolutePath)
                } else {
                    FileUtil.copyFile(srcFilePath, destFile.absolutePath)
                }

                FinAppTrace.d(TAG, "handleResult copy result=$copySuccess")

                val jsonTempFile = JSONObject()
                if (copySuccess) {
                    val fileSize = destFile.length()
                    FinAppTrace.d(TAG, "handleResult compressWhenChooseImage : $compressWhenChooseImage")
                    // compressFile rewrites the file in place and returns it, so dstFile is
                    // destFile. The two sizes logged below give the size before and after
                    // compression.
                    val dstFile = if (compressWhenChooseImage) compressFile(destFile) else destFile
                    val dstSize = dstFile.length()

                    FinAppTrace.d(TAG, "result: file:" + destFile.absolutePath + " dstFile:" + dstFile.absolutePath)

                    FinAppTrace.d(TAG, "result: size:$fileSize dstSize:$dstSize")

                    FinAppTrace.d(TAG, "handleResult tempFilePaths1=$jsonTempFilePaths destFile=$dstFile")
                    jsonTempFilePaths.put("finfile://${dstFile.name}")
                    FinAppTrace.d(TAG, "handleResult tempFilePaths2=$jsonTempFilePaths")
                    jsonTempFile.put("path", "finfile://${dstFile.name}")
                    jsonTempFile.put("size", FileUtil.getFileSize(dstFile.absolutePath))
                } else {
                    jsonTempFilePaths.put("file:$srcFilePath")
                    jsonTempFile.put("path", "file:$srcFilePath")
                    jsonTempFile.put("size", FileUtil.getFileSize(srcFilePath))
                }
                jsonTempFiles.put(jsonTempFile)
            }

            val resultData = JSONObject()
            resultData.put("tempFilePaths", jsonTempFilePaths)
            resultData.put("tempFiles", jsonTempFiles)
            Log.v(TAG, "resultData=$resultData")
            mActivity.runOnUiThread { callback.onSuccess(resultData) }
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "chooseImage assemble result exception!")
            mActivity.runOnUiThread { callback.onFail() }
        }
    }

    // 压缩图像文件，小于512k
    private fun compressFile(file: File): File {
        // Only the exact extensions "png" and "PNG" keep PNG encoding. Any other extension,
        // including mixed case, is written as JPEG. The limit is 512 * 1024 = 524288 bytes, and
        // source and destination are the same path.
        val fileName = file.name
        val ext = StringUtils.fileExt(fileName)
        if ("png" == ext || "PNG" == ext) {
            FileUtils.compressImage(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.PNG, 512 * 1024L)
        } else {
            FileUtils.compressImage(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.JPEG, 512 * 1024L)
        }
        return file
    }

    /**
     * Copies an applet image into DCIM/Camera. The caller supplies the scope state. Only the first
     * scope of the request is reported, so requestScopeList must not be empty or first() throws.
     */
    fun checkStoragePermission(
        event: String,
        param: JSONObject,
        scopeManager: AppletScopeManager,
        scopeRequest: ScopeRequest,
        callback: ICallback
    ) {
        val perms = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // The first lambda records the scope as granted and does the save. The null is passed in
        // second position. The third lambda records refusal along with the denied permissions, and
        // the fourth handles a disallow by the applet.
        mActivity.checkPermissions(perms, {
            scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, true)
            // The scope is recorded as granted before the parameters are checked, so a bad
            // filePath still leaves the grant recorded.
            if (JsonUtils.isEmpty(param)) {
                callback.onFail()
                return@checkPermissions
            }

            val filePath = param.optString("filePath")
            if (filePath.isBlank()) {
                callback.onFail()
                return@checkPermissions
            }

            var picFile = mApiListener.appConfig.getLocalFile(mActivity, filePath)
            if (picFile == null || !picFile.exists()) {
                callback.onFail()
                return@checkPermissions
            }

            val mimeType = FileUtil.getMimeType(mActivity, Uri.fromFile(picFile))
            // The MIME type comes from the file's Uri, not from the extension of the request
            // string. Anything not reported as image/ fails.
            if (mimeType.isNullOrBlank() || !mimeType.startsWith("image/")) {
                callback.onFail()
                return@checkPermissions
            }

            val dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            // java.io.File treats "/Camera" as a child of the DCIM directory.
            val saveDir = File(dcimPath, "/Camera")
            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }

            // The display name is the current time in milliseconds plus the extension that
            // FileUtil takes from filePath.
            val saveDisplayName = System.currentTimeMillis().toString() + FileUtil.getFileExtension(filePath)
            val result = FileUtil.saveToPublicDirectory(mActivity, picFile, saveDir, saveDisplayName, mimeType)
            if (result) {
                callback.onSuccess(null)
            } else {
                callback.onFail()
            }
        }, null, { permissions ->
            scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
            unauthorized(callback, event, permissions)
        }, {
            scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
            disableAuthorized(callback, event)
        })
    }

    fun compressImage(param: JSONObject, callback: ICallback) {
        val src = param.optString("src")
        if (src.isBlank()) {
            callback.onFail()
            return
        }

        /// 1、文件是否为图片
        val fileExtension = StringUtils.fileExt(src)
        // Only the extension is checked. "a.jpg" passes as image/jpeg without the contents being
        // read.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
        if (mimeType?.startsWith("image/") != true) {
            callback.onFail()
            return
        }

        /// 2、文件是否存在
        val miniAppConfig = mApiListener.appConfig
        val fileAbsolutePath = when {
            src.startsWith("finfile://usr/") -> miniAppConfig.getUserDataFileAbsolutePath(mActivity, src)
            src.startsWith("finfile://") -> miniAppConfig.getFinFileAbsolutePath(mActivity, src)
            else -> {
                val sourceRoot = File(miniAppConfig.getMiniAppSourcePath(mActivity)).canonicalPath
                miniAppConfig.getMiniAppSourcePendingFile(mActivity, src).canonicalPath
                    .takeIf { it.startsWith(sourceRoot + File.separator) }
            }
        }
        // A path rejected above is reported with the same "file doesn't exist" error as a file
        // that is missing.
        if (fileAbsolutePath == null || !File(fileAbsolutePath).exists()) {
            val errMsg = JSONObject()
            errMsg.put("errMsg", "compressImage:fail:file doesn't exist")
            callback.onFail(errMsg)
            return
        }

        // The name comes from the absolute path, so compressing the same source again overwrites
        // the earlier output.
        val fileMd5 = UrlUtils.md5("compressImage_${fileAbsolutePath}")
        val fileName = "tmp_${fileMd5}.$fileExtension"
        val destFile = File(mApiListener.appConfig.getMiniAppTempPathWithUserId(mActivity), fileName)

        if ("png" == fileExtension || "PNG" == fileExtension) {
            // PNG input goes through scaleAndSaveBitmap, and the quality parameter has no effect
            // on it.
            FileUtil.scaleAndSaveBitmap(fileAbsolutePath, destFile.absolutePath, Bitmap.CompressFormat.PNG, 2)
        } else {
            // JPEG quality defaults to 80 when quality is absent.
            val compressQuality: Int = param.optInt("quality", 80)
            FileUtil.compressImageFile(fileAbsolutePath, destFile.absolutePath, Bitmap.CompressFormat.JPEG, compressQuality)
        }

        // The returned path uses the same fileName as destFile.
        val result = JSONObject().put("tempFilePath", "finfile://" + fileName)
        callback.onSuccess(result)
    }

    /**
     * Reads the whole file into memory and returns it as a data URI under localData.
     */
    fun getImageInfo(param: JSONObject, callback: ICallback) {
        val imagePath = param.optString("path")
        if (imagePath.isBlank()) {
            callback.onFail()
            return
        }

        val imageFile: File = mApiListener.appConfig.getLocalFile(mActivity, imagePath)
        if (!imageFile.exists()) {
            callback.onFail(JSONObject().put("errMsg", "图片不存在, path:$imagePath"))
            return
        }

        var type = StringUtils.fileExt(imagePath)
        if (type.isNullOrBlank()) {
            type = "*"
        }
        val base64Data = FileUtils.toBase64(imageFile)
        val result = JSONObject()
        result.put("localData", "data:image/$type;base64,$base64Data")
        callback.onSuccess(result)
    }

    /**
     * Resolves each url to a local file or a web URL, drops entries that do not exist, and opens
     * the viewer at the entry matching current.
     */
    fun previewImage(param: JSONObject, callback: ICallback) {
        val current = param.optString("current", "")
        val urls: JSONArray? = param.optJSONArray("urls")
        if (urls == null || urls.length() == 0) {
            FinAppTrace.w(TAG, "urls is null")
            callback.onFail()
            return
        }

        // The viewer menu is shown unless showmenu is false.
        val showMenu = param.optBoolean("showmenu", true)
        var index = 0
        var sources = mutableListOf<String>()

        val urlsCount = urls.length()
        for (i in 0 until urlsCount) {
            val curImgPath = urls.optString(i)
            if (TextUtils.isEmpty(curImgPath)) {
                continue
            }
            var realPath = when {
                curImgPath.startsWith("finfile://usr/") -> {
                    mApiListener.appConfig.getLocalFileAbsolutePath(mActivity, curImgPath)
                }
                curImgPath.startsWith("finfile://") -> {
                    mApiListener.appConfig.getFinFileAbsolutePath(mActivity, curImgPath)
                }
                // A data URI is decoded into a temp file named from the md5 of the whole URI, so
                // the same URI maps to the same file. A null save result drops the entry.
                DataUriUtils.isDataUri(curImgPath) -> {
                    val fileMd5 = UrlUtils.md5("previewImage_${curImgPath}")
                    val destFile = mApiListener.appConfig.getMiniAppTempPendingFile(mActivity, "tmp_$fileMd5")
                    DataUriUtils.saveBase64ToFile(DataUriUtils.extractBase64(curImgPath), destFile.absolutePath)?.absolutePath
                }
                // A plain path is tried in the applet source directory first, then as an absolute
                // path. If neither exists, the raw string passes through and is dropped below
                // unless it is a web URL.
                !StringUtils.isWebUrl(curImgPath) -> {
                    val file = mApiListener.appConfig.getMiniAppSourcePendingFile(mActivity, curImgPath)
                    if (file.exists()) {
                        file.absolutePath
                    } else {
                        val srcFile = File(curImgPath)
                        if (srcFile.exists()) srcFile.absolutePath else curImgPath
                    }
                }
                else -> curImgPath
            }
            if (realPath != null && (StringUtils.isWebUrl(realPath) || File(realPath).exists())) {
                // index counts positions in the filtered list, not in urls. urls [a, missing, c]
                // with current c gives index 1. If several entries match current the last one
                // wins, and if none match the index stays 0.
                if (curImgPath == current) {
                    index = sources.size
                }
                sources.add(realPath)
            }
        }
        if (sources.isEmpty()) {
            callback.onFail(apiFail("previewImage", "No medias, sources may not exist."))
            return
        }

        // Every entry is passed with type 1.
        val medias = ArrayList<MediaViewerData>()
        sources.forEach {
            medias.add(
                MediaViewerData(1, it, showMenu)
            )
        }

        val storageResId = mApiListener.appConfig.getMiniAppStorePath(mActivity)
        MediaViewerActivity.start(mActivity, medias, index, null, storageResId)
        callback.onSuccess(null)
    }

    /**
     * Works like previewImage, except each source is an object with url, type and poster, and
     * current is a numeric position in the input array.
     */
    fun previewMedia(param: JSONObject, callback: ICallback) {
        val medias: JSONArray? = param.optJSONArray("sources")
        if (medias == null) {
            callback.onFail()
            return
        }

        val sources = ArrayList<MediaViewerData>()
        val count = medias.length()
        if (count < 1) {
            callback.onFail()
            return
        }

        val showMenu = param.optBoolean("showmenu", true)
        val current = param.optInt("current")
        var currentIndex = 0
        for (index in 0 until count) {
            // Entries that are not JSON objects are skipped without failing the request.
            val curMedia = medias[index] as? JSONObject ?: continue
            val oldPath = curMedia.optString("url")
            val type = curMedia.optString("type", "image")
            val poster = curMedia.optString("poster")
            val realPath = when {
                oldPath.startsWith("finfile://usr/") -> {
                    mApiListener.appConfig.getLocalFileAbsolutePath(mActivity, oldPath)
                }
                oldPath.startsWith("finfile://") -> {
                    mApiListener.appConfig.getFinFileAbsolutePath(mActivity, oldPath)
                }
                DataUriUtils.isDataUri(oldPath) -> {
                    val fileMd5 = UrlUtils.md5("previewMedia_${oldPath}")
                    val destFile = mApiListener.appConfig.getMiniAppTempPendingFile(mActivity, "tmp_$fileMd5")
                    // A failed decode yields "", which fails the existence check below and drops
                    // the entry.
                    DataUriUtils.saveBase64ToFile(DataUriUtils.extractBase64(oldPath), destFile.absolutePath)?.absolutePath ?: ""
                }
                // An empty url matches none of the earlier branches, so it reaches this branch and
                // is dropped.
                oldPath.isEmpty() -> {
                    null
                }
                !StringUtils.isWebUrl(oldPath) -> {
                    val file = mApiListener.appConfig.getMiniAppSourcePendingFile(mActivity, oldPath)
                    if (file.exists()) {
                        file.absolutePath
                    } else {
                        val srcFile = File(oldPath)
                        // A plain path found in neither location becomes null and is dropped.
                        if (srcFile.exists()) srcFile.absolutePath else null
                    }
                }
                else -> oldPath
            }
            if (realPath != null && (StringUtils.isWebUrl(realPath) || File(realPath).exists())) {
                // Only "image" maps to 1. Any other type string, including a missing one, maps to
                // 2.
                val finalType = if (type == "image") 1 else 2
                // current counts input positions, including skipped entries. For sources [bad, x,
                // y] with current 2, y gets currentIndex 1. If the current entry is dropped,
                // currentIndex stays 0.
                if (index == current) currentIndex = sources.size
                sources.add(MediaViewerData(finalType, realPath, poster, showMenu))
            }
        }

        if (sources.isEmpty()) {
            callback.onFail(apiFail("previewMedia", "No medias, sources may not exist."))
            return
        }

        val storageResId = mApiListener.appConfig.getMiniAppStorePath(mActivity)
        MediaViewerActivity.start(mActivity, sources, currentIndex, null, storageResId)
        callback.onSuccess(null)
    }

    /**
     * The two request codes must stay distinct, because onActivityResult tells album results from
     * camera results only by these values.
     */
    companion object {
        private const val TAG = "ImageModuleHandler"
        private const val CAMERA = "camera"
        private const val ALBUM = "album"
        private const val MIME_TYPE_IMG = "image/*"
        private const val IMAGE_REQUEST_CODE_ALBUM = 1017
        private const val IMAGE_REQUEST_CODE_CAMERA = 1018
    }
}
