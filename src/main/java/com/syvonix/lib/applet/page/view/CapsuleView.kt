package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

/**
 * The capsule at the top right of the applet: a "more" button and a close button. The container
 * makes one per applet; the page's navigation bar takes it in.
 */
class CapsuleView(context: Context) : LinearLayout(context) {

    private val moreButton = ImageButton(context)

    private val closeButton = ImageButton(context)

    init {
        orientation = HORIZONTAL
        moreButton.setImageResource(android.R.drawable.ic_menu_more)
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        listOf(moreButton, closeButton).forEach {
            it.setBackgroundColor(Color.TRANSPARENT)
            addView(it)
        }
        setButtonStyle("dark")
    }

    /**
     * showMoreButton is false when the host hides the settings behind it. Until the applet has
     * loaded (isLoaded), the more button does not react.
     */
    fun initButtons(isLoaded: Boolean, showMoreButton: Boolean) {
        moreButton.visibility = if (showMoreButton) View.VISIBLE else View.GONE
        moreButton.isEnabled = isLoaded
    }

    /**
     * The outcome of a launch enables the more button on success; a preload's outcome
     * (fromPreload) leaves the shown capsule as it is.
     */
    fun setLoadingState(isSuccess: Boolean, fromPreload: Boolean) {
        if (!fromPreload) {
            moreButton.isEnabled = isSuccess
        }
    }

    fun setButtonsVisible(moreVisible: Boolean, closeVisible: Boolean) {
        moreButton.visibility = if (moreVisible) View.VISIBLE else View.GONE
        closeButton.visibility = if (closeVisible) View.VISIBLE else View.GONE
    }

    /**
     * "light" draws white buttons (for dark bars), anything else black ones.
     */
    fun setButtonStyle(style: String) {
        val color = if (style == "light") Color.WHITE else Color.BLACK
        moreButton.setColorFilter(color)
        closeButton.setColorFilter(color)
    }

    fun setOnMoreButtonClickListener(listener: (View) -> Unit) {
        moreButton.setOnClickListener(listener)
    }

    fun setOnCloseButtonClickListener(listener: (View) -> Unit) {
        closeButton.setOnClickListener(listener)
    }
}
