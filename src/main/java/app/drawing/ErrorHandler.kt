/*
 * Prints each error's stack trace, then passes the same error to the callback.
 */
package app.drawing

class ErrorHandler(private val callback: (Throwable) -> Unit) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
        callback.invoke(error)
    }
}
