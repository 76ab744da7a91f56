/*
 * Runs a Function0 as a Runnable, discarding its returned value.
 */
package app.pip

internal class InvokeRunnable<T>(private val provider: Function0<T>) : Runnable {

    override fun run() {
        provider.invoke()
    }

}
