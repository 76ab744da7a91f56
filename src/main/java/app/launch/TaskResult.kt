/*
 * Pairs a nullable value with a nullable error; only a non-null value counts as success.
 */
package app.launch

open class TaskResult<T, E>(val value: T?, val error: E?) {
    val isEmpty: Boolean
        get() = !hasValue()

    fun hasValue(): Boolean {
        return value != null
    }

    fun ifPresent(block: (T) -> Unit): TaskResult<T,E> {
        if (hasValue()) block(value!!)
        return this
    }
}
