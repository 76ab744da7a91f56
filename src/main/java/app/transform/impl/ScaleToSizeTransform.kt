/*
 * Center-crops an I420 frame, without resampling, to the largest even-sized region with the
 * target's aspect ratio, and returns it in a pooled buffer.
 */
package app.transform.impl

import app.transform.BufferPool
import app.transform.Transformer
import com.syvonix.lib.applet.media.YuvUtil
import kotlin.math.min

/**
 * 输入原始数据
 * 输出目标大小后的ByteArray
 */
internal class ScaleToSizeTransform(private var width: Int, private var height: Int) :
    Transformer {

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    override fun predictSize(size: Transformer.Size): Transformer.Size {
        // For example, a 1280x720 source with a 640x640 target gives ratio min(2, 1.125) = 1.125,
        // so the output is 720x720.
        val ratio = min(size.width * 1.0f / this.width, size.height * 1.0f / this.height)
        var tw = (this.width * ratio).toInt()
        var th = (this.height * ratio).toInt()

        // Both sides round down to even values because the I420 chroma planes cover 2x2 pixel
        // blocks.
        if (tw % 2 != 0) {
            tw -= 1
        }

        if (th % 2 != 0) {
            th -= 1
        }

        return Transformer.Size(tw, th)
    }

    override fun transform(
        src: Transformer.FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<Transformer.FrameData, BufferPool.PooledBuffer> {
        val size = predictSize(src.size)
        val width = size.width
        val height = size.height

        val buf = pool.obtain(size.getByteCount(), keep)
        val left = (src.width - width) / 2
        val top = (src.height - height) / 2
        // The offsets are made even so the crop starts on a chroma boundary; in the 720x720
        // example, left = 280 and top = 0.
        val finalLeft = if (left % 2 != 0) left - 1 else left
        val finalTop = if (top % 2 != 0) top - 1 else top

        YuvUtil.yuvCropI420(src.bytes,
            src.width,
            src.height,
            buf.data,
            width,
            height,
            finalLeft,
            finalTop)

        return Pair(
            Transformer.FrameData(buf.data, size),
            buf
        )
    }
}
