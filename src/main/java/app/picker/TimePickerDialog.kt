/*
 * Shows a two-column time picker built from RegionNode labels and reports the chosen hour and
 * minute as strings. initViews loads the labels with OneLevelLinkageProvider, styles the wheels,
 * shows or hides the title, wires the buttons and finally preselects the items given by
 * selectedTime. On confirm it takes the names of the two selected items and uses "00" for a column
 * with no selected item. It then removes the hour and minute suffix strings, passes the results to
 * onConfirmCallback and dismisses.
 */
package app.picker

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.ids.ColorIds
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.listadapter.ItemIdProvider
import app.picker.linkage.OneLevelLinkageProvider
import app.region.RegionNode
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView

class TimePickerDialog(
    context: Context,
    private val levelModels: List<RegionNode>,
    private val selectedTime: Pair<String, String>,
    private val title: String?,
    private val onCancelCallback: (() -> Unit)?,
    private val onConfirmCallback: ((String, String) -> Unit)?
) : PickerDialog(context) {

    override fun getLayoutId(): Int = LayoutIds.timePickerDialog

    override fun initViews() {
        // This fires on any cancel of the dialog, including from the Cancel button, but not on the
        // dismiss() after confirm.
        setOnCancelListener {
            onCancelCallback?.invoke()
        }
        findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.apply {
            setAutoFitTextSize(true)
            setTextFormatter(ItemIdProvider())
            setData(levelModels, OneLevelLinkageProvider())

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

        // A null or empty title collapses the title row; otherwise the text is set and the row is
        // made visible.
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
            // A null selected item gives "00" instead of failing. The cast to RegionNode? expects
            // the view to hold the RegionNode items from levelModels.
            val leftValue =
                (findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.linkage1SelectedItem as RegionNode?)?.name
                    ?: "00"
            val rightValue =
                (findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.linkage2SelectedItem as RegionNode?)?.name
                    ?: "00"
            // Strip the hour / minute unit suffix from the selected labels
            onConfirmCallback?.invoke(
                leftValue.replace(context.getString(StringIds.hourSuffix), ""),
                rightValue.replace(context.getString(StringIds.minuteSuffix), "")
            )
            dismiss()
        }

        // Preselects using the two strings from selectedTime rather than indices. It is placed
        // after setData so that the items to match are already loaded.
        findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.setSelectedItems(selectedTime.first, selectedTime.second, true)
    }
}
