/*
 * Defines a pluggable hook deciding whether an applet gets a custom settings page and opening it,
 * with an implementation created reflectively by class name.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

interface IScopeSettingHandler {

    fun customizeSettingPageOnAppletInfo(finApplet: FinApplet?): Boolean

    fun openCustomizeSettingPage(context: Context?, finApplet: FinApplet?)
    
    // <editor-fold desc="外部接口">
    companion object {
        fun getInstance(className: String?): IScopeSettingHandler? {
            try {
                // Any failure (no such class, no no-argument constructor, wrong type) is swallowed
                // and yields null.
                return Class.forName(className ?: "").newInstance() as IScopeSettingHandler
            } catch (ignored: Exception) {
            }

            return null
        }
    }
    // </editor-fold>
}
