/*
 * Maps a region, city or area node to its name for the pattern formatter; any other node yields an
 * empty string.
 */
package app.listadapter

import app.format.PatternFormatter
import app.region.RegionModel
import app.region.RegionModel.City
import app.region.RegionModel.City.Area

class AnyItemIdProvider : PatternFormatter<Any>() {
    override fun convert(node: Any): Any {
        return when (node) {
            is RegionModel -> node.name
            is City -> node.name
            is Area -> node.name
            else -> ""
        }
    }
}
