/*
 * Contract for one pipeline step: predictSize maps an input size to an output size, and transform
 * returns the output frame together with the pooled buffer that backs it, or null when it took
 * none.
 */
package app.transform

interface Transformer {

    fun predictSize(size: Size): Size

    fun transform(
        data: FrameData,
        pool: BufferPool,
        isLast: Boolean
    ): Pair<FrameData, BufferPool.PooledBuffer?>

    class FrameData(val bytes: ByteArray, val size: Size) {
        constructor(
            bytes: ByteArray,
            width: Int,
            height: Int
        ) : this(
            bytes,
            Size(
                width,
                height
            )
        )

        val width: Int
            get() = size.width
        val height: Int
            get() = size.height
    }

    class Size(val width: Int, val height: Int) {
        /**
         * Evaluated left to right in integer math: 4x4 gives 16/2*3 = 24, while 3x3 gives 9/2 = 4,
         * times 3 = 12.
         */
        fun getByteCount() = width * height / 2 * 3

        override fun toString() = "Size(width=$width, height=$height)"
    }

}
