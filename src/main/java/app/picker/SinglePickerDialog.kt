/*
 * Shows a dialog with one wheel listing the given RegionNode items, starting at selectedIndex, and
 * reports the index the user confirms. Cancelling the dialog, including through the Cancel button,
 * reaches onCancelCallback through the cancel listener. The Confirm button reads the wheel's
 * current position, passes it to onConfirmCallback and then calls dismiss(), which does not fire
 * the cancel listener.
 */
package app.picker

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.ids.ColorIds
import app.ids.LayoutIds
import app.ids.ViewIds
import app.listadapter.ItemIdProvider
import app.region.RegionNode
import com.syvonix.lib.applet.externallib.wheel.WheelView

class SinglePickerDialog(
    context: Context,
    private val levelModels: List<RegionNode>,
    private val selectedIndex: Int,
    private val title: String?,
    private val onCancelCallback: (() -> Unit)?,
    private val onConfirmCallback: ((Int) -> Unit)?
) : PickerDialog(context) {

    override fun getLayoutId(): Int = LayoutIds.singlePickerDialog

    override fun initViews() {
        // Set on the dialog rather than on a button, so any cancel of the dialog ends here,
        // including the cancel() call made by the Cancel button.
        setOnCancelListener {
            onCancelCallback?.invoke()
        }
        findViewById<WheelView>(ViewIds.wheelView)!!.apply {
            setAutoFitTextSize(true)
            setTextFormatter(ItemIdProvider())
            setData(levelModels)

            setTextSize(18F)
            setCurved(true)
            setSelectedTextColorRes(ColorIds.selectedTextColor)
            setNormalTextColorRes(ColorIds.normalTextColor)
            setVisibleItems(7)

            setShowDivider(true)
            setDividerColorRes(ColorIds.dividerColor)
            setDividerHeight(0.5f)

            setLineSpacing(17F)
        }

        // A null or empty title hides the whole title row with GONE, so the row takes no space in
        // the layout.
        if (title.isNullOrEmpty()) {
            findViewById<LinearLayout>(ViewIds.llTitle)!!.visibility = View.GONE
        } else {
            findViewById<TextView>(ViewIds.tvTitle)!!.text = title
            findViewById<LinearLayout>(ViewIds.llTitle)!!.visibility = View.VISIBLE
        }

        findViewById<Button>(ViewIds.btnCancel)!!.setOnClickListener {
            cancel()
        }

        findViewById<Button>(ViewIds.btnConfirm)!!.setOnClickListener {
            // The position is read when the button is clicked, so it reflects the user's scrolling
            // rather than selectedIndex.
            onConfirmCallback?.invoke(findViewById<WheelView>(ViewIds.wheelView)!!.getSelectedPosition())
            dismiss()
        }

        // This runs after setData, so the index points into the list that is already loaded.
        findViewById<WheelView>(ViewIds.wheelView)!!.setSelectedPosition(selectedIndex)
    }
}
