/*
 * Shows a dialog with a three-column linked picker over nested RegionModel data and reports the
 * three positions the user confirms. initViews loads the data with NestedLinkageProvider and
 * styles the wheels. It then shows or hides the title, wires the buttons, and finally applies the
 * starting positions from selectedPositions. Confirm reads each column's wheel position when
 * clicked, passes the three positions to onConfirmCallback in column order, then dismisses.
 * Cancelling goes through the dialog's cancel listener to onCancelCallback.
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
import app.listadapter.AnyItemIdProvider
import app.picker.linkage.NestedLinkageProvider
import app.region.RegionModel
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView

class ThreeLevelPickerDialog(
    context: Context,
    private val levelModels: List<RegionModel>,
    private val selectedPositions: Triple<Int, Int, Int>,
    private val title: String?,
    private val onCancelCallback: (() -> Unit)?,
    private val onConfirmCallback: ((Int, Int, Int) -> Unit)?
) : PickerDialog(context) {

    override fun getLayoutId(): Int = LayoutIds.threeLevelPickerDialog

    override fun initViews() {
        // Confirm uses dismiss(), which does not fire this listener, so onCancelCallback runs only
        // when the dialog is cancelled.
        setOnCancelListener {
            onCancelCallback?.invoke()
        }
        findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.apply {
            setAutoFitTextSize(true)
            setTextFormatter(AnyItemIdProvider())
            setData(levelModels, NestedLinkageProvider())

            setVisibleItems(7)
            setTextSize(18F)
            setCurved(true)
            setSelectedTextColorRes(ColorIds.selectedTextColor)
            setNormalTextColorRes(ColorIds.normalTextColor)
            setShowDivider(true)
            setDividerColorRes(ColorIds.dividerColor)
            setDividerHeight(0.5f)
            setLineSpacing(17F)
        }

        // A null or empty title collapses the title row with GONE; otherwise the text is set and
        // the row is shown.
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
            // Positions are read when the button is clicked, one from each of the three wheels in
            // column order, so they reflect scrolling rather than selectedPositions.
            onConfirmCallback?.invoke(
                findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.linkage1WheelView.getSelectedPosition(),
                findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.linkage2WheelView.getSelectedPosition(),
                findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.linkage3WheelView.getSelectedPosition()
            )
            dismiss()
        }

        // This is applied last, after setData, so the indices refer to loaded data. The Triple's
        // first, second and third values go to the first, second and third columns.
        findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.setSelectedPositions(
            selectedPositions.first,
            selectedPositions.second,
            selectedPositions.third
        )
    }
}
