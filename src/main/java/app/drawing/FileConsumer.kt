/*
 * Forwards each file, unchanged, to the wrapped callback.
 */
package app.drawing

import java.io.File

class FileConsumer(val callback: (File) -> Unit) : (File) -> Unit {
    override fun invoke(file: File) = callback.invoke(file)
}
