package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import com.google.gson.JsonObject
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Made by the host (class name in FinAppConfig.watermarkFactoryClass, with a public no-argument
 * constructor): builds the watermark laid over an applet whose app config enables one.
 */
interface IFinWatermarkFactory {
    fun createWatermarkView(
        context: Context,
        params: RelativeLayout.LayoutParams,
        finAppInfo: FinAppInfo,
        extra: JsonObject?
    ): View?
}
