package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import android.os.Bundle
import org.json.JSONObject

/**
 * Host handlers of the applets' open-type buttons. When set, they are used instead of the same
 * methods of [IAppletHandler].
 */
interface IAppletOpenTypeHandler {

    /**
     * appInfo is the JSON of the applet and the page being shared.
     */
    fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IAppletHandler.IAppletCallback)

    fun getPhoneNumber(callback: IAppletHandler.IAppletCallback)

    fun chooseAvatar(callback: IAppletHandler.IAppletCallback)

    /**
     * Returns whether the host handled it.
     */
    fun contact(json: JSONObject): Boolean

    fun feedback(bundle: Bundle): Boolean

    fun launchApp(appParameter: String?): Boolean
}
