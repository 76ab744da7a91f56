package app.pip

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.view.Gravity
import android.view.Surface
import android.widget.FrameLayout
import app.display.currentAppId
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import java.io.File

/**
 * An inline video player's view: the poster/controller layer, the video surface above it, the
 * danmu above that and the controller's controls on top. bind ties it to the player of pageId and
 * playerId, whose gestures then work on the surface.
 */
class DanmuPlayerView(context: Context) : FrameLayout(context) {

    var pageId = -1
        private set
    var playerId = ""
        private set

    val thumbnailView = VideoControllerView(context)
    val surfaceView = FitVideoView(context)
    private val danmuView = DanmuView(context)
    private var gestures: PlayerGestureHandler? = null

    init {
        for (view in listOf(thumbnailView, surfaceView, danmuView)) {
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        addView(thumbnailView.controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Once bound, the surface takes every touch on the video for the player's gestures.
        surfaceView.setOnTouchListener { _, event -> gestures?.let { it.onTouch(event); true } ?: false }
    }

    /** frame, if any, shows until the video draws. */
    fun bind(pageId: Int, playerId: String, frame: Bitmap?) {
        this.pageId = pageId
        this.playerId = playerId
        frame?.let { thumbnailView.onFrame(it, "snapshot") }
        gestures = PlayerServiceManager.getPlayerContext(context.currentAppId(), pageId, playerId)?.let { player ->
            PlayerGestureHandler(surfaceView, player).apply {
                setEnabled(true)
                setSeekEnabled(true)
                setBrightnessEnabled(true)
                setVolumeEnabled(true)
                setLongPressEnabled(player.getOptions()?.enablePlayGesture == true)
            }
        }
    }

    /** enablePlayGesture: a double tap plays or pauses (the handler's double tap needs its long press on). */
    fun setPlayGestureEnabled(enable: Boolean) {
        gestures?.setLongPressEnabled(enable)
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
