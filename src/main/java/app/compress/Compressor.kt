/*
 * Compresses an input file with CompressBuilder, using the size, bitrate and frame rate from
 * CompressOptions, either blocking the caller or wrapped in a background task. Success is judged
 * only by whether the output file exists once processing returns, so any earlier output is deleted
 * first.
 */
package app.compress

import android.content.Context
import app.display.FileUtils
import app.util.AsyncTasks
import app.util.BackgroundTask
import java.io.File
import kotlin.math.roundToInt

object Compressor {

    class CompressResult(val output: File, private val timeCostMillis: Long, val isSuccess: Boolean) {
        override fun toString(): String {
            return "CompressResult(output=" + output.absolutePath +
                    ", timeCostMills=" + timeCostMillis / 1000 +
                    " sec, success=" + isSuccess +
                    ")"
        }
    }

    fun compress(context: Context, options: CompressOptions, callback: ((Float) -> Unit)? = null): CompressResult {
        val startTime = System.currentTimeMillis()
        val outFile = File(options.outputPath())
        FileUtils.ensureDir(outFile.parentFile)
        // Deleting a leftover file keeps the existence check below meaningful; otherwise a stale
        // output would report success.
        if (outFile.exists()) {
            outFile.delete()
        }
        CompressBuilder.create(context)
                .input(options.inputPath())
                .output(options.outputPath())
                .outWidth(options.outWidth())
                .outHeight(options.outHeight())
                .bitrate(options.bitrate())
                .frameRate(options.frameRate())
                .optimize(true)
                .progressListener(if (callback != null) ProgressListenerAdapter(callback) else null)
                .process()
        val costTime = System.currentTimeMillis() - startTime
        val succeed = outFile.exists()
        return CompressResult(outFile, costTime, succeed)
    }

    fun compressAsync(context: Context, options: CompressOptions): BackgroundTask<Unit, CompressResult> {
        return AsyncTasks.createSimpleTask { updater ->
            // Progress is reported to the task as a whole percentage.
            compress(context, options, { value ->
                updater.update((value * 100).roundToInt())
                // Returning Unit explicitly makes the lambda return Unit whatever update returns.
                Unit
            })
        }
    }
}
