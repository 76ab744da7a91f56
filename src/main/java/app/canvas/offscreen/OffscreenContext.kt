/*
 * Provides a Canvas2DContext bound to an OffscreenCanvas whose export never writes a file: each
 * exportToFile call reports UnsupportedOperationException through onFail, and onSuccess is never
 * called.
 */
package app.canvas.offscreen

import app.drawing.Canvas2DContext
import java.io.File

class OffscreenContext(offscreenCanvas: OffscreenCanvas) : Canvas2DContext(offscreenCanvas) {

    override fun exportToFile(
        tempDir: File,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        width: Int,
        height: Int,
        fileType: String,
        quality: Float,
        onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        onFail(UnsupportedOperationException("Offscreen canvas do not support this function."))
    }

}
