/*
 * Feeds a three-column region picker. The second column lists the cities of the selected province,
 * and the third lists the areas of the selected city. A null selection gives an empty list, and an
 * item of another type makes the cast throw.
 */
package app.picker.linkage

import app.region.RegionModel
import app.wheel.WheelCascadeSource
import com.syvonix.lib.applet.externallib.wheel.WheelView

/**
 * 三级联动数据源：按选中的省份返回城市，按选中的城市返回区县
 */
class NestedLinkageProvider : WheelCascadeSource {
    override fun getItems(linkage1Wv: WheelView): List<Any> {
        val selectedItem = linkage1Wv.selectedItem as RegionModel?
        return selectedItem?.city ?: emptyList()
    }

    override fun getLinkedItems(linkage1Wv: WheelView, linkage2Wv: WheelView): List<Any> {
        val selectedItem = linkage2Wv.selectedItem as RegionModel.City?
        return selectedItem?.area ?: emptyList()
    }
}
