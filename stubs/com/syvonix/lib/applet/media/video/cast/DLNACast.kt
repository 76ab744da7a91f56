// Stand-in for the DLNA casting library no registry serves. It has no UPnP stack: a search finds
// only the renderers handed to DLNACastHandler.registerDevice, and a cast to one of them only
// records the video and its position there, so the device picker and the cast bar can run.
package com.syvonix.lib.applet.media.video.cast

import android.content.Context
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo
import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.*

object DLNACastHandlerHelper {
    private val handler = DLNACastHandler()

    fun getDLNACastHandler() = handler
}

class DLNACastHandler {
    private val devices = LinkedHashSet<CastMediaDevice>()
    /** Position in ms on each renderer that got a cast, by device id. */
    internal val positions = HashMap<String, Long>()
    private var casting: CastMediaDevice? = null
    private var deviceListener: OnCastMediaDeviceRegistryListener? = null
    private var castListener: DLNACastEventListener? = null
    private var seekListener: DLNASeekToEventListener? = null

    /** There is no service to start or bind without a UPnP stack. */
    @Suppress("UNUSED_PARAMETER")
    fun init(context: Context) = Unit

    @Suppress("UNUSED_PARAMETER")
    fun bindCastService(context: Context) = Unit

    @Suppress("UNUSED_PARAMETER")
    fun unbindCastService(context: Context) = Unit

    fun registerDeviceListener(listener: OnCastMediaDeviceRegistryListener) {
        deviceListener = listener
    }

    /** Only cast and seek results are reported; nothing here pauses, plays or stops a renderer. */
    @Suppress("UNUSED_PARAMETER")
    fun registerActionCallbacks(
        cast: DLNACastEventListener, pause: DLNAPauseEventListener, play: DLNAPlayEventListener,
        seekTo: DLNASeekToEventListener, stop: DLNAStopEventListener
    ) {
        castListener = cast
        seekListener = seekTo
    }

    /** Makes [device] known, as a renderer appearing on the network would. */
    fun registerDevice(device: CastMediaDevice) {
        if (devices.add(device)) deviceListener?.onDeviceAdded(device)
    }

    fun searchDevice() = devices.forEach { deviceListener?.onDeviceAdded(it) }

    fun cast(device: CastMediaDevice, video: CastVideo) {
        if (device !in devices) {
            castListener?.onFailed("no renderer ${device.name}")
            return
        }
        casting = device
        positions[device.id] = 0
        castListener?.onSuccess(video.path)
    }

    fun seekTo(position: Long) {
        val device = casting
        if (device == null) {
            seekListener?.onFailed("not casting")
            return
        }
        positions[device.id] = position
        seekListener?.onSuccess(position)
    }

    fun release() {
        deviceListener = null
        castListener = null
        seekListener = null
    }
}

interface DLNALoopGetInfoListener {
    fun onGetCastPositionInfo(info: CastPositionInfo)
    fun onGetCastTransportState(state: CastTransportState)
}

object DLNACastLoopStatusInfoHelper {
    /** A renderer that got a cast is playing at its recorded position; its duration is unknown (0). */
    fun getCastStatusInfo(device: CastMediaDevice, listener: DLNALoopGetInfoListener) {
        val position = DLNACastHandlerHelper.getDLNACastHandler().positions[device.id]
        listener.onGetCastPositionInfo(CastPositionInfo(position ?: 0, 0))
        listener.onGetCastTransportState(if (position != null) CastTransportState.PLAYING else CastTransportState.STOPPED)
    }
}
