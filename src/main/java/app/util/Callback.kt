/*
 * A listener for an operation's start, its success and its failure with a message.
 */
package app.util

interface Callback {

    fun onStarted()

    fun onSuccess()

    fun onFailure(msg: String)

}
