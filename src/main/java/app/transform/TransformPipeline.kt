/*
 * Passes a frame through an ordered list of Transformers, feeding each the previous step's output,
 * with one BufferPool shared by all steps. A step may return the pooled buffer behind its output.
 * That buffer goes back to the pool only after the next step has read it and produced its own
 * output. The last step's buffer is not released here, so the returned data stays valid until
 * release clears the pool.
 */
package app.transform

import android.content.Context
import app.transform.Transformer.FrameData
import app.transform.Transformer.Size
import com.syvonix.lib.applet.client.FinAppTrace
import java.text.DecimalFormat

class TransformPipeline(
    private val transforms: List<Transformer>,
    private var listener: FrameLogger?
) {

    private val pool = BufferPool()

    /**
     * Folds the size through each transform's predictSize in order and traces every step; with no
     * transforms the input size comes back.
     */
    fun predictOutputSize(width: Int, height: Int): Size {
        var size = Size(width, height)

        transforms.forEach {
            val lastWidth = size.width
            val lastHeight = size.height

            size = it.predictSize(size)

            FinAppTrace.d(
                "Transformers",
                "predict(${it::class.java.simpleName}) " +
                    "from($lastWidth, $lastHeight) -> to(${size.width}, ${size.height})"
            )
        }

        return size
    }

    fun transformFrame(bytes: ByteArray, width: Int, height: Int): FrameData {
        var lastBuffer: BufferPool.PooledBuffer? = null
        var data = FrameData(bytes, width, height)

        val indexFormat = DecimalFormat("00")
        val startTime = System.currentTimeMillis()
        transforms.forEachIndexed { index, it ->
            val isLast = index == transforms.size - 1
            val (output, buffer) = it.transform(data, pool, isLast)
            listener?.log(
                "${indexFormat.format(index)}-${it::class.java.simpleName}",
                output
            )
            // Released only now, because the transform just run read its input from this buffer.
            lastBuffer?.let {
                pool.release(it)
            }
            data = output
            lastBuffer = buffer
            pool.logStats()
        }

        val endTime = System.currentTimeMillis()
        FinAppTrace.d("Transformers", "frame transform cost - ${endTime - startTime}")

        // Clearing the listener means only the first transformFrame call is logged.
        listener = null

        // With an empty transform list, this is a FrameData over the caller's own bytes.
        return data
    }

    fun release() {
        pool.clear()
        pool.logStats()
    }

    class FrameLogger(
        context: Context
    ) {
        fun log(prefix: String, data: FrameData) {
        }
    }

    companion object {
    }
}
