/*
 * Resamples an I420 frame by the factor scale into a pooled buffer sized for the scaled,
 * even-rounded dimensions.
 */
package app.transform.impl

import app.transform.BufferPool
import app.transform.Transformer
import com.syvonix.lib.applet.media.YuvUtil

/**
 * 根据[scale]调整尺寸
 */
class ScaleTransform(private var scale: Float = 1.0f) :
    Transformer {

    /**
     * Takes effect on the next predictSize or transform call, since both read scale when called.
     */
    fun setScale(scale: Float) {
        this.scale = scale
    }

    override fun predictSize(size: Transformer.Size): Transformer.Size {
        // For example, scale 0.5 on 1279x721 gives 639x360, then 639 drops to 638 so the chroma
        // planes stay whole.
        val tmpW = (size.width * scale).toInt()
        val tmpH = (size.height * scale).toInt()
        val finalW: Int = if (tmpW % 2 != 0) {
            tmpW - 1
        } else {
            tmpW
        }
        val finalH: Int = if (tmpH % 2 != 0) {
            tmpH - 1
        } else {
            tmpH
        }

        return Transformer.Size(finalW, finalH)
    }

    override fun transform(
        src: Transformer.FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<Transformer.FrameData, BufferPool.PooledBuffer> {
        val size = predictSize(src.size)
        val w = size.width
        val h = size.height
        // The buffer is sized from the output dimensions rather than the source, since scaling
        // changes the pixel count.
        val byteCount = Transformer.Size(w, h).getByteCount()
        val buf = pool.obtain(byteCount, keep)

        // last argument is the scaling filter mode
        YuvUtil.yuvScaleI420(
            src.bytes, src.width, src.height, buf.data, w, h, 3
        )

        return Pair(
            Transformer.FrameData(buf.data, w, h),
            buf
        )
    }
}
