/*
 * Maps a player's fullscreen direction in degrees to an Activity orientation constant. A
 * caller-given options direction wins; otherwise the video's shape picks portrait (0) or landscape
 * (90).
 */
package app.pip

import android.content.pm.ActivityInfo
import app.player.context.PlayerContext

/**
 * 跟据视频的宽高判断横屏或竖屏, 并返回对应的横屏或竖屏的方向
 */
fun PlayerContext.getActivityOrientationForFullscreen(): Int {
	val direction = getAutoFullscreenDirection()
	return if (direction == 0) {
		ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
	} else if (direction == -90) {
		ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
	} else if (direction == 90) {
		ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
	} else {
		// Any value other than 0, 90 or -90, such as a caller-given 180, throws.
		throw IllegalStateException("Unknown direction=$direction")
	}
}

/**
 * 当前播放状态是否已达到指定状态, 指定状态为 8 或 -1 时始终返回 false
 */
fun PlayerContext.isAtLeast(state: Int) =
	this.getPlayState() >= state &&
		state != 8 &&
		state != -1

/**
 * 视频是否是竖屏的
 */
fun PlayerContext.isVideoPortrait(): Boolean {
	// A square video, with equal sides, counts as landscape.
	return getVideoHeight() > getVideoWidth()
}

fun PlayerContext.getAutoFullscreenDirection(): Int {
	// 如果调用方指定了横竖屏方向, 就使用指定的
	val direction = getOptions()?.direction
	return if (direction != null) {
		direction
	} else if (isVideoPortrait()) {
		// 竖屏就使用竖屏
		0
	} else {
		// 横屏就使用横屏
		90
	}
}
