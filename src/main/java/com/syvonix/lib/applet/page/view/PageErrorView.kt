package com.syvonix.lib.applet.page.view

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.ids.StringIds

/**
 * Shown over a page that failed to load: the error's title and a button to load it again.
 */
class PageErrorView(context: Context) : LinearLayout(context) {

    interface Callback {
        fun onRetry()
    }

    private val title = TextView(context)

    private var callback: Callback? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        addView(title)
        val retry = Button(context)
        retry.setText(StringIds.fin_applet_retry)
        retry.setOnClickListener { callback?.onRetry() }
        addView(retry)
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun setTitle(text: String?) {
        title.text = text
    }
}
