/*
 * Supplies the second column from the node selected in the first wheel and the third column from
 * the node selected in the second wheel. The first wheel is ignored for the third column, and null
 * selections give empty lists.
 */
package app.picker.linkage

import app.region.RegionNode
import app.wheel.WheelCascadeSource
import com.syvonix.lib.applet.externallib.wheel.WheelView

/**
 * 多级联动数据源：按各列选中项返回其下级数据
 */
class TwoLevelLinkageProvider : WheelCascadeSource {
    override fun getItems(linkage1Wv: WheelView): List<Any> {
        val selectedItem = linkage1Wv.selectedItem as RegionNode?
        return selectedItem?.subLevels ?: emptyList()
    }

    override fun getLinkedItems(linkage1Wv: WheelView, linkage2Wv: WheelView): List<Any> {
        val selectedItem = linkage2Wv.selectedItem as RegionNode?
        return selectedItem?.subLevels ?: emptyList()
    }
}
