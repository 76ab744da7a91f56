package app.region

/**
 * A tree node. Leaves keep the default empty subLevels.
 */
class RegionNode(val name: String, val subLevels: MutableList<RegionNode> = ArrayList())
