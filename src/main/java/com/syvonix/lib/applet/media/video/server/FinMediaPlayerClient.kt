package com.syvonix.lib.applet.media.video.server

/** Which media player backend the host app ships. */
object FinMediaPlayerClient {

    /** Whether the optional ijkplayer library is on the class path. */
    fun hasIjkPlayer(): Boolean = try {
        Class.forName("tv.danmaku.ijk.media.player.IjkMediaPlayer")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
