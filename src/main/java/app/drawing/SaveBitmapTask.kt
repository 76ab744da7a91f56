/*
 * Crops a region from a bitmap, scales it to the requested size, and writes it as PNG or JPEG to a
 * new file in the given directory, named from the current time, then returns that file. The bitmap
 * passed in is recycled along with the two bitmaps made from it, so the caller must not use it
 * afterwards.
 */
package app.drawing

import android.graphics.Bitmap
import app.display.FileUtils
import app.util.ProgressUpdater
import java.io.File
import java.io.FileOutputStream

class SaveBitmapTask(
    private val bitmap: Bitmap,
    private val x: Int,
    private val y: Int,
    private val width: Int,
    private val height: Int,
    private val scaledWidth: Int,
    private val scaledHeight: Int,
    private val directory: File,
    private val extension: String,
    private val isPng: IsPngCheck,
    private val quality: Int
) : (ProgressUpdater) -> File {

    override fun invoke(progress: ProgressUpdater): File {
        // The crop is limited to what lies past x and y: a 100-wide bitmap with x 30 and width 100
        // gives a width of 70.
        var croppedWidth = minOf(width, bitmap.width - x)
        var croppedHeight = minOf(height, bitmap.height - y)
        val cropped = Bitmap.createBitmap(bitmap, x, y, croppedWidth, croppedHeight, null, true)
        val scaled = Bitmap.createScaledBitmap(cropped, scaledWidth, scaledHeight, true)

        FileUtils.ensureDir(directory)
        val file = File(directory, "tmp_${System.currentTimeMillis()}.$extension")
        // PNG is lossless and ignores quality, so quality only affects JPEG output.
        val compressFormat = if (isPng()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val out = FileOutputStream(file)
        scaled.compress(compressFormat, quality, out)
        out.flush()
        out.close()

        bitmap.recycle()
        cropped.recycle()
        scaled.recycle()

        return file
    }
}
