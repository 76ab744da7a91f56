package storeserver

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import app.ids.ViewIds
import app.util.UrlUtils
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import storeserver.AppletRun.idleUntil
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random

/** Image, media and video APIs from the service bridge, with the system picker answered as the system would. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaApiTest : AppletTest() {

    private lateinit var activity: FinAppHomeActivity
    private lateinit var service: WebView
    private lateinit var bridge: IBridge
    private val picked = File(RuntimeEnvironment.getApplication().cacheDir, "picked").apply { mkdirs() }

    @Before
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity = AppletRun.launch("demo-applet")
        AppletRun.startService(activity).let { service = it.first; bridge = it.second }
    }

    private fun call(api: String, json: String, id: Int, tap: (() -> Unit)? = null): JSONObject {
        bridge.invoke(api, json, "$id")
        tap?.invoke()
        idleUntil { shadowOf(service).lastEvaluatedJavascript.orEmpty().contains("invokeCallbackHandler($id,") }
        return JSONObject(shadowOf(service).lastEvaluatedJavascript.substringAfter("invokeCallbackHandler($id,").dropLast(1))
    }

    /** Calls [api], then answers the picker it opens with [files] (several as clip data, one as the data URI). */
    private fun pick(api: String, json: String, id: Int, vararg files: File) = call(api, json, id) {
        val asked = shadowOf(activity).nextStartedActivityForResult
        val uris = files.map { Uri.fromFile(it) }
        val data = if (uris.size == 1) Intent().setData(uris[0]) else Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    private fun image(name: String, format: Bitmap.CompressFormat) = File(picked, name).apply {
        val pixels = IntArray(160 * 120) { Random(it).nextInt() or (0xff shl 24) }
        outputStream().use { Bitmap.createBitmap(pixels, 160, 120, Bitmap.Config.ARGB_8888).compress(format, 100, it) }
    }

    private fun local(path: String) = File(activity.finAppletContainer.appConfig.getFinFileAbsolutePath(activity, path)!!)

    @Test
    fun imagesArePickedCompressedReadPreviewedAndSaved() {
        val jpeg = image("photo.jpg", Bitmap.CompressFormat.JPEG)
        val png = image("drawing.png", Bitmap.CompressFormat.PNG)
        val tmp = File(activity.finAppletContainer.appConfig.getMiniAppTempPathWithUserId(activity))

        // Two images from the album come back as copies in the applet's temp folder.
        val chosen = pick("chooseImage", "{\"sourceType\":[\"album\"],\"sizeType\":[\"original\"]}", 1, jpeg, png)
        println("chooseImage: $chosen")
        val paths = chosen.getJSONArray("tempFilePaths").let { a -> List(a.length()) { a.getString(it) } }
        assertEquals(listOf(".jpg", ".png"), paths.map { "." + it.substringAfterLast('.') })
        paths.map(::local).zip(listOf(jpeg, png)).forEach { (copy, source) ->
            assertEquals(tmp, copy.parentFile)
            assertArrayEquals(source.readBytes(), copy.readBytes())
        }

        // compressImage writes a smaller JPEG.
        val compressed = local(call("compressImage", "{\"src\":\"${paths[0]}\",\"quality\":50}", 2).getString("tempFilePath"))
        println("compressImage: ${jpeg.length()} -> ${compressed.length()}")
        assertTrue(compressed.length() in 1 until jpeg.length())
        assertEquals("image/jpeg", BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeFile(compressed.path, it) }.outMimeType)

        // getLocalImgData gives the file as a data URI.
        val dataUri = "data:image/png;base64," + Base64.encodeToString(png.readBytes(), Base64.NO_WRAP)
        assertEquals(dataUri, call("getLocalImgData", "{\"path\":\"${paths[1]}\"}", 4).getString("localData"))

        // previewImage opens the viewer on the current image.
        assertEquals("previewImage:ok", call("previewImage", "{\"urls\":${chosen.getJSONArray("tempFilePaths")},\"current\":\"${paths[1]}\"}", 5).getString("errMsg"))
        val viewer = Robolectric.buildActivity(MediaViewerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val current = viewer.findViewById<ViewPager>(ViewIds.mediaViewerPager)!!.currentItem
        @Suppress("UNCHECKED_CAST")
        val medias = viewer.intent.getSerializableExtra("medias") as ArrayList<MediaViewerData>
        assertEquals(local(paths[1]).path, medias[current].url)

        // saveImageToPhotosAlbum asks for its scope, then copies the file into the gallery.
        val gallery = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        val saved = call("saveImageToPhotosAlbum", "{\"filePath\":\"${paths[0]}\"}", 6) {
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            ShadowDialog.getLatestDialog().findViewById<Button>(ViewIds.btnAllow)!!.performClick()
        }
        assertEquals("saveImageToPhotosAlbum:ok", saved.getString("errMsg"))
        val insert = shadowOf(activity.contentResolver).insertStatements.last().contentValues
        assertEquals("image/jpeg", insert.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(jpeg.readBytes(), gallery.toByteArray())

        // Calls without what they need fail with the code's own message.
        assertEquals("chooseImage:fail", call("chooseImage", "{}", 7).getString("errMsg"))
        assertEquals("compressImage:fail:file doesn't exist",
            call("compressImage", "{\"src\":\"finfile://none.jpg\"}", 8).getString("errMsg"))
    }

    @Test
    fun mediaAndVideosComeBackWithTheirFacts() {
        val jpeg = image("photo.jpg", Bitmap.CompressFormat.JPEG)
        val clip = File(picked, "clip.mp4").apply { writeBytes(Random(1).nextBytes(4096)) }
        // The retriever reads the copy in the temp folder; the shadow knows that file's facts.
        val copy = File(activity.finAppletContainer.appConfig.getMiniAppTempPathWithUserId(activity),
            "tmp_" + UrlUtils.md5("chooseVideo_${clip.path}") + ".mp4").path
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "12750")
        // Its getFrameAtTime() looks up time 1, getFrameAtTime(-1) time -1.
        listOf(-1L, 1L).forEach { ShadowMediaMetadataRetriever.addFrame(copy, it, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)) }

        val media = pick("chooseMedia", "{\"mediaType\":[\"mix\"],\"sourceType\":[\"album\"],\"sizeType\":[\"original\"]}", 1, jpeg, clip)
        println("chooseMedia: $media")
        assertEquals("mix", media.getString("type"))
        val (picture, video) = media.getJSONArray("tempFiles").let { it.getJSONObject(0) to it.getJSONObject(1) }
        assertEquals(listOf("image", jpeg.length()), listOf(picture.getString("fileType"), picture.getLong("size")))
        assertEquals(listOf("video", clip.length(), 12, 320, 240), listOf(video.getString("fileType"),
            video.getLong("size"), video.getInt("duration"), video.getInt("width"), video.getInt("height")))

        val chosen = pick("chooseVideo", "{\"sourceType\":[\"album\"]}", 2, clip)
        println("chooseVideo: $chosen")
        assertEquals(listOf(12750L, clip.length(), 320L, 240L),
            listOf("duration", "size", "width", "height").map { chosen.getLong(it) })
        assertArrayEquals(clip.readBytes(), local(chosen.getString("tempFilePath")).readBytes())

        assertEquals("chooseVideo:fail", call("chooseVideo", "{}", 3).getString("errMsg"))
    }
}
