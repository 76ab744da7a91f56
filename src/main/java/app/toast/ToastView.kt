package app.toast

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.display.dip
import org.json.JSONObject

/**
 * A page's toast and loading box, centred over the page: params as the page's showToast and
 * showLoading give them ({title, icon, duration, mask}). A toast hides after its duration; a
 * loading box stays until hidden. With mask the page below takes no touches meanwhile.
 */
class ToastView(context: Context) : FrameLayout(context) {

    private val progress = ProgressBar(context)

    private val title = TextView(context).apply { setTextColor(Color.WHITE) }

    private val hideRunnable = Runnable { hide() }

    init {
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        box.gravity = Gravity.CENTER
        val padding = context.dip(16)
        box.setPadding(padding, padding, padding, padding)
        box.background = GradientDrawable().apply {
            setColor(Color.parseColor("#B3000000"))
            cornerRadius = context.dip(8f).toFloat()
        }
        box.addView(progress)
        box.addView(title)
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        visibility = View.GONE
    }

    fun show(isLoading: Boolean, params: String?) {
        val json = if (params.isNullOrEmpty()) JSONObject() else JSONObject(params)
        removeCallbacks(hideRunnable)
        title.text = json.optString("title")
        title.visibility = if (title.text.isEmpty()) View.GONE else View.VISIBLE
        progress.visibility = if (isLoading || json.optString("icon") == "loading") View.VISIBLE else View.GONE
        isClickable = json.optBoolean("mask")
        visibility = View.VISIBLE
        if (!isLoading) {
            postDelayed(hideRunnable, json.optLong("duration", 1500))
        }
    }

    fun hide() {
        removeCallbacks(hideRunnable)
        visibility = View.GONE
    }

    fun release() {
        removeCallbacks(hideRunnable)
    }

    /**
     * The page's showToast, showLoading, hideToast and hideLoading.
     */
    fun handleEvent(event: String, params: String?) {
        when (event) {
            "showToast" -> show(false, params)
            "showLoading" -> show(true, params)
            "hideToast", "hideLoading" -> hide()
        }
    }
}
