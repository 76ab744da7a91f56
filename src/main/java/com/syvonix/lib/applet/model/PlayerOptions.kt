package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * Options of a video component, parsed by Gson. Every field is nullable so that an update only
 * changes the fields it sets (PlayerContext.mergeOptions copies the non-null ones by reflection).
 */
class PlayerOptions {
    var videoPlayerId: String = ""
    var src: String? = null
    var position: CoverParams.Position? = null
    var autoplay: Boolean? = null
    var loop: Boolean? = null
    var muted: Boolean? = null
    var controls: Boolean? = null
    var showCenterPlayBtn: Boolean? = null
    var enablePlayGesture: Boolean? = null
    var enableDanmu: Boolean? = null
    var enableAutoRotation: Boolean? = null
    var initialTime: Float? = null
    /** Seconds. */
    var duration: Float? = null
    var objectFit: String? = null
    var poster: String? = null
    var backgroundPoster: String? = null
    var title: String? = null
    var autoPauseIfNavigate: Boolean? = null
    var autoPauseIfOpenNative: Boolean? = null
    var direction: Int? = null
    /** "push", "pop", or a list of them. */
    var pictureInPictureMode: Any? = null
    var pictureInPictureShowProgress: Boolean? = null

    /** Null (not false) when unset, so a merge never clears it. */
    private var initialTimeWillWork: Boolean? = null

    val fitMode: String
        get() = objectFit ?: "contain"

    val durationInMillSeconds: Int
        get() = ((duration ?: 0f) * 1000).toInt()

    val isPushMode: Boolean
        get() = hasPictureInPictureMode("push")

    val isPopMode: Boolean
        get() = hasPictureInPictureMode("pop")

    private fun hasPictureInPictureMode(mode: String): Boolean =
        (pictureInPictureMode as? List<*>)?.contains(mode) ?: (pictureInPictureMode == mode)

    fun setInitialTimeWillWork() {
        initialTimeWillWork = true
    }

    /** Offers the pending initial time once; it stays pending until [seek] accepts it. */
    fun getInitialTimeInMillSeconds(seek: (Int) -> Boolean) {
        if (initialTimeWillWork == true && seek(((initialTime ?: 0f) * 1000).toInt())) {
            initialTimeWillWork = false
        }
    }
}

/** Whether the player pauses when a native page opens over the applet; true unless set. */
fun autoPauseIfOpenNative(options: PlayerOptions?): Boolean = options?.autoPauseIfOpenNative ?: true
