/*
 * Defines a pluggable hook that supplies custom authorization title and text for an applet through
 * a callback; getInstance creates an implementation reflectively from a class name.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

interface IAuthInfoHandler {

    fun customizeAuthInfo(context: Context?, appId: String?, finAppInfo: FinAppInfo?, callback: IAuthInfoCallback?)

    // <editor-fold desc="外部接口">

    interface IAuthInfoCallback {
        fun authInfoCallback(authInfo: AuthInfo?)
    }

    class AuthInfo(val title: String?, val copyWriting: String?)

    companion object {
        fun getInstance(className: String?): IAuthInfoHandler? {
            try {
                // A null name is looked up as an empty name; any exception, including a failed
                // cast, is swallowed and null is returned.
                return Class.forName(className ?: "").newInstance() as IAuthInfoHandler
            } catch (ignored: Exception) {
            }

            return null
        }
    }
    // </editor-fold>
}
