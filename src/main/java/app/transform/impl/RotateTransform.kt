/*
 * Rotates an I420 frame by the constructor's degrees into a pooled buffer and reports the rotated
 * dimensions.
 */
package app.transform.impl

import app.transform.BufferPool
import app.transform.Transformer
import com.syvonix.lib.applet.media.YuvUtil

/**
 * 顺时针旋转
 */
class RotateTransform(private val degrees: Int) :
    Transformer {

    override fun predictSize(size: Transformer.Size): Transformer.Size {
        // width and height swap only on quarter turns
        val size = if (degrees % 180 != 0)
            // For example, at 90 or 270 a 640x480 frame reports 480x640, while at 0 or 180 it
            // stays 640x480.
            Transformer.Size(size.height, size.width)
        else
            Transformer.Size(size.width, size.height)

        return size
    }

    override fun transform(
        src: Transformer.FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<Transformer.FrameData, BufferPool.PooledBuffer> {
        val size = predictSize(src.size)

        // Rotation preserves the pixel count, so the source byte count sizes the buffer even when
        // the dimensions swap.
        val buf = pool.obtain(src.size.getByteCount(), keep = keep)
        YuvUtil.yuvRotateI420(src.bytes, src.width, src.height, buf.data, degrees)

        return Pair(
            Transformer.FrameData(buf.data, size),
            buf
        )
    }
}
