/*
 * Creates a Thread that runs block, changing daemon, priority, name and class loader only when
 * they differ from their defaults. The thread starts at once unless start is false.
 */
package app.thread

fun newThread(
    start: Boolean = true,
    daemon: Boolean = false,
    loader: ClassLoader? = null,
    name: String? = null,
    priority: Int = -1,
    block: () -> Unit
): Thread {
    return object : Thread() {
        override fun run() {
            block()
        }
    }.also {
        if (daemon) {
            it.isDaemon = true
        }
        // A priority of zero or less, such as the default -1, keeps the inherited priority.
        if (priority > 0) {
            it.priority = priority
        }
        if (name != null) {
            it.name = name
        }
        if (loader != null) {
            it.contextClassLoader = loader
        }
        if (start) {
            it.start()
        }
    }

}
