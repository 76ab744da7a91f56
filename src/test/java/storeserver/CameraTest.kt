package storeserver

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.camera3.Camera1View
import camera.CameraManager
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.page.view.webview.PageWebViewBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadow.api.Shadow
import storeserver.AppletRun.idleUntil
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The camera component of a page (insertCamera, updateCamera) and the camera context of the
 * service (cameraContextInvoke), on Robolectric's camera, codecs, muxer and microphone.
 */
@Config(shadows = [CameraTest.DeviceCamera::class])
class CameraTest : AppletTest() {

    /** The device camera: Robolectric's, with a 4x zoom and a JPEG for each picture taken. */
    @Implements(Camera::class)
    class DeviceCamera : ShadowCamera() {
        @Implementation
        override fun getParameters(): Camera.Parameters = super.getParameters().apply {
            set("zoom-supported", "true")
            set("max-zoom", "3")
            set("zoom-ratios", "100,200,300,400")
            set("jpeg-thumbnail-size-values", "160x120")
        }

        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?,
                                 jpeg: Camera.PictureCallback?) {
            val out = ByteArrayOutputStream()
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
            jpeg?.onPictureTaken(out.toByteArray(), null)
        }
    }

    private lateinit var activity: FinAppHomeActivity
    private lateinit var page: PageWebView

    private fun pageEvent(event: String, params: String, id: Int) =
        (shadowOf(page).getJavascriptInterface("FinChatNativeBridge") as PageWebViewBridge).invoke(event, params, "$id")

    private fun pageInvoke(event: String, params: String, id: Int): JSONObject {
        pageEvent(event, params, id)
        return answer(page, "FinChatJSBridge", id)
    }

    private fun answer(view: WebView, bridge: String, id: Int): JSONObject {
        val prefix = "javascript:$bridge.invokeCallbackHandler($id,"
        idleUntil { shadowOf(view).lastEvaluatedJavascript.orEmpty().startsWith(prefix) }
        return JSONObject(shadowOf(view).lastEvaluatedJavascript.removePrefix(prefix).removeSuffix(")"))
    }

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** The sample at its first page, with a back and a front camera, the camera and recording allowed before. */
    private fun start(): Pair<WebView, IBridge> {
        Camera.CameraInfo().also { it.facing = Camera.CameraInfo.CAMERA_FACING_BACK; ShadowCamera.addCameraInfo(0, it) }
        Camera.CameraInfo().also { it.facing = Camera.CameraInfo.CAMERA_FACING_FRONT; ShadowCamera.addCameraInfo(1, it) }
        activity = AppletRun.launch("demo-applet")
        val started = AppletRun.startService(activity)
        page = activity.finAppletContainer.foregroundPage!!.pageWebView
        AppletRun.loadPage(page, started.first)
        listOf("scope.camera", "scope.record").forEach {
            AppletScopeManager(activity, "demo-applet").updateAppletScope(AppletScopeBean(it, AppletScopeBean.Status.ALLOW))
        }
        return started
    }

    private fun insert() = "{\"cameraId\":\"c1\",\"webviewId\":${page.viewId},\"position\":{\"left\":10,\"top\":20,\"width\":200,\"height\":150}}"

    /** The camera view of the page once its surface exists. */
    private fun cameraView(): Camera1View {
        idleUntil { find(activity.window.decorView, Camera1View::class.java) != null }
        val view = find(activity.window.decorView, Camera1View::class.java)!!
        view.setSurfaceTexture(SurfaceTexture(0))
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(view.surfaceTexture!!, 200, 150)
        return view
    }

    @Test
    fun insertUpdateAndTheCameraContext() {
        // The device's encoders pass the samples through.
        listOf(MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_VIDEO_AVC).forEach {
            ShadowMediaCodec.addEncoder(it, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { i, o -> o.put(i) })
        }
        val app = RuntimeEnvironment.getApplication()
        val (service, bridge) = start()
        val insert = insert()

        // The user refuses the system permission.
        pageEvent("insertCamera", insert, 1)
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("insertCamera:fail unauthorized", answer(page, "FinChatJSBridge", 1).getString("errMsg"))

        // Granted, the camera view takes its place and opens the back camera once its surface exists.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        pageEvent("insertCamera", insert, 2)
        val view = cameraView()
        val density = activity.resources.displayMetrics.density
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(200, 150, 10, 20).map { (it * density).toInt() }, listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin))
        val inserted = answer(page, "FinChatJSBridge", 2)
        assertEquals("insertCamera:ok", inserted.getString("errMsg"))
        assertEquals(4, inserted.getInt("maxZoom"))
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())

        // Flash, then the front camera.
        assertEquals("updateCamera:ok", pageInvoke("updateCamera", "{\"cname\":\"flash\",\"data\":\"on\"}", 3).getString("errMsg"))
        assertEquals("on", view.getFlashMode())
        assertEquals("updateCamera:ok", pageInvoke("updateCamera", "{\"cname\":\"devicePosition\"}", 4).getString("errMsg"))
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())

        // The camera context of the service.
        fun context(cname: String, data: String, id: Int): JSONObject {
            bridge.invoke("cameraContextInvoke", "{\"cname\":\"$cname\",\"data\":$data}", "$id")
            return answer(service, "ServiceJSBridge", id)
        }
        val temp = File(activity.appContext.appConfig.getMiniAppTempPathWithUserId(activity))
        val photo = context("takePhoto", "{\"quality\":\"high\"}", 5)
        val imagePath = photo.getString("tempImagePath")
        assertTrue(imagePath, imagePath.startsWith("finfile://tmp_") && File(temp, imagePath.removePrefix("finfile://")).isFile)
        // setZoom maps 1..maxZoom onto the whole zoom index range: 3 gives 3x, 4 the top 4x.
        val camera = Camera1View::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(view) as Camera
        listOf(3, 4).forEach { zoom ->
            assertEquals(zoom.toDouble(), context("setZoom", "{\"zoom\":$zoom}", 60 + zoom).getDouble("zoom"), 0.0)
            assertEquals(zoom * 100, camera.parameters.let { it.zoomRatios[it.zoom] })
        }

        // A recording, with its first frame as the thumbnail.
        bridge.invoke("cameraContextInvoke", "{\"cname\":\"startRecord\",\"data\":{}}", "7")
        assertEquals("startRecord:ok", answer(service, "ServiceJSBridge", 7).getString("errMsg"))
        val recorded = temp.listFiles()!!.first { it.name.endsWith(".mp4") }
        ShadowMediaMetadataRetriever.addFrame(recorded.path, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // The muxer starts once both encoders have told their formats.
        idleUntil { CameraManager.currentController().isRecording() }
        val stopped = context("stopRecord", "{}", 8)
        assertEquals("finfile://tmp_${recorded.name}", stopped.getString("tempVideoPath"))
        assertEquals("finfile://tmp_thumb_${recorded.nameWithoutExtension}.jpg", stopped.getString("tempThumbPath"))
        assertTrue(File(temp, "tmp_${recorded.name}").isFile && File(temp, "tmp_thumb_${recorded.nameWithoutExtension}.jpg").isFile)
    }

    @Test
    fun theCameraReopensWhenWindowFocusReturns() {
        val (service, bridge) = start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        pageEvent("insertCamera", insert(), 1)
        val view = cameraView()
        assertEquals("insertCamera:ok", answer(page, "FinChatJSBridge", 1).getString("errMsg"))

        // Focus lost closes the camera; focus back opens it again, and a photo is taken.
        val window = Shadow.extract<ShadowViewRootImpl>(activity.window.decorView.viewRootImpl)
        window.callWindowFocusChanged(false)
        idleUntil { !view.isOpened() }
        assertFalse(view.isOpened())
        window.callWindowFocusChanged(true)
        idleUntil { view.isOpened() }
        assertTrue(view.isOpened())
        bridge.invoke("cameraContextInvoke", "{\"cname\":\"takePhoto\",\"data\":{\"quality\":\"low\"}}", "2")
        assertTrue(answer(service, "ServiceJSBridge", 2).getString("tempImagePath").startsWith("finfile://tmp_"))
    }
}
