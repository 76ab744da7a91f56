package app.gesture

/**
 * What a player does with the gestures PlayerGestureHandler recognises on its view. Positions are
 * the player's; changes are fractions of the view's height (upward positive).
 */
interface GestureListener {
    fun getCurrentPosition(): Int

    /** Returns the position a horizontal drag from [start] leads to, after a step of [percent] of the width. */
    fun onSeekDrag(start: Int, percent: Float): Int

    fun onSeek(position: Int)

    fun onBrightnessStart()

    fun onBrightnessChange(percent: Float)

    fun onBrightnessEnd()

    fun onVolumeStart()

    fun onVolumeChange(percent: Float)

    fun onVolumeEnd()

    fun onSingleTap()

    fun onDoubleTap()
}
