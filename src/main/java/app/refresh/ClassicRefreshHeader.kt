package app.refresh

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.display.dip

/**
 * A refresh header with a spinner and a line of text under it.
 */
open class ClassicRefreshHeader(context: Context) : LinearLayout(context), RefreshHeader {

    private val chrysanthemumView = ChrysanthemumView(context)

    private val textView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val size = context.dip(24)
        addView(chrysanthemumView, LayoutParams(size, size))
        addView(textView)
    }

    fun getTextView() = textView

    fun getChrysanthemumView() = chrysanthemumView

    override fun onPull(pulled: Int, height: Int) {
        chrysanthemumView.rotation = 360f * pulled / height
    }

    override fun onRefreshing() {
        chrysanthemumView.start()
    }

    override fun onFinish() {
        chrysanthemumView.stop()
    }
}
