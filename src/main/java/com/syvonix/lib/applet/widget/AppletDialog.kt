package com.syvonix.lib.applet.widget

import android.app.AlertDialog
import android.content.Context

/**
 * The SDK's alert dialog: a title, a message, and buttons that dismiss it after telling their
 * callback.
 */
open class AppletDialog(context: Context) : AlertDialog(context) {

    private var maxHeight = Int.MAX_VALUE

    fun setMaxHeight(maxHeight: Int) {
        this.maxHeight = maxHeight
    }

    fun setPositiveButton(textId: Int, callback: ConfirmCallback?) {
        setButton(BUTTON_POSITIVE, context.getString(textId)) { _, _ -> callback?.onConfirm(null, false) }
    }

    fun setNegativeButton(textId: Int, callback: ConfirmCallback?) {
        setButton(BUTTON_NEGATIVE, context.getString(textId)) { _, _ -> callback?.onConfirm(null, false) }
    }

    /**
     * Once laid out, a window taller than the max height is cut down to it.
     */
    override fun onStart() {
        super.onStart()
        val window = window ?: return
        window.decorView.post {
            if (window.decorView.height > maxHeight) {
                window.setLayout(window.attributes.width, maxHeight)
            }
        }
    }

    interface ConfirmCallback {

        /**
         * text and isChecked are what the dialog's input and check box hold; null and false
         * without them.
         */
        fun onConfirm(text: String?, isChecked: Boolean)
    }
}
