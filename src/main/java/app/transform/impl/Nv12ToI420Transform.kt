/*
 * Converts an NV12 frame to I420 in a pooled buffer, keeps its dimensions, and returns the
 * converted frame with the buffer that holds it.
 */
package app.transform.impl

import app.transform.BufferPool
import app.transform.Transformer
import com.syvonix.lib.applet.media.YuvUtil

internal class Nv12ToI420Transform : Transformer {
    override fun transform(
        src: Transformer.FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<Transformer.FrameData, BufferPool.PooledBuffer> {
        // NV12 and I420 differ only in chroma layout, so the source byte count fits the output.
        val byteCount = src.size.getByteCount()
        val buf = pool.obtain(byteCount, keep = keep)

        val size = predictSize(src.size)

        YuvUtil.yuvNV12ToI420(src.bytes, src.width, src.height, buf.data)

        return Pair(
            Transformer.FrameData(buf.data, size),
            buf
        )
    }

    override fun predictSize(size: Transformer.Size): Transformer.Size = size

    companion object {
        private const val TAG = "Nv12ToI420Transform"
    }
}
