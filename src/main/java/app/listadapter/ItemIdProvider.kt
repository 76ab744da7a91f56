/*
 * Supplies each region node's name as the pattern formatter's value.
 */
package app.listadapter

import app.format.PatternFormatter
import app.region.RegionNode

class ItemIdProvider : PatternFormatter<RegionNode>() {
    override fun convert(node: RegionNode): Any = node.name
}
