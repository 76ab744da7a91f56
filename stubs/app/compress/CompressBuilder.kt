// Stand-in for the video transcoder library (a modified yellowcath VideoProcessor), which no
// registry serves: process() writes the output as a copy of the input, reporting progress, and
// ignores the size, bitrate and frame-rate settings.
package app.compress

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream

class CompressBuilder private constructor(private val context: Context) {

    private var input = ""
    private var output = ""
    private var listener: ProgressListener? = null

    fun input(path: String) = apply { input = path }
    fun output(path: String) = apply { output = path }
    fun outWidth(width: Int) = this
    fun outHeight(height: Int) = this
    fun bitrate(bitrate: Int) = this
    fun frameRate(frameRate: Int) = this
    fun optimize(optimize: Boolean) = this
    fun progressListener(listener: ProgressListener?) = apply { this.listener = listener }

    /** Input is a file path or a content/file uri string. */
    fun process() {
        val uri = Uri.parse(input)
        val source = if (uri.scheme == null) File(input) else null
        val total = source?.length() ?: -1L
        val stream = if (source != null) FileInputStream(source) else context.contentResolver.openInputStream(uri)!!
        stream.use { ins ->
            File(output).outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (total > 0) listener?.onProgress(done.toFloat() / total)
                }
            }
        }
        listener?.onProgress(1f)
    }

    companion object {
        fun create(context: Context) = CompressBuilder(context)
    }
}
