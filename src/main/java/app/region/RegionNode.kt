package app.region

/**
 * A tree node. Leaves keep the default empty subLevelList.
 */
class RegionNode(val name: String, val subLevelList: List<RegionNode> = ArrayList())
