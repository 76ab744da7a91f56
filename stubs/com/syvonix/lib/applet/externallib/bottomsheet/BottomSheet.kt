// Stand-in for a bottom-sheet library that no registry serves: a dialog on the bottom (or right)
// edge of the screen holding either a list of menu items or a given view.
package com.syvonix.lib.applet.externallib.bottomsheet

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

class BottomSheet private constructor(builder: Builder) : Dialog(builder.context, builder.theme) {
    private var dismissEvent = DISMISS_EVENT_MANUAL

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val listener = builder.listener
        val density = context.resources.displayMetrics.density
        setContentView(builder.view ?: LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            for (item in builder.items) {
                addView(TextView(context).apply {
                    text = item.title
                    gravity = Gravity.CENTER
                    minHeight = (52 * density).toInt()
                    textSize = 16f
                    isEnabled = item.isEnabled
                    setOnClickListener {
                        dismissEvent = DISMISS_EVENT_ITEM_SELECTED
                        listener?.onSheetItemSelected(this@BottomSheet, item, null)
                        dismiss()
                    }
                }, MATCH_PARENT, WRAP_CONTENT)
            }
        })
        window?.run {
            setGravity(if (builder.right) Gravity.END else Gravity.BOTTOM)
            if (builder.right) setLayout(WRAP_CONTENT, MATCH_PARENT) else setLayout(MATCH_PARENT, WRAP_CONTENT)
        }
        setOnShowListener { listener?.onSheetShown(this, null) }
        setOnDismissListener {
            listener?.onSheetDismissed(this, null, dismissEvent)
            dismissEvent = DISMISS_EVENT_MANUAL
        }
    }

    /** Collects the sheet's content; [theme] is a dialog style (0 takes the default). */
    class Builder @JvmOverloads constructor(internal val context: Context, internal val theme: Int = 0) {
        internal var items: List<MenuItem> = emptyList()
        internal var listener: BottomSheetListener? = null
        internal var view: View? = null
        internal var right = false

        fun setMenuItems(items: List<MenuItem>) = apply { this.items = items }

        fun setListener(listener: BottomSheetListener?) = apply { this.listener = listener }

        /** Shows [view] instead of a list of items. */
        fun setView(view: View) = apply { this.view = view }

        /** Puts the sheet on the right edge, full height, instead of the bottom. */
        fun isRight(right: Boolean) = apply { this.right = right }

        /** This stand-in has no drag gesture, so the sheet never drags whatever is asked. */
        @Suppress("UNUSED_PARAMETER")
        fun enableDrag(enable: Boolean) = this

        fun create() = BottomSheet(this)

        fun show() = create().also { it.show() }
    }

    companion object {
        const val DISMISS_EVENT_MANUAL = 0
        const val DISMISS_EVENT_ITEM_SELECTED = 1
    }
}
