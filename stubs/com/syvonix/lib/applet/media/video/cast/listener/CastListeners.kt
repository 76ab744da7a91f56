// Stand-in for the DLNA casting library no registry serves: its result and registry listeners.
package com.syvonix.lib.applet.media.video.cast.listener

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice

interface DLNAEventListener<T> {
    fun onSuccess(desc: T?)
    fun onFailed(exception: String?)
}

interface DLNACastEventListener : DLNAEventListener<String>

interface DLNAPauseEventListener : DLNAEventListener<Void>

interface DLNAPlayEventListener : DLNAEventListener<Void>

interface DLNAStopEventListener : DLNAEventListener<Void>

interface DLNASeekToEventListener : DLNAEventListener<Long>

interface OnCastMediaDeviceRegistryListener {
    fun onDeviceAdded(device: CastMediaDevice)
    fun onDeviceRemoved(device: CastMediaDevice)
    fun onDeviceUpdated(device: CastMediaDevice)
}
