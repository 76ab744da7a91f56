package com.syvonix.lib.applet.modules.common

import android.content.Context
import java.util.UUID

/**
 * The id this installation sends to the store server as its device id: a random UUID made on
 * first use and kept in the SDK's preferences, so it stays the same until the app data is cleared.
 */
class DeviceIdProvider(context: Context) {

    private val preferences = context.applicationContext
        .getSharedPreferences("fin_applet_device", Context.MODE_PRIVATE)

    @Synchronized
    fun getDeviceId(): String {
        preferences.getString(KEY_DEVICE_ID, null)?.let { return it }
        val deviceId = UUID.randomUUID().toString()
        preferences.edit().putString(KEY_DEVICE_ID, deviceId).commit()
        return deviceId
    }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}
