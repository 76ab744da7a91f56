/*
 * Converts an I420 frame to NV21, writes it into a pooled buffer and returns the frame along with
 * that buffer.
 */
package app.transform.impl

import app.transform.BufferPool
import app.transform.Transformer
import com.syvonix.lib.applet.media.YuvUtil

/**
 * I420 -> NV21
 */
internal class I420ToNv21Transform : Transformer {

    override fun transform(
        src: Transformer.FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<Transformer.FrameData, BufferPool.PooledBuffer> {
        // NV21 has the same byte count as I420, so the source size sizes the buffer.
        val byteCount = src.size.getByteCount()
        val buf = pool.obtain(byteCount, keep = keep)
        val size = predictSize(src.size)

        YuvUtil.yuvI420ToNV21(src.bytes, src.width, src.height, buf.data)

        return Pair(
            Transformer.FrameData(buf.data, size),
            buf
        )
    }

    override fun predictSize(size: Transformer.Size): Transformer.Size = size

}
