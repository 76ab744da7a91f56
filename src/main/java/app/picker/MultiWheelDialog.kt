/*
 * Builds a bottom picker at runtime with one wheel per column of RegionNode lists, laid side by
 * side with equal weight. Each wheel starts at the matching entry of selectedPositions. When a
 * wheel's selection changes, it reports (column, position) through onColumnSelected, so the caller
 * can push new data into another column through updateColumn. On confirm, the selected index of
 * each visible wheel is collected into a JSON array in column order. Cancelling goes through the
 * dialog's cancel listener.
 */
package app.picker

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.ids.ColorIds
import app.ids.LayoutIds
import app.ids.ViewIds
import app.listadapter.ItemIdProvider
import app.region.RegionNode
import app.wheel2.WheelAdapterListener
import app.wheel.WheelAdapter
import com.syvonix.lib.applet.externallib.wheel.WheelView
import org.json.JSONArray

class MultiWheelDialog(
    context: Context,
    private val levelModelColumns: List<List<RegionNode>>,
    private var selectedPositions: List<Int>,
    private val title: String?,
    private val onColumnSelected: ((Int, Int) -> Unit)?,
    private val onCancelCallback: (() -> Unit)?,
    private val onConfirmCallback: ((JSONArray) -> Unit)?
) : PickerDialog(context) {

    /**
     * Holds the wheels indexed by column, in the order of levelModelColumns. It is filled only in
     * initViews, so calling updateColumn before that throws for any column.
     */
    private val wheelViews = ArrayList<WheelView>()

    override fun getLayoutId() = LayoutIds.multiWheelDialog

    override fun initViews() {
        setOnCancelListener {
            onCancelCallback?.invoke()
        }

        //init views
        levelModelColumns.forEachIndexed { index, models ->
            WheelView(context).apply {
                setAutoFitTextSize(true)
                // A zero width with weight 1 makes all wheels share the container width equally.
                val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.weight = 1f
                layoutParams = params
                // Wheels are appended one after another, so the on-screen order matches the list
                // order.
                this@MultiWheelDialog.findViewById<LinearLayout>(ViewIds.llWheelContainer)!!.addView(this)
                wheelViews.add(this)
                textFormatter = ItemIdProvider()
                textSize = 18f
                curved = true
                setSelectedTextColorRes(ColorIds.selectedTextColor)
                setNormalTextColor(context.resources.getColor(ColorIds.normalTextColor))
                visibleItems = 7
                setShowDivider(true)
                setDividerColorRes(ColorIds.dividerColor)
                dividerHeight = 0.5f
                lineSpacing = 17f
                setData(models)
                // selectedPositions needs at least one entry per column, or this lookup throws.
                setSelectedPosition(selectedPositions[index])
                // The listener is attached last, so the initial setData and setSelectedPosition
                // calls cannot reach onColumnSelected.
                onItemSelectedListener = OnWheelSelectedListener(index)
            }
        }

        // 标题栏
        if (title.isNullOrEmpty()) {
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
            val array = JSONArray()
            wheelViews.forEach {
                // Hidden wheels are skipped, so the array can be shorter than the column count.
                // For example, three columns with the middle one hidden give two entries.
                if (it.visibility == View.VISIBLE) {
                    array.put(it.selectedPosition)
                }
            }
            onConfirmCallback?.invoke(array)
            dismiss()
        }
    }

    /**
     * Replaces one column's data and selected position without firing onColumnSelected. The
     * listener is detached around setData and setSelectedPosition and then restored, so a caller
     * that updates columns from that callback does not loop.
     */
    fun updateColumn(column: Int, position: Int, data: List<RegionNode>) {
        this@MultiWheelDialog.wheelViews[column].also {
            val listener = it.onItemSelectedListener
            it.onItemSelectedListener = null
            it.setData(data)
            it.setSelectedPosition(position)
            it.onItemSelectedListener = listener
        }
    }

    /**
     * Captures its column index, so a single class serves every wheel. The wheel and adapter
     * arguments are ignored.
     */
    private inner class OnWheelSelectedListener(private val column: Int) : WheelAdapterListener {
        override fun onAdapterChanged(wheelView: WheelView, adapter: WheelAdapter<*>, position: Int) {
            onColumnSelected?.invoke(column, position)
        }
    }

}
