// Stand-in for the video transcoder library's options, which no registry serves: input, output,
// scale (of the source size, read with MediaMetadataRetriever), bitrate (bps) and frame rate.
// Zero means "as the source".
package app.compress

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

class CompressOptions private constructor(b: Builder) {

    private val context = b.context
    private val input = b.input
    private val output = b.output
    private val scale = b.scale
    private val bitrate = b.bitrate
    private val fps = b.fps

    fun inputPath() = input
    fun outputPath() = output
    fun outWidth() = sourceSize(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
    fun outHeight() = sourceSize(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
    fun bitrate() = bitrate
    fun frameRate() = fps

    private fun sourceSize(key: Int): Int = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            if (context != null) retriever.setDataSource(context, Uri.parse(input)) else retriever.setDataSource(input)
            (retriever.extractMetadata(key)!!.toInt() * scale).toInt() / 2 * 2
        } finally {
            retriever.release()
        }
    }.getOrDefault(0)

    class Builder internal constructor(internal val context: Context?, internal val input: String) {
        internal var output = ""
        internal var scale = 1f
        internal var bitrate = 0
        internal var fps = 0

        fun output(path: String) = apply { output = path }
        fun scale(scale: Float) = apply { this.scale = scale }
        fun bitrate(bitrate: Int) = apply { this.bitrate = bitrate }
        fun fps(fps: Int) = apply { this.fps = fps }
        fun build() = CompressOptions(this)
    }

    companion object factory {
        fun fromFile(path: String) = Builder(null, path)
        fun fromPathAndOutput(path: String, output: String) = fromFile(path).output(output).build()
        fun fromUriAndOutput(context: Context, uri: Uri, output: String) =
            Builder(context, uri.toString()).output(output).build()
    }
}
