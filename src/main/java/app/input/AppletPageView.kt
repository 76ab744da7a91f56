/*
 * Contract for a page view that loads, reloads and dispatches events to its content and follows
 * host lifecycle calls. It carries cookies, headers, extras and style, and observes keyboard
 * height.
 */
package app.input

import app.page.KeyboardHeightObserver

interface AppletPageView : KeyboardHeightObserver {

    fun getElapsedTime(): Long

    fun dispatchEvent(event: String?, json: String?)

    fun loadUrl(url: String)

    fun reload()

    fun clearCache()

    fun onResume()

    fun onPause()

    fun onDestroy()

    fun setCookie(url: String?, value: String?)

    fun addHeader(key: String?, value: String?)

    fun putExtra(key: String?, value: String?)

    fun setStyle(style: InputEditText)

    fun getSize(): Pair<Int, Int>?

    fun getOptions(): InputEditText

}
