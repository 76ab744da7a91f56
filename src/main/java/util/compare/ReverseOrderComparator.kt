/*
 * Swaps the operands, so sorting runs descending, and reversed() returns the
 * NaturalOrderComparator singleton.
 */
package util.compare

internal object ReverseOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(
        a: Comparable<Any>,
        b: Comparable<Any>
    ): Int {
        return b.compareTo(a)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return util.compare.NaturalOrderComparator
    }
}
