/*
 * A full-width FrameLayout that consumes touches and takes its height from the params style, never
 * below 200 before dip conversion. The height is applied on attach and again when updateParams
 * brings a new, different style.
 */
package app.keyboard2

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import app.display.dip
import app.display.orZero
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.model.KeyboardAccessoryStyle
import kotlin.math.max

/**
 * 键盘 提示组件对应的view
 *
 */
class KeyboardAccessoryView : FrameLayout {
    /**
     * Leaves params unset, so they must be assigned before the view is attached, because
     * onAttachedToWindow reads them.
     */
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    constructor(context: Context, params: KeyboardAccessoryParams) : this(context) {
        this.params = params
        this.tag = params.id
    }

    lateinit var params: KeyboardAccessoryParams

    private fun updateLayoutHeight(keyboardAccessoryStyle: KeyboardAccessoryStyle?) {
        // Throws unless layoutParams is already a FrameLayout.LayoutParams, for example before the
        // view is added to a parent.
        val params = layoutParams as LayoutParams
        params.width = LayoutParams.MATCH_PARENT
        // For example, a style height of 120 becomes 200, while 300 stays 300.
        params.height = context.dip(max(keyboardAccessoryStyle?.height.orZero().toFloat(), 200f))
        requestLayout()
    }

    fun hide() {
        visibility = View.GONE
    }

    fun showAtBottom(bottomMargin: Int = 0) {
        visibility = View.VISIBLE
        val params = layoutParams as LayoutParams
        params.bottomMargin = bottomMargin
        requestLayout()
    }

    /**
     * 动态更新组件映射到的页面组件
     */
    fun updateParams(
            keyboardAccessoryParams: KeyboardAccessoryParams
    ) {
        FinAppTrace.d("KeyboardAccessory",
                "update\r\nkeyboardAccessoryParams : $keyboardAccessoryParams\r\nparams: $keyboardAccessoryParams"
        )

        if (keyboardAccessoryParams == this.params) {
            return
        }

        val oldStyle = this.params.style
        val newStyle = keyboardAccessoryParams.style
        // Params are replaced only when a non-null style differs; changes to other fields alone
        // leave params untouched.
        if (newStyle != null && newStyle != oldStyle) {
            this.params = keyboardAccessoryParams
            updateLayoutHeight(newStyle)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateLayoutHeight(params.style)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consuming every touch keeps it from reaching views underneath.
        return true
    }

    companion object
}
