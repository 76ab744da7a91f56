/*
 * Returns the subLevels of the RegionNode selected in the given wheel, or an empty list when
 * nothing is selected.
 */
package app.picker.linkage

import app.region.RegionNode
import app.wheel.WheelDataSource
import com.syvonix.lib.applet.externallib.wheel.WheelView

/**
 * 一级联动数据源：返回第一列选中项的下级数据
 */
class OneLevelLinkageProvider : WheelDataSource {
    override fun getItems(linkage1Wv: WheelView): List<Any> {
        val selectedItem = linkage1Wv.selectedItem as RegionNode?
        return selectedItem?.subLevels ?: emptyList()
    }
}
