/*
 * Provides null-tolerant comparison and a typed view of the shared natural-order comparator.
 */
package util.compare

internal object ComparisonUtil {
    // Nulls sort before any non-null value
    fun <T : Comparable<*>> compareNullable(comparable1: T?, comparable2: T?): Int {
        // The identity check also makes two nulls equal, returning 0 before either null branch is
        // reached.
        if (comparable1 === comparable2) {
            return 0
        } else if (comparable1 == null) {
            return -1
        } else if (comparable2 == null) {
            return 1
        } else {
            @Suppress("UNCHECKED_CAST")
            return (comparable1 as Comparable<Any>).compareTo(comparable2)
        }
    }

    fun <T : Comparable<T>> naturalOrder(): Comparator<T> {
        @Suppress("UNCHECKED_CAST")
        return util.compare.NaturalOrderComparator as Comparator<T>
    }
}
