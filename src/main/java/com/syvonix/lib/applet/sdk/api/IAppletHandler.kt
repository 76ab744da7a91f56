package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import android.os.Bundle
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import org.json.JSONObject

/**
 * What the host provides to the applets: sharing, user data, open-type buttons, the JS-SDK
 * config of web pages, its own more-menu items and gray-release attributes. Called in the main
 * process.
 */
interface IAppletHandler {

    /**
     * The host's user, passed to applets as JSON.
     */
    val userInfo: Map<String, String>?

    fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IAppletCallback)

    fun getWebViewCookie(appId: String): MutableMap<String, String>

    fun getPhoneNumber(callback: IAppletCallback)

    fun chooseAvatar(callback: IAppletCallback)

    /**
     * Returns whether the host handled it.
     */
    fun contact(json: JSONObject): Boolean

    fun feedback(bundle: Bundle): Boolean

    fun launchApp(appParameter: String?): Boolean

    fun getJSSDKConfig(json: JSONObject, callback: IAppletCallback)

    fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>?

    fun onRegisteredMoreMenuItemClicked(
        appId: String,
        path: String,
        menuItemId: String,
        title: String?,
        icon: Bitmap?,
        callback: IAppletCallback
    )

    fun onNavigationBarCloseButtonClicked(appId: String)

    /**
     * Extra attributes sent with the gray-release version request of appId.
     */
    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>?

    /**
     * One item the host adds to an applet's more menu.
     */
    class MoreMenuItem(val id: String, val title: String, val icon: String?)

    interface IAppletCallback {

        fun onSuccess(result: JSONObject?)

        fun onFailure()

        fun onCancel()
    }
}
