/*
 * Flips an I420 frame horizontally, writing the mirrored planes into a pooled buffer of the
 * source's byte count and returning it with the frame.
 */
package app.transform.impl

import app.transform.BufferPool
import app.transform.Transformer
import com.syvonix.lib.applet.media.YuvUtil

/**
 * 镜像左右Y、U、V分量
 */
class MirrorLeftRightTransform: Transformer {
    override fun transform(
        src: Transformer.FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<Transformer.FrameData, BufferPool.PooledBuffer> {
        val byteCount = src.size.getByteCount()
        val buf = pool.obtain(byteCount, keep = keep)
        // Mirroring keeps width and height, so predictSize returns the input size.
        val size = predictSize(src.size)

        YuvUtil.yuvMirrorI420LeftRight(src.bytes, src.width, src.height, buf.data)

        return Pair(
            Transformer.FrameData(buf.data, size),
            buf
        )
    }

    override fun predictSize(size: Transformer.Size): Transformer.Size = size

}
