package app.display

/**
 * Runs onEach for every element of a snapshot of the collection, so the action may add or remove
 * elements while it runs. What one action throws goes to onError, and the rest still run.
 */
fun <T> Iterable<T>.copyForEachSafety(
    onError: (Throwable) -> Unit = { it.printStackTrace() },
    onEach: (T) -> Unit
) {
    toList().forEach {
        try {
            onEach(it)
        } catch (t: Throwable) {
            onError(t)
        }
    }
}

/**
 * For example 3.oneOf(1, 2, 3) is true.
 */
fun <T> T.oneOf(vararg values: T): Boolean = this in values

fun Boolean?.isTrue(): Boolean = this == true

fun Boolean?.orFalse(): Boolean = this ?: false

object CollectionUtils {

    /**
     * [copyForEachSafety] for callers, Java ones included, that pass the collection. A null
     * collection does nothing.
     */
    @JvmStatic
    @JvmOverloads
    fun <T> forEach(
        collection: Iterable<T>?,
        onError: (Throwable) -> Unit = { it.printStackTrace() },
        action: (T) -> Unit
    ) {
        collection?.copyForEachSafety(onError, action)
    }
}
