package com.syvonix.lib.applet.media.video.cast.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import app.ids.StringIds
import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo

/**
 * The bar over a video that is being cast: it shows the cast state and the renderer's position.
 * [view] is the bar, for the player that owns it to place.
 */
class CastingBottomBarUIController(private val context: Context) {

    val view = TextView(context).apply { visibility = View.GONE }

    private var status = StringIds.CAST_CONNECTING
    private var position: CastPositionInfo? = null

    fun castConnectingUIShow() = show(StringIds.CAST_CONNECTING)

    fun castingUIShow() {
        isCasting = true
        show(StringIds.CAST_PLAYING)
    }

    fun castFailedUIShow() {
        isCasting = false
        show(StringIds.CAST_FAILED)
    }

    fun onCastPlay() = show(StringIds.CAST_PLAYING)

    fun onCastPause() = show(StringIds.CAST_PAUSED)

    fun onCastStop() {
        isCasting = false
        show(StringIds.CAST_STOPPED)
    }

    fun setDuration(info: CastPositionInfo) {
        position = info
        show(status)
    }

    /** [casting] marks whether a cast is under way from now on. */
    fun setCastingStatusViewHide(hide: Boolean, casting: Boolean) {
        view.visibility = if (hide) View.GONE else View.VISIBLE
        isCasting = casting
    }

    private fun show(status: Int) {
        this.status = status
        val text = context.getString(status)
        view.text = position?.let { "$text  ${time(it.position)} / ${time(it.duration)}" } ?: text
    }

    private fun time(ms: Long) = String.format("%02d:%02d", ms / 60000, ms / 1000 % 60)

    companion object {
        /** Whether some video is being cast now; the popup's status polling stops once it is not. */
        @Volatile
        var isCasting = false
    }
}
