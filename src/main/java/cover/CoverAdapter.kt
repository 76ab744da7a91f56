/*
 * Positions and styles a floating cover view from CoverParams, and leaves what the cover shows to
 * subclasses. attach stores the params on the cover and puts the cover view into its parent. It
 * then lets the subclass add content through attachContent and runs updateLayout; later changes go
 * straight to updateLayout. updateLayout sets size, translation, background, padding, visibility,
 * transforms and elevation on the cover view from cover.coverParams. It then calls
 * onCoverParamsUpdated, and requests layout only when the width or height changed.
 */
package cover

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import app.display.dip
import app.display.dp2pixels
import app.display.orDefaultText
import app.display.orZero
import app.ids.ViewIds
import app.pip.FullscreenPlayer
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.ColorUtil

/**
 * cover and coverView may be the same object, as with CoverView, whose adapter receives itself for
 * both.
 */
internal abstract class CoverAdapter(
    val context: Context,
    val cover: Cover<out CoverAdapter>,
    private val coverView: FrameLayout
) {

    /**
     * Called once from attach, before the first updateLayout, so the content already exists when
     * onCoverParamsUpdated first runs.
     */
    abstract fun attachContent(contentView: FrameLayout)
    /**
     * Receives the incoming argument, while cover.coverParams already holds the result of update
     * when this runs.
     */
    abstract fun onCoverParamsUpdated(coverParams: CoverParams)

    /**
     * Radius goes through dip and stroke width through dp2pixels; bgColor reaches
     * ColorUtil.parseColor as given, null included.
     */
    private fun createBackground(bgColor: String?, borderColor: Int, borderWidth: Float, borderRadius: Float): Drawable {
        val color = ColorUtil.parseColor(bgColor)
        val dimen = context.dip(borderRadius).toFloat()
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dimen
            setStroke(borderWidth.dp2pixels(context), borderColor)
            setColor(color)
        }
    }

    fun attach(parent: FrameLayout, coverParams: CoverParams) {
        // Set first because cover.coverParams is lateinit on CoverView, and updateLayout below
        // calls update on it, which needs an existing value.
        cover.coverParams = coverParams
        coverView.tag = coverParams.viewId
        // A parent that is itself a Cover gets this cover through addChildCover and does not add
        // it here. Any other parent adds it at full width and content height; updateLayout
        // replaces both once a position is given.
        if (parent is Cover<*>) {
            parent.addChildCover(cover)
        } else {
            parent.addView(coverView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        attachContent(cover.contentView)
        updateLayout(coverParams)
    }

    fun updateLayout(coverParams: CoverParams) {
        // Everything below reads cover.coverParams after this update, not the argument.
        cover.coverParams.update(coverParams)
        // reset layout or not
        var shouldRequestLayout = false
        val position = cover.coverParams.position
        if (position != null) {
            (coverView.layoutParams as FrameLayout.LayoutParams).run {
                val newWidth = context.dip(position.width.orZero().toFloat())
                val newHeight = context.dip(position.height.orZero().toFloat())
                if (newWidth != width) {
                    width = newWidth
                    shouldRequestLayout = true
                }
                if (newHeight != height) {
                    height = newHeight
                    shouldRequestLayout = true
                }
            }
            val parentCover = cover.parentCover
            // A non-null offsetTop selects offset mode: offsetLeft and offsetTop are applied
            // directly, and left and top are ignored.
            if (position.offsetTop != null) {
                coverView.translationX = context.dip(position.offsetLeft.orZero().toFloat()).toFloat()
                coverView.translationY = context.dip(position.offsetTop.orZero().toFloat()).toFloat()
            } else {
                if (parentCover is Cover<*>) {
                    // Inside a keyboard accessory, left and top are used as given, without
                    // subtracting the parent cover's position.
                    if (cover.coverParams.inKeyboardAccessory == true) {
                        coverView.translationX =
                                context.dip(position.left.orZero().toFloat()).toFloat()
                        coverView.translationY =
                                context.dip(position.top.orZero().toFloat()).toFloat()
                    } else {
                        // Otherwise the position becomes relative to the parent cover. For
                        // example, a child top of 120 under a parent top of 100 gives translationY
                        // = dip(120) - dip(100); a parent with no position counts as 0.
                        val parentCoverPosition = (parentCover as Cover<*>).coverParams.position
                        val parentTopPx = context.dip(parentCoverPosition?.top.orZero().toFloat())
                        val parentLeftPx = context.dip(parentCoverPosition?.left.orZero().toFloat())
                        coverView.translationX = (context.dip(
                            position.left.orZero().toFloat()
                        ) - parentLeftPx).toFloat()
                        coverView.translationY = (context.dip(
                            position.top.orZero().toFloat()
                        ) - parentTopPx).toFloat()
                    }
                } else {
                    // The ancestor walk starts at the content view's parent; for CoverView, the
                    // content view is the cover itself.
                    val view = cover.contentView.parent
                    var leftOffset = 0
                    var topOffset = 0
                    // When a FullscreenPlayer with ViewIds.videoFullscreenId is found and is
                    // visible, no margins are subtracted.
                    val fullscreenPlayer =
                        (context as? Activity)?.findViewById<ViewGroup>(ViewIds.videoFullscreenId) as? FullscreenPlayer
                    if (fullscreenPlayer == null || !fullscreenPlayer.isPlayerVisible()) {
                        // sum up the margins of the ancestors up to the web view
                        var p = view
                        // Stops at the first FinWebView, whose own margin is not counted, or at a
                        // parent that is not a View.
                        while (p is View && p !is FinWebView) {
                            if (p.layoutParams is ViewGroup.MarginLayoutParams) {
                                leftOffset += (p.layoutParams as ViewGroup.MarginLayoutParams).leftMargin
                                topOffset += (p.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                            }
                            p = p.parent
                        }
                    }
                    // For example, left 100 with ancestor left margins of 16 and 8 px gives
                    // translationX = dip(100) - 24.
                    coverView.translationX = (context.dip(position.left.orZero().toFloat()) - leftOffset).toFloat()
                    coverView.translationY = (context.dip(position.top.orZero().toFloat()) - topOffset).toFloat()
                }
            }
        }
        // Style is optional; without it, the background, padding, visibility, transforms and alpha
        // keep whatever values they had before.
        cover.coverParams.style?.let {
            coverView.background = createBackground(
                it.bgColor,
                ColorUtil.parseColor(
                    it.borderColor.orDefaultText(
                        "#00000000"
                    )
                ),
                it.borderWidth.orZero().toFloat(),
                it.borderRadius.orZero().toFloat()
            )
            // Clipping to the background outline makes children follow the rounded corners.
            coverView.outlineProvider = ViewOutlineProvider.BACKGROUND
            coverView.clipToOutline = true
            it.padding?.let { paddingList ->
                if (paddingList.size > 3) {
                    coverView.setPadding(
                        paddingList[3].dp2pixels(context),
                        paddingList[0].dp2pixels(context),
                        paddingList[1].dp2pixels(context),
                        paddingList[2].dp2pixels(context)
                    )
                }
            }
            // A scale of exactly 0 on either axis hides the view; a null scale counts as non-zero
            // and makes it visible.
            if (it.scaleX == 0F || it.scaleY == 0F) {
                coverView.visibility = View.GONE
            } else {
                coverView.visibility = View.VISIBLE
            }
            it.scaleX?.toFloat()?.let { scaleX ->
                coverView.scaleX = scaleX
            }
            it.scaleY?.toFloat()?.let { scaleY ->
                coverView.scaleY = scaleY
            }
            it.rotate?.toFloat()?.let { rotate ->
                coverView.rotation = rotate
            }
            it.opacity?.toFloat()?.let { opacity ->
                coverView.alpha = opacity
            }
        }
        // zIndex is truncated through toInt before becoming the elevation, so 2.7 becomes 2.0.
        cover.coverParams.zIndex?.toInt()?.toFloat()?.let { zIndex ->
            coverView.z = zIndex
        }
        onCoverParamsUpdated(coverParams)
        // Translation, style and z need no layout pass; only a changed width or height does.
        if (shouldRequestLayout) {
            coverView.requestLayout()
        }
    }

}
