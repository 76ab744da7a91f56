/*
 * Treats the string as a file path and creates any missing parent directories; a path with no
 * parent throws.
 */
package app.file

import java.io.File

fun String.createParentDirs() {
    val file = File(this)
    if (!file.parentFile!!.exists()) {
        file.parentFile!!.mkdirs()
    }
}
