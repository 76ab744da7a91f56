/*
 * Detects the soft keyboard with a zero-width, full-height popup window that resizes along with
 * the keyboard. A layout listener on the popup's content view compares the bottom of the visible
 * display frame with a base height per orientation, taken from the activity's content view.
 * Results pass through notifyKeyboardHeightChanged, which drops repeats and fans out to the
 * observers, and setKeyboardState feeds app-drawn keyboards through the same path. Nothing is
 * detected until show runs. The activity is read back from the popup, so the popup must be built
 * before any member that reads orientation.
 */
package app.page

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import app.display.CollectionUtils
import app.display.NumberUtils
import java.util.LinkedList
import kotlin.math.abs

class KeyboardHeightProvider(activity: Activity) {

    private val popupWindow = PopupWindow(activity).apply {
        // isCompatMode returns false, so the popup is zero pixels wide with a plain View. The
        // other branch would show a 16 dp labelled strip instead.
        this.width = when {
            isCompatMode() -> NumberUtils.dp2pixels(16, activity)
            else -> 0
        }

        this.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.contentView = when {
            isCompatMode() -> {
                this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                TextView(activity).apply {
                    this.background = GradientDrawable().apply {
                        this.setStroke(NumberUtils.dp2pixels(1, activity), 0xFFCCCCCC.toInt(), NumberUtils.dp2pixels(4, activity).toFloat(), NumberUtils.dp2pixels(4, activity).toFloat())
                    }
                    this.gravity = Gravity.CENTER
                    this.text = "键盘高度检测器"
                    this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
                }
            }
            else -> View(activity)
        }
        // Resizing for the input method is what shrinks the popup's window when the keyboard
        // opens, and that triggers the layout listener. With focus and touch off, the popup takes
        // no input from the activity.
        this.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        this.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        this.elevation = 0F
        this.isFocusable = false
        this.isTouchable = false
    }

    /**
     * Last height sent to observers, -1 until the first notification. PageCore reads it when
     * inserting a keyboard accessory.
     */
    var keyboardHeight = -1
        private set

    private var keyboardVisible = false

    private var orientation = readOrientation()

    /**
     * Content heights without a keyboard, one per orientation; -1 means not recorded yet.
     */
    private var portraitBaseHeight = -1
    private var landscapeBaseHeight = -1

    private val observers = LinkedList<KeyboardHeightObserver>()

    /**
     * Always returns false as written, which selects the zero width and the plain content view.
     */
    private fun isCompatMode(): Boolean {
        return when {
            else -> false
        }
    }

    /**
     * Resolved through the popup's content view, so it only works once popupWindow is initialized.
     */
    private val activity: Activity
            get() = popupWindow.contentView.context as Activity

    private val decorView: View
        get() = activity.window.decorView

    private fun readOrientation(): Int {
        return activity.resources.configuration.orientation
    }

    private val layoutListener = object : View.OnLayoutChangeListener {

        // Orientation seen at the previous layout pass. It is separate from the orientation field,
        // which tracks the last notified state.
        private var lastOrientation = readOrientation()

        private val rect = Rect()

        override fun onLayoutChange(
                view: View, left: Int, top: Int, right: Int,
                bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            // Fills rect with the visible part of the window; its bottom moves up when the
            // keyboard takes space.
            popupWindow.contentView.getWindowVisibleDisplayFrame(rect)
            val orientationChanged = readOrientation() != lastOrientation

            val contentView: View = activity.findViewById<View>(android.R.id.content)!!
            val bodyHeight = contentView.measuredHeight
            when (readOrientation()) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    // The base is taken on the first layout in each orientation and again after
                    // every rotation, so a stale base is not kept.
                    if (portraitBaseHeight == -1 || orientationChanged) {
                        portraitBaseHeight = bodyHeight
                    }
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    if (landscapeBaseHeight == -1 || orientationChanged) {
                        landscapeBaseHeight = bodyHeight
                    }
                }
            }

            // All-zero old bounds mean this is the view's first layout, so only the base is
            // recorded and nothing is reported.
            if (oldLeft == 0 && oldTop == 0 && oldRight == 0 && oldBottom == 0) {
                return
            }

            // Observers receive the old and new orientation constants through the offset callback
            // before any height is computed.
            if (orientationChanged) {
                notifyKeyboardOffset(this.lastOrientation, readOrientation())
                this.lastOrientation = readOrientation()
            }

            when (readOrientation()) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    // A negative offset means the visible frame ends above the content bottom.
                    // With base 1920, a bottom of 1100 gives 820, and 820 ≥ 320 reports an open
                    // keyboard of 820. A bottom of 1800 gives 120 < 320, so nothing is reported. A
                    // bottom of 1920 or more reports closed with height 0.
                    val offset = rect.bottom - portraitBaseHeight
                    val height = abs(offset)
                    when {
                        offset >= 0 -> notifyKeyboardHeightChanged(0, readOrientation(), false)
                        height >= portraitBaseHeight / 6 -> {
                            notifyKeyboardHeightChanged(height, readOrientation(), true)
                        }
                    }
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    // Same rule, measured against the landscape base.
                    val offset = rect.bottom - landscapeBaseHeight
                    val height = abs(offset)
                    when {
                        offset >= 0 -> notifyKeyboardHeightChanged(0, readOrientation(), false)
                        height >= landscapeBaseHeight / 6 -> {
                            notifyKeyboardHeightChanged(height, readOrientation(), true)
                        }
                    }
                }
            }
        }

    }

    private fun notifyKeyboardOffset(from: Int, to: Int) {
        CollectionUtils.forEach(observers) { it.onKeyboardOffsetChanged(from, to) }
    }

    /**
     * Drops a report only when height, orientation and open state all equal the last ones.
     * Otherwise it stores all three and then calls the observers in list order.
     */
    private fun notifyKeyboardHeightChanged(height: Int, orientation: Int, isOpen: Boolean) {
        if (height == keyboardHeight && orientation == this.orientation && isOpen == keyboardVisible) {
            return
        }
        this.keyboardHeight = height
        this.orientation = orientation
        this.keyboardVisible = isOpen
        CollectionUtils.forEach(observers) { it.onKeyboardHeightChanged(height, orientation, isOpen) }
    }

    /**
     * Each observer is held once: adding one twice is ignored, and removing an absent one does
     * nothing.
     */
    fun addObserver(obs: KeyboardHeightObserver) {
        if (obs in observers) {
            return
        }
        observers.add(obs)
    }

    fun removeObserver(obs: KeyboardHeightObserver) {
        if (obs !in observers) {
            return
        }
        observers.remove(obs)
    }

    /**
     * Lets a keyboard drawn by the app report through the same deduplication and observers, using
     * the orientation at call time.
     */
    fun setKeyboardState(height: Int, isOpen: Boolean) {
        notifyKeyboardHeightChanged(height, readOrientation(), isOpen)
    }

    fun show() {
        // The listener goes on before the popup shows, so the first layout, which only records the
        // base, is seen.
        popupWindow.contentView.addOnLayoutChangeListener(layoutListener)
        popupWindow.showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * Undoes both steps of show.
     */
    fun dismiss() {
        popupWindow.contentView.removeOnLayoutChangeListener(layoutListener)
        popupWindow.dismiss()
    }

    companion object

}
