package storeserver

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.display.currentAppId
import app.ids.DrawableIds
import app.ids.ViewIds
import app.pip.FullscreenPlayer
import com.syvonix.lib.applet.media.video.cast.DLNACastHandlerHelper
import com.syvonix.lib.applet.media.video.cast.DLNACastLoopStatusInfoHelper
import com.syvonix.lib.applet.media.video.cast.DLNALoopGetInfoListener
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo
import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.page.view.webview.PageWebViewBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import storeserver.AppletRun.awaitJs
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.addMedia
import storeserver.AppletRun.launch
import java.time.Duration

/**
 * The video component from the page's events (with a missing source, gestures and the cast
 * picker), its service's notification, and background audio.
 */
class VideoPlayerTest : AppletTest() {

    @Test
    fun videoPlayerFromPageEvents() {
        val activity = launch("demo-applet")
        val playerService = AppletRun.bindPlayerService(activity)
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
        // A danmu in a colour form the parser doesn't take is shown in the default colour.
        operate("sendDanmu", 29, "invokeCallbackHandler(29,", ""","text":"hi","color":"#fff"""")

        awaitJs("invokeCallbackHandler(28,{\"errMsg\":\"removeVideoPlayer:ok") {
            bridge.invoke("removeVideoPlayer", """{"videoPlayerId":"v1"}""", "28")
        }
        assertFalse(inline.isAttachedToWindow)
        assertNull(PlayerServiceManager.getPlayerContext(activity.currentAppId(), pageCore.getPageCoreId(), "v1"))
        assertEquals(-1, player.iPlayer.state)

        fun invoke(event: String, id: Int, params: String) =
            awaitJs("invokeCallbackHandler($id,") { bridge.invoke(event, params, "$id") }
        fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        // A source that can't be opened: its player reports one error; play then answers.
        val errors = { ScriptLogWebView.scripts.count { "onVideoError" in it } }
        val before = errors()
        awaitJs("onVideoError") { invoke("insertVideoPlayer", 40, """{"videoPlayerId":"bad","src":"video/missing.mp4"}""") }
        idle(100)
        assertEquals(before + 1, errors())
        invoke("operateVideoPlayer", 41, """{"videoPlayerId":"bad","type":"play"}""")
        // Parameters that don't parse are answered with a failure.
        assertTrue(invoke("insertVideoPlayer", 44, "{bad").contains("insertVideoPlayer:fail"))

        invoke("insertVideoPlayer", 42, """{"videoPlayerId":"v2","src":"video/demo.mp4","position":{"left":0,"top":0,"width":320,"height":180}}""")
        awaitJs("onVideoPlay") { invoke("operateVideoPlayer", 43, """{"videoPlayerId":"v2","type":"play"}""") }
        val player2 = PlayerServiceManager.getPlayerContext(activity.currentAppId(), pageCore.getPageCoreId(), "v2")!!
        val view = pageCore.videoPlayerContainer.findPlayer("v2")
        val at = IntArray(2).also { view.surfaceView.getLocationOnScreen(it) }
        fun touch(action: Int, x: Int) = view.surfaceView.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, action, at[0] + x.toFloat(), at[1] + 90f, 0))

        // A finger's drag (4-px steps) over half the width seeks half the duration on, a quarter back a quarter; a tap shows the controls.
        fun drag(xs: IntProgression) = awaitJs("onVideoSeekComplete") {
            touch(MotionEvent.ACTION_DOWN, xs.first)
            xs.forEach { touch(MotionEvent.ACTION_MOVE, it) }
            touch(MotionEvent.ACTION_UP, xs.last)
        }
        drag(20..200 step 4)
        assertTrue(player2.getCurrentPosition() in 5000..6000)
        val on = player2.getCurrentPosition()
        drag(200 downTo 110 step 4)
        assertTrue(on - player2.getCurrentPosition() in 2000..3000)
        awaitJs("\"show\":true") {
            touch(MotionEvent.ACTION_DOWN, 100)
            touch(MotionEvent.ACTION_UP, 100)
            idle(300)
        }

        // The cast button lists the renderer the stand-in knows; choosing it casts from the position.
        val tv = CastMediaDevice("tv1", "Living room TV", "MediaRenderer")
        DLNACastHandlerHelper.getDLNACastHandler().registerDevice(tv)
        val controls = view.thumbnailView.controls
        val castFrom = player2.getCurrentPosition().toLong()
        assertTrue(controls.getChildAt(0).performClick())
        idle(1100)
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(ViewIds.RV_FIN_CAST_DEVICES)!!
        (0 until list.childCount).map { list.getChildAt(it) }.first { (it as? TextView)?.text == tv.name }.performClick()
        idle(1100)
        assertEquals("投屏中", (controls.getChildAt(0) as TextView).text.toString().substringBefore(" "))
        DLNACastLoopStatusInfoHelper.getCastStatusInfo(tv, object : DLNALoopGetInfoListener {
            override fun onGetCastPositionInfo(info: CastPositionInfo) = assertEquals(castFrom.toDouble(), info.position.toDouble(), 50.0)
            override fun onGetCastTransportState(state: CastTransportState) = assertEquals(CastTransportState.PLAYING, state)
        })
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
