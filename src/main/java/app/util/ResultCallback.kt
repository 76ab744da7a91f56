package app.util

/**
 * Reports whether an operation succeeded, with a message for the caller.
 */
interface ResultCallback {
    fun onResult(success: Boolean, message: String)
}
