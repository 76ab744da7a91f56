/*
 * Shows a bottom picker whose linked wheels are filled from a list of RegionNode items, and
 * reports the chosen names through callbacks. The PickerDialog base class inflates the layout from
 * getLayoutId and then calls initViews. initViews configures the wheels, the title row and the
 * buttons, and finally restores the initial selection from the selectedItem triple. On confirm it
 * reads the three selected nodes, strips the year, month and day suffix strings, passes the
 * results to the confirm callback and dismisses. Cancelling runs the cancel callback instead.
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
import app.picker.linkage.TwoLevelLinkageProvider
import app.region.RegionNode
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView

class LinkagePickerDialog(
    context: Context,
    private val levelModels: List<RegionNode>,
    private val selectedItem: Triple<String, String, String>,
    private val fields: String,
    private val title: String?,
    private val onCancelCallback: (() -> Unit)?,
    private val onConfirmCallback: ((String, String, String) -> Unit)?
) : PickerDialog(context) {

    override fun getLayoutId() = LayoutIds.linkagePickerDialog

    override fun initViews() {
        // The Cancel button below calls cancel() too, so this one listener covers both the button
        // and the back key.
        setOnCancelListener {
            onCancelCallback?.invoke()
        }
        // init views
        findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.apply {
            setAutoFitTextSize(true)
            // "month" shows two wheels and "year" shows only the first. Any other value shows all
            // three.
            when (fields) {
                "month" -> {
                    linkage1WheelView.visibility = View.VISIBLE
                    linkage2WheelView.visibility = View.VISIBLE
                    linkage3WheelView.visibility = View.GONE
                }
                "year" -> {
                    linkage1WheelView.visibility = View.VISIBLE
                    linkage2WheelView.visibility = View.GONE
                    linkage3WheelView.visibility = View.GONE
                }
                else -> {
                    linkage1WheelView.visibility = View.VISIBLE
                    linkage2WheelView.visibility = View.VISIBLE
                    linkage3WheelView.visibility = View.VISIBLE
                }
            }
            textFormatter = ItemIdProvider()
            setData(levelModels, TwoLevelLinkageProvider())
            visibleItems = 7
            textSize = 18f
            curved = true
            setSelectedTextColorRes(ColorIds.selectedTextColor)
            setNormalTextColorRes(ColorIds.normalTextColor)
            setShowDivider(true)
            setDividerColorRes(ColorIds.dividerColor)
            dividerHeight = 0.5f
            lineSpacing = 17f
        }

        // 标题栏
        if (title.isNullOrEmpty()) {
            // A null or empty title hides the whole title row instead of showing blank text.
            findViewById<LinearLayout>(ViewIds.llTitle)!!.visibility = View.GONE
        } else {
            findViewById<TextView>(ViewIds.tvTitle)!!.text = title
            findViewById<LinearLayout>(ViewIds.llTitle)!!.visibility = View.VISIBLE
        }

        // 事件绑定
        findViewById<Button>(ViewIds.btnCancel)!!.setOnClickListener {
            cancel()
        }
        findViewById<Button>(ViewIds.btnConfirm)!!.setOnClickListener {
            // A wheel with no selected item falls back to a fixed placeholder: "0000" for the
            // first wheel and "00" for the other two.
            val province = (this.findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.linkage1SelectedItem as RegionNode?)?.name ?: "0000"
            val city = (this.findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.linkage2SelectedItem as RegionNode?)?.name ?: "00"
            val area = (this.findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.linkage3SelectedItem as RegionNode?)?.name ?: "00"
            // Suffixes are removed by plain substring replacement, with the text taken from string
            // resources. For example, a second-wheel name made of 12 followed by the month suffix
            // is reported as 12.
            onConfirmCallback?.invoke(
                province.replace(context.getString(StringIds.YEAR_SUFFIX), ""),
                city.replace(context.getString(StringIds.MONTH_SUFFIX), ""),
                area.replace(context.getString(StringIds.DAY_SUFFIX), "")
            )
            // Unlike cancel(), dismiss() does not fire the cancel listener, so confirming never
            // calls onCancelCallback.
            dismiss()
        }
        // 设置初始选中项
        findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!
            .setSelectedItems(selectedItem.first, selectedItem.second, selectedItem.third, true)
    }

}
