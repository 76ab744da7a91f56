package app.canvas

import java.io.File

/**
 * A drawing context bound to its [CanvasHost], which can export what it drew.
 */
interface CanvasContext {

    val iCanvas: CanvasHost

    /**
     * Saves the (x, y, width, height) part, scaled to destWidth x destHeight (-1 keeps the size),
     * as a "png" or "jpg" file in tempFileDir.
     */
    fun exportToFile(
        tempFileDir: File,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit
    )
}
