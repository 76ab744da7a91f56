package app.image

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import org.json.JSONObject

/** The image APIs of the service side; [ImageModuleHandler] does the work. */
class ImageModule(activity: Activity, private val apiListener: ApiListener) : BaseApi(activity) {

    private val handler = ImageModuleHandler(activity, apiListener)

    override fun apis(): Array<String> = arrayOf(
        CHOOSE_IMAGE, PREVIEW_IMAGE, PREVIEW_MEDIA, COMPRESS_IMAGE, SAVE_IMAGE, GET_LOCAL_IMG_DATA
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            CHOOSE_IMAGE -> handler.chooseImage(event, param, callback)
            PREVIEW_IMAGE -> handler.previewImage(param, callback)
            PREVIEW_MEDIA -> handler.previewMedia(param, callback)
            COMPRESS_IMAGE -> handler.compressImage(param, callback)
            GET_LOCAL_IMG_DATA -> handler.getImageInfo(param, callback)
            SAVE_IMAGE -> {
                val scopeManager = AppletScopeManager(context, apiListener.appContext.appId ?: "")
                val scopeRequest = ScopeRequest().apply { addScope(SCOPE_WRITE_PHOTOS_ALBUM) }
                scopeManager.requestScope(scopeRequest) { allowed ->
                    if (allowed) {
                        handler.checkStoragePermission(event, param, scopeManager, scopeRequest, callback)
                    } else {
                        scopeManager.authResultCallback(SCOPE_WRITE_PHOTOS_ALBUM, false)
                        authDeny(callback, event)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (requestCode == 1017 || requestCode == 1018) {
            handler.onActivityResult(requestCode, resultCode, data, callback)
        }
    }

    private companion object {
        const val CHOOSE_IMAGE = "chooseImage"
        const val PREVIEW_IMAGE = "previewImage"
        const val PREVIEW_MEDIA = "previewMedia"
        const val COMPRESS_IMAGE = "compressImage"
        const val SAVE_IMAGE = "saveImageToPhotosAlbum"
        const val GET_LOCAL_IMG_DATA = "getLocalImgData"
        const val SCOPE_WRITE_PHOTOS_ALBUM = "scope.writePhotosAlbum"
    }
}
