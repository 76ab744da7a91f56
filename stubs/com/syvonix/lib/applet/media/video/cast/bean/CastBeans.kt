// Stand-in for the DLNA casting library no registry serves: the device, video and status beans.
package com.syvonix.lib.applet.media.video.cast.bean

/** A UPnP device; [deviceType] is e.g. "MediaRenderer". */
data class CastMediaDevice(val id: String, val name: String, val deviceType: String)

class CastVideo(val path: String, val name: String)

/** Where a renderer is in its track, in milliseconds. */
class CastPositionInfo(val position: Long, val duration: Long)

enum class CastTransportState { PLAYING, STOPPED, PAUSED_PLAYBACK }
