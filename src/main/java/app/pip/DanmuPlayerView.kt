package app.pip

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.view.Surface
import android.widget.FrameLayout
import java.io.File

/**
 * An inline video player's view: the poster/controller layer, the video surface above it and the
 * danmu above that. bind ties it to the player of pageId and playerId.
 */
class DanmuPlayerView(context: Context) : FrameLayout(context) {

    var pageId = -1
        private set
    var playerId = ""
        private set

    val thumbnailView = VideoControllerView(context)
    val surfaceView = FitVideoView(context)
    private val danmuView = DanmuView(context)

    init {
        for (view in listOf(thumbnailView, surfaceView, danmuView)) {
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /** frame, if any, shows until the video draws. */
    fun bind(pageId: Int, playerId: String, frame: Bitmap?) {
        this.pageId = pageId
        this.playerId = playerId
        frame?.let { thumbnailView.onFrame(it, "snapshot") }
    }

    /** Returns the last video frame; the ids stay, as the page's container finds its views by them. */
    fun unbindPlayer(): Bitmap? = surfaceView.getCurrentFrame()

    fun observeSurface(callback: (Surface) -> Unit) {
        surfaceView.whenSurfaceReady(callback)
    }

    fun onPageResume() {
        danmuView.setPaused(false)
    }

    fun onPagePause() {
        danmuView.setPaused(true)
    }

    fun setDanmuEnable(enable: Boolean) {
        danmuView.visibility = if (enable) VISIBLE else GONE
    }

    fun sendDanmu(text: String, color: String) {
        danmuView.add(text, color)
    }

    /** Saves the current frame as a JPEG in the app's pictures folder and has it scanned. */
    fun captureScreenshot(callback: (Bitmap, File, Uri, Int, Int, Boolean) -> Unit) {
        val bitmap = surfaceView.getCurrentFrame() ?: return
        try {
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.cacheDir
            val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            MediaScannerConnection.scanFile(context, arrayOf(file.path), null, CaptureScanListener)
            callback(bitmap, file, Uri.fromFile(file), bitmap.width, bitmap.height, tag == "FullscreenPlayer")
        } catch (e: Exception) {
            ErrorLogAction(e)
        }
    }
}
