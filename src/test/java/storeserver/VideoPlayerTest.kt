package storeserver

import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.display.currentAppId
import app.ids.DrawableIds
import app.ids.ViewIds
import app.pip.FullscreenPlayer
import com.syvonix.lib.applet.media.video.server.PlayerService
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.page.view.webview.PageWebViewBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import storeserver.AppletRun.awaitJs
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.launch

/** The video component from the page's events, its service's notification, and background audio. */
class VideoPlayerTest : AppletTest() {

    private fun addMedia(path: String) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(10_000, 0))

    @Test
    fun videoPlayerFromPageEvents() {
        val activity = launch("demo-applet")
        val playerService = Robolectric.buildService(PlayerService::class.java).create().get()
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName(activity.application, PlayerService::class.java), playerService.onBind(null))
        val (service, _) = AppletRun.startService(activity)
        val pageCore = activity.finAppletContainer.foregroundPage!!
        val page = pageCore.pageWebView
        AppletRun.loadPage(page, service)
        val bridge = shadowOf(page).getJavascriptInterface(PageWebViewBridge.NAME) as PageWebViewBridge
        val file = pageCore.appConfig.getLocalFile(activity, "video/demo.mp4")
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(16))
        addMedia(file.absolutePath)

        assertTrue(awaitJs("insertVideoPlayer:ok") {
            bridge.invoke("insertVideoPlayer", """{"videoPlayerId":"v1","src":"video/demo.mp4","title":"Demo video",
                "position":{"left":0,"top":0,"width":320,"height":180}}""", "20")
        }.contains("invokeCallbackHandler(20,"))
        val inline = pageCore.videoPlayerContainer.findPlayer("v1")
        assertTrue(inline.isAttachedToWindow)
        val player = PlayerServiceManager.getPlayerContext(activity.currentAppId(), pageCore.getPageCoreId(), "v1")!!

        fun operate(type: String, id: Int, event: String, extra: String = "") = awaitJs(event) {
            bridge.invoke("operateVideoPlayer", """{"videoPlayerId":"v1","type":"$type"$extra}""", "$id")
        }
        operate("play", 21, "onVideoPlay")
        assertTrue(player.isPlaying())
        operate("seek", 22, "onVideoSeekComplete", ""","position":3""")
        assertEquals(3000, player.getCurrentPosition())

        // Background playback shows the service's notification with the title and a pause button.
        operate("requestBackgroundPlayback", 23, "invokeCallbackHandler(23,")
        fun control() = shadowOf(playerService).lastForegroundNotification.contentView
            .apply(activity.application, FrameLayout(activity.application)).also {
                assertEquals("Demo video", it.findViewById<TextView>(ViewIds.title)!!.text.toString())
            }.findViewById<ImageView>(ViewIds.control)!!
        assertEquals(DrawableIds.pause_notification, shadowOf(control().drawable).createdFromResId)
        operate("pause", 24, "onVideoPause")
        assertFalse(player.isPlaying())
        assertEquals(DrawableIds.play_notification, shadowOf(control().drawable).createdFromResId)
        // Its button plays again and pauses.
        awaitJs("onVideoPlay") { control().performClick() }
        awaitJs("onVideoPause") { control().performClick() }

        operate("requestFullScreen", 25, "\"fullScreen\":true")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(player.getVideoPlayer()!!.parent is FullscreenPlayer)
        operate("exitFullScreen", 26, "\"fullScreen\":false")
        assertSame(inline, player.getVideoPlayer())

        // A type the player does not know changes nothing and is answered as done.
        operate("rewind", 27, "invokeCallbackHandler(27,{\"errMsg\":\"operateVideoPlayer:ok")
        assertEquals(5, player.getPlayState())

        awaitJs("invokeCallbackHandler(28,{\"errMsg\":\"removeVideoPlayer:ok") {
            bridge.invoke("removeVideoPlayer", """{"videoPlayerId":"v1"}""", "28")
        }
        assertFalse(inline.isAttachedToWindow)
        assertNull(PlayerServiceManager.getPlayerContext(activity.currentAppId(), pageCore.getPageCoreId(), "v1"))
        assertEquals(-1, player.iPlayer.state)
    }

    @Test
    fun backgroundAudioPlaysPausesAndStops() {
        val activity = launch("demo-applet")
        val (_, bridge) = AppletRun.startService(activity)
        val file = activity.finAppletContainer.appConfig.getLocalFile(activity, "audio/demo.mp3")
        addMedia(file.absolutePath)
        awaitJs("\"state\":\"onPlay\"") { bridge.invoke("playBackgroundAudio", """{"src":"audio/demo.mp3","title":"Song"}""", "30") }
        awaitJs("\"state\":\"onPause\"") { bridge.invoke("pauseBackgroundAudio", "{}", "31") }
        awaitJs("\"state\":\"onPlay\"") { bridge.invoke("playBackgroundAudio", """{"src":"audio/demo.mp3","title":"Song"}""", "32") }
        awaitJs("\"state\":\"onStop\"") { bridge.invoke("stopBackgroundAudio", "{}", "33") }
    }
}
